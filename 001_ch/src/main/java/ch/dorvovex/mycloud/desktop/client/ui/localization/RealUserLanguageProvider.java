/*
 * Resolves the UI language from saved settings, falling back to the JVM default locale when there
 * is no settings object or no stored language.
 */
package ch.dorvovex.mycloud.desktop.client.ui.localization;

import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RealUserLanguageProvider implements UserLanguageProvider {

    private final SettingsProvider settingsProvider;

    @Autowired
    public RealUserLanguageProvider(SettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    @Override
    public UserLanguage getUserLanguage() {
        Settings settings = settingsProvider.get();
        boolean noSettings = settings == null;
        if (noSettings){
            return getUserLanguageLocale();
        }
        UserLanguage userLanguage = settings.getUserLanguage();
        boolean noUserLanguage = userLanguage == null;
        if (noUserLanguage) {
           return getUserLanguageLocale();
        }
        return userLanguage;
    }

    private UserLanguage getUserLanguageLocale() {

        // Matches the default locale's language code after upper-casing it; for example, a default
        // of de_CH gives "de", which becomes "DE" and so DE, while a language outside the four,
        // such as "es", falls back to EN.
        switch (Locale.getDefault().getLanguage().toUpperCase()){

            case "EN" : return UserLanguage.EN;
            case "DE" : return UserLanguage.DE;
            case "FR" : return UserLanguage.FR;
            case "IT" : return UserLanguage.IT;
            default: return UserLanguage.EN;
        }
    }


}
