/*
 * Orders remote file events by a chain of keys and returns the first nonzero result. The keys are
 * the parent comparator's path ordering, then event type, then the file store's root directory,
 * then file size, then modification time.
 */
package ch.dorvovex.mycloud.desktop.client.remote.reader.comparator;

import ch.dorvovex.mycloud.desktop.client.comparator.AbstractFileEventRelativePathLengthComparator;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

/**
 * Compares first on path-length, then file-event-type, sync-directory, size and modification-date
 */
public class RemoteFileEventFirstPathLengthComparator extends AbstractFileEventRelativePathLengthComparator<RemoteFileEvent> {

    @Override
    public int compare(RemoteFileEvent obj1, RemoteFileEvent obj2) {
        // The parent's path comparison takes priority; each later key only breaks ties between
        // events it ranks equal.
        int pathCompare = super.compare(obj1, obj2);
        if (pathCompare != 0) {
            return pathCompare;
        }

        // Ties on the path fall back to the natural order of the event type enum, so reordering
        // its constants changes the sort order.
        int fileEventTypeCompare = obj1.getFileEventType().compareTo(obj2.getFileEventType());
        if (fileEventTypeCompare != 0) {
            return fileEventTypeCompare;
        }

        FileStore fileStore1 = obj1.getFileStore();
        FileStore fileStore2 = obj2.getFileStore();
        AbsoluteSyncPath syncDirectory1 = fileStore1.getRootDirectory();
        AbsoluteSyncPath syncDirectory2 = fileStore2.getRootDirectory();

        // Events on equal paths but in different sync roots are separated here, by the root paths'
        // own ordering.
        int syncDirectoryCompare = syncDirectory1.compareTo(syncDirectory2);
        if (syncDirectoryCompare != 0) {
            return syncDirectoryCompare;
        }

        FileMetaInfo fileMetaInfo1 = obj1.getFileMetaInfo();
        FileMetaInfo fileMetaInfo2 = obj2.getFileMetaInfo();

        // Size compares ascending, so of two otherwise equal events the smaller file sorts first,
        // e.g. 100 before 2048.
        int sizeCompare = Long.compare(fileMetaInfo1.size, fileMetaInfo2.size);
        if (sizeCompare != 0) {
            return sizeCompare;
        }

        int modificationDateTimeCompare = Long.compare(fileMetaInfo1.modificationDateTime, fileMetaInfo2.modificationDateTime);
        if (modificationDateTimeCompare != 0) {
            return modificationDateTimeCompare;
        }

        // Zero means every key matched, which a sorted set or map using this comparator would
        // treat as a duplicate event.
        return 0;
    }
}
