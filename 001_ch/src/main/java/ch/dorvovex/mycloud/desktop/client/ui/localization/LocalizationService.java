/*
 * Supplies UI text and date-time strings in the user's current language. All four resource bundles
 * are loaded once at construction, but each call asks the UserLanguageProvider for the language
 * again, so a changed setting applies on the next lookup. Bundle choice and locale choice are two
 * separate switches over the same four languages, and both throw for any other value.
 */
package ch.dorvovex.mycloud.desktop.client.ui.localization;

import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalizationService {

    private final UserLanguageProvider userLanguageProvider;
    private final ResourceBundle enResourceBundle;
    private final ResourceBundle deResourceBundle;
    private final ResourceBundle frResourceBundle;
    private final ResourceBundle itResourceBundle;
    /**
     * Day, month, four-digit year and a 24-hour hour without a leading zero; only the locale
     * varies between languages.
     */
    private final String COMMON_DATE_FORMAT = "dd.MM.yyyy, H:mm";
    @Autowired
    public LocalizationService(UserLanguageProvider userLanguageProvider) {
        this.userLanguageProvider = userLanguageProvider;
        this.enResourceBundle = loadResourceBundle(UserLanguage.EN);
        this.deResourceBundle = loadResourceBundle(UserLanguage.DE);
        this.frResourceBundle = loadResourceBundle(UserLanguage.FR);
        this.itResourceBundle = loadResourceBundle(UserLanguage.IT);
    }

    /**
     * A key absent from the chosen bundle and its parent chain makes ResourceBundle throw
     * MissingResourceException, which is not caught here.
     */
    public String getString(String key) {
        ResourceBundle resourceBundle = getResourceBundle();
        return resourceBundle.getString(key);
    }
    public String formatDateTime(long epochMillis){
        Locale locale = getLocale(userLanguageProvider.getUserLanguage());
        // SHORT style lets the locale choose the layout, so the year may come out with two digits,
        // unlike formatDateTimeYear4digit.
        DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        return dateTimeInstance.format(new Date(epochMillis));
    }

    public String formatDateTimeYear4digit(long epochMillis){
        Locale locale = getLocale(userLanguageProvider.getUserLanguage());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(COMMON_DATE_FORMAT, locale);
        return simpleDateFormat.format(new Date(epochMillis));
    }


    public ResourceBundle getResourceBundle() {
        UserLanguage userLanguage = userLanguageProvider.getUserLanguage();
        switch (userLanguage) {
            case EN: return enResourceBundle;
            case DE: return deResourceBundle;
            case FR: return frResourceBundle;
            case IT: return itResourceBundle;
            default: throw new IllegalStateException("Unhandled userLanguage: " + userLanguage);
        }
    }

    /**
     * Each language maps to a Swiss country variant except EN, which uses the UK locale.
     */
    private Locale getLocale(UserLanguage userLanguage){
        switch (userLanguage) {
            case EN: return Locale.UK;
            case DE: return new Locale("de", "CH");
            case FR: return new Locale("fr", "CH");
            case IT: return new Locale("it","CH");
            default: throw new UnsupportedOperationException("Unsupported language: " + userLanguage);
        }
    }
    private ResourceBundle loadResourceBundle(UserLanguage userLanguage) {
        // Bundles are looked up by bare language without country; for example, DE becomes locale
        // "de" under base name UIResources. ResourceBundle falls back to the default locale and
        // then to the base bundle when a file is missing.
        return ResourceBundle.getBundle("UIResources", new Locale(userLanguage.name().toLowerCase(Locale.ENGLISH)));
    }
}
