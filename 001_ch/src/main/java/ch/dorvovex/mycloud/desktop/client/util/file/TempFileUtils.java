/*
 * Contract for copying a file store's stream into a new temp file and for locating the system's
 * temp directory.
 */
package ch.dorvovex.mycloud.desktop.client.util.file;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public interface TempFileUtils {

	Path createTempFileWithContent(FileStore fileStore, InputStream inputStream) throws IOException;

	Path getOperatingSystemTempDirectory();

}
