/*
 * Reports a path skipped by selective sync as an ignored-file event, aimed at an enclosing
 * excluded directory instead of the path itself. publishSelectiveSyncEvent asks
 * findTopLevelIgnoredDir, which reads the current excluded directories from SelectiveSyncFilter on
 * every call. It keeps the directories the path is a child of and picks the minimum under
 * RelativePathLengthComparator.
 */
package ch.dorvovex.mycloud.desktop.client.selectivesync.events;

import ch.dorvovex.mycloud.desktop.client.comparator.RelativePathLengthComparator;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.SelectiveSyncFilter;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SelectiveSyncEventPublisher {

    private final SelectiveSyncFilter selectiveSyncFilter;
    private final ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public SelectiveSyncEventPublisher(SelectiveSyncFilter selectiveSyncFilter, ApplicationEventPublisher applicationEventPublisher) {
        this.selectiveSyncFilter = selectiveSyncFilter;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Publishes an ignored-file event for the top-most excluded directory containing the given path,
     * or for the path's parent if no excluded directory contains it.
     */
    public void publishSelectiveSyncEvent(RelativeSyncPath relativePath) {

        RelativeSyncPath directoryPath = findTopLevelIgnoredDir(relativePath);
        // The second argument is null, so the event carries only the chosen directory and the
        // SELECTIVE_SYNC_IGNORE result.
        applicationEventPublisher.publishIgnoredFile(directoryPath, null, FileFilterResult.SELECTIVE_SYNC_IGNORE);
    }

    private RelativeSyncPath findTopLevelIgnoredDir(RelativeSyncPath path) {

        List<RelativeSyncPath> excludedDirectories = selectiveSyncFilter.getExcludedDirectories();

        // With no matching excluded directory the path's parent is used; orElse evaluates
        // path.getParent() on every call, even when a match exists.
        return excludedDirectories.stream()
                .filter(excludedDirectory -> pathPrefixedBy(path, excludedDirectory))
                .min(new RelativePathLengthComparator())
                .orElse(path.getParent());
    }

    /**
     * Wrapper so the stream filter reads as a prefix test; the containment rule itself is whatever
     * isChildOf decides.
     */
    private boolean pathPrefixedBy(RelativeSyncPath clientSidePath, RelativeSyncPath pathToFilter) {
        return clientSidePath.isChildOf(pathToFilter);
    }
}
