/*
 * UI progress event for one media upload, tracking the size against the bytes already sent for a
 * path in a file store. Instances come only from the static factories, one per stage. The
 * factories fill alreadyTransferred with 0, a caller value, or the full size, and only the
 * finished stage attaches the MediaFile. getType maps every stage to an UPLOAD activity.
 */
package ch.dorvovex.mycloud.desktop.client.event.ui;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.photouploader.MediaFile;
import ch.dorvovex.mycloud.desktop.client.util.file.Activity;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class MediaUploadTransferUIEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -4520946759991083673L;

    public enum EventType {
        MEDIA_UPLOAD_STARTED,
        MEDIA_UPLOAD_ONGOING,
        MEDIA_UPLOAD_FINISHED,
        MEDIA_UPLOAD_FAILED,
        MEDIA_UPLOAD_CANCELLED,
        MEDIA_UPLOAD_OUT_OF_QUOTA,
        MEDIA_UPLOAD_PAYLOAD_TOO_LARGE
    }

    private final MediaFile mediaFile;
    private final EventType eventType;
    private final RelativeSyncPath relativePath;
    private final FileStore fileStore;
    /**
     * None of the factories set this, so it is always null on instances built through them.
     */
    private final String transferIdentifier;
    private final long size;
    /**
     * The finished factory sets this to size; the other factories use 0 or the caller's count.
     */
    private final long alreadyTransferred;
    private final long messageCreationTimestamp;

    /**
     * Private, so the factories below decide which fields each stage carries.
     */
    private MediaUploadTransferUIEvent(EventType eventType, RelativeSyncPath relativePath, FileStore fileStore, String transferIdentifier,
                                  long size, long alreadyTransferred, long timestamp, MediaFile mediaFile) {
        this.eventType = eventType;
        this.relativePath = relativePath;
        this.fileStore = fileStore;
        this.mediaFile = mediaFile;
        this.transferIdentifier = transferIdentifier;
        this.size = size;
        this.alreadyTransferred = alreadyTransferred;
        this.messageCreationTimestamp = timestamp;
    }

    /**
     * Start of an upload: nothing has been sent yet, so alreadyTransferred is 0.
     */
    public static MediaUploadTransferUIEvent mediaUploadStarted(RelativeSyncPath relativePath, FileStore fileStore, long size, long timestamp) {
        return new MediaUploadTransferUIEvent(EventType.MEDIA_UPLOAD_STARTED, relativePath, fileStore, null, size, 0, timestamp, null);
    }

    public static MediaUploadTransferUIEvent mediaUploadOngoing(RelativeSyncPath relativePath, FileStore fileStore, long size, long alreadyTransferred, long timestamp) {
        // Progress point. For example, a 1000-byte file with 250 bytes sent gives size 1000 and
        // alreadyTransferred 250.
        return new MediaUploadTransferUIEvent(EventType.MEDIA_UPLOAD_ONGOING, relativePath, fileStore, null, size, alreadyTransferred, timestamp, null);
    }

    public static MediaUploadTransferUIEvent mediaUploadFinished(RelativeSyncPath relativePath, FileStore fileStore, long size, long timestamp, MediaFile mediaFile) {
        // Passes size twice so alreadyTransferred equals size, for example 1000 of 1000. This is
        // the only stage that keeps the MediaFile.
        return new MediaUploadTransferUIEvent(EventType.MEDIA_UPLOAD_FINISHED, relativePath, fileStore, null, size, size, timestamp, mediaFile);
    }

    /**
     * Failure stages report 0 bytes transferred, whatever had been sent before.
     */
    public static MediaUploadTransferUIEvent mediaUploadFailed(RelativeSyncPath relativePath, FileStore fileStore, long size, long timestamp) {
        return new MediaUploadTransferUIEvent(EventType.MEDIA_UPLOAD_FAILED, relativePath, fileStore, null, size, 0, timestamp, null);
    }

    public static MediaUploadTransferUIEvent mediaUploadOutOfQuote(RelativeSyncPath relativePath, FileStore fileStore, long size, long timestamp) {
        return new MediaUploadTransferUIEvent(EventType.MEDIA_UPLOAD_OUT_OF_QUOTA, relativePath, fileStore, null, size, 0, timestamp, null);
    }

    public static MediaUploadTransferUIEvent mediaUploadPayloadTooLarge(RelativeSyncPath relativePath, FileStore fileStore, long size, long timestamp) {
        return new MediaUploadTransferUIEvent(EventType.MEDIA_UPLOAD_PAYLOAD_TOO_LARGE, relativePath, fileStore, null, size, 0, timestamp, null);
    }

    /**
     * Carries no path, store, size or time: every field is null or 0, the timestamp included.
     */
    public static MediaUploadTransferUIEvent mediaUploadCancelled() {
        return new MediaUploadTransferUIEvent(EventType.MEDIA_UPLOAD_CANCELLED, null, null, null, 0, 0, 0, null);
    }

    public EventType getEventType() {
        return eventType;
    }

    public Activity.Type getType() {
        // All seven stages fall through to UPLOAD; the throw is reached only by a stage that has
        // no case listed here.
        switch (eventType) {
            case MEDIA_UPLOAD_STARTED:
            case MEDIA_UPLOAD_ONGOING:
            case MEDIA_UPLOAD_FINISHED:
            case MEDIA_UPLOAD_FAILED:
            case MEDIA_UPLOAD_CANCELLED:
            case MEDIA_UPLOAD_OUT_OF_QUOTA:
            case MEDIA_UPLOAD_PAYLOAD_TOO_LARGE:
                return Activity.Type.UPLOAD;
        }

        throw new IllegalStateException("Unhandled eventType: " + eventType);
    }

    /**
     * Null for a cancelled event, which the factory builds without a path or a store.
     */
    public RelativeSyncPath getRelativePath() {
        return relativePath;
    }

    public FileStore getFileStore() {
        return fileStore;
    }

    public String getTransferIdentifier() {
        return transferIdentifier;
    }

    public long getSize() {
        return size;
    }

    public long getAlreadyTransferred() {
        return alreadyTransferred;
    }

    public long getMessageCreationTimestamp()
    {
        return messageCreationTimestamp;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    @Override
    public String toString()
    {
        // Default-style output built from the fields below; mediaFile is not included.
        return new ToStringBuilder(this)
                .append("eventType", eventType)
                .append("relativePath", relativePath)
                .append("fileStore", fileStore)
                .append("transferIdentifier", transferIdentifier)
                .append("size", size)
                .append("alreadyTransferred", alreadyTransferred)
                .append("messageCreationTimestamp", messageCreationTimestamp)
                .toString();
    }

}
