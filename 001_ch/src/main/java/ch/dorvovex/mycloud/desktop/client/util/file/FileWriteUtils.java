/*
 * Operations that change local paths: deleting, cleaning a directory, moving atomically or with
 * replacement, creating directories, and writing a stream to a file with a modification time.
 */
package ch.dorvovex.mycloud.desktop.client.util.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public interface FileWriteUtils {
    boolean delete(Path path) throws IOException;
    void cleanDirectory(Path directory) throws IOException;
    void moveAtomically(Path source, Path target) throws IOException;
    void moveWithReplace(Path source, Path target) throws IOException;
    boolean createDirectoryThrowsException(Path directory) throws IOException;
    boolean createDirectory(Path directory);
    void writeFile(Path path, InputStream inputStream, long modifiedTime) throws IOException;

}
