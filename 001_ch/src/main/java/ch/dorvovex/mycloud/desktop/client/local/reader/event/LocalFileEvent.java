package ch.dorvovex.mycloud.desktop.client.local.reader.event;

import ch.dorvovex.mycloud.desktop.client.event.sync.AbstractFileEvent;
import ch.dorvovex.mycloud.desktop.client.event.sync.FileEventType;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.file.FileAttributes;

import java.util.Optional;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Events are immutable; a retry builds a new instance instead of changing counters in place.
 */
public class LocalFileEvent extends AbstractFileEvent {
    /**
     * the type of event
     */
    private final LocalFileEventType eventType;
    /**
     * the relative path of the file. Relative to the sync directory
     */
    private final RelativeSyncPath relativePath;
    /**
     * the size of the file
     */
    private final long size;
    /**
     * the last modified time of the file
     */
    private final long lastModifiedTime;
    /**
     * the timestamp when object was created
     */
    private final long when;
    /**
     * the etag of the file
     */
    private final String ETag;

    /**
     * return a trigger event where file size and lastModifiedTime is not known
     *
     * @param fileStore    the file store which is linked to this file
     * @param relativePath the relative path to the one initiating the event
     * @return a trigger event
     */
    public static LocalFileEvent localFileCreatedTriggerEvent(FileStore fileStore, RelativeSyncPath relativePath) {
        // -1 for size and last modified time marks them unknown; getOptionalFileAttributes relies
        // on this value.
        return new LocalFileEvent(fileStore, LocalFileEventType.CREATED, relativePath, -1, -1, 0,
                getDefaultWaitUntil(LocalFileEventType.CREATED), "");
    }

    /**
     * return a localFileCreatedEvent
     *
     * @param fileStore        the file store which is linked to this file
     * @param relativePath     the relative path to the one initiating the event
     * @param size             the size
     * @param lastModifiedTime the last modified time of the file
     * @return a localFileCreatedEvent
     */
    public static LocalFileEvent localFileCreatedEvent(FileStore fileStore, RelativeSyncPath relativePath, long size, long lastModifiedTime) {
        return new LocalFileEvent(fileStore, LocalFileEventType.CREATED, relativePath, size, lastModifiedTime, 0,
                getDefaultWaitUntil(LocalFileEventType.CREATED), "");
    }

    /**
     * return a localFileCreatedEvent that has no wait time
     *
     * @param fileStore        the file store which is linked to this file
     * @param relativePath     the relative path to the one initiating the event
     * @param size             the size
     * @param lastModifiedTime the last modified time of the file
     * @return a localFileCreatedEvent that has no wait time
     */
    public static LocalFileEvent localFileCreatedEventNoWait(FileStore fileStore, RelativeSyncPath relativePath, long size,
                                                             long lastModifiedTime) {
        // Passing the current time as waitUntil skips the one second delay that other created
        // events get.
        return new LocalFileEvent(fileStore, LocalFileEventType.CREATED, relativePath, size, lastModifiedTime, 0, System.currentTimeMillis(), "");
    }

    /**
     * return a localFileDeletedEvent
     *
     * @param fileStore    the file store which is linked to this file
     * @param relativePath the relative path to the one initiating the event
     * @return a localFileDeletedEvent
     */
    public static LocalFileEvent localFileDeletedEvent(FileStore fileStore, RelativeSyncPath relativePath) {
        // Deleted events carry no attributes, so size and time use the unknown marker -1.
        return new LocalFileEvent(fileStore, LocalFileEventType.DELETED, relativePath, -1, -1, 0, getDefaultWaitUntil(LocalFileEventType.DELETED), "");
    }

    private LocalFileEvent(FileStore fileStore, LocalFileEventType eventType, RelativeSyncPath relativePath, long size,
                           long lastModifiedTime, int numberReAdds, long waitUntil, String Etag) {
        super(fileStore, numberReAdds, waitUntil);
        this.eventType = eventType;
        this.relativePath = relativePath;
        this.size = size;
        this.lastModifiedTime = lastModifiedTime;
        // when is taken at construction, so each retry gets a fresh timestamp rather than the
        // first event's.
        this.when = System.currentTimeMillis();
        this.ETag = Etag;
    }

    /**
     * returns the default wait until by eventType
     *
     * @param eventType the eventType of which the default wait until shall be returned
     * @return the default wait until by eventType
     */
    private static long getDefaultWaitUntil(LocalFileEventType eventType) {
        // Created events wait one second, for example now + 1000 ms, presumably giving a file time
        // to finish being written; deleted events are due at once.
        if (eventType == LocalFileEventType.CREATED) {
            //wait a second before processing
            return System.currentTimeMillis() + 1000;
        } else {
            return System.currentTimeMillis();
        }
    }

    @Override
    public FileEventType getFileEventType() {
        switch (eventType) {
            case CREATED:
                return FileEventType.LOCAL_CREATED;
            case DELETED:
                return FileEventType.LOCAL_DELETED;
            default:
                // Only reached if a constant is added to LocalFileEventType without a matching
                // case here.
                throw new IllegalStateException("Unhandled state. eventType: " + eventType);
        }
    }

    @Override
    public RelativeSyncPath getRelativePath() {
        return relativePath;
    }

    @Override
    public long getSize() {
        return size;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    @Override
    public long getWhen() {
        return when;
    }

    /**
     * get Optional FileAttributes
     *
     * @return an Optional FileAttributes
     */
    public Optional<FileAttributes> getOptionalFileAttributes() {
        // Attributes are present only when both values are known; a single -1 yields an empty
        // Optional.
        return size != -1 && lastModifiedTime != -1 ? Optional.of(new FileAttributes(size, lastModifiedTime)) : Optional.
                empty();
    }

    @Override
    public LocalFileEvent retry() {
        // Each retry raises the re-add count by one, and the wait time is derived from that new
        // count.
        int newNumberOfReAdds = getNumberOfReAdds() + 1;
        long newWaitUntil = getNewWaitUntil(newNumberOfReAdds);
        // The ETag is not carried over; the retried event always has an empty ETag.
        return new LocalFileEvent(getFileStore(), eventType, relativePath, size, lastModifiedTime, newNumberOfReAdds,
                newWaitUntil, "");
    }

    @Override
    public int hashCode() {
        // The file store is compared in equals but left out of the hash; that keeps equal events
        // with equal hashes while allowing collisions across stores.
        int result = eventType.ordinal();
        result = 31 * result + relativePath.hashCode();
        // The long fields are folded in by casting the long sum to int, so high bits affect the
        // result only through that truncation.
        result = (int) (31 * result + size);
        result = (int) (31 * result + lastModifiedTime);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalFileEvent that = (LocalFileEvent) o;
        // The ETag, timestamps and retry count are ignored, so a retried event equals the event it
        // came from.
        return eventType == that.eventType &&
                relativePath.equals(that.relativePath) &&
                size == that.size &&
                lastModifiedTime == that.lastModifiedTime &&
                getFileStore().equals(that.getFileStore());
    }

    @Override
    public String toString() {
        return new ToStringBuilder("LocalFileEvent", ToStringStyle.JSON_STYLE)
                .append("LocalFileEvent", "")
                .append("fileStore", getFileStore())
                .append("eventType", eventType)
                .append("relativePath", relativePath)
                .append("size", size)
                .append("lastModifiedTime", lastModifiedTime)
                .append("when", getWhen())
                .append("numberReAdds", getNumberOfReAdds())
                .append("waitUntil", getWaitUntil())
                .append("eTag", getETag())
                .toString();
    }

    public String getETag() {
        return ETag;
    }


}
