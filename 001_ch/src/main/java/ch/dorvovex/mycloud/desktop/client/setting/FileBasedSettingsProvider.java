/*
 * Loads the client settings and the media upload settings from SettingsPersistence, keeps them as
 * in-memory masters and hands out only deep copies. Changes go through update or
 * updateMediaSettings, which copy the master, apply the consumer, write the file and only then
 * swap the copy in, so a failed write leaves memory as it was. init must have run before update,
 * which reads the master's credential manager; get runs init lazily. The bearer token is kept in
 * the CredentialManager where possible and is stripped from the written file whenever
 * useCredentialManager is set, while staying in memory.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.local.LFDStateService;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.security.BearerTokenUtils;
import ch.dorvovex.mycloud.desktop.client.setting.old.SettingsMigrator;
import ch.dorvovex.mycloud.desktop.client.util.DeepCopy;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtilsInterface;
import ch.dorvovex.mycloud.desktop.client.util.credentialmanager.CredentialManager;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerException;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileBasedSettingsProvider implements SettingsProvider {

    private final static Logger LOG = LoggerFactory.getLogger(FileBasedSettingsProvider.class);

    private final SettingsMigrator settingsMigrator;
    private final SettingsPersistence settingsPersistence;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final DeepCopy deepCopy;
    private final SerializerUtils serializerUtils;
    private final RandomUtilsInterface randomUtils;
    /**
     * Null unless the clientid.override property is set; when present it replaces the random
     * client id in init and reset.
     */
    private final String clientidOverride;
    /**
     * In-memory master; set by init or migrateFromOldSettingsOrCreateNew, replaced by update, and
     * never returned directly.
     */
    private Settings settings;
    /**
     * Loaded lazily by initMediaSettings and replaced only after a successful write in
     * updateMediaSettings.
     */
    private MediaUploadSettings mediaUploadSettings;
    private final CredentialManager credentialManager;

    @Autowired
    public FileBasedSettingsProvider(@Value("${clientid.override:#{null}}") String clientidOverride, SettingsMigrator settingsMigrator,
                                     SettingsPersistence settingsPersistence, ApplicationEventPublisher applicationEventPublisher,
                                     DeepCopy deepCopy, SerializerUtils serializerUtils, RandomUtilsInterface randomUtils, CredentialManager credentialManager) {
        this.settingsMigrator = settingsMigrator;
        this.settingsPersistence = settingsPersistence;
        this.applicationEventPublisher = applicationEventPublisher;
        this.deepCopy = deepCopy;
        this.serializerUtils = serializerUtils;
        this.randomUtils = randomUtils;
        this.clientidOverride = clientidOverride;
        this.credentialManager = credentialManager;
    }

    @Override
    public synchronized void init() {
        // Runs before the early return, so media settings get loaded even when the main settings
        // already are.
        initMediaSettings();

        if (settings != null) {
            LOG.debug("Settings were already read before.");
            return;
        }

        // Stays null if the file parsed but had no tracking block, or if deserialization failed;
        // the check after the try covers both cases.
        InstallationTracking installationTracking = null;
        try {
            settings = settingsPersistence.readFile();
            installationTracking = settings.getInstallationTracking2();
        } catch (FileNotFoundException settingsFileNotFoundException) {
            LOG.info("No settings file found");
            migrateFromOldSettingsOrCreateNew();
            installationTracking = new InstallationTracking();
            installationTracking.setUid(UUID.randomUUID().toString());
            installationTracking.setOnboardingCompleted(false);
        } catch (IOException e) {
            LOG.error("Cannot read settings file", e);
            settings = new Settings();
            installationTracking = new InstallationTracking();
            installationTracking.setUid(UUID.randomUUID().toString());
            installationTracking.setOnboardingCompleted(true);
            applicationEventPublisher.publishSettingsFileReadFailedEvent(e);
        } catch (SerializerException e) {
            LOG.error("Cannot deserialize content of settings file. The file is probably corrupted. Creating new one", e);
            settings = new Settings();
        }

        if (installationTracking == null) {
            installationTracking = new InstallationTracking();
            installationTracking.setUid(UUID.randomUUID().toString());
            installationTracking.setOnboardingCompleted(true);
        }

        String bearerToken = settings.getBearerToken();
        settings.setCredentialManager(credentialManager);
        // A token found in the file is handed to the credential manager; only if the store reports
        // success is useCredentialManager persisted, which makes later writes drop the token from
        // the file.
        if (bearerToken != null) {
            if (credentialManager.setBearerToken(bearerToken)) {
                update(settings -> settings.setUseCredentialManager(true));
            }
        } else {
            // token maybe in Credentials Manager?
            bearerToken = credentialManager.getBearerToken();
            // These set only the in-memory master; the fetched token is not written, because the
            // update below clears it before writing when useCredentialManager is true.
            settings.setUseCredentialManager(true);
            settings.setBearerTokenWithoutCredentialManager(bearerToken);
        }

        // Effectively final copy so the lambda can capture it.
        InstallationTracking newInstallationTracking = installationTracking;
        update(settings -> {
            // Each init that gets this far replaces the client id: the override when set,
            // otherwise a fresh random string.
            String newClientid = clientidOverride != null ? clientidOverride : (randomUtils.getRandomString());
            settings.setClientid(newClientid);
            settings.setInstallationTracking2(newInstallationTracking);
        });
        // The bearer token is masked in the logged JSON.
        LOG.info("Settings: {}", BearerTokenUtils.maskBearerTokenInJSON(serializerUtils.toJSON(settings), "bearerToken"));
    }

    private void initMediaSettings() {
        if (mediaUploadSettings != null) {
            LOG.debug("MediaUploadSettings were already read before.");
            return;
        }
        try {
            mediaUploadSettings = settingsPersistence.readMediaSettingsFile();
        } catch (FileNotFoundException settingsFileNotFoundException) {
            LOG.info("No mediaUploadSettings file found");
            mediaUploadSettings = new MediaUploadSettings();
        } catch (IOException e) {
            LOG.error("Cannot read MediaUploadSettings file", e);
            mediaUploadSettings = new MediaUploadSettings();
        } catch (SerializerException e) {
            LOG.error("Cannot deserialize content of settings file. The file is probably corrupted. Creating new one", e);
            mediaUploadSettings = new MediaUploadSettings();
        }
    }

    @Override
    public synchronized Settings get() {
        boolean settingsIsNotInitialized = settings == null;
        if (settingsIsNotInitialized) {
            init();
        }
        // Callers get a copy, so changing it has no effect until it goes through update.
        return getDeepCopy();
    }

    @Override
    public MediaUploadSettings getMediaSettings() {
        // Loads the media settings on first use, then returns a copy just as get does.
        boolean settingsIsNotInitialized = mediaUploadSettings == null;
        if (settingsIsNotInitialized) {
            initMediaSettings();
        }
        return getMediaUploadSettingsDeepCopy();
    }

    @Override
    public synchronized void update(Consumer<Settings> settingsToUpdate) {
        try {
            // Kept aside because the copy that is written and swapped in must carry the same
            // manager instance.
            CredentialManager credentialManager = settings.getCredentialManager();
            Settings newSettings = getDeepCopy();
            settingsToUpdate.accept(newSettings);
            // Read after the consumer ran, so a token the consumer set is the one restored in
            // memory after the write.
            String bearerToken = newSettings.getBearerToken();
            if (newSettings.isUseCredentialManager()) {
                newSettings.setBearerTokenWithoutCredentialManager(null);
            }
            // When the credential manager is in use the file gets a null token while memory keeps
            // the real one.
            settingsPersistence.writeFile(newSettings, SettingsPersistence.SETTINGSFILE.SETTINGS);
            newSettings.setBearerTokenWithoutCredentialManager(bearerToken);
            newSettings.setCredentialManager(credentialManager);
            // Swapped in only after writeFile returned; an exception from the consumer or the
            // write keeps the previous master and raises a save-failed event.
            settings = newSettings;
        } catch (Exception e) {
            applicationEventPublisher.publishSettingsFileSaveFailedEvent(e);
        }
    }

    /**
     * Write failures are only logged, and the in-memory media settings stay unchanged. Upload
     * tasks update it at the same time, so each copy-change-write runs alone.
     */
    @Override
    public synchronized void updateMediaSettings(Consumer<MediaUploadSettings> toUpdate) {
        try {
            MediaUploadSettings newSettings = getMediaUploadSettingsDeepCopy();
            toUpdate.accept(newSettings);
            settingsPersistence.writeFile(newSettings, SettingsPersistence.SETTINGSFILE.MEDIA_UPLOAD_SETTINGS);
            mediaUploadSettings = newSettings;
        } catch (Exception e) {
            LOG.error("Failed to update MediaSettings: {}", e.getMessage());
        }
    }

    @Override
    public synchronized void resetSyncStatus() {
        // Clears only sync progress, setting the upload timestamp to 0 and installing fresh LFD
        // and LFU state, persisted through update like any other change.
        update(settings -> {
            LOG.info("Resetting lastFullySyncedUploadDateTime, lfdStateSettings, lfuStateSettings");
            settings.setLastFullySyncedUploadDateTime(0L);
            settings.setLFDStateSettings2(new LFDStateService.LFDStateSettings());
            settings.setLFUStateSettings2(new LFUStateService.LFUStateSettings());
        });
    }

    @Override
    public synchronized void reset() {
        // Taken before update because the token must be deleted from this same manager once the
        // settings are wiped.
        CredentialManager credentialManager = settings.getCredentialManager();
        update(settings -> {
            LOG.info("Reset");
            settings.setUserid(null);
            // A new client id is chosen just as in init.
            settings.setClientid(clientidOverride != null ? clientidOverride : randomUtils.getRandomString());
            settings.setBearerToken(null);
            settings.setUserDetails(null);
            settings.setSyncDirectory(null);
            settings.setBackupDirectories4(null);
            settings.setLastFullySyncedUploadDateTime(0L);
            settings.setFirstStartupDone(false);
            settings.setStatusPaused(false);
            settings.setUserLanguage(null);
            settings.setSelectiveSyncSettings(new SelectiveSyncSettings());
            settings.setLogSenderSettings(new LogSenderSettings());
            settings.setConsistencyState(new ConsistencyState());
            settings.setLFUStateSettings2(new LFUStateService.LFUStateSettings());
            settings.setLFDStateSettings2(new LFDStateService.LFDStateSettings());
            settings.setAnalyticsSettings(new AnalyticsSettings());
            settings.setClientRegistrationSettings2(null);
            settings.setLastFixEndlessLoopMaintenanceCall(0L);
            settings.setLastDateStorageAlmostFullAlertDischarged(0);
            settings.setFileSizeLimit(null);
            // Backup and media upload are disabled with fresh objects rather than nulled, while
            // the USB detector is switched back on.
            BackupSettings backupSettings = new BackupSettings();
            backupSettings.setEnabled(false);
            settings.setBackupSettings(backupSettings);
            MediaUploadEnabled mediaUploadEnabled = new MediaUploadEnabled();
            mediaUploadEnabled.setEnabled(false);
            settings.setMediaUploadEnabled(mediaUploadEnabled);
            settings.setExportSettings(null);
            settings.setExportDirectory(null);
            settings.setUsbDetectorEnabled(true);
        });
        // The media upload list lives in its own file and is cleared through updateMediaSettings,
        // whose failures are only logged.
        updateMediaSettings(mediaUploadSettings -> {
            mediaUploadSettings.setMediaUploadList(null);
        });
        // Runs after both writes; a failed delete is logged and does not undo the reset.
        if (!credentialManager.deleteBearerToken()) {
            LOG.error("Delete BearerToken from Windows Credential Manager failed");
        }
    }

    /**
     * get and update both copy through here, so every copy shares the master's CredentialManager
     * instance.
     */
    private Settings getDeepCopy() {
        CredentialManager credentialManager = settings.getCredentialManager();
        Settings settingsCopy = deepCopy.deepCopy(settings, Settings.class);
        settingsCopy.setCredentialManager(credentialManager);
        return settingsCopy;
    }
    
    private MediaUploadSettings getMediaUploadSettingsDeepCopy() {
        return deepCopy.deepCopy(mediaUploadSettings, MediaUploadSettings.class);
    }

    /**
     * Called only from init's missing-file branch, and assigns the settings field directly.
     */
    private void migrateFromOldSettingsOrCreateNew() {
        LOG.info("Using user dir {}", System.getProperty("user.home"));
        Optional<Settings> oldSettings = settingsMigrator.migrateOldSettings();
        if (oldSettings.isPresent()) {
            LOG.info("Migrating settings from old client.");
            settings = oldSettings.get();
            // When old settings are found, the sync directory they name is published as selected
            // so that listeners receive it.
            Path syncDirectory = new File(settings.getSyncDirectory()).toPath();
            applicationEventPublisher.publishSyncDirectorySelected(syncDirectory);
        } else {
            LOG.info("No old client detected, creating new settings.");
            settings = new Settings();
        }
    }
}
