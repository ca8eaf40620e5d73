/*
 * Registry that keeps one sync store, created up front and bound to a directory by
 * addSyncDirectory, plus backup stores keyed by their remote storage root and an optional data
 * export store. Added sync and backup stores are also registered with PathFactory, and the clear
 * methods reset it as well. get resolves a local absolute path to its store by checking the export
 * root, then the sync root, then each backup root; convert instead maps a remote event's root
 * string to a store. The backup map is concurrent because the scheduled validator reads it through
 * getFileStores on its own thread.
 */
package ch.dorvovex.mycloud.desktop.client.filestore;

import ch.dorvovex.mycloud.desktop.client.api.GetActiveEventsResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetAllEventsResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.FileStoreDataExportImpl;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileStoreFactory {
    private static final Logger LOG = LoggerFactory.getLogger(FileStoreFactory.class);
    private static final String DESKTOP_DRIVE_ROOT = "\\Drive\\.";
    /**
     * Remote roots starting with this prefix are treated as backup roots and looked up as keys in
     * myBackupFileStores, so convert finds a backup store only if it was added under exactly that
     * root string.
     */
    private static final String DESKTOP_BACKUP_ROOT_PREFIX = "\\Backup\\";

    private final PathFactory pathFactory;
    private final FileStore syncFileStore;

    private final Map<String, FileStore> myBackupFileStores;

    /**
     * Kept outside the map; it is checked first in get and is replaced whole by either setter
     * below.
     */
    private FileStoreDataExportImpl dataExportFileStore;

    @Autowired
    public FileStoreFactory(PathFactory pathFactory) {
        this.pathFactory = pathFactory;
        this.syncFileStore = FileStoreDefaultImpl.createSyncDirectoryFileStore();
        this.myBackupFileStores = new ConcurrentHashMap<>();
    }

    /**
     * Re-initialises the single sync instance rather than creating a new store, so a second call
     * rebinds it to the new directory and registers it with PathFactory again.
     */
    public FileStore addSyncDirectory(String directoryPath) {
        syncFileStore.init(pathFactory, directoryPath);
        pathFactory.add(syncFileStore);
        return syncFileStore;
    }

    public FileStore addBackupDirectory(Path backupDirectory, String storageRoot) {
        FileStore newFileStore = FileStoreDefaultImpl.createBackupDirectoryFileStore(storageRoot);
        // Made absolute so the store's root does not depend on the working directory; a second add
        // with the same storageRoot replaces the earlier map entry.
        String directoryAbsolutePath = backupDirectory.toAbsolutePath().toString();
        newFileStore.init(pathFactory, directoryAbsolutePath);
        LOG.info("Add: {}", backupDirectory);
        myBackupFileStores.put(storageRoot, newFileStore);
        pathFactory.add(newFileStore);
        return newFileStore;
    }

    /**
     * Leaves the sync store's paths and the export store untouched; only the backup map and every
     * PathFactory registration are cleared.
     */
    public void clear() {
        LOG.info("Clear");
        this.myBackupFileStores.clear();
        pathFactory.clear();
    }

    public void clearBackupFileStore() {
        LOG.info("clearBackupFileStore");
        this.myBackupFileStores.clear();
        pathFactory.clearBackup();
    }

    public void removeBackupDirectory(String storageRoot) {
        // Only the map entry is removed; nothing is unregistered from PathFactory here.
        FileStore remove = myBackupFileStores.remove(storageRoot);
        if (remove == null) {
            LOG.info("Cannot remove FileStore since it was not found or already removed! SyncFileStores: {}, storageRoot: {}", myBackupFileStores, storageRoot);
            return;
        }
        LOG.info("Remove: fileStore: {}, storageRoot: {}", remove, storageRoot);
    }

    public void removeBackupDirectory(FileStore fileStore) {
        // Matches by equals, which for FileStoreDefaultImpl compares root directories, so another
        // instance with the same root also matches; the first hit in map order is then removed by
        // its key.
        Optional<Map.Entry<String, FileStore>> optionalFileStoreEntry = myBackupFileStores.entrySet().stream()
                .filter(f -> f.getValue().equals(fileStore))
                .findFirst();
        if (!optionalFileStoreEntry.isPresent()) {
            LOG.info("Cannot remove FileStore since it was not found or already removed! BackupFileStores: {}, fileStore: {}", myBackupFileStores, fileStore);
            return;
        }
        Map.Entry<String, FileStore> fileStoreEntry = optionalFileStoreEntry.get();
        String storageRoot = fileStoreEntry.getKey();
        LOG.info("Remove: {}", fileStoreEntry.getValue());
        myBackupFileStores.remove(storageRoot);
    }


    /**
     * The export store wins over the sync store, and the sync store over backups, so a path under
     * both the export root and the sync root resolves to the export store.
     */
    public FileStore get(AbsoluteSyncPath absoluteSyncPath) {
        if (syncFileStore == null) {
            throw new IllegalStateException("SyncFileStore is not initialized");
        }
        if (dataExportFileStore != null) {
            AbsoluteSyncPath dataExportRootDirectory = dataExportFileStore.getRootDirectory();
            if (dataExportRootDirectory != null) {
                boolean isDataExportFileStore = absoluteSyncPath.isChildOf(dataExportRootDirectory);
                if (isDataExportFileStore) {
                    return dataExportFileStore;
                }
            }
        }
        AbsoluteSyncPath fileStoreRootDirectory = syncFileStore.getRootDirectory();
        // A null root means addSyncDirectory has not run yet, so no store can be resolved.
        if (fileStoreRootDirectory == null) {
            throw new SyncDirectoryNotFoundException("FileStore was not found for path: " + absoluteSyncPath);
        }
        boolean isSyncFileStore = absoluteSyncPath.isChildOf(fileStoreRootDirectory);
        if (isSyncFileStore) {
            return syncFileStore;
        }
        for (FileStore backupFileStore : myBackupFileStores.values()) {
            AbsoluteSyncPath rootDirectory;
            try {
                // A backup store whose root lookup throws is skipped, and the search continues
                // with the next one.
                rootDirectory = backupFileStore.getRootDirectory();
            } catch (SyncDirectoryNotFoundException e) {
                continue;
            }
            boolean isChildOf = absoluteSyncPath.isChildOf(rootDirectory);
            if (isChildOf) {
                return backupFileStore;
            }
        }
        throw new SyncDirectoryNotFoundException("FileStore was not found for path: " + absoluteSyncPath);
    }

    public FileStore getSyncFileStore() {
        return syncFileStore;
    }

    public List<FileStore> getBackupFileStores() {
        return new ArrayList<>(myBackupFileStores.values());
    }

    public List<FileStore> getFileStores() {
        // Fresh list with the sync store at index 0 followed by the backups in map order, so
        // callers may change it freely.
        List<FileStore> existingBackupFileStores = new ArrayList<>(myBackupFileStores.values());
        existingBackupFileStores.add(0, syncFileStore);
        return existingBackupFileStores;
    }

    public AbsoluteSyncPath getSyncDirectory() {
        return syncFileStore.getRootDirectory();
    }

    public ConvertedFileStoreAndRelativePath fromGetAllEventsResponseFileMetaInfo(GetAllEventsResponse.FileMetaInfo remoteAllFileMetaInfo) {
        String remotePath = remoteAllFileMetaInfo.relativePath;
        return convert(remoteAllFileMetaInfo.root, remotePath);
    }

    public ConvertedFileStoreAndRelativePath fromGetActiveEventsResponseFileMetaInfo(GetActiveEventsResponse.FileMetaInfo remoteActiveFileMetaInfo) {
        String remotePath = remoteActiveFileMetaInfo.relativePath;
        return convert(remoteActiveFileMetaInfo.root, remotePath);
    }

    /**
     * A root of \Backup\x picks the backup store added under that exact key, or null if there is
     * none; \DRIVE\. matches the drive root case-insensitively and picks the sync store; any other
     * root, such as \Other, throws. The backup prefix check is case-sensitive.
     */
    private ConvertedFileStoreAndRelativePath convert(String root, String remotePath) {
        RelativeSyncPath relativeSyncPath = pathFactory.fromRemotePath(remotePath);
        boolean isBackupEntry = root.startsWith(DESKTOP_BACKUP_ROOT_PREFIX);
        if (!isBackupEntry) {
            boolean isDrive = DESKTOP_DRIVE_ROOT.equalsIgnoreCase(root);
            if (!isDrive) {
                LOG.error("Unexpected path, root: {}, remotePath: {}", root, remotePath);
                throw new IllegalStateException("Unexpected path, root: " + root + ", remotePath: " + remotePath);
            }
            return new ConvertedFileStoreAndRelativePath(syncFileStore, relativeSyncPath);
        }
        FileStore fileStore = myBackupFileStores.get(root);
        return new ConvertedFileStoreAndRelativePath(fileStore, relativeSyncPath);
    }

    public void addDataExportFileStore(FileStoreDataExportImpl dataExport) {
        this.dataExportFileStore = dataExport;
    }

    public FileStoreDataExportImpl getDataExportFileStore() {
        return dataExportFileStore;
    }

    public void createFileStoreDataExportImpl(String exportStorageRoot) {
        // The export root string serves both as the store's root and as the directory given to
        // init; any earlier export store is replaced.
        dataExportFileStore = new FileStoreDataExportImpl(false, true, exportStorageRoot);
        dataExportFileStore.init(pathFactory, exportStorageRoot);
    }
}
