/*
 * Read-only queries on local paths: existence and type checks, availability checks, file length,
 * and reading a byte range into an Optional.
 */
package ch.dorvovex.mycloud.desktop.client.util.file;

import java.nio.file.Path;
import java.util.Optional;

public interface FileReadUtils {
    boolean isPathAccessibleAndFree(Path path);
    long readFileLength(Path path);
    boolean existsAsFileOnSystem(Path path);
    boolean isPathTaken(Path path);
    boolean existsOnSystem(Path path);
    boolean existsAsDirectoryOnSystem(Path path);
    Optional<byte[]> readFileBytes(Path path, long start, long length);
}
