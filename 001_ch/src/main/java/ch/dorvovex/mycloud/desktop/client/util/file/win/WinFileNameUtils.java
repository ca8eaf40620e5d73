/*
 * Resolves a file to its real path on disk. The bean is registered with Spring only when
 * WinCondition matches, and it serves as the Windows implementation of FileNameUtils.
 */
package ch.dorvovex.mycloud.desktop.client.util.file.win;

import ch.dorvovex.mycloud.desktop.client.os.condition.WinCondition;
import ch.dorvovex.mycloud.desktop.client.util.file.FileNameUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WinCondition.class)
public class WinFileNameUtils implements FileNameUtils {

    private static final Logger LOG = LoggerFactory.getLogger(WinFileNameUtils.class);

    @Override
    public String findRealPathName(File absolutePath) throws IOException {
        try {
            // toRealPath requires the file to exist and follows symbolic links. On
            // case-insensitive file systems it may also return names in the case stored on disk.
            return absolutePath.toPath().toRealPath().toString();
        } catch (FileSystemException e) {
            // A missing file arrives as a FileSystemException subtype; it is logged and rethrown
            // unchanged, so callers still see the failure.
            LOG.info("File does not exist on the disk: {}", absolutePath);
            throw e;
        }
    }
}
