/*
 * Keeps the selective-sync exclusion list: it reads the list from settings, validates it, converts
 * it to relative sync paths, pushes it into the filter, and pairs it with the remote folder tree
 * for display. A normal change is not applied in the calling thread; it is published as a
 * maintenance task. That task saves the list, updates the filter, deletes already-synced local
 * content under each excluded folder as recorded in the known remote state, and then resets that
 * state. The onboarding variant saves the list and at once deletes whole existing local
 * directories. Only init and the two update entry points are synchronized; the read methods are
 * not.
 */
package ch.dorvovex.mycloud.desktop.client.selectivesync;

import ch.dorvovex.mycloud.desktop.client.api.RemoteTreeStructureResponse;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MaintenanceTaskEvent;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.SelectiveSyncFilter;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.local.writer.DiskWriterService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.DfsComparator;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.selectivesync.settings.SelectiveSyncSettingsValidator;
import ch.dorvovex.mycloud.desktop.client.setting.SelectiveSyncSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SelectiveSyncService {

    private static final Logger LOG = LoggerFactory.getLogger(SelectiveSyncService.class);

    private final PathFactory pathFactory;
    private final SettingsProvider settingsProvider;
    private final SelectiveSyncSettingsValidator selectiveSyncSettingsValidator;
    private final SelectiveSyncRestClient selectiveSyncRestClient;
    /**
     * Holds the active exclusion list; in this class only init and the maintenance task push a
     * list into it, while the onboarding flow changes settings only.
     */
    private final SelectiveSyncFilter selectiveSyncFilter;
    /**
     * Source of the already-synced entries that the update task deletes; it is reset once those
     * deletions are done.
     */
    private final RemoteKnownState remoteKnownState;
    private final DiskWriterService diskWriterService;
    private final FileStoreFactory fileStoreFactory;
    private final LocalReaderService localReaderService;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final RemoteStorageFolderSizeRestClient remoteStorageFolderSizeRestClient;
    private final FileUtils fileUtils;

    @Autowired
    public SelectiveSyncService(PathFactory pathFactory,
                                SettingsProvider settingsProvider,
                                SelectiveSyncSettingsValidator selectiveSyncSettingsValidator,
                                SelectiveSyncRestClient selectiveSyncRestClient,
                                SelectiveSyncFilter selectiveSyncFilter,
                                RemoteKnownState remoteKnownState,
                                DiskWriterService diskWriterService,
                                FileStoreFactory fileStoreFactory,
                                LocalReaderService localReaderService,
                                ApplicationEventPublisher applicationEventPublisher,
                                RemoteStorageFolderSizeRestClient remoteStorageFolderSizeRestClient,
                                FileUtils fileUtils
    ) {
        this.pathFactory = pathFactory;
        this.settingsProvider = settingsProvider;
        this.selectiveSyncSettingsValidator = selectiveSyncSettingsValidator;
        this.selectiveSyncRestClient = selectiveSyncRestClient;
        this.selectiveSyncFilter = selectiveSyncFilter;
        this.remoteKnownState = remoteKnownState;
        this.diskWriterService = diskWriterService;
        this.fileStoreFactory = fileStoreFactory;
        this.localReaderService = localReaderService;
        this.applicationEventPublisher = applicationEventPublisher;
        this.remoteStorageFolderSizeRestClient = remoteStorageFolderSizeRestClient;
        this.fileUtils = fileUtils;
    }

    /**
     * Hands the filter the list from settings, which is empty when the settings section or list is
     * missing or fails validation.
     */
    public synchronized void init() {
        List<RelativeSyncPath> excludedDirs = getExcludedDirsFromSettings();
        selectiveSyncFilter.updateExcludedDirectories(excludedDirs);
    }

    /**
     * Pairs the remote tree with every excluded folder from settings, whether or not it exists
     * locally; a failed remote read surfaces as RemoteTreeReadException.
     */
    public SelectiveSyncDTO getSelectiveSyncTree() throws RemoteTreeReadException {
        List<RelativeSyncPath> remoteFolders = getRemoteTreeStructure();
        return new SelectiveSyncDTO(remoteFolders, getExcludedDirsFromSettings());
    }

    /**
     * Keeps only excluded folders that exist in the local sync file store, e.g. settings [a, b]
     * with only a on disk gives excluded [a].
     */
    public SelectiveSyncDTO getSelectiveSyncTreeWithOnlyExistingDirectories() throws RemoteTreeReadException {
        List<RelativeSyncPath> remoteFolders = getRemoteTreeStructure();
        List<RelativeSyncPath> unsyncedFolders = getExcludedDirsFromSettings()
                .stream()
                .filter(folderEntry -> localReaderService.existsOnSystem(fileStoreFactory.getSyncFileStore(), folderEntry))
                .collect(Collectors.toList());
        return new SelectiveSyncDTO(remoteFolders, unsyncedFolders);
    }


    public synchronized void updateExcludedFolders(List<RelativeSyncPath> newExcludedDirectoryList) {
        // List.equals also compares order, so the same folders in a different order count as a
        // change and trigger the full update task.
        boolean nothingChanged = newExcludedDirectoryList.equals(getExcludedDirsFromSettings());
        if (nothingChanged) {
            LOG.info("Selective sync settings were not changed: {}", newExcludedDirectoryList);
            return;
        }
        LOG.info("Selective sync settings are changing: {}", newExcludedDirectoryList);
        // The lambda captures the caller's list, so mutating that list before the task runs
        // changes what gets saved and deleted.
        Runnable selectiveSyncSettingsUpdateTask = () -> updateSelectiveSyncSettings(newExcludedDirectoryList);
        applicationEventPublisher.publishMaintenanceTaskEvent("Selective sync settings update", selectiveSyncSettingsUpdateTask, MaintenanceTaskEvent.MaintenanceType.SELECTIVE_SYNC);
    }



    /**
     * Keeps excluded folders found neither on disk nor in remoteFolders, matched by
     * RelativeSyncPath.equals, e.g. settings [a, b, c], only a on disk, remote [b] gives [c].
     */
    public List<RelativeSyncPath> getExcludedDirsFromSettingsThatDoesNotExistLocallyAndRemotely(List<RelativeSyncPath> remoteFolders) {
        List<RelativeSyncPath> listExcludedNotExistLocally = getExcludedDirsFromSettingsThatDoesNotExistLocally();
        return listExcludedNotExistLocally
                .stream()
                .filter(localExcludedItem -> !doesAnyRemoteFolderMatch(remoteFolders, localExcludedItem))
                .collect(Collectors.toList());
    }

    private List<RelativeSyncPath> getExcludedDirsFromSettingsThatDoesNotExistLocally() {
        return getExcludedDirsFromSettings()
                .stream()
                .filter(folderEntry -> !localReaderService.existsOnSystem(fileStoreFactory.getSyncFileStore(), folderEntry))
                .collect(Collectors.toList());
    }

    private boolean doesAnyRemoteFolderMatch(List<RelativeSyncPath> remoteFolders, RelativeSyncPath localFolder) {
        return remoteFolders.stream().anyMatch(localFolder::equals);
    }

    /**
     * Builds the list from settings with fallbacks, so callers never receive null: a missing
     * settings section or list yields an empty result.
     */
    public List<RelativeSyncPath> getExcludedDirsFromSettings() {
        SelectiveSyncSettings selectiveSyncSettings = settingsProvider.get().getSelectiveSyncSettings();
        if (selectiveSyncSettings == null) {
            selectiveSyncSettings = new SelectiveSyncSettings();
        }
        List<String> excludedDirectories = selectiveSyncSettings.getExcludedDirectories();
        if (excludedDirectories == null) {
            excludedDirectories = new ArrayList<>();
        }
        // A validation failure discards the whole list, not just the bad entries, so the caller
        // sees no exclusions at all.
        if (!selectiveSyncSettingsValidator.arePathsValid(excludedDirectories)) {
            LOG.warn("Invalid selective sync settings. {}", selectiveSyncSettings.getExcludedDirectories());
            excludedDirectories = new ArrayList<>();
        }
        return excludedDirectories.stream()
                .map(pathFactory::fromRemotePath)
                .collect(Collectors.toList());
    }

    /**
     * Converts every remote directory string with fromRemotePath and returns them in the order
     * DfsComparator defines; both DTO builders pass that order on unchanged.
     */
    private List<RelativeSyncPath> getRemoteTreeStructure() throws RemoteTreeReadException {
        RemoteTreeStructureResponse remoteTreeStructure = selectiveSyncRestClient.getRemoteTreeStructure();
        List<String> remoteDirectories = remoteTreeStructure.directories;
        return remoteDirectories.stream()
                .map(pathFactory::fromRemotePath)
                .sorted(new DfsComparator())
                .collect(Collectors.toList());
    }

    /**
     * Order matters: settings are saved first, then the filter is updated, and deletion runs
     * before the reset because it reads the active children from remoteKnownState.
     */
    private void updateSelectiveSyncSettings(List<RelativeSyncPath> newExcludedDirectoryList) {
        updateSelectiveSyncExclusionList(newExcludedDirectoryList);
        selectiveSyncFilter.updateExcludedDirectories(newExcludedDirectoryList);

        // Runs for every folder in the new list, including folders that were already excluded
        // before this change.
        newExcludedDirectoryList.forEach(this::deleteAlreadySyncedFilesFromDirectory);
        remoteKnownState.reset();
    }


    /**
     * Creates the settings section when absent and stores paths in remote form, the same form
     * getExcludedDirsFromSettings parses with fromRemotePath.
     */
    private void updateSelectiveSyncExclusionList(List<RelativeSyncPath> newList) {
        settingsProvider.update(settings -> {
            if (settings.getSelectiveSyncSettings() == null) {
                settings.setSelectiveSyncSettings(new SelectiveSyncSettings());
            }
            settings.getSelectiveSyncSettings().setExcludedDirectories(newList.stream()
                    .map(SyncPathConverter::toRemotePath)
                    .collect(Collectors.toList()));
        });
    }


    /**
     * Only entries the known remote state lists as active children under the folder are deleted;
     * local files it does not track stay on disk.
     */
    private void deleteAlreadySyncedFilesFromDirectory(RelativeSyncPath directoryRelativeSyncPath) {
        FileStore syncFileStore = fileStoreFactory.getSyncFileStore();
        AbsoluteSyncPath syncDirectoryAbsolutePath = syncFileStore.getRootDirectory();

        /**
         * the children are deleted deepest first (reversed path-length order),
         * and the excluded directory itself only afterwards
         */
        List<FileMetaInfo> allActiveChildrenOrderedByPathLength = remoteKnownState.getAllActiveChildrenOrderedByPathLength(syncFileStore, directoryRelativeSyncPath);
        // Collections.reverse works in place on the list returned by remoteKnownState, turning
        // shortest-first into deepest-first so, e.g., a/b/c.txt goes before a/b.
        Collections.reverse(allActiveChildrenOrderedByPathLength);

        for (FileMetaInfo fileMetaInfoToDelete : allActiveChildrenOrderedByPathLength) {
            RelativeSyncPath relativePath = fileMetaInfoToDelete.relativePath;
            AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(syncDirectoryAbsolutePath, relativePath);
            diskWriterService.delete(absolutePath);
        }
        deleteDirectoryIfEmpty(directoryRelativeSyncPath);
    }



    /**
     * The folder itself is deleted only when the known state has an entry for it; emptiness is not
     * checked here.
     */
    private void deleteDirectoryIfEmpty(RelativeSyncPath directoryRelativeSyncPath) {
        FileStore syncFileStore = fileStoreFactory.getSyncFileStore();
        // An empty Optional means the folder was never recorded, so nothing is deleted.
        Optional<FileMetaInfo> optionalDirectoryFileMetaInfo = remoteKnownState.getLast(syncFileStore, directoryRelativeSyncPath);
        if (optionalDirectoryFileMetaInfo.isPresent()) {
            FileMetaInfo directoryFileMetaInfo = optionalDirectoryFileMetaInfo.get();
            RelativeSyncPath directoryRelativePath = directoryFileMetaInfo.relativePath;
            FileStore fileStore = fileStoreFactory.getSyncFileStore();
            AbsoluteSyncPath directoryAbsolutePath = SyncPathConverter.absolutePath(fileStore.getRootDirectory(), directoryRelativePath);

            diskWriterService.delete(directoryAbsolutePath);
        }
    }



    /**
     * only in case of on boarding the recursive delete of existing path
     */
    public synchronized void updateExcludedFoldersOnlyInSettingsForOnBoardFlow(List<RelativeSyncPath> newExcludedDirectoryList) {
        // Same order-sensitive equality as updateExcludedFolders; an unchanged list skips both the
        // settings write and all deletions.
        boolean nothingChanged = newExcludedDirectoryList.equals(getExcludedDirsFromSettings());
        if (nothingChanged) {
            LOG.info("Selective sync settings were not changed: {}", newExcludedDirectoryList);
            return;
        }
        LOG.info("Selective sync settings are changing: {}", newExcludedDirectoryList);
        updateSelectiveSyncExclusionList(newExcludedDirectoryList);

        if (newExcludedDirectoryList != null && !newExcludedDirectoryList.isEmpty()) {
            FileStore syncFileStore = fileStoreFactory.getSyncFileStore();
            // When the sync file store has no root yet, the sync directory from settings is
            // registered before absolute paths are built from that root.
            if(syncFileStore.getRootDirectory() == null){
                LOG.info("syncFileStore set getSyncDirectory  {}",  settingsProvider.get().getSyncDirectory());
                 fileStoreFactory.addSyncDirectory(settingsProvider.get().getSyncDirectory());
            }

            for (RelativeSyncPath relExcludedPath : newExcludedDirectoryList) {
                AbsoluteSyncPath directoryAbsolutePath = SyncPathConverter.absolutePath(syncFileStore.getRootDirectory(), relExcludedPath);
                // Paths that are not directories or are not on disk are skipped, so folders that
                // exist only remotely cause no error.
                if (directoryAbsolutePath.isDirectory() && fileUtils.existsOnSystem(directoryAbsolutePath)){
                    LOG.info("delete excluded path if exist {}  {}", relExcludedPath.getName(), directoryAbsolutePath);

                    try {
                        // Unlike the normal flow, this deletes everything on disk under the
                        // folder, not only known-state entries, and neither the filter nor
                        // remoteKnownState is touched.
                        org.springframework.util.FileSystemUtils.deleteRecursively(directoryAbsolutePath.asJavaPath());
                    } catch (IOException e) {
                       // A failure is logged and the loop goes on with the next excluded folder,
                       // so one undeletable directory does not stop the rest.
                       LOG.warn("Onbording - Unable to delete directory  {}  es. {}",directoryAbsolutePath.asJavaPath(),e) ;
                    }
                }
            }

            // An empty list falls past this block, so onboarding then only clears the saved
            // exclusions.
            LOG.info("Exit onboarding selective sync -  changed: {} ", newExcludedDirectoryList.size());
            return;
        }
    }

    /**
     * Retrieves the remote folder size
     * @return RemoteFolderSizeDTO, or null if it could not be read
     *
     */
    public RemoteFolderSizeDTO getRemoteFolderSize() {
        // Stays null when the read fails; only RemoteFolderSizeReadException is caught, and any
        // other exception reaches the caller.
        RemoteFolderSizeDTO dto = null;
        try {
            dto = remoteStorageFolderSizeRestClient.getRemoteFolderSize();
        } catch (RemoteFolderSizeReadException e) {
            LOG.error("RemoteFolderSizeReadException : {}", e.getMessage());
        }
        return dto;
    }

    /**
     * Delete directory from storage. Will delete all sub-directories
     * Note : before deleting it starts the recursive deletion
     * of all sub-directories and files
     * @return boolean (Deleted successfully or not)
     */
    boolean deleteDirectory(File directoryToBeDeleted) {
        // listFiles returns null for a plain file or an I/O error, which ends the recursion there;
        // children go first because File.delete fails on a non-empty directory.
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        // Results of the child deletions are ignored, so false here may stem from a child that
        // failed earlier.
        return directoryToBeDeleted.delete();
    }


}
