/*
 * Manages the client's backup folders: adding, removing, stopping, resuming, relocating and taking
 * over folders, and reporting progress for each folder. Each change first checks the local
 * directory and calls the server through RemoteRestCommandService. Only when the server answer is
 * not a failure status does it publish a BACKUP_FOLDERS_CHANGED maintenance task, which applies
 * the returned folder list to the settings. Applying a list rebuilds the BackupDirectory entries,
 * clears the backup file stores, sync status and oplog, then re-registers active folders with
 * FileStoreFactory and prepares their temporary directories. The settings' backup directory list,
 * the file stores and the oplog are the shared state these paths keep in step, and the public
 * mutators are synchronized on this instance.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

import ch.dorvovex.mycloud.desktop.client.api.AddFolderResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponseData;
import ch.dorvovex.mycloud.desktop.client.api.PartlyTakeoverBackupResponse;
import ch.dorvovex.mycloud.desktop.client.api.RelocateDirectoryResponse;
import ch.dorvovex.mycloud.desktop.client.api.RemoveFolderResponse;
import ch.dorvovex.mycloud.desktop.client.api.UpdateBackupStatusResponse;
import ch.dorvovex.mycloud.desktop.client.api.UpdateMultipleBackupStatusResponse;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ComputerInformationProvider;
import ch.dorvovex.mycloud.desktop.client.backup.results.BackupResultStatus;
import ch.dorvovex.mycloud.desktop.client.backup.results.ContinueBackupResult;
import ch.dorvovex.mycloud.desktop.client.backup.results.PartlyTakeoverBackupResult;
import ch.dorvovex.mycloud.desktop.client.backup.results.RelocateDirectoryResult;
import ch.dorvovex.mycloud.desktop.client.backup.results.StopBackupResult;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.directorychecker.DirectoryCheckResult;
import ch.dorvovex.mycloud.desktop.client.directorychecker.DirectoryChecker;
import ch.dorvovex.mycloud.desktop.client.directorychecker.backup.BackupDirectoryCheckResult;
import ch.dorvovex.mycloud.desktop.client.directorychecker.backup.BackupDirectoryCheckService;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MaintenanceTaskEvent;
import ch.dorvovex.mycloud.desktop.client.exception.BackupDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.filestore.TempBackupDirectoryInitializer;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.oplog.OplogFileStore;
import ch.dorvovex.mycloud.desktop.client.os.notification.NotificationService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.CachingPathFactory;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteReaderService;
import ch.dorvovex.mycloud.desktop.client.remote.writer.RemoteRestCommandService;
import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;
import ch.dorvovex.mycloud.desktop.client.setting.ClientRegistrationSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.util.HostNameAndUserUtils;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtilsInterface;
import ch.dorvovex.mycloud.desktop.client.watchservice.mac.PathUtilsWatchService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RealBackupProcessService implements BackupProcessService {
    private static final Logger LOG = LoggerFactory.getLogger(RealBackupProcessService.class);

    /**
     * Log message used whenever a server call or settings step throws; callers then map the
     * failure to UNEXPECTED_ERROR or just return.
     */
    public static final String UNEXPECTED_ERROR = "Unexpected error.";
    /**
     * SLF4J template for logging a BackupDirectoryCheckResult that is not OK.
     */
    public static final String BACKUP_DIRECTORY_VALIDATION_ANSWER = "Backup directory validation answer: {}";

    private final FileStoreFactory fileStoreFactory;
    private final OplogFileStore oplogFileStore;
    private final TempBackupDirectoryInitializer tempBackupDirectoryInitializer;
    private final SettingsProvider settingsProvider;
    private final LocalReaderService localReaderService;
    private final RemoteReaderService remoteReaderService;
    private final RemoteKnownState remoteKnownState;
    private final CachingPathFactory cachingPathFactory;
    private final RemoteRestCommandService remoteRestCommandService;
    private final HostNameAndUserUtils hostNameAndUserUtils;
    private final RandomUtilsInterface randomUtils;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final LocalizationService localizationService;
    private final NotificationService notificationService;
    private final ComputerInformationProvider computerInformationProvider;
    private final DirectoryChecker directoryChecker;
    private final BackupDirectoryCheckService backupValidation;

    /**
     * Spring injects every collaborator. The instance keeps no mutable fields of its own; all
     * changing state lives in the settings, the file stores and the oplog.
     */
    @Autowired
    public RealBackupProcessService(FileStoreFactory fileStoreFactory, OplogFileStore oplogFileStore,
                                    TempBackupDirectoryInitializer tempBackupDirectoryInitializer, SettingsProvider settingsProvider,
                                    LocalReaderService localReaderService, RemoteReaderService remoteReaderService,
                                    RemoteKnownState remoteKnownState, CachingPathFactory cachingPathFactory,
                                    RemoteRestCommandService remoteRestCommandService, HostNameAndUserUtils hostNameAndUserUtils, RandomUtilsInterface randomUtils,
                                    ApplicationEventPublisher applicationEventPublisher,
                                    LocalizationService localizationService,
                                    NotificationService notificationService, ComputerInformationProvider computerInformationProvider,
                                    DirectoryChecker directoryChecker, BackupDirectoryCheckService backupValidation) {
        this.fileStoreFactory = fileStoreFactory;
        this.oplogFileStore = oplogFileStore;
        this.tempBackupDirectoryInitializer = tempBackupDirectoryInitializer;
        this.settingsProvider = settingsProvider;
        this.localReaderService = localReaderService;
        this.remoteReaderService = remoteReaderService;
        this.remoteKnownState = remoteKnownState;
        this.cachingPathFactory = cachingPathFactory;
        this.remoteRestCommandService = remoteRestCommandService;
        this.hostNameAndUserUtils = hostNameAndUserUtils;
        this.randomUtils = randomUtils;
        this.applicationEventPublisher = applicationEventPublisher;
        this.localizationService = localizationService;
        this.notificationService = notificationService;
        this.computerInformationProvider = computerInformationProvider;
        this.directoryChecker = directoryChecker;
        this.backupValidation = backupValidation;
    }

    @Override
    public synchronized void initialize(List<BackupDirectory> backupDirectories) {
        // Must run once after login, while the settings still hold no backup directory list. Any
        // stored list, even an empty one, makes a second call throw.
        if (settingsProvider.get().getBackupDirectories4() != null) {
            throw new IllegalStateException("Already initialized. Initialize method should be called right after the user logged in.");
        }

        // An empty input is stored at once, without a maintenance task, so the list becomes
        // non-null and the guard above trips on any later call.
        if (backupDirectories.isEmpty()) {
            settingsProvider.update(settings -> settings.setBackupDirectories4(new ArrayList<>()));
            return;
        }
        // The rest runs later inside a maintenance task. Stopped folders get no file store; each
        // other folder is registered with its stored desktop-style storage root before the list is
        // saved.
        applicationEventPublisher.publishMaintenanceTaskEvent(
                "registerClient",
                () -> {
                    for (BackupDirectory backupDirectory: backupDirectories) {
                        if (backupDirectory.isStopped()) {
                            continue;
                        }
                        Path localClientPath = new File(backupDirectory.getPath()).toPath();
                        String storageRoot = backupDirectory.getStorageRoot();
                        fileStoreFactory.addBackupDirectory(localClientPath, storageRoot);
                    }
                    // The last fully synced upload time is reset to 0 together with each newly
                    // stored folder list, as updateSettings also does.
                    settingsProvider.update(settings -> {
                        settings.setLastFullySyncedUploadDateTime(0L);
                        settings.setBackupDirectories4(backupDirectories);
                    });
                    // Must come after the list is saved, because it reads the directories back
                    // from the settings. It may stop folders that fail the checks or whose temp
                    // directory can't be created.
                    initOplogAndSettingsResetingBackupDirectories();
                },
                MaintenanceTaskEvent.MaintenanceType.BACKUP_FOLDERS_CHANGED);
    }

    @Override
    public synchronized BackupDirectoryCheckResult addBackupDirectory(Path backupDirectoryPath) {
        try {
            // toRealPath resolves symbolic links and fails when the path does not exist, so a
            // missing directory ends as UNEXPECTED_ERROR rather than as a validation status.
            backupDirectoryPath = backupDirectoryPath.toRealPath();
        } catch (IOException e) {
            return BackupDirectoryCheckResult.invalid(BackupResultStatus.UNEXPECTED_ERROR, null);
        }
        Path backupDirectoryPathResolved = backupDirectoryPath;
        LOG.info("Add new backup directory: {}", backupDirectoryPathResolved);

        // Client uid from the registration settings. It is sent with the new folder and later used
        // by updateSettings to find this computer in the server reply.
        String clientUid = settingsProvider.get().getClientRegistrationSettings2().getUid();
        // Display name and storage root are derived from the same current settings, so the name
        // inside the root matches the display name. For example, with a folder Docs already
        // stored, a new Docs gives 'Docs (2)' and a root like /Backup/<uid>/<user>/Docs (2)_<n>/.
        String displayName = getDisplayName(backupDirectoryPathResolved.toString());
        String storageRoot = createStoragePath(backupDirectoryPathResolved.toString());

        // Validation and file system checks run before any server call, and a non-OK result is
        // returned to the caller unchanged.
        BackupDirectoryCheckResult validationAndCommonChecksFSResult = validateAndPerformCommonChecksOnFileSystem(backupDirectoryPathResolved);

        if (validationAndCommonChecksFSResult.getType() != BackupResultStatus.OK) {
            LOG.info(BACKUP_DIRECTORY_VALIDATION_ANSWER, validationAndCommonChecksFSResult);
            return validationAndCommonChecksFSResult;
        }

        AddFolderResponse addFolderResponse;
        try {
            // Server answers map to caller results: UNKNOWN_PROBLEM and AUTHORIZATION_FAILED
            // become UNEXPECTED_ERROR, NETWORK_ISSUE stays NETWORK_ISSUE, and every other status
            // goes on.
            addFolderResponse = remoteRestCommandService.addFolder(new AddFolderDTO(clientUid, displayName, storageRoot, backupDirectoryPathResolved.toString()));
            switch (addFolderResponse.status) {
                case UNKNOWN_PROBLEM:
                case AUTHORIZATION_FAILED:
                    LOG.error("addFolder failed. {}", addFolderResponse);
                    return BackupDirectoryCheckResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
                case NETWORK_ISSUE:
                    return BackupDirectoryCheckResult.invalid(BackupResultStatus.NETWORK_ISSUE);
                default:
                    break;
            }
        } catch (Exception ex) {
            LOG.error(UNEXPECTED_ERROR, ex);
            return BackupDirectoryCheckResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
        }

        // The reply is applied later by the maintenance task, so OK is returned before the new
        // folder shows up in the settings or the file stores.
        applicationEventPublisher.publishMaintenanceTaskEvent(
                "addBackupDirectory",
                () -> updateSettings(addFolderResponse.data, clientUid, false),
                MaintenanceTaskEvent.MaintenanceType.BACKUP_FOLDERS_CHANGED);
        return BackupDirectoryCheckResult.ok();
    }

    @Override
    public synchronized void removeBackupDirectory(Path backupDirectoryLocalPath) {
        LOG.info("REMOVE directory to backup: {}", backupDirectoryLocalPath);

        Optional<BackupDirectory> oBackupDirectory = findBackupDirectory(backupDirectoryLocalPath, settingsProvider.get().getBackupDirectories4());
        if (oBackupDirectory.isEmpty()) {
            LOG.warn("Remove failed. Can't find backup dir: {}", backupDirectoryLocalPath);
            return;
        }

        // Only an active folder is checked against its file store; a missing store or the sync
        // directory's store aborts the removal. A stopped folder skips this check.
        if (!oBackupDirectory.get().isStopped()) {
            AbsoluteSyncPath absoluteSyncPath = cachingPathFactory.createDirectoryFromFileSystemPath(backupDirectoryLocalPath);
            FileStore fileStore = fileStoreFactory.get(absoluteSyncPath);
            if (fileStore == null || fileStore.isSync()) {
                LOG.error("removeBackupDirectory should not happen. backupDirectoryPath: {}", backupDirectoryLocalPath);
                return;
            }
        }

        String clientUid = settingsProvider.get().getClientRegistrationSettings2().getUid();

        RemoveFolderResponse removeFolderResponse;
        try {
            String storageRootDesktopBackendStyle = oBackupDirectory.get().getStorageRoot();
            String storageRoot = storageRootDesktopBackendStyle.replace("\\", "/").substring(0, storageRootDesktopBackendStyle.length() - 1);
            removeFolderResponse = remoteRestCommandService.removeFolder(new RemoveFolderDTO(clientUid, storageRoot));
            // Only OK goes on to the settings update. Unlike the other mutators, NETWORK_ISSUE is
            // not told apart here.
            if (removeFolderResponse.status != RemoveFolderResponse.Status.OK) {
                LOG.warn("removeBackupDirectory failed. {}", removeFolderResponse);
                return;
            }
        } catch (Exception ex) {
            LOG.warn(UNEXPECTED_ERROR, ex);
            return;
        }

        // Settings are rebuilt from the server's folder list in the reply, which no longer
        // contains the removed folder.
        applicationEventPublisher.publishMaintenanceTaskEvent(
                "removeBackupDirectory",
                () -> updateSettings(removeFolderResponse.data, clientUid, false),
                MaintenanceTaskEvent.MaintenanceType.BACKUP_FOLDERS_CHANGED);
    }

    @Override
    public synchronized StopBackupResult stopAndNotifyUserBackup(Path backupDirectoryLocalPath, Exception cause) {
        LOG.warn("stopAndNotifyUserBackup: {}", backupDirectoryLocalPath, cause);
        StopBackupResult stopBackupResult = stopBackup(backupDirectoryLocalPath);
        boolean ok = stopBackupResult.getType() == BackupResultStatus.OK;
        if (ok) {
            String backupDirectoryName = backupDirectoryLocalPath.getFileName().toString();
            String title = localizationService.getString("warning_backup_directory_not_backed_up_anymore_title");
            String text = localizationService.getString("warning_backup_directory_not_backed_up_anymore_text")
                    .replace("%folder%", backupDirectoryName);
            notificationService.showNativeWarning(title, text);
        }
        return stopBackupResult;
    }

    @Override
    public synchronized StopBackupResult stopBackup(Path backupDirectoryLocalPath) {
        LOG.info("stopBackup: {}", backupDirectoryLocalPath);

        // The folder must already be in the stored list; the path string is compared as given, see
        // findBackupDirectory.
        Optional<BackupDirectory> oBackupDirectory = findBackupDirectory(backupDirectoryLocalPath, settingsProvider.get().getBackupDirectories4());
        if (oBackupDirectory.isEmpty()) {
            LOG.error("stopBackup failed. Can't find backup dir: {}", backupDirectoryLocalPath);
            return StopBackupResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
        }

        AbsoluteSyncPath absoluteSyncPath = cachingPathFactory.createDirectoryFromFileSystemPath(backupDirectoryLocalPath);
        // With no file stores at all the store check is skipped. Otherwise the path must map to a
        // backup store, never to the sync store. A store missing for the path is logged and the
        // stop still goes ahead.
        if(!fileStoreFactory.getFileStores().isEmpty()) {
            try {
                FileStore fileStore = fileStoreFactory.get(absoluteSyncPath);
                if (fileStore == null || fileStore.isSync()) {
                    LOG.error("stopBackup should not happen. backupDirectoryPath: {}", backupDirectoryLocalPath);
                    return StopBackupResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
                }
            }
            catch (SyncDirectoryNotFoundException e){
                //A filestore for this path can be missing, which is not an error at this point. So we just warn it.
                LOG.warn("noting to remove from fileStoreFactory");
            }
        }

        String clientUid;
        UpdateBackupStatusResponse response;
        try {
            clientUid = settingsProvider.get().getClientRegistrationSettings2().getUid();
            String storageRootDesktopBackendStyle = oBackupDirectory.get().getStorageRoot();
            String storageRoot = storageRootDesktopBackendStyle.replace("\\", "/").substring(0, storageRootDesktopBackendStyle.length() - 1);
            // Reports the folder as inactive (false) to the server, using the backend form of the
            // root built as in removeBackupDirectory.
            response = remoteRestCommandService.updateStatus(new UpdateBackupStatusDTO(clientUid, storageRoot, false));
            switch (response.status) {
                case UNKNOWN_PROBLEM:
                case AUTHORIZATION_FAILED:
                    LOG.error("stopBackup failed. {}", response);
                    return StopBackupResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
                case NETWORK_ISSUE:
                    return StopBackupResult.invalid(BackupResultStatus.NETWORK_ISSUE);
                default:
                    break;
            }
        } catch (Exception ex) {
            LOG.warn(UNEXPECTED_ERROR, ex);
            return StopBackupResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
        }

        // The task only applies the reply. When the reply is newer, updateSettings clears the
        // backup stores and re-adds only active folders, which drops this folder's store.
        applicationEventPublisher.publishMaintenanceTaskEvent(
                "stopBackup",
                () -> updateSettings(response.data, clientUid, false),
                MaintenanceTaskEvent.MaintenanceType.BACKUP_FOLDERS_CHANGED);

        return StopBackupResult.ok();
    }

    @Override
    public synchronized ContinueBackupResult continueBackup(Path backupDirectoryLocalPath) {
        LOG.info("continueBackup: {}", backupDirectoryLocalPath);

        Optional<BackupDirectory> oBackupDirectory = findBackupDirectory(backupDirectoryLocalPath, settingsProvider.get().getBackupDirectories4());
        if (oBackupDirectory.isEmpty()) {
            LOG.error("continueBackup failed. Can't find backup dir: {}", backupDirectoryLocalPath);
            return ContinueBackupResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
        }
        // A folder that is not stopped needs no change, so it reports OK without contacting the
        // server.
        if (!oBackupDirectory.get().isStopped()) {
            LOG.warn("continueBackup, backup already stopped for {}", backupDirectoryLocalPath);
            return ContinueBackupResult.ok();
        }

        // A resumed folder must pass the same checks as a new one, since its directory may have
        // changed while it was stopped.
        BackupDirectoryCheckResult validationAndCommonChecksFSResult = validateAndPerformCommonChecksOnFileSystem(backupDirectoryLocalPath);
        if (validationAndCommonChecksFSResult.getType() != BackupResultStatus.OK) {
            LOG.warn(BACKUP_DIRECTORY_VALIDATION_ANSWER, validationAndCommonChecksFSResult);
            return ContinueBackupResult.invalid(validationAndCommonChecksFSResult.getType());
        }

        // Holders captured by the maintenance task below; storageRoot is the backend form, derived
        // as in removeBackupDirectory.
        AtomicReference<String> storageRootDesktopBackendStyle = new AtomicReference<>(oBackupDirectory.get().getStorageRoot());
        AtomicReference<String> storageRoot = new AtomicReference<>(storageRootDesktopBackendStyle.get().replace("\\", "/").substring(0, storageRootDesktopBackendStyle.get().length() - 1));

        String clientUid;
        UpdateBackupStatusResponse response;
        try {
            clientUid = settingsProvider.get().getClientRegistrationSettings2().getUid();
            // true marks the folder as active again on the server; the failure statuses map as in
            // stopBackup.
            response = remoteRestCommandService.updateStatus(new UpdateBackupStatusDTO(clientUid, storageRoot.get(), true));
            switch (response.status) {
                case UNKNOWN_PROBLEM:
                case AUTHORIZATION_FAILED:
                    LOG.error("continueBackup failed. {}", response);
                    return ContinueBackupResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
                case NETWORK_ISSUE:
                    return ContinueBackupResult.invalid(BackupResultStatus.NETWORK_ISSUE);
                default:
                    break;
            }
        } catch (Exception ex) {
            LOG.warn(UNEXPECTED_ERROR, ex);
            return ContinueBackupResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
        }

        applicationEventPublisher.publishMaintenanceTaskEvent(
                "continueBackup",
                () -> {
                    String localStorageRoot = storageRoot.get().replace("/", "\\") + ".";
                    fileStoreFactory.addBackupDirectory(backupDirectoryLocalPath, localStorageRoot);
                    updateSettings(response.data, clientUid, false);

                },
                MaintenanceTaskEvent.MaintenanceType.BACKUP_FOLDERS_CHANGED);

        return ContinueBackupResult.ok();
    }

    @Override
    public synchronized List<BackupDirectoryInfo> getBackupDirectories() {
        List<BackupDirectoryInfo> ret = new ArrayList<>();

        List<BackupDirectory> backupDirectories = settingsProvider.get().getBackupDirectories4();
        if(backupDirectories == null) {
            return ret;
        }
        for (BackupDirectory backupDirectory : backupDirectories) {
            String path = backupDirectory.getPath();
            String displayName = backupDirectory.getName();

            if (backupDirectory.isStopped()) {
                // Stopped folders report no size and no percentage.
                ret.add(new BackupDirectoryInfo(path, displayName, null, null, BackupStatus.STOPPED));
                continue;
            }

            File file = new File(backupDirectory.getPath());
            AbsoluteSyncPath absoluteSyncPath = cachingPathFactory.createDirectoryFromFileSystemPath(file.toPath());

            FileStore fileStore;
            try {
                // An active folder without a file store is reported as STOPPED, even though the
                // settings still mark it active.
                fileStore = fileStoreFactory.get(absoluteSyncPath);
            }
            catch (SyncDirectoryNotFoundException e){
                //A filestore for this path can be missing, so we return Stopped status
                ret.add(new BackupDirectoryInfo(path, displayName, null, null, BackupStatus.STOPPED));
                continue;
            }
            // Pending bytes come from created events queued on the local and remote side of this
            // store.
            long sizeOfOngoingUploads = localReaderService.calculateSumOfFileSizesForCreatedEvents(fileStore);
            long sizeOfOngoingDownloads = remoteReaderService.calculateSumOfFileSizesForCreatedEvents(fileStore);
            long sizeOfAlreadySyncedFiles;
            try {
                sizeOfAlreadySyncedFiles = remoteKnownState.calculateSumOfFilesSizesForAlreadySyncedItems(fileStore);
            }
            catch (SyncDirectoryNotFoundException e){
                //A filestore for this path can be missing, so we return Stopped status
                ret.add(new BackupDirectoryInfo(path, displayName, null, null, BackupStatus.STOPPED));
                continue;
            }

            // The total counts pending and synced bytes, and the percentage is the synced share.
            // For example, pending uploads 20, pending downloads 0 and synced 80 give a total of
            // 100 and 100 * (1 - 20 / 100) = 80.0. A total of 0 gives 0.
            long totalSize = sizeOfOngoingUploads + sizeOfOngoingDownloads + sizeOfAlreadySyncedFiles;
            double percentage;
            if (totalSize > 0) {
                percentage = 100.0 * (1 - 1.0 * (sizeOfOngoingUploads + sizeOfOngoingDownloads) / totalSize);
            } else {
                percentage = 0;
            }

            BackupStatus status;
            long numberOfOngoingUploads = localReaderService.calculateNumberOfCreatedEvents(fileStore);
            long numberOfOngoingDownloads = remoteReaderService.calculateNumberOfCreatedEvents(fileStore);
            long totalLocalSize = localReaderService.calculateSumOfFileSizes(fileStore);

            // UP_TO_DATE when nothing is queued and some bytes are synced, or when the local files
            // sum to 0 bytes. Anything else is BACKING_UP, including an empty queue with 0 synced
            // bytes and local data present.
            if ((numberOfOngoingUploads + numberOfOngoingDownloads == 0 && sizeOfAlreadySyncedFiles > 0)
                    || totalLocalSize == 0) {
                status = BackupStatus.UP_TO_DATE;
            } else {
                status = BackupStatus.BACKING_UP;
            }
            LOG.debug("STATUS: '{}' for BackupFolder: {}", status, path);

            ret.add(new BackupDirectoryInfo(path, displayName, totalSize, percentage, status));
        }
        return ret;
    }

    @Override
    public synchronized RelocateDirectoryResult relocateDirectory(Path oldBackupDirectoryLocalPath, Path newBackupDirectoryLocalPath) {
        LOG.info("relocateDirectory oldPath: {}, newPath {}", oldBackupDirectoryLocalPath, newBackupDirectoryLocalPath);
        Optional<BackupDirectory> oBackupDirectory = findBackupDirectory(oldBackupDirectoryLocalPath, settingsProvider.get().getBackupDirectories4());
        if (oBackupDirectory.isEmpty()) {
            LOG.error("relocateDirectory failed. Can't find oldBackup dir: {}", oldBackupDirectoryLocalPath);
            return RelocateDirectoryResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
        }

        BackupDirectoryCheckResult validationAndCommonChecksFSResult = validateAndPerformCommonChecksOnFileSystem(newBackupDirectoryLocalPath);

        if (validationAndCommonChecksFSResult.getType() != BackupResultStatus.OK) {
            LOG.warn(BACKUP_DIRECTORY_VALIDATION_ANSWER, validationAndCommonChecksFSResult);
            return RelocateDirectoryResult.invalid(validationAndCommonChecksFSResult.getType());
        }

        BackupDirectory backupDirectory = oBackupDirectory.get();
        AtomicReference<String> storageRootDesktopBackendStyle = new AtomicReference<>(backupDirectory.getStorageRoot());
        AtomicReference<String> storageRoot = new AtomicReference<>(storageRootDesktopBackendStyle.get().replace("\\", "/").substring(0, storageRootDesktopBackendStyle.get().length() - 1));

        String clientUid;
        RelocateDirectoryResponse relocateDirectoryResponse;
        try {
            clientUid = settingsProvider.get().getClientRegistrationSettings2().getUid();
            // The display name is chosen by getDisplayNameForRelocate, so a move to a folder with
            // the same last segment keeps the current name.
            relocateDirectoryResponse = remoteRestCommandService.relocateDirectory(new RelocateDirectoryDTO(clientUid,
                    storageRoot.get(), newBackupDirectoryLocalPath.toString(), getDisplayNameForRelocate(backupDirectory, newBackupDirectoryLocalPath), true));
            // Any status not listed here is treated as success.
            switch (relocateDirectoryResponse.status) {
                case UNKNOWN_PROBLEM:
                case AUTHORIZATION_FAILED:
                    LOG.error("relocate directory failed. {}", relocateDirectoryResponse);
                    return RelocateDirectoryResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
                case NETWORK_ISSUE:
                    return RelocateDirectoryResult.invalid(BackupResultStatus.NETWORK_ISSUE);
                default:
                    break;
            }
        } catch (Exception ex) {
            LOG.warn(UNEXPECTED_ERROR, ex);
            return RelocateDirectoryResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
        }

        // Settings and file stores follow the server's reply, as in the other mutators.
        applicationEventPublisher.publishMaintenanceTaskEvent(
                "relocateDirectory",
                () -> updateSettings(relocateDirectoryResponse.data, clientUid, false),
                MaintenanceTaskEvent.MaintenanceType.BACKUP_FOLDERS_CHANGED);

        return RelocateDirectoryResult.ok();
    }


    @Override
    public synchronized PartlyTakeoverBackupResult partlyTakeoverBackup(PartlyTakeoverBackupDTO partlyTakeoverBackupDTO) {
        LOG.info("partlyTakeoverBackup {}", partlyTakeoverBackupDTO);
        PartlyTakeoverBackupResponse partlyTakeoverBackupResponse;
        try {
            partlyTakeoverBackupResponse = remoteRestCommandService.partlyTakeoverClient(partlyTakeoverBackupDTO);
            // Only UNKNOWN_PROBLEM and AUTHORIZATION_FAILED abort. Every other status,
            // NETWORK_ISSUE included, goes on to the settings update.
            switch (partlyTakeoverBackupResponse.status) {
                case UNKNOWN_PROBLEM:
                case AUTHORIZATION_FAILED:
                    LOG.error("partlyTakeOverBackup failed. {}", partlyTakeoverBackupResponse);
                    return PartlyTakeoverBackupResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
                default:
                    break;
            }
        } catch (Exception ex) {
            LOG.warn(UNEXPECTED_ERROR, ex);
            return PartlyTakeoverBackupResult.invalid(BackupResultStatus.UNEXPECTED_ERROR);
        }
        // Unlike the other mutators, the reply is applied right away on the calling thread, not
        // through a maintenance task.
        updateSettingsForPartlyTakeOver(partlyTakeoverBackupResponse, partlyTakeoverBackupDTO);
        return PartlyTakeoverBackupResult.ok();
    }

    @Override
    public synchronized void updateSettingsExternal(GetBackupFoldersResponseData data, String uid) {
        applicationEventPublisher.publishMaintenanceTaskEvent(
                "updateSettingsExternal",
                () -> updateSettings(data, uid, true),
                MaintenanceTaskEvent.MaintenanceType.BACKUP_FOLDERS_CHANGED);
    }

    @Override
    public BackupDirectoryCheckResult validateAndPerformCommonChecksOnFileSystem(Path dir) {
        BackupDirectoryCheckResult validation = validateAddBackupDirectory(dir);
        if (validation.getType() != BackupResultStatus.OK) {
            return validation;
        }

        BackupDirectoryCheckResult performCommonChecksResult = performCommonChecksOnFileSystem(dir);
        if (performCommonChecksResult.getType() != BackupResultStatus.OK) {
            return performCommonChecksResult;
        }

        return BackupDirectoryCheckResult.ok();
    }

    /**
     * Applies a server folder list to this client. The reply must contain this computer, matched
     * by uid or by the machine serial number, and must be strictly newer than the stored
     * lastUpdated; otherwise nothing changes, so replaying the same reply has no effect.
     */
    private synchronized void updateSettings(GetBackupFoldersResponseData data, String uid, Boolean updateSettingsExternal) {
        LOG.info("update BackupSettings uid: {}, data: {}", uid, data);

        String serialNumber = computerInformationProvider.getComputerInfo().serialNumber;
        Optional<GetBackupFoldersResponseData.Client> sameComputer = findSameComputer(data, uid, serialNumber);
        if (sameComputer.isEmpty()) {
            LOG.error("can't find same Computer from list: {}, search for uid: {}, serialnumber: {}", data, uid, serialNumber);
            return;
        }


        if (data.lastUpdated > settingsProvider.get().getClientRegistrationSettings2().getLastUpdated()) {
            LOG.info("new Backup settings to store {}", data);
            // Inside this update, initializeBackupDirectories also clears the backup file stores
            // and resets sync status and oplog, so the old stores are gone before the new list is
            // stored.
            settingsProvider.update(settings -> {
                settings.setLastFullySyncedUploadDateTime(0L);
                // The registration takes its computer name and uid from the matched client, so a
                // match by serial number can replace the stored uid.
                settings.setClientRegistrationSettings2(new ClientRegistrationSettings(sameComputer.get().computerName, sameComputer.get().uid, data.lastUpdated));
                settings.setBackupDirectories4(initializeBackupDirectories(sameComputer, updateSettingsExternal));
            });

            // Collects folders the server lists as active but that were stored locally as stopped,
            // because their directory or its parent is missing. They are reported inactive in a
            // single call.
            UpdateMultipleBackupStatusDTO updateMultipleBackupStatusDTO = new UpdateMultipleBackupStatusDTO(uid);
            for (GetBackupFoldersResponseData.Client.BackupFolder backupFolder : sameComputer.get().backupFolders) {
                // A server folder is matched to a stored entry by substring of its desktop-style
                // root, and the first match wins.
                Optional<BackupDirectory> first = settingsProvider.get().getBackupDirectories4().stream()
                        .filter(f -> f.getStorageRoot().contains(backupFolder.path.replace("/", "\\")))
                        .findFirst();
                if (first.isPresent()) {
                    // Equality means the two sides disagree. The other mismatch, active locally
                    // but inactive on the server, can't come from the entry built for the same
                    // folder, because initializeBackupDirectories stores every inactive folder as
                    // stopped.
                    if (first.get().isStopped() == backupFolder.active) {
                        String storageRoot = first.get().getStorageRoot().replace("\\", "/").substring(0, first.get().getStorageRoot().length() - 1);
                        PathStatusDTO pathStatusDTO = new PathStatusDTO(storageRoot, false);
                        updateMultipleBackupStatusDTO.addPathStatus(pathStatusDTO);
                    }
                }
            }

            if (!updateMultipleBackupStatusDTO.isPathStatusEmpty()) {
                stopMultipleBackups(updateMultipleBackupStatusDTO);
            }

            // Active folders get file stores first, and then their temp directories are prepared;
            // either step may stop a folder and notify the user.
            addBackupDirectoriesToFileStore();
            initOplogAndSettingsResetingBackupDirectories();
        }
    }

    /**
     * Reports several folders as inactive in one request. Failures and exceptions are only logged;
     * the settings already stored are not changed to match.
     */
    private synchronized void stopMultipleBackups(UpdateMultipleBackupStatusDTO updateMultipleBackupStatusDTO) {
        LOG.info("stopMultipleBackups: {}", updateMultipleBackupStatusDTO);

        try {
            UpdateMultipleBackupStatusResponse response = remoteRestCommandService.updateManyStatus(updateMultipleBackupStatusDTO);
            switch (response.status) {
                case UNKNOWN_PROBLEM:
                case AUTHORIZATION_FAILED:
                case NETWORK_ISSUE:
                    LOG.error("stopMultipleBackups failed. {}", response);
                default:
                    break;
            }
        } catch (Exception ex) {
            LOG.warn(UNEXPECTED_ERROR, ex);
        }
    }

    /**
     * Stores the takeover uid and computer name when no lastUpdated is stored or the reply is
     * newer. The folder list is replaced only when the computer is found in the reply.
     */
    private void updateSettingsForPartlyTakeOver(PartlyTakeoverBackupResponse response, PartlyTakeoverBackupDTO partlyTakeoverBackupDTO) {
        // The computer is looked up by the takeover uid and serial number from the request, not by
        // the current registration.
        Optional<GetBackupFoldersResponseData.Client> sameComputer = findSameComputer(response.data, partlyTakeoverBackupDTO.takeoverUid, partlyTakeoverBackupDTO.serialNumber);

        if ((settingsProvider.get().getClientRegistrationSettings2().getLastUpdated() == null ||
                response.data.lastUpdated > settingsProvider.get().getClientRegistrationSettings2().getLastUpdated())) {
            LOG.info("new Backupsettings to store {}", response.data);
            settingsProvider.update(settings -> {
                settings.setClientRegistrationSettings2(new ClientRegistrationSettings(partlyTakeoverBackupDTO.getComputerName(), response.getTakeoverUid(), response.data.lastUpdated));
                if (sameComputer.isPresent()) {
                    settings.setBackupDirectories4(initializeBackupDirectories(sameComputer, false));
                }
            });
        }
        // Temp directories are prepared before the stores are re-added, the reverse of
        // updateSettings. Both steps run even when the settings were not changed.
        initOplogAndSettingsResetingBackupDirectories();
        addBackupDirectoriesToFileStore();
    }

    private BackupDirectoryCheckResult validateAddBackupDirectory(Path backupDirectory) {
        // Collects the root of every current backup store and the sync root, so the check service
        // can compare the candidate against them. A non-OK answer is logged and returned as is.
        List<Path> pathList = fileStoreFactory.getBackupFileStores()
                .stream()
                .map(FileStore::getSyncDirectoryJavaFile)
                .map(File::toPath)
                .collect(Collectors.toList());
        FileStore syncFileStore = fileStoreFactory.getSyncFileStore();
        AbsoluteSyncPath syncDirectoryAbsolutePath = syncFileStore.getRootDirectory();
        Path syncDirectoryPath = syncDirectoryAbsolutePath.asJavaPath();
        BackupDirectoryCheckResult backupValidationResult = backupValidation.validation(
                backupDirectory,
                pathList,
                syncDirectoryPath);

        BackupResultStatus backupResultStatus = backupValidationResult.getType();
        boolean nok = backupResultStatus != BackupResultStatus.OK;
        if (nok){
            LOG.warn(BACKUP_DIRECTORY_VALIDATION_ANSWER, backupValidationResult);
            return backupValidationResult;
        }

        return BackupDirectoryCheckResult.ok();
    }



    /**
     * Walks the stored folders and gets each active one ready on disk, stopping those that no
     * longer pass the checks.
     */
    private void initOplogAndSettingsResetingBackupDirectories () {
        Settings settings = settingsProvider.get();
        List<BackupDirectory> backupDirectories = settings.getBackupDirectories4();
        for (BackupDirectory backupDirectory : backupDirectories) {
            if (backupDirectory.isStopped()) { // skip folders which are stopped
                continue;
            }
            Path backupDirectoryPath = Paths.get(backupDirectory.getPath());
            // A path that exists as a regular file is a hard error and ends the whole loop with an
            // exception, while a missing directory only fails the checks below.
            boolean isDirectoryAFile = backupDirectoryPath.toFile().isFile();
            if (isDirectoryAFile) {
                throw new BackupDirectoryNotFoundException(
                        "BackupDirectory does exist but it is a file: " + backupDirectory);
            }


            BackupDirectoryCheckResult validationAndCommonChecksFSResult = validateAndPerformCommonChecksOnFileSystem(backupDirectoryPath);

            // ALREADY_BACKED_UP is tolerated, since the folder's own store can already be among
            // the backup stores passed to validation; initialize adds them before calling this.
            // Other failures stop the folder, and the temp directory init below still runs for it.
            if (validationAndCommonChecksFSResult.getType() != BackupResultStatus.OK && validationAndCommonChecksFSResult.getType() != BackupResultStatus.ALREADY_BACKED_UP) {
                LOG.warn(BACKUP_DIRECTORY_VALIDATION_ANSWER, validationAndCommonChecksFSResult);
                stopBackup(backupDirectoryPath);
            }

            try {
                // Failing to prepare the temp directory stops the folder and warns the user; the
                // loop goes on with the next folder.
                tempBackupDirectoryInitializer.init(backupDirectoryPath.toString());
            } catch (IOException e) {
                stopAndNotifyUserBackup(backupDirectoryPath, e);
            }
        }
    }

    /**
     * Clears the sync status in the settings and empties the oplog. It runs whenever a new folder
     * list is built from a server reply.
     */
    private void resetSettingsAndOplogFileStore() {
        settingsProvider.resetSyncStatus();
        oplogFileStore.reset();
    }

    private BackupDirectoryCheckResult performCommonChecksOnFileSystem(Path dir) {
        // Creates the backup temp directory first, then runs the common checks. Any non-OK
        // DirectoryCheckResult becomes FAILED_COMMON_CHECKS_ON_FS, so the specific reason is not
        // passed on.
        DirectoryCheckResult createBackupTempDirectoryResult = directoryChecker.createBackupTempDirectory(dir);
        if (createBackupTempDirectoryResult != DirectoryCheckResult.OK) {
            return BackupDirectoryCheckResult.invalid(BackupResultStatus.FAILED_COMMON_CHECKS_ON_FS);
        }

        DirectoryCheckResult performCommonChecksResult = directoryChecker.performCommonBackupChecks(dir);
        if (performCommonChecksResult != DirectoryCheckResult.OK) {
            return BackupDirectoryCheckResult.invalid(BackupResultStatus.FAILED_COMMON_CHECKS_ON_FS);
        }

        return BackupDirectoryCheckResult.ok();
    }

    /**
     * Matches by exact path string, and the first hit wins; the list must not be null. Paths are
     * not normalized, so a trailing separator or a different case misses.
     */
    private Optional<BackupDirectory> findBackupDirectory(Path backupDirectoryPath, List<BackupDirectory> list) {
        for (BackupDirectory backupDirectory : list) {
            // For mac os, also match the stored path with the private folder removed
            if (SystemUtils.IS_OS_MAC_OSX) {
                if (PathUtilsWatchService.removePrivateFolderIfExists(backupDirectory.getPath()).equals(backupDirectoryPath.toString())
                        || backupDirectory.getPath().equals(backupDirectoryPath.toString())) {
                    return Optional.of(backupDirectory);
                }
            } else {
                if (backupDirectory.getPath().equals(backupDirectoryPath.toString())) {
                    return Optional.of(backupDirectory);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The new path's last name element is the candidate name. If it equals the current name,
     * ignoring case, the current name is kept; otherwise getDisplayName would count this folder's
     * own entry as taken and return, for example, 'Docs (2)' for a move to .../Docs.
     */
    private String getDisplayNameForRelocate(BackupDirectory backupDirectory, Path newBackupDirectoryLocalPath) {
        String currentName = backupDirectory.getName();
        String path = newBackupDirectoryLocalPath.getName(newBackupDirectoryLocalPath.getNameCount() - 1).toString();
        String lastSegment = getLastSegment(path);

        if (currentName.equalsIgnoreCase(lastSegment)) {
            return currentName;
        }

        return getDisplayName(path);
    }

    /**
     * Returns the last path segment, made unique against the stored names by appending ' (2)', '
     * (3)' and so on, ignoring case. With Docs and docs (2) stored, 'Docs' gives 'Docs (3)'.
     */
    private String getDisplayName(String path) {
        String lastSegment = getLastSegment(path);
        int i = 1;
        while (true) {
            String uniqueName = i == 1 ? lastSegment : lastSegment + " (" + i + ")";
            // The settings are read again on each try. With no stored list, the first candidate is
            // always free.
            Settings settings = settingsProvider.get();
            List<BackupDirectory> backupDirectories4 = settings.getBackupDirectories4();

            boolean used = backupDirectories4 != null
                    && backupDirectories4.stream().anyMatch(backupDirectory -> backupDirectory.getName().equalsIgnoreCase(uniqueName));

            if (!used) {
                return uniqueName;
            }
            i++;
        }
    }

    /**
     * Skips trailing separators (never index 0), then returns the text after the last separator
     * before that point. With / as separator, /home/me/Docs/ gives Docs, and Docs// gives Docs.
     */
    private String getLastSegment(String path) {
        int i = path.length() - 1;
        while (i > 0 && path.charAt(i) == File.separatorChar) {
            i--;
        }
        i++;
        int idx = path.substring(0, i).lastIndexOf(File.separatorChar);
        return path.substring(idx + 1, i);
    }

    /**
     * Builds the backend-form root /Backup/<uid>/<user>/<name>_<n>/ with a trailing slash; the
     * desktop form later adds backslashes and a final dot. The name is the same unique display
     * name addBackupDirectory computes.
     */
    private String createStoragePath(String path) {
        String uid = settingsProvider.get().getClientRegistrationSettings2().getUid();
        String userName = hostNameAndUserUtils.getUserName();
        String directoryName = getDisplayName(path);
        int randomNumber = randomUtils.getRandomInt(1000000);
        return String.format("/Backup/%s/%s/%s_%d/", uid, userName, directoryName, randomNumber);
    }

    /**
     * Scans the clients from last to first, so the last matching client in the list wins. A client
     * matches by uid, which is skipped when clientUid is null, or by serial number; serialNumber
     * must not be null.
     */
    private Optional<GetBackupFoldersResponseData.Client> findSameComputer(GetBackupFoldersResponseData data, String clientUid, String serialNumber) {
        for (int i = data.clients.size() - 1; i >= 0; i--) {
            GetBackupFoldersResponseData.Client client = data.clients.get(i);
            if (clientUid != null && clientUid.equals(client.uid)) {
                return Optional.of(client);
            }

            if (serialNumber.equals(client.serialNumber)) {
                return Optional.of(client);
            }
        }

        return Optional.empty();
    }

    /**
     * Builds one BackupDirectory per server folder. A folder is stored as stopped if it is
     * inactive on the server or its local directory is missing. For external updates the directory
     * itself must exist; otherwise only its parent is checked.
     */
    private List<BackupDirectory> initializeBackupDirectories(Optional<GetBackupFoldersResponseData.Client> sameComputer, Boolean updateSettingsExternal) {
        if (sameComputer.isEmpty()) {
            return Collections.emptyList();
        }

        List<BackupDirectory> ret = new ArrayList<>();
        List<GetBackupFoldersResponseData.Client.BackupFolder> backupFolders = sameComputer.get().backupFolders;
        for (GetBackupFoldersResponseData.Client.BackupFolder backupFolder : backupFolders) {
            boolean directoryExists;
            if (updateSettingsExternal) {
                directoryExists = backupFolder.localClientPath != null && new File(backupFolder.localClientPath).isDirectory();
            } else {
                Path parent = backupFolder.localClientPath != null ? new File(backupFolder.localClientPath).toPath().getParent() : null;
                directoryExists = backupFolder.localClientPath != null && parent != null && parent.toFile().isDirectory();
            }
            boolean stopped = !backupFolder.active || !directoryExists;
            String storageRoot = backupFolder.path;
            String storageRootDesktopBackendStyle = storageRoot.replace("/", "\\") + ".";
            BackupDirectory backupDirectory = new BackupDirectory(backupFolder.displayName, backupFolder.localClientPath, storageRootDesktopBackendStyle, stopped);
            LOG.info("Adding backup folder: {}, backupFolder.active: {}, directoryExists: {}, localClientPath: {}", backupDirectory, backupFolder.active, directoryExists, backupFolder.localClientPath);
            ret.add(backupDirectory);
        }
        // Side effects when a computer is given: the backup file stores are cleared and the sync
        // status and oplog reset, even if the folder list is empty.
        fileStoreFactory.clearBackupFileStore();
        resetSettingsAndOplogFileStore();
        return ret;
    }

    private void addBackupDirectoriesToFileStore() {
        // Registers a file store for each active folder in the stored list, and does nothing when
        // no list is stored. A folder whose directory can't be found as a store is stopped and the
        // user notified; the loop then goes on.
        List<BackupDirectory> backupDirectories = settingsProvider.get().getBackupDirectories4();

        boolean hasBackupDirectory = backupDirectories != null;
        if (hasBackupDirectory) {
            for (BackupDirectory backupDirectory : backupDirectories) {
                if (backupDirectory.isStopped()) {
                    continue;
                }
                Path backupDirectoryPath = new File(backupDirectory.getPath()).toPath();
                String backupDirectoryStorageRoot = backupDirectory.getStorageRoot();
                try {
                    fileStoreFactory.addBackupDirectory(backupDirectoryPath, backupDirectoryStorageRoot);
                }
                catch (SyncDirectoryNotFoundException e){
                    stopAndNotifyUserBackup(backupDirectoryPath, e);
                }
            }
        }
    }
}
