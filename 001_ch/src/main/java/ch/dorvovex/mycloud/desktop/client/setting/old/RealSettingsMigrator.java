/*
 * Rebuilds a Settings object from two legacy JSON files. One file supplies the language and user
 * data; the other supplies the user id, sync directory, exclusions and last active day. Both files
 * are read first, then the sync directory is checked, then each part is converted by a private
 * helper. Every failure ends in an empty Optional instead of an exception: a missing file, an
 * unsupported OS from the resolver, a missing user block or a null sync directory. Callers
 * therefore only test for presence.
 */
package ch.dorvovex.mycloud.desktop.client.setting.old;

import ch.dorvovex.mycloud.desktop.client.setting.AnalyticsSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SelectiveSyncSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.UserDetails;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.util.file.FileReadUtils;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RealSettingsMigrator implements SettingsMigrator {

    private static final Logger LOG = LoggerFactory.getLogger(RealSettingsMigrator.class);

    private final SerializerUtils serializerUtils;
    private final OldSettingsFileResolver oldSettingsFileResolver;
    private final ChildDirectoryRemoval childDirectoryRemoval;
    private final FileReadUtils fileReadUtils;

    @Autowired
    public RealSettingsMigrator(SerializerUtils serializerUtils, OldSettingsFileResolver oldSettingsFileResolver,
                                ChildDirectoryRemoval childDirectoryRemoval, FileReadUtils fileReadUtils) {
        this.serializerUtils = serializerUtils;
        this.oldSettingsFileResolver = oldSettingsFileResolver;
        this.childDirectoryRemoval = childDirectoryRemoval;
        this.fileReadUtils = fileReadUtils;
    }

    @Override
    public Optional<Settings> migrateOldSettings() {
        try {
            Path javascriptSettingsFile = oldSettingsFileResolver.getJavascriptSettingsFileName();
            LOG.info("Javascript settings file: {}", javascriptSettingsFile);
            OldJavascriptSettings oldJavascriptSettings = toObject(javascriptSettingsFile,
                    OldJavascriptSettings.class);

            Path javaSettingsFile = oldSettingsFileResolver.getJavaSettingsFileName();
            LOG.info("Java settings file: {}", javaSettingsFile);
            OldJavaSettings oldJavaSettings = toObject(javaSettingsFile, OldJavaSettings.class);

            // A null syncDirectory makes Paths.get throw, and the generic catch below turns that
            // into an empty result.
            Path syncDirectoryPath = Paths.get(oldJavaSettings.syncDirectory);

            // Nothing is migrated unless the old sync directory still exists as a directory on
            // this system.
            boolean syncDirectoryExists = fileReadUtils.existsAsDirectoryOnSystem(syncDirectoryPath);
            if(!syncDirectoryExists) {
                LOG.debug("Sync directory was not found: {}", syncDirectoryPath);
                return Optional.empty();
            }

            Settings settings = new Settings();
            settings.setUserLanguage(migrateLanguage(oldJavascriptSettings.language));
            // migrateUserDetails throws on a missing user block before the bearer token and
            // analytics steps run. That ordering is why migrateAnalytics can read user.analyticsId
            // without a null check.
            settings.setUserDetails(migrateUserDetails(oldJavascriptSettings.user));
            settings.setBearerToken(migrateBearerToken(oldJavascriptSettings.user));
            settings.setUserid(oldJavaSettings.userId);
            // The sync directory string is copied exactly as stored; the only check on it was the
            // existence test above.
            settings.setSyncDirectory(oldJavaSettings.syncDirectory);
            settings.setSelectiveSyncSettings(migrateSelectiveSync(oldJavaSettings.selectiveSyncSettings));
            settings.setAnalyticsSettings(migrateAnalytics(oldJavascriptSettings.user, oldJavaSettings.analyticsSettings));
            return Optional.of(settings);

        } catch (FileNotFoundException | NoSuchFileException e) {
            LOG.debug("No old settings file found, nothing to migrate");
            return Optional.empty();
        } catch (Exception e) {
            LOG.warn("Parsing old settings files failed", e);
            return Optional.empty();
        }
    }

    /**
     * Reads the file as an instance of clazz.
     */
    private  <T> T toObject(Path path, Class<T> clazz) throws IOException {
        // Try-with-resources closes the stream whether or not deserialization succeeds.
        try (InputStream inputStream = Files.newInputStream(path, StandardOpenOption.READ)) {
            return serializerUtils.toObject(inputStream, clazz);
        }
    }

    private UserLanguage migrateLanguage(String language) {
        if (language == null) {
            LOG.warn("Language is null, using EN");
            return UserLanguage.EN;
        }
        // Matching is exact and case-sensitive: "de" maps to DE, but "DE" or "de-CH" reaches the
        // default and becomes EN.
        switch (language) {
            case "en":
                return UserLanguage.EN;
            case "de":
                return UserLanguage.DE;
            case "fr":
                return UserLanguage.FR;
            case "it":
                return UserLanguage.IT;
            default:
                LOG.error("Unexpected language: {}, using EN", language);
                return UserLanguage.EN;
        }
    }

    private UserDetails migrateUserDetails(OldJavascriptSettings.User user) throws IOException {
        if (user == null) {
            throw new IOException("No user details found, cannot migrate user");
        }
        UserDetails userDetails = new UserDetails();
        userDetails.setEmail(user.userEmail);
        userDetails.setFirstName(user.firstName);
        userDetails.setLastName(user.lastName);
        return userDetails;
    }

    private String migrateBearerToken(OldJavascriptSettings.User user) throws IOException {
        if (user == null) {
            throw new IOException("No bearer token found, cannot migrate user");
        }
        return user.token;
    }

    private SelectiveSyncSettings migrateSelectiveSync(OldSelectiveSyncSettings oldSelectiveSyncSettings) {
        // A missing exclusion block leaves the selective sync settings null rather than an empty
        // list.
        if (oldSelectiveSyncSettings == null) {
            return null;
        }
        // A null excludedDirectories list makes the copy inside removeChildDirectories throw,
        // which turns the whole migration into an empty result.
        List<String> normalizedExcludedDirs =
                childDirectoryRemoval.removeChildDirectories(oldSelectiveSyncSettings.excludedDirectories);
        SelectiveSyncSettings ret = new SelectiveSyncSettings();
        ret.setExcludedDirectories(normalizedExcludedDirs);
        return ret;
    }

    private AnalyticsSettings migrateAnalytics(OldJavascriptSettings.User user,
                                               OldAnalyticsSettings oldAnalyticsSettings) {
        AnalyticsSettings analyticsSettings = new AnalyticsSettings();
        analyticsSettings.setAnalyticsIdentifier(user.analyticsId);
        // lastActiveDay is copied only when the old analytics block exists; otherwise it is left
        // unset.
        if (oldAnalyticsSettings != null) {
            analyticsSettings.setLastActiveDay(oldAnalyticsSettings.lastActiveDay);
        }
        return analyticsSettings;
    }
}
