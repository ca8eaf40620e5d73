/*
 * Spring component that lets sync code work with AbsoluteSyncPath values, while the injected read,
 * write, time, temp-file and file-system helpers do the actual work on plain Java paths. Most
 * methods convert with asJavaPath and delegate directly. createTempFile chains three steps:
 * creating the temp file, setting its time and wrapping the path. getPathWithRealType and
 * readSmallFileBytes combine checks before acting. A reserved-space value is kept that can be read
 * and changed at run time.
 */
package ch.dorvovex.mycloud.desktop.client.util.file;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);
    /**
     * 1 GiB, that is 1024 * 1024 * 1024 = 1,073,741,824 bytes; the cast applies to the first 1024,
     * so the multiplications happen in long.
     */
    private static final long RESERVED_SPACE_DEFAULT = (long) 1024 * 1024 * 1024;

    private final PathFactory pathFactory;
    private final FileTimeUtils fileTimeUtils;
    private final FileWriteUtils fileWriteUtils;
    private final FileReadUtils fileReadUtils;
    private final TempFileUtils tempFileUtils;
    private final FileSystemUtils fileSystemUtils;

    /**
     * Volatile, so a value set by one thread is seen by other threads that call getReservedSpace.
     */
    private volatile long reservedSpace = RESERVED_SPACE_DEFAULT;

    @Autowired
    public FileUtils(PathFactory pathFactory,
                     FileTimeUtils fileTimeUtils,
                     FileWriteUtils fileWriteUtils, FileReadUtils fileReadUtils, TempFileUtils tempFileUtils, FileSystemUtils fileSystemUtils) {
        this.pathFactory = pathFactory;
        this.fileTimeUtils = fileTimeUtils;
        this.fileWriteUtils = fileWriteUtils;
        this.fileReadUtils = fileReadUtils;
        this.tempFileUtils = tempFileUtils;
        this.fileSystemUtils = fileSystemUtils;
    }

    public void setModificationTime(AbsoluteSyncPath syncPath, long modificationDateTime) throws IOException {
        fileTimeUtils.setModificationTime(syncPath.asJavaPath(), modificationDateTime);
    }

    public AbsoluteSyncPath createTempFile(FileStore fileStore, InputStream inputStream, long modificationDateTime) throws IOException {
        Path path = tempFileUtils.createTempFileWithContent(fileStore, inputStream);
        // The time is set after the content is written, because writing the content changes the
        // file's modification time.
        fileTimeUtils.setModificationTime(path, modificationDateTime);
        return pathFactory.createFileFromFileSystemPath(path);
    }

    public long getReservedSpace() {
        return reservedSpace;
    }

    public void setReservedSpace(long reservedSpace) {
        this.reservedSpace = reservedSpace;
    }

    public boolean isSpaceAvailable(AbsoluteSyncPath syncDirectory, long expectedSpace) {
        return fileSystemUtils.isSpaceAvailable(syncDirectory.asJavaPath(), expectedSpace);
    }

    public boolean delete(AbsoluteSyncPath path) throws IOException {
        return fileWriteUtils.delete(path.asJavaPath());
    }

    public boolean isPathTaken(AbsoluteSyncPath absolutePath) {
        return fileReadUtils.isPathTaken(absolutePath.asJavaPath());
    }

    public boolean isPathAccessibleAndFree(AbsoluteSyncPath absolutePath) {
        return fileReadUtils.isPathAccessibleAndFree(absolutePath.asJavaPath());
    }

    public boolean existsOnSystem(AbsoluteSyncPath absolutePath) {
        return fileReadUtils.existsOnSystem(absolutePath.asJavaPath());
    }

    public long readFileLength(AbsoluteSyncPath absolutePath) {
        return fileReadUtils.readFileLength(absolutePath.asJavaPath());
    }

    public void moveAtomically(AbsoluteSyncPath source, AbsoluteSyncPath target) throws IOException {
        fileWriteUtils.moveAtomically(source.asJavaPath(), target.asJavaPath());
    }

    public void moveWithReplace(AbsoluteSyncPath source, AbsoluteSyncPath target) throws IOException {
        fileWriteUtils.moveWithReplace(source.asJavaPath(), target.asJavaPath());
    }

    /**
     * Only IOException is caught, logged at info level and turned into false; other exceptions
     * still propagate.
     */
    public boolean deleteWithoutException(AbsoluteSyncPath syncPath) {
        try {
            return fileWriteUtils.delete(syncPath.asJavaPath());
        } catch (IOException e) {
            LOG.info("Could not delete {}", syncPath, e);
            return false;
        }
    }

    public boolean existAsFileOnSystem(AbsoluteSyncPath absolutePath) {
        return fileReadUtils.existsAsFileOnSystem(absolutePath.asJavaPath());
    }

    public boolean createDirectory(AbsoluteSyncPath absoluteSyncPath) {
        return fileWriteUtils.createDirectory(absoluteSyncPath.asJavaPath());
    }

    public boolean existsAsDirectoryOnSystem(AbsoluteSyncPath absolutePath) {
        return fileReadUtils.existsAsDirectoryOnSystem(absolutePath.asJavaPath());
    }

    public FileAttributes readFileAttributes(AbsoluteSyncPath path) throws IOException {
        return fileSystemUtils.readFileAttributes(path.asJavaPath());
    }

    /**
     * Corrects a path whose directory-or-file flag disagrees with the disk. A directory-typed path
     * that exists as a file is returned file-typed, and the reverse. A path that does not exist,
     * or whose flag already matches, is returned unchanged.
     */
    public AbsoluteSyncPath getPathWithRealType(AbsoluteSyncPath absolutePath) {
        if (absolutePath.isDirectory()) {
            if (existAsFileOnSystem(absolutePath)) {
                return absolutePath.resolveAsFile();
            }
        } else {
            if (existsAsDirectoryOnSystem(absolutePath)) {
                return absolutePath.resolveAsDirectory();
            }
        }
        return absolutePath;
    }

    public Optional<byte[]> readSmallFileBytes(AbsoluteSyncPath absolutePath) {
        // Directories have no content, so an empty array is returned without touching the disk.
        if (absolutePath.isDirectory()) {
            return Optional.of(new byte[0]);
        }
        long fileLength = readFileLength(absolutePath);
        // A length above Integer.MAX_VALUE cannot fit in a Java byte array, so the read is refused
        // with an empty Optional.
        if (fileLength > Integer.MAX_VALUE) {
            LOG.warn("File's length must be less or equal to Integer.MAX_VALUE. Maybe its is written by a concurrent application? File: {}, length: {}", absolutePath, fileLength);
            return Optional.empty();
        }
        // After the check above, the int cast keeps the value unchanged, and the whole file is
        // read starting at 0.
        return readFileBytes(absolutePath, 0, (int)fileLength);
    }

    public Optional<byte[]> readFileBytes(AbsoluteSyncPath absolutePath, long start, long length) {
        return fileReadUtils.readFileBytes(absolutePath.asJavaPath(), start, length);
    }

    /**
     * @param size in bytes
     * @return size converted to a human readable file size value
     */
    public static String readableFileSize(long size) {
        // Zero and negative sizes both give "0", with no unit.
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[] { "bytes", "KB", "MB", "GB", "TB" };
        // The unit index is the floor of log base 1024. For example, 1536 gives 3.186 / 3.010 =
        // 1.06, so index 1, and 1536 / 1024 = 1.5 prints as "1.5 KB". Likewise, 1023 gives index 0
        // and prints as "1,023 bytes".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
