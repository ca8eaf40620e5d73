/*
 * Finds a free sibling name for a path in conflict: the name is parsed by ConflictFileName, given
 * a marker or a higher counter, and bumped again while a file is reported at the candidate path.
 */
package ch.dorvovex.mycloud.desktop.client.local.writer;

import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConflictFileNameGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(ConflictFileNameGenerator.class);

    private final FileUtils fileUtils;

    @Autowired
    public ConflictFileNameGenerator(FileUtils fileUtils) {
        this.fileUtils = fileUtils;
    }

    /**
     * Synchronized so callers of this bean pick names one at a time. The loop resolves candidates
     * as files, so the directory type read at the start is restored at the end. Example:
     * "photos.old" becomes "photos(conflict H T).old", then "...#1" if taken.
     */
    public synchronized AbsoluteSyncPath resolve(AbsoluteSyncPath absolutePath) {
        boolean isDirectory = absolutePath.isDirectory();
        String fileName = absolutePath.getName();
        AbsoluteSyncPath path = absolutePath.getParent();
        ConflictFileName cfn = new ConflictFileName(fileName).createConflict();
        AbsoluteSyncPath result = isDirectory ? path.resolveAsDirectory(cfn.getFileName()) : path.resolveAsFile(cfn.getFileName());
        while (fileUtils.existAsFileOnSystem(result)) {
            cfn = cfn.createConflict();
            result = path.resolveAsFile(cfn.getFileName());
        }
        if (isDirectory) {
            result = result.resolveAsDirectory();
        }
        LOG.warn("Conflict for {} generated: {}", absolutePath, result);
        return result;
    }
}
