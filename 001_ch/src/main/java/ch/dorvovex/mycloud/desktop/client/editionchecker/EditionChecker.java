/*
 * Reads the account's editions from the identity service's "me" response and turns them into
 * feature flags for the client. A check runs on the caller's thread, on a single background
 * worker, or on that worker after a random wait. Every path ends in the synchronized
 * doEditionCheck, which fetches the response once and passes it through the configure steps in a
 * fixed order. Backup and media-upload flags are written to the persisted settings, while insider
 * status, the edition list and the trash retention days live in fields read by the getters. A
 * changed maximum file size is published as a maintenance task rather than applied directly.
 */
package ch.dorvovex.mycloud.desktop.client.editionchecker;

import ch.dorvovex.mycloud.desktop.client.api.IdentityMeResponse;
import ch.dorvovex.mycloud.desktop.client.backup.BackupProcessService;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MaintenanceTaskEvent;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.SizeFileFilter;
import ch.dorvovex.mycloud.desktop.client.identity.IdentityCommandService;
import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;
import ch.dorvovex.mycloud.desktop.client.setting.BackupSettings;
import ch.dorvovex.mycloud.desktop.client.setting.MediaUploadEnabled;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserDetails;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtils;

import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditionChecker {

    private static final Logger LOG = LoggerFactory.getLogger(EditionChecker.class);
    /**
     * Upper bound in milliseconds for the random wait before a delayed check: 30 * 60 * 1000 =
     * 1,800,000.
     */
    private static final int THIRTY_MINUTES_MAX = 30 * 60 * 1000;

    private final IdentityCommandService identityCommandService;
    private final SettingsProvider settingsProvider;
    private final BackupProcessService backupProcessService;
    private final SizeFileFilter sizeFileFilter;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final ExecutorService executorService;
    private final RandomUtils randomUtils;
    /**
     * Rewritten by configureInsider on each check; false before the first check and after any
     * check where the response is absent.
     */
    private boolean hasInsider;
    /**
     * Set just before the delayed check starts sleeping and cleared only after the sleep
     * completes.
     */
    private boolean editionCheckScheduled;

    /**
     * Replaced only when a response is present, so an absent response leaves the previous list in
     * place. Empty until the first successful check, and also empty when the response carries no
     * Editions.
     */
    private Optional<List<IdentityMeResponse.Edition>> editionList = Optional.empty();
    /**
     * Null until a check finds a primary edition, and set back to null whenever the response is
     * absent.
     */
    private Long maxRetentionTrashDays = null;

    @Autowired
    public EditionChecker(IdentityCommandService identityCommandService, SettingsProvider settingsProvider,
            BackupProcessService backupProcessService, SizeFileFilter sizeFileFilter,
            ApplicationEventPublisher applicationEventPublisher, RandomUtils randomUtils) {
        this.identityCommandService = identityCommandService;
        this.settingsProvider = settingsProvider;
        this.backupProcessService = backupProcessService;
        this.sizeFileFilter = sizeFileFilter;
        this.applicationEventPublisher = applicationEventPublisher;
        // A single thread, so background and delayed checks run one after another in submission
        // order. A delayed check that is sleeping holds back every check submitted after it.
        this.executorService = Executors.newFixedThreadPool(1);
        this.randomUtils = randomUtils;
        this.hasInsider = false;
        this.editionCheckScheduled = false;
    }

    public void checkBackupFeatureInTheBackground() {
        // Returns at once; the check runs later on the worker thread.
        executorService.execute(this::doEditionCheck);
    }

    public void checkBackupFeatureInTheBackgroundDelayed() {
        executorService.execute(this::doEditionCheckDelayed);
    }

    public boolean isEditionCheckScheduled() {
        return editionCheckScheduled;
    }

    /**
     * Runs on the caller's thread. Because doEditionCheck is synchronized, this call waits if a
     * background check is already running.
     */
    public void checkBackupFeatureNow() {
        doEditionCheck();
    }

    /**
     * Reads the stored settings, not the response, and answers false when any link in the chain is
     * null. stopBackupFoldersIfFeatureIsDisabled relies on this after configureBackup has written
     * the new flag.
     */
    public boolean isBackupEnabled() {
        if (
                settingsProvider != null
                && settingsProvider.get() != null
                && settingsProvider.get().getBackupSettings() != null
        ) {
            return settingsProvider.get().getBackupSettings().isEnabled();
        }
        return false;
    }

    /**
     * Unlike isBackupEnabled, this guards only against a missing media-upload entry.
     */
    public boolean isMediaUploadEnabled() {
        if(settingsProvider.get().getMediaUploadEnabled() == null) {
            LOG.error("getMediaUploadEnabled() IS NULL!!");
            return false;
        }

        return settingsProvider.get().getMediaUploadEnabled().isEnabled();
    }

    public boolean isInsiderEnabled() {
        return hasInsider;
    }

    public Long getMaxRetentionTrashDays() { return maxRetentionTrashDays; }

    /**
     * Shares its lock with doEditionCheck, so a reader waits for a running check and then sees the
     * list that check stored.
     */
    public synchronized Optional<List<IdentityMeResponse.Edition>> getEditionList() {
        return editionList;
    }

    private void doEditionCheckDelayed() {
        editionCheckScheduled = true;

        // The wait comes from randomUtils, with THIRTY_MINUTES_MAX as the bound.
        final int waitTimeMillis = randomUtils.getRandomInt(THIRTY_MINUTES_MAX);
        LOG.info("Scheduled edition check to be run in {} ms", waitTimeMillis);
        try {
            Thread.sleep(waitTimeMillis);
        } catch (InterruptedException e) {
            // stop() interrupts the worker through shutdownNow, which ends the wait here and skips
            // the check.
            LOG.warn("Cancelling pending edition check, as background thread was interrupted");
            return;
        }

        editionCheckScheduled = false;
        doEditionCheck();
    }

    private synchronized void doEditionCheck() {
        // The settings are read once, before any update. The configure steps test this snapshot
        // for missing entries, while their update lambdas operate on the current settings.
        Settings settings = settingsProvider.get();
        // The response is fetched once and reused by every step, so all flags in one run come from
        // the same answer.
        Optional<IdentityMeResponse> optionalIdentityMeResponse = identityCommandService.me();

        // The user name is filled in only when user details exist but the name is null or empty;
        // an existing name is never overwritten.
        if (userNameNotPresentIn(settings) && optionalIdentityMeResponse.isPresent()) {
            settingsProvider.update(settings1 -> settings1.getUserDetails().setUserName(optionalIdentityMeResponse.get().UserName));
        }

        if (optionalIdentityMeResponse.isPresent()) {
            IdentityMeResponse identityMeResponse = optionalIdentityMeResponse.get();
            editionList = Optional.ofNullable(identityMeResponse.Editions);
        }

        // configureBackup runs first because it ends by stopping backup folders based on the flag
        // it has just written.
        configureBackup(settings, optionalIdentityMeResponse);
        configureMediaUpload(settings, optionalIdentityMeResponse);
        configureInsider(optionalIdentityMeResponse);
        configureFileSize(optionalIdentityMeResponse);
        getMaxRetentionTimeConf(optionalIdentityMeResponse);
    }

    private boolean userNameNotPresentIn(Settings settings) {
        UserDetails userDetails = settings.getUserDetails();
        // Null user details count as "present", so no update is attempted that would dereference
        // them.
        return userDetails != null && (userDetails.getUserName() == null || userDetails.getUserName().isEmpty());
    }

    private void configureBackup(Settings settings, Optional<IdentityMeResponse> optionalIdentityMeResponse) {
        // Creates a disabled entry so that the update lambda below always finds backup settings to
        // compare against.
        if (settings.getBackupSettings() == null) {
            settingsProvider.update(settings1 -> {
                BackupSettings backupSettings = new BackupSettings();
                backupSettings.setEnabled(false);
                settings1.setBackupSettings(backupSettings);
            });
            LOG.info("No backup settings yet, backup is disabled for the time being.");
        }

        // Empty only when the response is absent; in that case the stored flag is kept unchanged.
        final Optional<Boolean> backupEnabled = isBackupEnabled(optionalIdentityMeResponse);
        if (backupEnabled.isPresent()) {
            settingsProvider.update(settings1 -> {
                BackupSettings backupSettings = settings1.getBackupSettings();
                // Writes only on a change. For example, if the stored value is true and no edition
                // lists the backup feature, the flag is set to false.
                if (backupEnabled.get() != backupSettings.isEnabled()) {
                    LOG.info("Using backup settings, isBackupEnabled: {}", backupEnabled.get());
                    backupSettings.setEnabled(backupEnabled.get());
                }
            });
        } else {
            BackupSettings backupSettings = settings.getBackupSettings();
            boolean enabled = backupSettings != null && backupSettings.isEnabled();
            LOG.info("Using previous backup settings, isBackupEnabled: {}", enabled);
        }

        // Runs even without a response, so a stored disabled flag still stops folders that are
        // running.
        stopBackupFoldersIfFeatureIsDisabled();
    }

    private void configureMediaUpload(Settings settings, Optional<IdentityMeResponse> optionalIdentityMeResponse) {
        // Follows the same pattern as configureBackup: it ensures a disabled entry exists, then
        // overwrites the entry only when the response gives a different value.
        if (settings.getMediaUploadEnabled() == null) {
            settingsProvider.update(settings1 -> {
                final MediaUploadEnabled mediaUploadEnabled = new MediaUploadEnabled();
                mediaUploadEnabled.setEnabled(false);
                settings1.setMediaUploadEnabled(mediaUploadEnabled);
            });

            LOG.info("No backup settings yet, backup is disabled for the time being.");
        }

        final Optional<Boolean> mediaUploadEnabled = isMediaUploadEnabled(optionalIdentityMeResponse);
        if (mediaUploadEnabled.isPresent()) {
            settingsProvider.update(settings1 -> {
                MediaUploadEnabled mediaUploadSettings = settings1.getMediaUploadEnabled();
                if (mediaUploadEnabled.get() != mediaUploadSettings.isEnabled()) {
                    LOG.info("Using media upload settings, isMediaUploadEnabled: {}", mediaUploadEnabled.get());
                    mediaUploadSettings.setEnabled(mediaUploadEnabled.get());
                }
            });
        } else {
            MediaUploadEnabled mediaUploadSettings = settings.getMediaUploadEnabled();
            boolean enabled = mediaUploadSettings != null && mediaUploadSettings.isEnabled();
            LOG.info("Using previous media upload settings, isMediaUploadEnabled: {}", enabled);
        }
    }

    /**
     * An absent response counts as not insider, whereas backup and media upload keep their stored
     * values in that case.
     */
    private void configureInsider(Optional<IdentityMeResponse> optionalIdentityMeResponse) {
        final Optional<Boolean> insiderEnabled = isInsiderEnabled(optionalIdentityMeResponse);
        if (insiderEnabled.isPresent()) {
            hasInsider = insiderEnabled.get();
        } else {
            hasInsider = false;
        }
    }

    private void configureFileSize(Optional<IdentityMeResponse> optionalIdentityMeResponse) {

        if (optionalIdentityMeResponse.isPresent()) {
            IdentityMeResponse identityMeResponse = optionalIdentityMeResponse.get();
            long actualFileSizeLimit = sizeFileFilter.getFileSizeLimit();

            // Takes the first edition whose Type contains "primary" as a substring, skipping null
            // entries and entries with no type.
            Optional<IdentityMeResponse.Edition> primary = identityMeResponse.Editions.stream().filter(e -> e != null && e.Type != null && e.Type.contains("primary")).findFirst();
            if (primary.isEmpty()) {
                LOG.error("No primary Edition found {}", identityMeResponse);
                return;
            }

            IdentityMeResponse.Edition edition = primary.get();
            Long newFileSizeLimit = edition.MaxFileSize;
            boolean isFileSizeLimitMissing = (newFileSizeLimit == null);
            if (isFileSizeLimitMissing) {
                LOG.error("MaxFileSize must not be null: {}", identityMeResponse);
                return;
            }

            // For example, a current limit of 100 and a new limit of 200 publish an event
            // described as "File size limit update: 100 -> 200".
            boolean fileSizeLimitChanged = actualFileSizeLimit != newFileSizeLimit;
            if (fileSizeLimitChanged) {
                LOG.warn("FileSizeLimit changed: {} -> {}", actualFileSizeLimit, newFileSizeLimit);
                // The task is not run here; it runs only when the published maintenance event is
                // handled.
                Runnable updateFileSizeLimitTask = () -> updateFileSizeLimit(newFileSizeLimit);
                applicationEventPublisher.publishMaintenanceTaskEvent("File size limit update: " + actualFileSizeLimit + " -> " + newFileSizeLimit, updateFileSizeLimitTask, MaintenanceTaskEvent.MaintenanceType.FILE_SIZE_LIMIT_CHANGED);
            }
        }
    }

    /**
     * Resets the last fully synced upload time to 0 together with the new limit, then updates the
     * in-memory filter so the persisted and active limits match.
     */
    private void updateFileSizeLimit(long newFileSizeLimit) {
        settingsProvider.update(settings -> {
            settings.setLastFullySyncedUploadDateTime(0L);
            settings.setFileSizeLimit(newFileSizeLimit);
        });
        sizeFileFilter.setFileSizeLimit(newFileSizeLimit);
    }

    private void stopBackupFoldersIfFeatureIsDisabled() {
        if (!isBackupEnabled()) {
            List<BackupDirectory> backupDirectories = settingsProvider.get().getBackupDirectories4();
            if (backupDirectories != null) {
                // Stops only directories that are not already stopped, in list order.
                backupDirectories.stream().filter(dir -> !dir.isStopped()).forEachOrdered(dir -> backupProcessService.stopBackup(Paths.get(dir.getPath())));
            }
        }
    }

    /**
     * Returns empty only when there is no response; a response with null Editions yields false.
     */
    private Optional<Boolean> isInsiderEnabled(Optional<IdentityMeResponse> optionalIdentityMeResponse) {
        if (optionalIdentityMeResponse.isPresent()) {
            IdentityMeResponse identityMeResponse = optionalIdentityMeResponse.get();

            Optional<List<IdentityMeResponse.Edition>> oEditions = Optional.ofNullable(identityMeResponse.Editions);
            if (oEditions.isPresent()) {
                List<IdentityMeResponse.Edition> editions = oEditions.get();

                for (IdentityMeResponse.Edition edition : editions) {
                    // Any edition in the list whose Identifier equals this exact string makes the
                    // account insider.
                    if (edition.Identifier.equals("Dorvovex::myCloud::Edition::Insider")) {
                        return Optional.of(true);
                    }
                }
            }
            return Optional.of(false);
        } else {
            return Optional.empty();
        }
    }

    private Optional<Boolean> isBackupEnabled(Optional<IdentityMeResponse> optionalIdentityMeResponse) {
        if (optionalIdentityMeResponse.isPresent()) {
            IdentityMeResponse identityMeResponse = optionalIdentityMeResponse.get();

            Optional<List<IdentityMeResponse.Edition>> editionList = Optional.ofNullable(identityMeResponse.Editions);
            if (editionList.isPresent()) {
                List<IdentityMeResponse.Edition> editions = editionList.get();

                for (IdentityMeResponse.Edition edition : editions) {
                    // Returns true at the first feature, in any edition, that matches the
                    // backup-client identifier; otherwise it falls through to false.
                    for (IdentityMeResponse.Edition.Feature feature : edition.Features) {
                        if (feature.Identifier.equals("Dorvovex::myCloud::Feature::BackupClient")) {
                            return Optional.of(true);
                        }
                    }
                }
            }
            return Optional.of(false);
        } else {
            return Optional.empty();
        }
    }

    private Optional<Boolean> isMediaUploadEnabled(Optional<IdentityMeResponse> optionalIdentityMeResponse) {
        if (optionalIdentityMeResponse.isPresent()) {
            IdentityMeResponse identityMeResponse = optionalIdentityMeResponse.get();

            Optional<List<IdentityMeResponse.Edition>> oEditions = Optional.ofNullable(identityMeResponse.Editions);
            if (oEditions.isPresent()) {
                List<IdentityMeResponse.Edition> editions = oEditions.get();

                for (IdentityMeResponse.Edition edition : editions) {
                    for (IdentityMeResponse.Edition.Feature feature : edition.Features) {
                        // Same search as isBackupEnabled, but for the media-upload identifier.
                        if (feature.Identifier.equals("Dorvovex::myCloud::Feature::MediaUpload2")) {
                            return Optional.of(true);
                        }
                    }
                }
            }
            return Optional.of(false);
        } else {
            return Optional.empty();
        }
    }

    public void stop() {
        // Interrupts the worker, which cancels a pending delayed check, and drops queued checks
        // that have not started.
        executorService.shutdownNow();
    }

    /**
     * Stores the primary edition's MaxRetentionTrashDays, which may itself be null. When no
     * primary edition is found, the previous value is kept.
     */
    private void getMaxRetentionTimeConf(Optional<IdentityMeResponse> optionalIdentityMeResponse) {
        if (optionalIdentityMeResponse.isPresent()) {
            IdentityMeResponse identityMeResponse = optionalIdentityMeResponse.get();

            Optional<IdentityMeResponse.Edition> primary = identityMeResponse.Editions.stream().filter(e -> e != null && e.Type != null && e.Type.contains("primary")).findFirst();
            if (primary.isEmpty()) {
                LOG.error("No primary Edition found {}", identityMeResponse);
                return;
            }

            IdentityMeResponse.Edition edition = primary.get();
            maxRetentionTrashDays = edition.MaxRetentionTrashDays;
        } else {
            maxRetentionTrashDays = null;
        }
    }
}
