/*
 * Active only when MacCondition holds. Resolves a file to its canonical path and passes that
 * through PathUtilsWatchService.removePrivateFolderIfExists. FileSystemException is logged at info
 * level and rethrown, while other IOExceptions propagate without logging.
 */
package ch.dorvovex.mycloud.desktop.client.util.file.mac;

import ch.dorvovex.mycloud.desktop.client.os.condition.MacCondition;
import ch.dorvovex.mycloud.desktop.client.util.file.FileNameUtils;
import ch.dorvovex.mycloud.desktop.client.watchservice.mac.PathUtilsWatchService;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(MacCondition.class)
public class MacFileNameUtils implements FileNameUtils {
    private static final Logger LOG = LoggerFactory.getLogger(MacFileNameUtils.class);

    @Override
    public String findRealPathName(File absolutePath) throws IOException {
        try {
            // getCanonicalPath resolves "." and ".." segments and symbolic links before the string
            // is handed on.
            return PathUtilsWatchService.removePrivateFolderIfExists(absolutePath.getCanonicalPath());
        } catch (FileSystemException e) {
            LOG.info("File does not exist on the disk: {}", absolutePath);
            throw e;
        }
    }

}
