/*
 * File-system queries: whether enough free space exists under a directory, and reading a path's
 * attributes as FileAttributes or BasicFileAttributes.
 */
package ch.dorvovex.mycloud.desktop.client.util.file;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public interface FileSystemUtils {

    boolean isSpaceAvailable(Path syncDirectory, long expectedSpace);
    FileAttributes readFileAttributes(Path path) throws IOException;
    BasicFileAttributes readBasicFileAttributes(Path path) throws IOException;

}
