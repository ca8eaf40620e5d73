/*
 * Polls the backend for this computer's backup folder settings and applies them when the server
 * copy is newer. A single-thread executor runs checkNewBackupSettings in the background, and the
 * method is also synchronized, so checks never overlap. A check needs backup to be enabled, an OK
 * server response, registration settings and a completed first startup. It then picks the server
 * client whose serial number matches this computer and compares timestamps. If no client matches,
 * the user is logged out and the tray icon is removed.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponseData;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ComputerInfo;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ComputerInformationProvider;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.core.ExecutorServiceProvider;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.os.systemtray.SystemTrayIconService;
import ch.dorvovex.mycloud.desktop.client.remote.writer.RemoteRestCommandService;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Downloads the backup settings from the backend and if it finds out that something has changed
 * it processes the new settings by calling {@link BackupProcessService#updateSettingsExternal(GetBackupFoldersResponseData, String)}
 */
@Component
public class BackupSettingsChecker {

    private static final Logger LOG = LoggerFactory.getLogger(BackupSettingsChecker.class);

    private final EditionChecker editionChecker;
    private final RemoteRestCommandService remoteRestCommandService;
    private final SettingsProvider settingsProvider;
    private final RealBackupProcessService realBackupProcessService;
    private final ExecutorService executorService;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final SystemTrayIconService systemTrayIconService;
    private final ComputerInformationProvider computerInformationProvider;

    @Autowired
    public BackupSettingsChecker(EditionChecker editionChecker,
                                 RemoteRestCommandService remoteRestCommandService,
                                 SettingsProvider settingsProvider,
                                 RealBackupProcessService realBackupProcessService,
                                 ApplicationEventPublisher applicationEventPublisher,
                                 SystemTrayIconService systemTrayIconService,
                                 ExecutorServiceProvider executorServiceProvider,
                                 ComputerInformationProvider computerInformationProvider) {
        this.editionChecker = editionChecker;
        this.remoteRestCommandService = remoteRestCommandService;
        this.settingsProvider = settingsProvider;
        this.realBackupProcessService = realBackupProcessService;
        this.applicationEventPublisher = applicationEventPublisher;
        this.systemTrayIconService = systemTrayIconService;
        // One worker thread means background checks queue up and run one at a time, in the order
        // they were submitted.
        executorService = executorServiceProvider.getNewFixedThreadPoolWithSize(1, "BackupSettingsCheckerThread");
        this.computerInformationProvider = computerInformationProvider;
    }

    /**
     * Returns at once; the check itself runs later on the worker thread.
     */
    public void checkNewBackupSettingsNowInTheBackground() {
        executorService.execute(this::checkNewBackupSettings);
    }

    /**
     * shutdownNow interrupts a running check and drops queued ones, and the executor accepts no
     * new tasks afterwards.
     */
    public void stop() {
        executorService.shutdownNow();
    }

    /**
     * Synchronized because it is public and can also be called directly, outside the worker
     * thread.
     */
    public synchronized void checkNewBackupSettings() {
        if (editionChecker.isBackupEnabled()) {
            LOG.info("Checking for modified backup settings");
            GetBackupFoldersResponse getBackupFoldersResponse = remoteRestCommandService.getBackupFolders();
            // Any status other than OK ends the check with only a warning, and nothing changes
            // locally.
            if (getBackupFoldersResponse.status != GetBackupFoldersResponse.Status.OK) {
                LOG.warn("getBackupFoldersResponse: {}", getBackupFoldersResponse);
                return;
            }
            if (settingsProvider.get().getClientRegistrationSettings2() == null) {
                LOG.info("No RegistrationsSettings available");
                return;
            }
            // Until first startup is done, server settings are not applied and the client is not
            // logged out.
            if (!settingsProvider.get().isFirstStartupDone()) {
                return;
            }

            ComputerInfo computerInfo = computerInformationProvider.getComputerInfo();

            LOG.info("BackupFolderResponse available clients: {}", getBackupFoldersResponse.data.clients);

            // Takes the first client whose serial number equals this computer's; if this computer
            // has no serial number, nothing matches and the client is logged out below.
            Optional<GetBackupFoldersResponseData.Client> first = getClientBackup(getBackupFoldersResponse, computerInfo);

            if (first.isPresent()) {
                LOG.info("found client: {}", first.get());
                Long lastUpdatedRemote = first.get().lastUpdated;
                Long lastUpdatedLocal = settingsProvider.get().getClientRegistrationSettings2().getLastUpdated();
                // A missing timestamp on either side stops the check without applying settings or
                // logging out.
                if (lastUpdatedLocal == null || lastUpdatedRemote == null) {
                    LOG.error("no local or remote timestamp available! local: {}, remote: {}", lastUpdatedLocal, lastUpdatedRemote);
                    return;
                }
                // Only a strictly newer remote timestamp applies settings: local 100 and remote
                // 100 does nothing, while remote 101 triggers updateSettingsExternal.
                if (lastUpdatedRemote > lastUpdatedLocal) {
                    LOG.info("New settings received for backup client {}", first.get());
                    realBackupProcessService.updateSettingsExternal(getBackupFoldersResponse.data, settingsProvider.get().getClientRegistrationSettings2().getUid());
                }
            } else {
                logoutClient();
            }
        }
    }

    @NotNull
    private Optional<GetBackupFoldersResponseData.Client> getClientBackup(GetBackupFoldersResponse getBackupFoldersResponse, ComputerInfo computerInfo) {
        return getBackupFoldersResponse.data.clients
                .stream()
                .filter(c -> {
                    // An entry with no serial number, or a missing local serial number, is
                    // rejected and logged as an error, once for each entry checked.
                    if (computerInfo != null && computerInfo.serialNumber != null && c.serialNumber != null) {
                        return c.serialNumber.equals(computerInfo.serialNumber);
                    } else {
                        LOG.error("no serialnumber available");
                        return false;
                    }
                })
                .findFirst();
    }

    /**
     * Hides the screen, requests logout and removes the tray icon, in that order.
     */
    private void logoutClient() {
        LOG.warn("Logging out client since no backup settings for this client could be found");
        applicationEventPublisher.publishHideScreenUserRequest();
        applicationEventPublisher.publishLogoutUserRequest();
        systemTrayIconService.removeSystemTrayIcon();
    }

}
