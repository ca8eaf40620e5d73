package ch.dorvovex.mycloud.desktop.client.util.file.mac;

import ch.dorvovex.mycloud.desktop.client.os.condition.MacCondition;
import ch.dorvovex.mycloud.desktop.client.util.file.FileNameUtils;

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
    /**
     * On macOS several top-level folders are links into /private, so canonical paths gain this
     * prefix.
     */
    private static final String PRIVATE_FOLDER_PREFIX = "/private";

    @Override
    public String findRealPathName(File absolutePath) throws IOException {
        try {
            // getCanonicalPath resolves links, which is why the prefix is stripped again
            // afterwards.
            return removePrivateFolderIfExists(absolutePath.getCanonicalPath());
        } catch (FileSystemException e) {
            LOG.info("File does not exist on the disk: {}", absolutePath);
            throw e;
        }
    }

    private String removePrivateFolderIfExists(String canonicalPath) {
        if (canonicalPath.startsWith(PRIVATE_FOLDER_PREFIX)) {
            // Turns /private/var/x into /var/x; a path like /privateX/y would also lose its first
            // eight characters.
            return canonicalPath.substring(PRIVATE_FOLDER_PREFIX.length());
        } else {
            return canonicalPath;
        }
    }

}
