/*
 * Excludes a file whose reported size is negative and logs a warning with its relative path and
 * size; a size of zero or more passes. Spring registers this bean only when MacCondition matches.
 */
package ch.dorvovex.mycloud.desktop.client.filters.ignored;

import ch.dorvovex.mycloud.desktop.client.filters.FileDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilter;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.os.condition.MacCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Conditional(MacCondition.class)
@Component
public class FileIsInTransientStateFilter implements FileFilter {
    private static final Logger LOG = LoggerFactory.getLogger(FileIsInTransientStateFilter.class);

    @Override
    public FileFilterResult accept(FileDataAccessor fileDataAccessor) {
        // A negative size is the only sign of a transient state checked here: size -1 gives
        // IGNORED_FILE_ATTRIBUTES, while 0 gives OK.
        long size = fileDataAccessor.size();
        if (size < 0) {
            LOG.warn("File is in a transient state, so it is ignored: {}, size: {}", fileDataAccessor.relativePath(), size);
            return FileFilterResult.IGNORED_FILE_ATTRIBUTES;
        }
        return FileFilterResult.OK;
    }
}
