/*
 * UI event describing a remote file change in a given file store: a created or deleted type, the
 * file name, size, modification time and a historic flag. All values, the creation timestamp
 * included, are fixed in the constructor. getEventLocation always answers REMOTE.
 */
package ch.dorvovex.mycloud.desktop.client.event.ui;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEventType;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class RemoteFileUIEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -2320733505303223913L;

    /**
     * Declared again here as a type separate from LocalFileUIEvent's enum of the same name, so the
     * LOCAL and REMOTE constants of the two classes are distinct values.
     */
    public enum FileEventLocation {
        LOCAL,
        REMOTE
    }
    
    private final RemoteFileEventType eventType;
    private final String filename;
    private final FileStore fileStore;
    private final long size;
    private final long modificationTime;
    private final boolean historic;
    private final long messageCreationTimestamp;
    
    /**
     * Stores the caller's last argument as the creation time; no clock is read here.
     */
    public RemoteFileUIEvent(RemoteFileEventType eventType, String filename, FileStore fileStore, long size, long modificationTime, boolean historic, long messageCreatingTimeStamp) {
        this.eventType = eventType;
        this.filename = filename;
        this.fileStore = fileStore;
        this.size = size;
        this.modificationTime = modificationTime;
        this.historic = historic;
        this.messageCreationTimestamp = messageCreatingTimeStamp;
    }

    public RemoteFileEventType getEventType() {
        return eventType;
    }

    public FileEventLocation getEventLocation() {
        return FileEventLocation.REMOTE;
    }

    public String getFilename() {
        return filename;
    }

    public FileStore getFileStore() {
        return fileStore;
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
        // Default-style output, unlike the JSON style of LocalFileUIEvent, and without the event
        // location.
        return new ToStringBuilder(this)
                .append("eventType", eventType)
                .append("filename", filename)
                .append("fileStore", fileStore)
                .append("size", size)
                .append("modificationTime", modificationTime)
                .append("historic", historic)
                .append("messageCreationTimestamp", messageCreationTimestamp)
                .toString();
    }

}
