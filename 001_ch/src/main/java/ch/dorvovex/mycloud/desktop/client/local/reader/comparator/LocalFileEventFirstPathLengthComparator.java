package ch.dorvovex.mycloud.desktop.client.local.reader.comparator;

import ch.dorvovex.mycloud.desktop.client.comparator.AbstractFileEventRelativePathLengthComparator;
import ch.dorvovex.mycloud.desktop.client.event.sync.FileEventType;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;

public class LocalFileEventFirstPathLengthComparator extends AbstractFileEventRelativePathLengthComparator<LocalFileEvent> {
    /**
     * Compares two objects by first path length then by event type and then by sync directory.
     *
     * @param obj1 the first object to be compared.
     * @param obj2 the second object to be compared.
     * @return 0 if paths, event types and sync directories are equal, otherwise the result of the first
     * comparison that differs
     */
    @Override
    public int compare(LocalFileEvent obj1, LocalFileEvent obj2) {
        // Shorter relative paths sort first, so a parent directory's event comes before the events
        // of its children; ties fall through to the event type.
        int pathCompare = super.compare(obj1, obj2);
        if (pathCompare != 0) {
            return pathCompare;
        }
        FileEventType fileEventType1 = obj1.getFileEventType();
        FileEventType fileEventType2 = obj2.getFileEventType();
        // Enum order decides here, so reordering the constants of FileEventType changes which of
        // two same-length events is handled first.
        int fileEventTypeCompare = fileEventType1.compareTo(fileEventType2);
        if (fileEventTypeCompare != 0) {
            return fileEventTypeCompare;
        }
        FileStore fileStore1 = obj1.getFileStore();
        FileStore fileStore2 = obj2.getFileStore();
        // Both events must carry a file store with a root directory; a null at either step throws
        // instead of comparing.
        AbsoluteSyncPath syncDirectory1 = fileStore1.getRootDirectory();
        AbsoluteSyncPath syncDirectory2 = fileStore2.getRootDirectory();
        int syncDirectoryCompare = syncDirectory1.compareTo(syncDirectory2);
        if (syncDirectoryCompare != 0) {
            return syncDirectoryCompare;
        }
        // Equal path, type and root count as equal, so a sorted set keeps only one of such
        // events.
        return 0;
    }
}
