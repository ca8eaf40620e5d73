/*
 * Applies synced entries to the local disk: a file already written to a temporary path is moved
 * onto its target and given its modification time, a directory is created, and delete outcomes are
 * mapped to DeleteResult. Before a file is replaced, the file on disk is compared with the last
 * known remote state from RemoteKnownState; if they differ, or no state is known, the local file
 * is first renamed aside. Renaming always goes through handleConflictOfFile, which takes a name
 * from ConflictFileNameGenerator, moves the entry and publishes a conflict event. The same
 * renaming clears a file lying where a parent directory must go, or a directory lying where a
 * renamed entry must go.
 */
package ch.dorvovex.mycloud.desktop.client.local.writer;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.setting.FileBasedSettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfoFactory;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskWriterService {
    private static final Logger LOG = LoggerFactory.getLogger(DiskWriterService.class);

    private final FileBasedSettingsProvider fileBasedSettingsProvider;
    /**
     * Last synced state per file store and relative path; only read here, through getLast.
     */
    private final RemoteKnownState remoteKnownState;
    private final ConflictFileNameGenerator conflictFileNameGenerator;
    private final FileUtils fileUtils;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final FileStoreFactory fileStoreFactory;
    private final FileMetaInfoFactory fileMetaInfoFactory;

    @Autowired
    public DiskWriterService(FileBasedSettingsProvider fileBasedSettingsProvider,
                             RemoteKnownState remoteKnownState,
                             ConflictFileNameGenerator conflictFileNameGenerator,
                             FileUtils fileUtils,
                             ApplicationEventPublisher applicationEventPublisher,
                             FileStoreFactory fileStoreFactory,
                             FileMetaInfoFactory fileMetaInfoFactory) {
        this.fileBasedSettingsProvider = fileBasedSettingsProvider;
        this.remoteKnownState = remoteKnownState;
        this.conflictFileNameGenerator = conflictFileNameGenerator;
        this.fileUtils = fileUtils;
        this.applicationEventPublisher = applicationEventPublisher;
        this.fileStoreFactory = fileStoreFactory;
        this.fileMetaInfoFactory = fileMetaInfoFactory;
    }

    /**
     * Atomically moves an already written temporary file to the actual file.
     *
     * @param source           temporary path from which to can be read
     * @param target           actual file The absolute path from file to be written.
     * @param size             expected file size (for conflict check)
     * @param modificationDateTime the modification date time to be set to the target file
     * @return true if the file was written successfully
     */
    public boolean writeFileAtomically(AbsoluteSyncPath source, AbsoluteSyncPath target, long size, long modificationDateTime) {
        // Directory targets take their own path: nothing is moved, the directory is just created,
        // and source is left untouched.
        if (target.isDirectory()) {
            return writeDirectoryAtomically(target, modificationDateTime);
        }

        // The parent is prepared first: a file in its place is renamed aside and a missing parent
        // is created; any failure ends the write with false.
        boolean parentDirectoriesAvailable = createParentDirectoriesIfNecessary(target);
        if (!parentDirectoriesAvailable) {
            return false;
        }

        FileStore fileStore = fileStoreFactory.get(target);
        // Only an existing target needs the conflict check; a new target is moved into place
        // directly.
        if (fileUtils.existsOnSystem(target)) {
            RelativeSyncPath relativePath = fileStore.getRootDirectory().relativize(target);
            FileMetaInfo localFileMetaInfo;
            try {
                localFileMetaInfo = fileMetaInfoFactory.createNonSyncedFileMetaInfo(fileStore, getUserid(), target);
            } catch (NoSuchFileException e) {
                LOG.warn("Cannot get file's attributes since file was not found. The user quickly moved/renamed/deleted it? {}", e.getMessage());
                return false;
            } catch (IOException e) {
                LOG.error("Cannot read file", e);
                return false;
            }

            Optional<FileMetaInfo> optionalSyncedRemoteKnownState = remoteKnownState.getLast(fileStore, relativePath);
            // Describes the incoming file as it will be after the move, with the given size and
            // modification time, for FileMetaInfo.equals checks against the known states.
            FileMetaInfo newFileMetaInfo = new FileMetaInfo(fileStore, getUserid(), relativePath, size, modificationDateTime, "");

            // If the last known remote state already equals the incoming file, the content counts
            // as present: the temporary file is dropped and true is returned even when that
            // cleanup fails.
            if (optionalSyncedRemoteKnownState.isPresent() && optionalSyncedRemoteKnownState.get().equals(newFileMetaInfo)) {
                LOG.debug("File already is on disk: {}", newFileMetaInfo);
                boolean cleanupSucceeded;
                try {
                    cleanupSucceeded = fileUtils.delete(source);
                } catch (IOException e) {
                    LOG.info("Could not delete temporary file", e);
                    cleanupSucceeded = false;
                }
                if (!cleanupSucceeded) {
                    LOG.warn("Failed to remove temporary file: {}", source);
                }
                return true;
            }
            // With K the last known remote state and L the file on disk: no K, or K unlike L,
            // means the disk holds something not last recorded, so it is renamed aside before the
            // move; K equal to L means the disk copy is the last synced version and the move goes
            // ahead. A failed rename returns false before any move.
            if (optionalSyncedRemoteKnownState.isEmpty() || !optionalSyncedRemoteKnownState.get().equals(localFileMetaInfo)) {
                LOG.warn("Conflict! local: {}, remote: {}", localFileMetaInfo, newFileMetaInfo);
                boolean conflictHandedSuccessfully = handleConflictOfFile(target);
                if (!conflictHandedSuccessfully) {
                    return false;
                }
            }
        }

        // atomically move file to actual location
        try {
            // AccessDeniedException and FileSystemException extend IOException, so they are caught
            // first; every branch returns false and only the log level differs.
            fileUtils.moveAtomically(source, target);
        } catch (AccessDeniedException e) {
            LOG.warn("Cannot moveAtomically temporary file to target since access is denied", e);
            return false;
        } catch (FileSystemException e) {
            LOG.warn("Cannot moveAtomically temporary file to target", e);
            return false;
        } catch (IOException e) {
            LOG.error("Cannot moveAtomically temporary file to target", e);
            return false;
        }

        // set modification date
        try {
            // Applied to target after the move so the final file carries the given time. A target
            // that vanished meanwhile still counts as written; denied access or other errors
            // return false.
            fileUtils.setModificationTime(target, modificationDateTime);
        } catch (NoSuchFileException e) {
            LOG.warn("Cannot set file's attributes since file was not found. The user quickly moved/renamed/deleted it? {}", e.getMessage());
            return true;
        } catch (AccessDeniedException e) {
            LOG.error("Cannot set file's attributes since access is denied. Conflict file will be created for file: {}", target, e);
            return false;
        } catch (IOException e) {
            LOG.error("Cannot set file's attributes", e);
            return false;
        }

        LOG.trace("File was written to disk: {}, modificationDateTime: {}, bytes: {}", target, modificationDateTime, fileUtils.readFileLength(source));
        return true;
    }

    /**
     * Moves the file to a generated conflict file name and publishes the conflict.
     *
     * @param absolutePath the conflict file
     * @return true if the file was moved
     */
    public boolean handleConflictOfFile(AbsoluteSyncPath absolutePath) {
        // Typing the path after what is really on disk lets the generator resolve a directory or a
        // file name. The event is published only after a successful move, with the renamed path
        // relative to the file store root.
        AbsoluteSyncPath realAbsolutePath = fileUtils.getPathWithRealType(absolutePath);
        AbsoluteSyncPath renamed = conflictFileNameGenerator.resolve(realAbsolutePath);
        boolean success = moveFileAtomically(absolutePath, renamed);
        if (success) {
            FileStore fileStore = fileStoreFactory.get(absolutePath);
            applicationEventPublisher.publishConflict(fileStore.getRootDirectory().relativize(renamed), fileStore);
        }
        return success;
    }

    /**
     * The boolean from fileUtils.delete is not checked, so any call that returns without throwing
     * yields DONE; a missing entry also counts as DONE and access or file system errors as
     * TEMPORARY_FAILURE.
     */
    public DeleteResult delete(AbsoluteSyncPath fileAbsolutePath) {
        LOG.debug("Delete {}", fileAbsolutePath);
        try {
            fileUtils.delete(fileAbsolutePath);
        } catch (DirectoryNotEmptyException e) {
            // A non-empty directory is reported as DONE and stays on disk, unless on macOS a
            // .DS_Store inside is deleted; then FOLDER_NOT_EMPTY tells the caller to try again.
            LOG.warn("Cannot delete directory. It is not empty: {}", fileAbsolutePath);

            if (SystemUtils.IS_OS_MAC_OSX) {
                // A .DS_Store file may keep the folder from being empty; delete it so that the folder deletion can be retried.
                LOG.info("Try to delete the .DS_Store in folder: {}", fileAbsolutePath);
                AbsoluteSyncPath dsStoreFilePath = fileAbsolutePath.resolveAsFile(".DS_Store");
                try {
                    boolean delete = fileUtils.delete(dsStoreFilePath);
                    if (delete) {
                        LOG.info("Deleted .DS_Store file in path: {}", dsStoreFilePath);
                        return DeleteResult.FOLDER_NOT_EMPTY; // signal that the folder deletion should be retried
                    }
                } catch (IOException ioException) {
                    LOG.warn("Was not able to delete the .DS_Store file: {}", dsStoreFilePath);
                }
            }
            return DeleteResult.DONE;

        } catch (NoSuchFileException e) {
            LOG.debug("Cannot delete a non-existing file: {}", fileAbsolutePath);
            // This means that the file does not exist. So this is no failure.
            return DeleteResult.DONE;
        } catch (AccessDeniedException e) {
            LOG.warn("Cannot delete target file: {}, it might be in use (AccessDeniedException)? {}", fileAbsolutePath, StringUtils.trim(e.getMessage()));
            return DeleteResult.TEMPORARY_FAILURE;
        } catch (FileSystemException e) {
            LOG.warn("Cannot delete target file: {}, it might be in use (FileSystemException)? {}", fileAbsolutePath, StringUtils.trim(e.getMessage()));
            return DeleteResult.TEMPORARY_FAILURE;
        } catch (IOException e) {
            LOG.warn("Cannot delete target file", e);
            return DeleteResult.TEMPORARY_FAILURE;
        }
        return DeleteResult.DONE;
    }

    /**
     * A directory at target is first renamed aside through handleConflictOfFile; this can recurse
     * when that directory's own conflict name is held by another directory.
     */
    private boolean moveFileAtomically(AbsoluteSyncPath source, AbsoluteSyncPath target) {
        LOG.trace("Move {} to {}", source, target);
        if (fileUtils.existsAsDirectoryOnSystem(target)) {
            LOG.warn("Conflict! source: {}, target: {}", source, target);
            boolean conflictHandedSuccessfully = handleConflictOfFile(target);
            if (!conflictHandedSuccessfully) {
                return false;
            }
        }

        try {
            fileUtils.moveWithReplace(source, target);
            return true;
        } catch (AccessDeniedException e) {
            LOG.warn("Cannot moveAtomically temporary file to target: {}", e.getMessage());
            return false;
        } catch (FileSystemException e) {
            LOG.warn("Cannot moveAtomically temporary file to target: {}", e.getMessage());
            return false;
        } catch (IOException e) {
            LOG.error("Cannot write target file", e);
            return false;
        }
    }

    /**
     * Requires a directory-typed path, else IllegalStateException. For an existing directory the
     * incoming size is read from disk, so the comparison turns on the remaining fields, among them
     * the modification time.
     */
    private boolean writeDirectoryAtomically(AbsoluteSyncPath absolutePath, long modificationDateTime) {
        if (!absolutePath.isDirectory()) {
            throw new IllegalStateException("Trying to move a non directory as directory");
        }

        boolean parentDirectoriesAvailable = createParentDirectoriesIfNecessary(absolutePath);
        if (!parentDirectoriesAvailable) {
            return false;
        }

        FileStore fileStore = fileStoreFactory.get(absolutePath);
        if (fileUtils.existsOnSystem(absolutePath)) {
            RelativeSyncPath relativePath = fileStore.getRootDirectory().relativize(absolutePath);
            FileMetaInfo localFileMetaInfo;
            try {
                localFileMetaInfo = fileMetaInfoFactory.createNonSyncedFileMetaInfo(fileStore, getUserid(), absolutePath);
            } catch (IOException e) {
                LOG.error("Cannot read file", e);
                return false;
            }
            FileMetaInfo newFileMetaInfo = new FileMetaInfo(fileStore, getUserid(), relativePath, fileUtils.readFileLength(absolutePath), modificationDateTime, "");
            if (Objects.equals(newFileMetaInfo, localFileMetaInfo)) {
                LOG.debug("Directory already is on disk. Attributes are ok: {}", newFileMetaInfo);
                return true;
            } else {
                LOG.warn("Conflict! local: {}, remote: {}", localFileMetaInfo, newFileMetaInfo);
                // The existing directory is moved aside with all its content, and a new directory
                // is then created at the same path.
                boolean conflictHandedSuccessfully = handleConflictOfFile(absolutePath);
                if (!conflictHandedSuccessfully) {
                    return false;
                }
            }
        }

        // create the directory at its actual location
        boolean directorysCreatedSuccessfully = fileUtils.createDirectory(absolutePath);
        if (!directorysCreatedSuccessfully) {
            LOG.warn("Failed to created directory: {}", absolutePath);
            return false;
        }

        LOG.debug("Directory was written to disk: {}", absolutePath);
        return true;
    }

    /**
     * If there is a conflict the conflict will be handled and the parent directories will be created.
     *
     * @param absolutePath the path whose parent directory should be created
     * @return true if parent directories exist
     */
    private boolean createParentDirectoriesIfNecessary(AbsoluteSyncPath absolutePath) {
        // The checks cover the direct parent only: a regular file at its path is renamed aside as
        // a conflict, then a missing parent is created.
        AbsoluteSyncPath parentDirectory = absolutePath.getParent();
        boolean parentDirectoryIsFile = fileUtils.existAsFileOnSystem(parentDirectory);
        if (parentDirectoryIsFile) {
            LOG.warn("Conflict! parentDirectory: {}, absolutePath: {}", parentDirectory, absolutePath);
            boolean conflictHandedSuccessfully = handleConflictOfFile(parentDirectory);

            if (!conflictHandedSuccessfully) {
                return false;
            }
        }

        // Checked after the possible rename, since the parent's path may now be free.
        boolean parentDirectoryExist = fileUtils.existsOnSystem(parentDirectory);
        if (!parentDirectoryExist) {
            boolean parentDirectoryCreated = fileUtils.createDirectory(parentDirectory);
            // When the parent path is typed as a directory, the createDirectory result is not
            // checked and the method returns true.
            if (parentDirectory.isDirectory()) {
                LOG.trace("Parent directory already exist: {}", parentDirectory);
            } else if (!parentDirectoryCreated) {
                LOG.warn("Cannot create directories to target: {}", parentDirectory);
                return false;
            }
        }
        LOG.trace("Directory to target already exist: {}", parentDirectory);
        return true;
    }

    private String getUserid() {
        // Read from the settings provider on each call, so every comparison uses the current
        // settings.
        Settings settings = fileBasedSettingsProvider.get();
        return settings.getUserid();
    }

}
