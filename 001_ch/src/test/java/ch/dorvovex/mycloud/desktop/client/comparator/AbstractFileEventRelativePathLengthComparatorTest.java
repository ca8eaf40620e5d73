/*
 * Checks that LocalFileEventFirstPathLengthComparator orders queued events by depth first, so a
 * parent comes before anything inside it. Four delete events go into a sorted set, and the test
 * reads back their relative paths.
 */
package ch.dorvovex.mycloud.desktop.client.comparator;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.reader.comparator.LocalFileEventFirstPathLengthComparator;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.nio.file.Paths;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class AbstractFileEventRelativePathLengthComparatorTest {

    @Test
    void queuedEventsRunParentsFirstAndKeepOtherPathsOfTheSameDepth() {
        FileStore fileStore = mock(FileStore.class);
        // The root directory is the only store call stubbed here; all four delete events are built
        // against this mock.
        when(fileStore.getRootDirectory()).thenReturn(AbsoluteSyncPath.createDirectoryFromFileSystemPath(Paths.get("sync").toAbsolutePath()));
        RelativeSyncPath a = new RelativeSyncPath(List.of("a"));
        RelativeSyncPath ab = new RelativeSyncPath(List.of("a", "b"));
        RelativeSyncPath ax = new RelativeSyncPath(List.of("a", "X"));
        RelativeSyncPath abc = new RelativeSyncPath(List.of("a", "b", "c.txt"));
        // A TreeSet drops any element its comparator calls equal to one already held. All four
        // surviving therefore shows that distinct paths of the same depth never compare as 0.
        SortedSet<LocalFileEvent> events = new TreeSet<>(new LocalFileEventFirstPathLengthComparator());

        // Added deepest first, the reverse of the expected order, so the result comes from the
        // comparator and not from insertion order. The case test puts "a/b" before "a/X" because b
        // sorts before x; by raw character codes, 'X' (88) would sort before 'b' (98).
        Stream.of(abc, ax, ab, a).forEach(path -> events.add(LocalFileEvent.localFileDeletedEvent(fileStore, path)));

        // Equal depth is ordered by segment, ignoring case.
        assertEquals(List.of(a, ab, ax, abc), events.stream().map(LocalFileEvent::getRelativePath).collect(Collectors.toList()));
    }
}
