/*
 * Excludes files under folders that are not to be synced. updateExcludedDirectories replaces the
 * excluded list. Each accept checks the file's relative path against every entry and returns
 * SELECTIVE_SYNC_IGNORE if isChildOf holds for any entry, otherwise OK. With no entries, every
 * path is accepted.
 */
package ch.dorvovex.mycloud.desktop.client.filters.ignored;

import ch.dorvovex.mycloud.desktop.client.filters.FileDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilter;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SelectiveSyncFilter implements FileFilter {

    private static final Logger LOG = LoggerFactory.getLogger(SelectiveSyncFilter.class);

    private final List<RelativeSyncPath> excludedDirectories = new ArrayList<>();


    @Override
    public FileFilterResult accept(FileDataAccessor fileDataAccessor) {
        boolean shouldAllow = shouldBeSynced(fileDataAccessor.relativePath());

        LOG.debug("Selective sync result: {} for path: {}", shouldAllow, fileDataAccessor.relativePath());
        return shouldAllow ? FileFilterResult.OK : FileFilterResult.SELECTIVE_SYNC_IGNORE;
    }

    /**
     * Returns a read-only view, not a copy, so later updates show through it and callers cannot
     * modify the list.
     */
    public List<RelativeSyncPath> getExcludedDirectories() {
        return Collections.unmodifiableList(excludedDirectories);
    }

    public void updateExcludedDirectories(List<RelativeSyncPath> excludedDirectories) {
        // Clear followed by addAll replaces the whole set, so an entry absent from the new list is
        // no longer excluded.
        this.excludedDirectories.clear();
        this.excludedDirectories.addAll(excludedDirectories);
    }

    private boolean shouldBeSynced(RelativeSyncPath path) {
        // noneMatch stops at the first entry for which isChildOf is true.
        return excludedDirectories.stream()
                .noneMatch(pathToFilter -> pathPrefixedBy(path, pathToFilter));
    }

    private boolean pathPrefixedBy(RelativeSyncPath clientSidePath, RelativeSyncPath pathToFilter) {
        return clientSidePath.isChildOf(pathToFilter);
    }
}
