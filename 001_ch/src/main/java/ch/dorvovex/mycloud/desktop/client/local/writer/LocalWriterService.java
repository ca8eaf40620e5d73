/*
 * Applies remote changes to the local sync folder in three ways: moving a downloaded temporary
 * file into its destination, deleting a local item that a remote deletion targets, and reserving
 * disk space for a temporary file. write and delete are synchronized on the instance, so the two
 * never interleave on one service. allocateSpace is not synchronized. After a successful write,
 * the file's metadata is added to RemoteKnownState and LocalReaderService is told to remove the
 * echo for the created file. delete reads the same RemoteKnownState to find active children, and
 * reads LocalReaderService for the current on-disk metadata, before handing the path to
 * DiskWriterService.
 */
package ch.dorvovex.mycloud.desktop.client.local.writer;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.ETagUtils;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalWriterService {

    private static final Logger LOG = LoggerFactory.getLogger(LocalWriterService.class);
    private final ApplicationEventPublisher applicationEventPublisher;
    private final LocalReaderService localReaderService;
    private final DiskWriterService diskWriterService;
    /**
     * Shared state: write adds entries to it, and delete queries it for known active children of a
     * directory.
     */
    private final RemoteKnownState remoteKnownState;
    private final FileUtils fileUtils;
    private final SettingsProvider settingsProvider;


    @Autowired
    public LocalWriterService(ApplicationEventPublisher applicationEventPublisher,
                              LocalReaderService localReaderService,
                              DiskWriterService diskWriterService,
                              RemoteKnownState remoteKnownState,
                              FileUtils fileUtils, SettingsProvider settingsProvider) {

        this.applicationEventPublisher = applicationEventPublisher;
        this.localReaderService = localReaderService;
        this.diskWriterService = diskWriterService;
        this.remoteKnownState = remoteKnownState;
        this.fileUtils = fileUtils;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Compares the temporary file's length with the size in the remote metadata. Only on a match
     * does DiskWriterService write the file, given its size and modification time, to the absolute
     * path built from the file store root and the relative path. The return value is
     * DiskWriterService's result, except that a size mismatch returns true.
     */
    public synchronized boolean write(FileMetaInfo remoteFileMetaInfo, AbsoluteSyncPath tempFilePath) {
        //Strategy: first temporary download, then write file atomically into destination folder

        final FileStore fileStore = remoteFileMetaInfo.fileStore;
        final RelativeSyncPath relativePath = remoteFileMetaInfo.relativePath;
        final AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(fileStore.getRootDirectory(), relativePath);

        // For example, a temporary file of 1000 bytes against a metadata size of 1024 is a
        // mismatch, and the download is thrown away.
        final long actualSize = fileUtils.readFileLength(tempFilePath);
        final long expectedSize = remoteFileMetaInfo.size;
        final boolean tempFilePathAndMetaInfoSizeMatches = actualSize == expectedSize;
        if (!tempFilePathAndMetaInfoSizeMatches) {
            LOG.info("TempFilePath size {} and expected size {} mismatch so discard event", actualSize, expectedSize);
            // deleteWithoutException reports failure through its return value. A failed cleanup is
            // only logged and does not change the result.
            boolean cleanupSucceeded = fileUtils.deleteWithoutException(tempFilePath);
            if (!cleanupSucceeded) {
                LOG.warn("Failed to remove temporary file: {}", tempFilePath);
            }
            //the discarded event is reported as success
            return true;
        }

        final boolean succeed = diskWriterService.writeFileAtomically(tempFilePath, absolutePath, remoteFileMetaInfo.size, remoteFileMetaInfo.modificationDateTime);
        if (succeed) {
            // Both the provider and the settings it returns may be null, and either case skips the
            // ETag. The ETag is computed from the file now at its destination, so it reflects what
            // was written.
            if (settingsProvider != null && settingsProvider.get() != null && settingsProvider.get().isEtagEnabled()) {
                remoteFileMetaInfo.ETag = ETagUtils.getETag("RemoteWriterService", absolutePath.asJavaPath());
            }
            // The ETag is set on the metadata object before it is added here, so the known state
            // carries it.
            remoteKnownState.add(remoteFileMetaInfo);
            localReaderService.removeEchoForCreatedFile(remoteFileMetaInfo);
        } else {
            // The temporary file is not kept after a failed write, and the caller receives false.
            boolean cleanupSucceeded = fileUtils.deleteWithoutException(tempFilePath);
            if (!cleanupSucceeded) {
                LOG.warn("Failed to remove temporary file: {}", tempFilePath);
            }
        }
        return succeed;
    }

    /**
     * Three checks each return REJECTED without touching the disk: a name invalid in the Win32
     * namespace, a directory with known active children, and on-disk metadata that differs from
     * the expected one. Any disk result other than DONE becomes TEMPORARY_FAILURE. The failed
     * event is published only for TEMPORARY_FAILURE itself, so a REJECTED from DiskWriterService
     * is returned as TEMPORARY_FAILURE with no event.
     */
    public synchronized DeleteResult delete(FileMetaInfo expectedFileMetaInfoToDelete) {
        RelativeSyncPath relativePath = expectedFileMetaInfoToDelete.relativePath;
        if (relativePath.isInvalidInWin32NameSpace()) {
            LOG.warn("Wont delete a directory/file with non valid Win32 name: {}", expectedFileMetaInfoToDelete.relativePath);
            return DeleteResult.REJECTED;
        }

        FileStore fileStore = expectedFileMetaInfoToDelete.fileStore;
        AbsoluteSyncPath localFileAbsolutePath = SyncPathConverter.absolutePath(fileStore.getRootDirectory(), relativePath);
        boolean isDirectory = localFileAbsolutePath.isDirectory();

        if (isDirectory) {
            //a directory that still has known active children is not deleted
            List<FileMetaInfo> itemsUnderDirectory = remoteKnownState.getAllActiveChildrenOrderedByPathLength(fileStore, relativePath);
            // Children are taken from the known remote state, not from a listing of the directory
            // on disk.
            if (!itemsUnderDirectory.isEmpty()) {
                LOG.warn("Wont delete a non empty directory: {}, number of children: {}, some of them: {}", expectedFileMetaInfoToDelete, itemsUnderDirectory.size(), itemsUnderDirectory.stream().limit(5).collect(Collectors.toList()));
                return DeleteResult.REJECTED;
            }
        }

        //more safety: the file on disk should be as before the remote deletion
        Optional<FileMetaInfo> optionalActualFileMetaInfo = localReaderService.getFileMetaInfo(expectedFileMetaInfoToDelete.fileStore, relativePath);
        // An empty Optional passes this check, so an item whose metadata cannot be read still goes
        // on to deletion. Equality is FileMetaInfo.equals on the whole object.
        if (optionalActualFileMetaInfo.isPresent() && !optionalActualFileMetaInfo.get().equals(expectedFileMetaInfoToDelete)) {
            LOG.warn("Wont delete a file with unexpected attributes. Expected: {}, actual: {}", expectedFileMetaInfoToDelete, optionalActualFileMetaInfo.get());
            return DeleteResult.REJECTED;
        }

        // The started event is published before the disk operation, so listeners see it even when
        // the deletion then fails.
        applicationEventPublisher.publishDeleteStarted(expectedFileMetaInfoToDelete);
        final DeleteResult deleted = diskWriterService.delete(localFileAbsolutePath);
        if (DeleteResult.DONE == deleted) {
            applicationEventPublisher.publishDeleteFinished(expectedFileMetaInfoToDelete);
        } else if (DeleteResult.TEMPORARY_FAILURE == deleted) {
            applicationEventPublisher.publishDeleteFailed(expectedFileMetaInfoToDelete);
        }
        // Callers only ever see DONE or TEMPORARY_FAILURE from this point on.
        if (DeleteResult.DONE == deleted) {
            return DeleteResult.DONE;
        } else {
            return DeleteResult.TEMPORARY_FAILURE;
        }
    }

    /**
     * First checks free space through LocalReaderService. It then creates, or opens, the file
     * randomFileName in the store's temporary directory and sets its length to size. An existing
     * file of that name is extended or truncated to size. Returns false on too little space or on
     * any I/O error.
     */
    public boolean allocateSpace(FileStore fileStore, String randomFileName, long size) {
        boolean availableSpace = localReaderService.isSpaceAvailable(fileStore, size);
        if (!availableSpace) {
            LOG.warn("Failed to allocate space: {}", size);
            return false;
        }

        AbsoluteSyncPath tempDirectoryAbsolutePath = fileStore.getTempDirectoryAbsolutePath();
        AbsoluteSyncPath tempFileAbsolutePath = tempDirectoryAbsolutePath.resolveAsFile(randomFileName);
        Path tempFilePath = tempFileAbsolutePath.asJavaPath();
        File tempFile = tempFilePath.toFile();
        // Mode "rws" creates the file if absent and writes content and metadata synchronously.
        // try-with-resources closes the handle on every path.
        try (final RandomAccessFile raf = new RandomAccessFile(tempFile, "rws")) {
            raf.setLength(size);
            return true;

        } catch (FileNotFoundException e) {
            LOG.error("Failed to create temp file", e);
            return false;
        } catch (IOException e) {
            LOG.error("Failed to set length of temp file", e);
            return false;
        }
    }
}
