/*
 * Sync event for a file created or deleted on the remote side, built from a FileMetaInfo whose
 * path, size and upload time back the abstract getters. The factories start an event with zero
 * re-adds and waitUntil 0. retry() returns a new instance with the count raised and a later
 * waitUntil, and leaves the original untouched. Equality and hashing ignore retry state, so a
 * retried copy equals the event it came from.
 */
package ch.dorvovex.mycloud.desktop.client.event.sync;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class RemoteFileEvent extends AbstractFileEvent {

    private RemoteFileEventType eventType;
    private FileMetaInfo fileMetaInfo;
    /**
     * No constructor or factory sets this, and equals, hashCode and toString leave it out.
     */
    private String remoteCompleteFilePath;

    public String getRemoteCompleteFilePath() {
        return remoteCompleteFilePath;
    }

    public void setRemoteCompleteFilePath(String remoteCompleteFilePath) {
        this.remoteCompleteFilePath = remoteCompleteFilePath;
    }

    public static RemoteFileEvent remoteFileCreatedEvent(FileMetaInfo fileMetaInfo) {
        return new RemoteFileEvent(fileMetaInfo.fileStore, RemoteFileEventType.CREATED, fileMetaInfo, 0, 0);
    }

    public static RemoteFileEvent remoteFileDeletedEvent(FileMetaInfo fileMetaInfo) {
        return new RemoteFileEvent(fileMetaInfo.fileStore, RemoteFileEventType.DELETED, fileMetaInfo, 0, 0);
    }


    /**
     * Leaves the event type and meta info null until the setters are called. There is no setter
     * for the file store, so it stays null on instances built here.
     */
    public RemoteFileEvent() {
        super(null, 0, 0);
    }

    private RemoteFileEvent(FileStore fileStore, RemoteFileEventType eventType, FileMetaInfo fileMetaInfo, int numberReAdds, long waitUntil) {
        super(fileStore, numberReAdds, waitUntil);
        this.eventType = eventType;
        this.fileMetaInfo = fileMetaInfo;
    }

    @Override
    public FileEventType getFileEventType() {
        // Maps the remote-only type onto the shared enum; the throw below is reached only by a
        // RemoteFileEventType value that has no case here.
        switch (eventType) {
            case CREATED:
                return FileEventType.REMOTE_CREATED;
            case DELETED:
                return FileEventType.REMOTE_DELETED;
        }

        throw new IllegalStateException("Unhandled state. eventType: " + eventType);
    }

    @Override
    public RelativeSyncPath getRelativePath() {
        return fileMetaInfo.relativePath;
    }

    @Override
    public long getSize() {
        return fileMetaInfo.size;
    }

    @Override
    public long getWhen() {
        // The upload time from the meta info serves as the event time.
        return fileMetaInfo.lastUploadDateTime;
    }

    @Override
    public RemoteFileEvent retry() {
        // On the first retry of a fresh event, the count goes from 0 to 1 and waitUntil becomes
        // now plus 1000 ms; file store, type and meta info carry over.
        int newNumberOfReAdds = getNumberOfReAdds() + 1;
        long newWaitUntil = getNewWaitUntil(newNumberOfReAdds);
        return new RemoteFileEvent(getFileStore(), eventType, fileMetaInfo, newNumberOfReAdds, newWaitUntil);
    }

    public RemoteFileEventType getEventType() {
        return eventType;
    }

    public void setEventType(RemoteFileEventType eventType) {
        this.eventType = eventType;
    }

    public FileMetaInfo getFileMetaInfo() {
        return fileMetaInfo;
    }

    public void setFileMetaInfo(FileMetaInfo fileMetaInfo) {
        this.fileMetaInfo = fileMetaInfo;
    }

    @Override
    public int hashCode() {
        // Only file store, type and meta info count here, matching equals below.
        return new HashCodeBuilder()
                .append(getFileStore())
                .append(eventType)
                .append(fileMetaInfo)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RemoteFileEvent))
            return false;

        RemoteFileEvent other = (RemoteFileEvent) obj;

        return new EqualsBuilder()
                .append(getFileStore(), other.getFileStore())
                .append(eventType, other.eventType)
                .append(fileMetaInfo, other.fileMetaInfo)
                .isEquals();
    }

    @Override
    public String toString() {
        return new ToStringBuilder("RemoteFileEvent", ToStringStyle.JSON_STYLE)
                .append("RemoteFileEvent", "")
                .append("fileStore", getFileStore())
                .append("eventType", eventType)
                .append("fileMetaInfo", fileMetaInfo)
                .append("when", getWhen())
                .append("numberReAdds", getNumberOfReAdds())
                .append("waitUntil", getWaitUntil())
                .toString();
    }
}
