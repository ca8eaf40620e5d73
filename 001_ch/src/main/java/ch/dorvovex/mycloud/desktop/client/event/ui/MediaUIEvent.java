/*
 * UI event about media upload outcomes, such as started, completed, skipped or failed. It may
 * carry the file, the album and a file count. Each of the four constructors funnels into the full
 * one, which stamps the creation time from the clock.
 */
package ch.dorvovex.mycloud.desktop.client.event.ui;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.photouploader.MediaAlbum;
import ch.dorvovex.mycloud.desktop.client.photouploader.MediaFile;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class MediaUIEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = 8163995738479190439L;

    public enum EventType {
        MEDIA_UPLOAD_FAILED,
        MEDIA_ADD_TO_ALBUM_FAILED,
        MEDIA_UPLOAD_STARTED,
        MEDIA_UPLOAD_COMPLETED,
        MEDIA_UPLOAD_CANCELLED,
        MEDIA_UPLOAD_SKIPPED,
        MEDIA_UPLOAD_DOUBLES_SKIPPED,
        MEDIA_UPLOAD_CANCELLED_BY_USER,
        MEDIA_UPLOAD_OUT_OF_QUOTA,
        MEDIA_UPLOAD_PAYLOAD_TOO_LARGE
    }

    private final MediaFile mediaFile;
    private final EventType eventType;
    private final long messageCreationTimestamp;
    private final MediaAlbum mediaAlbum;
    private long amountFiles;

    /**
     * The only constructor that reads the clock. The album and count may be null and 0 when a
     * single file is reported.
     */
    public MediaUIEvent(EventType eventType, MediaFile mediaFile, MediaAlbum mediaAlbum, long amountFiles) {
        this.eventType = eventType;
        this.mediaFile = mediaFile;
        this.mediaAlbum = mediaAlbum;
        this.amountFiles = amountFiles;
        this.messageCreationTimestamp = System.currentTimeMillis();
    }

    public MediaUIEvent(EventType eventType, MediaFile mediaFile) {
        // Single-file form: no album and a count of 0.
        this(eventType, mediaFile, null, 0);
    }

    public MediaUIEvent(EventType eventType, MediaAlbum mediaAlbum, long amountFiles) {
        // Album form: mediaFile is null, so getMediaFile and toString show no file.
        this(eventType, null, mediaAlbum, amountFiles);
    }

    public MediaUIEvent(EventType eventType) {
        // Type-only form: it goes through the single-file form and ends with file and album null
        // and a count of 0.
        this(eventType, null);
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getAmountFiles() {
        return amountFiles;
    }

    public MediaAlbum getMediaAlbum() {
        return mediaAlbum;
    }

    public long getMessageCreationTimestamp()
    {
        return messageCreationTimestamp;
    }

    @Override
    public String toString()
    {
        // The album and file count are left out of the output.
        return new ToStringBuilder("MediaUIEvent", ToStringStyle.JSON_STYLE)
                .append("MediaUIEvent", "")
                .append("mediaFile", mediaFile)
                .append("eventType", eventType)
                .append("messageCreationTimestamp", messageCreationTimestamp)
                .toString();
    }

}
