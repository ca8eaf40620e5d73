/*
 * Moves downloaded temp files into their final place in a file store, and preallocates temp files
 * before download. Both write methods compare the temp file's length with the expected size and
 * delete the temp file on a mismatch. Otherwise they hand it to ExportDiskWriterService for an
 * atomic write, and delete the temp file if that write fails. allocateSpace checks free space plus
 * a reserved margin, then creates the temp file at full length. Both write methods are
 * synchronized on this instance, so only one of them runs at a time.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.helper;

import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportLocalWriterHelperImpl implements ExportLocalWriterHelper {

    /**
     * Characters tested by fileNameContainsInvalidChars; on Windows a name containing any of them
     * is renamed.
     */
    public static final Character[] INVALID_WINDOWS_SPECIFIC_CHARS = {'"', '*', '<', '>', '?', '|', ':'};
    /**
     * Pattern used for renaming; besides the characters above, it also matches backslash and
     * slash, so a renamed name has those turned into underscores too.
     */
    public static final String REGEX_WINDOWS_INVALID_CHARS = "[\\\\/:*?\"<>|]";
    public static final String REPLACE_CHAR = "_";
    private static final Logger LOG = LoggerFactory.getLogger(ExportLocalWriterHelperImpl.class);

    private final FileUtils fileUtils;
    private final ExportDiskWriterService exportDiskWriterService;


    @Autowired
    public ExportLocalWriterHelperImpl(FileUtils fileUtils, ExportDiskWriterService exportDiskWriterService) {
        this.fileUtils = fileUtils;
        this.exportDiskWriterService = exportDiskWriterService;
    }

    /**
     * Builds the target path under the store root with the type subfolder, checks the size,
     * renames on Windows if needed, then writes atomically. Returns false on a size mismatch or a
     * failed write; in both cases the temp file is deleted, and a failed delete is only logged.
     */
    @Override
    public synchronized boolean writeFileLocally(RemoteFileInfo remoteFileInfo, AbsoluteSyncPath tempFilePath) {
        FileStore fileStore = remoteFileInfo.getFileStore();
        RelativeSyncPath relativePath = remoteFileInfo.getRelativePath();
        AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePathForDataExport(fileStore.getRootDirectory(), relativePath, remoteFileInfo.getTypeSubfolder());
        String fileName = absolutePath.getName();
        long actualSize = fileUtils.readFileLength(tempFilePath);
        long expectedSize = remoteFileInfo.size;
        // Exact byte equality, so 1024 bytes read against 1000 expected is a mismatch.
        boolean tempFilePathAndMetaInfoSizeMatches = actualSize == expectedSize;

        // metadata files and composite assets skip the size check
        if (remoteFileInfo.isMetadataFile()) {
            tempFilePathAndMetaInfoSizeMatches = true;
        }

        if (remoteFileInfo.isCompositeAsset()) {
            tempFilePathAndMetaInfoSizeMatches = true;
        }

        if (!tempFilePathAndMetaInfoSizeMatches) {
            LOG.info("TempFilePath size {} and expected size {} mismatch so discard event", actualSize, expectedSize);
            boolean cleanupSucceeded = fileUtils.deleteWithoutException(tempFilePath);
            if (!cleanupSucceeded) {
                LOG.warn("Failed to remove temporary file: {}", tempFilePath);
            }
            // Nothing was written, so report failure as for a failed atomic write.
            return false;
        }
        // E.g. "a:b.txt" fails the character check, becomes "a_b.txt", and the path is rebuilt
        // with that name.
        if (SystemUtils.IS_OS_WINDOWS && (absolutePath.isInvalidInWin32NameSpace() || fileNameContainsInvalidChars(fileName))) {
            LOG.warn("INVALID_WINDOWS_SPECIFIC_CHARS  file: {} .. will be replaced with '_'", fileName);
            // replace all weird char with an _
            fileName = replaceFileNameInvalidChars(fileName);
            LOG.debug("replaced with new name  file: {}", fileName);
            absolutePath = absolutePath.replaceFileNameAndReturnNewAbsoluteSyncPath(fileName);
            LOG.debug("replaced with new name  absolutePath: {}", absolutePath);
        }
        boolean succeed = exportDiskWriterService.writeFileAtomically(tempFilePath, absolutePath, remoteFileInfo.size, remoteFileInfo.modificationDateTime);
        if (!succeed) {
            boolean cleanupSucceeded = fileUtils.deleteWithoutException(tempFilePath);
            if (!cleanupSucceeded) {
                LOG.warn("Failed to remove temporary file: {}", tempFilePath);
            }
        }
        return succeed;
    }

    /**
     * Returns false without creating a file when space is short. Otherwise it creates or opens the
     * temp file named randomFileName and sets its length to size, returning false on any IO error.
     */
    @Override
    public boolean allocateSpace(FileStore fileStore, String randomFileName, long size) {
        if (!isSpaceAvailable(fileStore, size)) {
            LOG.warn("Failed to allocate space: {}", size);
            return false;
        }

        AbsoluteSyncPath tempDirectoryAbsolutePath = fileStore.getTempDirectoryAbsolutePath();
        AbsoluteSyncPath tempFileAbsolutePath = tempDirectoryAbsolutePath.resolveAsFile(randomFileName);

        Path tempFilePath = tempFileAbsolutePath.asJavaPath();
        File tempFile = tempFilePath.toFile();
        // Mode "rws" opens for reading and writing, creates the file if it is absent, and writes
        // each update synchronously; setLength then makes the file exactly size bytes long.
        try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rws")) {
            raf.setLength(size);
        } catch (FileNotFoundException e) {
            LOG.error("Failed to create temp file", e);
            return false;
        } catch (IOException e) {
            LOG.error("Failed to set length of temp file", e);
            return false;
        }
        return true;
    }

    /**
     * Checks the store's root directory, not its temp directory, for size plus the reserved
     * margin; e.g. size 100 with a reserve of 50 asks for 150.
     */
    public boolean isSpaceAvailable(FileStore fileStore, long size) {
        AbsoluteSyncPath syncDirectory = fileStore.getRootDirectory();
        long expectedSpace = size + fileUtils.getReservedSpace();
        return fileUtils.isSpaceAvailable(syncDirectory, expectedSpace);
    }

    /**
     * Same flow as writeFileLocally, but with no type subfolder, no Windows renaming and no
     * metadata or composite exemptions; a size mismatch still deletes the temp file but returns
     * true.
     */
    @Override
    public synchronized boolean write(FileMetaInfo remoteFileMetaInfo, AbsoluteSyncPath tempFilePath) {
        FileStore fileStore = remoteFileMetaInfo.fileStore;
        RelativeSyncPath relativePath = remoteFileMetaInfo.relativePath;

        AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(fileStore.getRootDirectory(), relativePath);

        long actualSize = fileUtils.readFileLength(tempFilePath);
        long expectedSize = remoteFileMetaInfo.size;
        boolean tempFilePathAndMetaInfoSizeMatches = actualSize == expectedSize;

        if (!tempFilePathAndMetaInfoSizeMatches) {
            LOG.info("TempFilePath size {} and expected size {} mismatch so discard event", actualSize, expectedSize);
            boolean cleanupSucceeded = fileUtils.deleteWithoutException(tempFilePath);
            if (!cleanupSucceeded) {
                LOG.warn("Failed to remove temporary file: {}", tempFilePath);
            }
            // A mismatch counts as handled.
            return true;
        }

        boolean succeed = exportDiskWriterService.writeFileAtomically(tempFilePath, absolutePath, remoteFileMetaInfo.size, remoteFileMetaInfo.modificationDateTime);

        if (!succeed) {
            boolean cleanupSucceeded = fileUtils.deleteWithoutException(tempFilePath);
            if (!cleanupSucceeded) {
                LOG.warn("Failed to remove temporary file: {}", tempFilePath);
            }
        }
        return succeed;
    }

    /**
     * Plain substring test per character; an empty name gives false.
     */
    public static boolean fileNameContainsInvalidChars(String filename) {
        return Arrays.stream(INVALID_WINDOWS_SPECIFIC_CHARS)
                .anyMatch(invalidChar -> filename.contains(invalidChar.toString()));
    }

    /**
     * Each matching character becomes one underscore, so the length is kept; "a<>b" becomes
     * "a__b".
     */
    public static String replaceFileNameInvalidChars(String fileName) {
        return fileName.replaceAll(REGEX_WINDOWS_INVALID_CHARS, REPLACE_CHAR);
    }

}
