/*
 * Combines the FileFilter beans Spring injects into one filter. It returns the first non-OK
 * result, following the collection's iteration order, and returns OK only when every filter
 * passes; once a filter rejects, later filters are not consulted.
 */
package ch.dorvovex.mycloud.desktop.client.filters.ignored;

import ch.dorvovex.mycloud.desktop.client.filters.FileDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilter;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IgnoredFileFileFilter implements FileFilter {
    private final Collection<FileFilter> fileFilters;

    @Autowired
    public IgnoredFileFileFilter(Collection<FileFilter> fileFilters) {
        this.fileFilters = fileFilters;
    }

    @Override
    public FileFilterResult accept(FileDataAccessor fileDataAccessor) {
        // With an empty collection the loop is skipped and the result is OK.
        for (FileFilter fileFilter : fileFilters) {
            FileFilterResult status = fileFilter.accept(fileDataAccessor);
            if (status != FileFilterResult.OK) {
                return status;
            }
        }
        return FileFilterResult.OK;
    }
}
