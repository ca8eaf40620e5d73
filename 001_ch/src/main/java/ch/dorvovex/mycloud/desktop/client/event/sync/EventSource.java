/*
 * Interface for reading and removing pending sync events. The next deleted or created event that
 * is not postponed can be taken while skipping a set of paths, then removed through the matching
 * remove method. It also reports pending counts, the state of a single path, and created files
 * with optional attributes.
 */
package ch.dorvovex.mycloud.desktop.client.event.sync;

import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.file.FileAttributes;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface EventSource<T extends AbstractFileEvent> {
    Optional<T> getNextNotPostponedDeleted(Set<RelativeSyncPath> excludePaths);

    Optional<T> getNextNotPostponedCreated(Set<RelativeSyncPath> excludePaths);

    boolean hasNotPostponedDeleted();

    boolean hasNotPostponedCreated();

    boolean hasUnprocessedEvent(RelativeSyncPath relativeSyncPath);

    Map<RelativeSyncPath, Optional<FileAttributes>> getUnprocessedCreatedFiles();

    int getNumberOfUnprocessedEvents();

    void removeDeleted(T fileEvent);

    void removeCreated(T fileEvent);

    void removeUnnecessaryCreatedEvents(Map<RelativeSyncPath, Optional<FileAttributes>> filesOnFileSystem);
}
