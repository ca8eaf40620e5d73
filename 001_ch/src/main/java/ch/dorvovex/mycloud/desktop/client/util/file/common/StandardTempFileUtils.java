/*
 * Copies a stream into a new randomly named file inside the file store's temp directory and
 * returns that file's path. It can also report the operating system's temp directory. If the copy
 * fails, the partial file is removed and the exception rethrown. If the temp directory itself has
 * disappeared, TempDirectoryNotFoundException is raised instead and nothing is deleted.
 */
package ch.dorvovex.mycloud.desktop.client.util.file.common;

import ch.dorvovex.mycloud.desktop.client.exception.TempDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtilsInterface;
import ch.dorvovex.mycloud.desktop.client.util.file.TempFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

@Component
public class StandardTempFileUtils implements TempFileUtils {

    private final RandomUtilsInterface randomUtils;

    public StandardTempFileUtils(RandomUtilsInterface randomUtils) {
        this.randomUtils = randomUtils;
    }

    @Override
    public Path createTempFileWithContent(FileStore fileStore, InputStream inputStream) throws IOException {
        AbsoluteSyncPath tempDirectoryAbsolutePath = fileStore.getTempDirectoryAbsolutePath();
        // The file name is the string from randomUtils, resolved under the temp directory.
        Path tempFilePath = tempDirectoryAbsolutePath.resolveAsFile(randomUtils.getRandomString()).asJavaPath();
        // CREATE_NEW makes the open fail if a file with that name already exists, so an existing
        // file is never overwritten.
        try (OutputStream outputStream = Files.newOutputStream(tempFilePath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // The copy runs to the end of the input stream, which stays open for the caller to
            // close.
            IOUtils.copy(inputStream, outputStream);
        } catch (IOException e) {
            Path tempDirectoryPath = tempDirectoryAbsolutePath.asJavaPath();
            File tempDirectory = tempDirectoryPath.toFile();
            // A missing temp directory is reported as its own exception type wrapping the original
            // cause.
            if (!tempDirectory.exists()) {
                throw new TempDirectoryNotFoundException(e);
            }
            // The result of delete is ignored, and the original exception is rethrown either way.
            tempFilePath.toFile().delete();
            throw e;
        }
        return tempFilePath;
    }

    @Override
    public Path getOperatingSystemTempDirectory() {
        // Taken from the java.io.tmpdir system property.
        return Paths.get(System.getProperty("java.io.tmpdir"));
    }

}
