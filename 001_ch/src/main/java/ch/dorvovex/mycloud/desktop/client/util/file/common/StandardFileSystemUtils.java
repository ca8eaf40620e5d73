/*
 * Checks free space on the file store that holds the sync directory, and reads a path's size and
 * modification time. The space check turns every IOException into SyncDirectoryNotFoundException,
 * while the attribute reads let IOException reach the caller.
 */
package ch.dorvovex.mycloud.desktop.client.util.file.common;

import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.util.file.FileAttributes;
import ch.dorvovex.mycloud.desktop.client.util.file.FileSystemUtils;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.springframework.stereotype.Component;

@Component
public class StandardFileSystemUtils implements FileSystemUtils {

    @Override
    public boolean isSpaceAvailable(Path syncDirectory, long expectedSpace) {
        try {
            FileStore fileStore = Files.getFileStore(syncDirectory);
            long usableSpace = fileStore.getUsableSpace();
            // Usable space is what this JVM may write, and an exact match counts as enough. For
            // example, expectedSpace 500 with 500 usable gives true.
            return expectedSpace <= usableSpace;
        } catch (NoSuchFileException e) {
            throw new SyncDirectoryNotFoundException("Cannot read fileStore! Sync directory was not found: " + syncDirectory + ", expectedSpace: " + expectedSpace, e);
        } catch (AccessDeniedException e) {
            throw new SyncDirectoryNotFoundException("Cannot read fileStore! Access denied to sync directory: " + syncDirectory + ", expectedSpace: " + expectedSpace, e);
        } catch (IOException e) {
            throw new SyncDirectoryNotFoundException("Cannot read fileStore!", e);
        }
    }

    @Override
    public FileAttributes readFileAttributes(Path path) throws IOException {
        BasicFileAttributes basicFileAttributes = readBasicFileAttributes(path);
        // The modification time is converted to epoch milliseconds. Only the size and this time
        // are kept.
        return new FileAttributes(basicFileAttributes.size(), basicFileAttributes.lastModifiedTime().toMillis());
    }

    @Override
    public BasicFileAttributes readBasicFileAttributes(Path path) throws IOException {
        // No LinkOption is passed, so symbolic links are followed and the attributes describe the
        // target.
        return Files.readAttributes(path, BasicFileAttributes.class);
    }
}
