/*
 * Places an already written source file at its target path on disk and stamps its modification
 * time, or creates a directory when the target is one. writeFileAtomically is the public entry
 * point. Both its file and directory branches first make sure the parent directory exists through
 * createParentDirectoriesIfNecessary. Every I/O failure is logged and turned into a false return
 * instead of being thrown, so the caller decides what to do with an unwritten entry.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.helper;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.local.writer.ConflictFileNameGenerator;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.setting.FileBasedSettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfoFactory;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportDiskWriterService {
    private static final Logger LOG = LoggerFactory.getLogger(ExportDiskWriterService.class);

    private final FileBasedSettingsProvider fileBasedSettingsProvider;
    private final RemoteKnownState remoteKnownState;
    private final ConflictFileNameGenerator conflictFileNameGenerator;
    private final FileUtils fileUtils;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final FileMetaInfoFactory fileMetaInfoFactory;

    @Autowired
    public ExportDiskWriterService(FileBasedSettingsProvider fileBasedSettingsProvider,
                                  RemoteKnownState remoteKnownState,
                                  ConflictFileNameGenerator conflictFileNameGenerator,
                                  FileUtils fileUtils,
                                  ApplicationEventPublisher applicationEventPublisher,
                                  FileMetaInfoFactory fileMetaInfoFactory) {
        this.fileBasedSettingsProvider = fileBasedSettingsProvider;
        this.remoteKnownState = remoteKnownState;
        this.conflictFileNameGenerator = conflictFileNameGenerator;
        this.fileUtils = fileUtils;
        this.applicationEventPublisher = applicationEventPublisher;
        this.fileMetaInfoFactory = fileMetaInfoFactory;
    }


    /**
     * Returns true when the file was moved and timestamped, and also when it was moved but had
     * vanished before timestamping. Returns false when parent creation, the move or setting the
     * time fails. The size argument is not read here.
     */
    public boolean writeFileAtomically(AbsoluteSyncPath source, AbsoluteSyncPath target, long size, long modificationDateTime)
    {
        // check if target is directory or file
        if(target.isDirectory())
            return writeDirectoryAtomically(target, modificationDateTime);

        // The parent must exist before the move, because moveAtomically is given the full target
        // path.
        boolean parentDirectoriesAvailable = createParentDirectoriesIfNecessary(target);
        if (!parentDirectoriesAvailable) {
            return false;
        }

        // The catch blocks run from AccessDeniedException through its superclass
        // FileSystemException to IOException. Java rejects a subclass caught after its superclass,
        // so this order must be kept.
        try {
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

        try {
            fileUtils.setModificationTime(target, modificationDateTime);
        } catch (NoSuchFileException e) {
            LOG.warn("Cannot set file's attributes since file was not found. The user quickly moved/renamed/deleted it? {}", e.getMessage());
            return true;
        } catch (AccessDeniedException e) {
            // Returns false even though the file has already been moved to the target.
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
     * Unlike writeFileAtomically, this uses moveWithReplace, does not touch the modification time,
     * and logs only the exception message for access and file-system errors.
     */
    private boolean moveFileAtomically(AbsoluteSyncPath source, AbsoluteSyncPath target) {
        LOG.trace("Move {} to {}", source, target);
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


    private boolean writeDirectoryAtomically(AbsoluteSyncPath absolutePath, long modificationDateTime) {
        // Guards direct calls. The only caller has already checked isDirectory.
        if(!absolutePath.isDirectory())
            throw new IllegalStateException("Trying to move a non directory as directory");

        boolean parentDirectoriesAvailable = createParentDirectoriesIfNecessary(absolutePath);
        if (!parentDirectoriesAvailable)
            return false;

        // A false result from createDirectory is turned into a false return.
        boolean directorysCreatedSuccessfully = fileUtils.createDirectory(absolutePath);
        if(!directorysCreatedSuccessfully) {
            LOG.warn("Failed to created directory: {}", absolutePath);
            return false;
        }

        LOG.debug("Directory was written to disk: {}", absolutePath);
        return true;
    }

    /**
     * An existing parent is accepted without further checks. A missing parent is created. If
     * creation reports failure but the parent is a directory afterwards, that still counts as
     * success. False is returned only when neither holds.
     */
    private boolean createParentDirectoriesIfNecessary(AbsoluteSyncPath absolutePath) {
        AbsoluteSyncPath parentDirectory = absolutePath.getParent();
        fileUtils.existAsFileOnSystem(parentDirectory);
        boolean parentDirectoryExist = fileUtils.existsOnSystem(parentDirectory);
        if (!parentDirectoryExist) {
            boolean parentDirectoryCreated = fileUtils.createDirectory(parentDirectory);
            if (parentDirectory.isDirectory()) {
                LOG.trace("Parent directory already exist: {}", parentDirectory);
            } else if (!parentDirectoryCreated) {
                LOG.warn("Cannot create directories to target: {}", parentDirectory);
                return false;
            }
        }
        // Logged on every successful path, including when the parent was just created.
        LOG.trace("Directory to target already exist: {}", parentDirectory);
        return true;
    }


    private String getUserid() {
        Settings settings = fileBasedSettingsProvider.get();
        return settings.getUserid();
    }

}
