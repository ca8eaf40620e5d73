/*
 * Platform file-name helpers: resolving a file's real path name, and detecting symbolic links from
 * attributes that were already read.
 */
package ch.dorvovex.mycloud.desktop.client.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;

public interface FileNameUtils {
    String findRealPathName(File pathName) throws IOException;

    default boolean isSymbolicLink(BasicFileAttributes basicFileAttributes) {
        return basicFileAttributes.isSymbolicLink();
    }
}
