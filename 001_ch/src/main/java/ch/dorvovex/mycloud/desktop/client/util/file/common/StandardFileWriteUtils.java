/*
 * Deletes, empties, moves and creates filesystem entries, and writes stream content into a file at
 * an offset. The injected FileReadUtils provides the existence checks that guard delete and
 * cleanDirectory. On Windows, the DOS read-only flag is cleared before a delete and before a
 * replacing move, so the flag cannot block either operation. createDirectory wraps
 * createDirectoryThrowsException and turns its failure into false.
 */
package ch.dorvovex.mycloud.desktop.client.util.file.common;

import ch.dorvovex.mycloud.desktop.client.util.file.FileReadUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.FileWriteUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StandardFileWriteUtils implements FileWriteUtils {
    private static final Logger LOG = LoggerFactory.getLogger(StandardFileWriteUtils.class);

    /**
     * Used only for the existence checks before deleting or cleaning.
     */
    private final FileReadUtils fileReadUtils;

    @Autowired
    public StandardFileWriteUtils(FileReadUtils fileReadUtils) {
        this.fileReadUtils = fileReadUtils;
    }

    @Override
    public boolean delete(Path path) throws IOException {
        LOG.debug("Delete: {}", path);
        boolean isPathIsRealPathOnDisk = fileReadUtils.isPathTaken(path);
        // A missing path gives false with a warning, rather than the NoSuchFileException that
        // Files.delete would throw.
        if (!isPathIsRealPathOnDisk) {
            LOG.warn("Cannot delete a non-existing file: {}", path);
            return false;
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            // NOFOLLOW_LINKS clears the flag on a link itself rather than on its target.
            Files.setAttribute(path, "dos:readonly", false, LinkOption.NOFOLLOW_LINKS);
        }
        // Files.delete throws for a non-empty directory, so only files, links and empty
        // directories are removed here.
        Files.delete(path);
        return true;
    }

    @Override
    public void cleanDirectory(Path path) throws IOException {
        LOG.debug("CleanDirectory: {}", path);
        boolean isPathTaken = fileReadUtils.isPathTaken(path);
        if (!isPathTaken) {
            LOG.warn("Cannot delete a non-existing file: {}", path);
            return;
        }
        boolean isDirectory = path.toFile().isDirectory();
        // A regular file at the path is left untouched. For a directory, its contents are deleted
        // but the directory itself stays.
        if (isDirectory) {
            FileUtils.cleanDirectory(path.toFile());
        }
    }

    @Override
    public void moveAtomically(Path source, Path target) throws IOException {
        // ATOMIC_MOVE throws instead of falling back to copy and delete when the move cannot be
        // atomic, for example across file stores.
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public void moveWithReplace(Path source, Path target) throws IOException {
        if (SystemUtils.IS_OS_WINDOWS) {
            // The target may not exist yet. The helper skips missing paths and only logs failures,
            // so the move is still attempted.
            removeReadOnlyAttribute(target);
        }
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public boolean createDirectoryThrowsException(Path path) throws IOException {
        LOG.debug("Create directory: {}", path);
        // createDirectories also creates missing parents and does not fail when the directory
        // already exists, so true is returned whenever no exception occurs.
        Files.createDirectories(path);
        return true;
    }

    @Override
    public boolean createDirectory(Path path) {
        try {
            return createDirectoryThrowsException(path);
        } catch (IOException e) {
            LOG.warn("Failed to create directory: {}", path, e);
            return false;
        }
    }

    @Override
    public void writeFile(Path path, InputStream content, long offset) throws IOException {
        // Mode "rwd" creates the file if missing and flushes content to storage on each write. The
        // file is not truncated: writing 5 bytes at offset 10 of a 100-byte file changes bytes 10
        // to 14 and keeps length 100.
        try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rwd")){
            raf.seek(offset);
            byte[] buffer = new byte[1024*1024]; //1 Mb
            int temp;
            // A read may fill less than the 1 MiB buffer, so only temp bytes are written each
            // time. The input stream is left open for the caller.
            while ((temp = content.read(buffer)) != -1) {
                raf.write(buffer, 0, temp);
            }
        }
    }

    /**
     * Does nothing for a missing path. A NoSuchFileException (the file vanished after the check)
     * is logged as a warning, other failures as errors, and neither reaches the caller.
     */
    private void removeReadOnlyAttribute(Path path) {
        File file = path.toFile();
        if (file.exists()) {
            try {
                Files.setAttribute(path, "dos:readonly", false, LinkOption.NOFOLLOW_LINKS);
            } catch (NoSuchFileException e) {
                LOG.warn("Failed to remove readonly attributes from file: {}", path, e);
            }catch (IOException e) {
                LOG.error("Failed to remove readonly attributes from file: {}", path, e);
            }
        }
    }
}
