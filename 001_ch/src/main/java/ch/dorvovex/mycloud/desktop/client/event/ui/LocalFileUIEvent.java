/*
 * UI event describing a local file change: event type, file name, size, modification time and
 * whether the change is historic. Every value, the creation timestamp included, comes from the
 * constructor, and none can change afterwards. getEventLocation always answers LOCAL.
 */
package ch.dorvovex.mycloud.desktop.client.event.ui;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEventType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class LocalFileUIEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -3303768997978360414L;

    /**
     * A nested enum of its own, separate from the one in RemoteFileUIEvent, so values of the two
     * are distinct and do not compare equal.
     */
    public enum FileEventLocation {
        LOCAL,
        REMOTE
    }
    
    private final LocalFileEventType eventType;
    private final String filename;
    private final long size;
    private final long modificationTime;
    private final boolean historic;
    private final long messageCreationTimestamp;
    
    /**
     * The last argument is stored as the message creation timestamp. No clock is read here, so the
     * caller decides what time it records.
     */
    public LocalFileUIEvent(LocalFileEventType eventType, String filename, long size, long modificationTime, boolean historic, long messageCreatingTimeStamp) {
        this.eventType = eventType;
        this.filename = filename;
        this.size = size;
        this.modificationTime = modificationTime;
        this.historic = historic;
        this.messageCreationTimestamp = messageCreatingTimeStamp;
    }

    public LocalFileEventType getEventType() {
        return eventType;
    }

    /**
     * Not backed by a field; toString calls this to add eventLocation.
     */
    public FileEventLocation getEventLocation() {
        return FileEventLocation.LOCAL;
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public boolean isHistoric() {
        return historic;
    }

    public long getMessageCreationTimestamp() {
        return messageCreationTimestamp;
    }
    
    @Override
    public String toString()
    {
        // JSON-style output that puts the derived event location next to the stored fields.
        return new ToStringBuilder("LocalFileUIEvent", ToStringStyle.JSON_STYLE)
                .append("LocalFileUIEvent", "")
                .append("eventType", eventType)
                .append("eventLocation", getEventLocation())
                .append("filename", filename)
                .append("size", size)
                .append("modificationTime", modificationTime)
                .append("historic", historic)
                .append("messageCreationTimestamp", messageCreationTimestamp)
                .toString();
    }

}
