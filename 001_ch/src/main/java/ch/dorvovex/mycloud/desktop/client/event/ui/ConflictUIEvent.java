/*
 * UI event reporting that a file in a file store ran into a conflict or was ignored, carrying the
 * filter result that caused it. The constructor takes the creation time from the clock. The help
 * link starts null and is the only field that can change afterwards.
 */
package ch.dorvovex.mycloud.desktop.client.event.ui;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ConflictUIEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = 8163995738479190439L;

    public enum EventType {
        FILE_CONFLICT,
        FILE_IGNORED
    }
    
    private final RelativeSyncPath path;
    private final FileStore fileStore;
    /**
     * Not final, so setHelpLink can attach it after construction; toString leaves it out.
     */
    private String helpLink;

    private final EventType eventType;
    /**
     * The filter result behind the conflict or ignore decision, passed in by the caller.
     */
    private final FileFilterResult rootCause;
    
    private final long messageCreationTimestamp;

    public ConflictUIEvent(EventType eventType, RelativeSyncPath path, FileStore fileStore, FileFilterResult rootCause) {
        this.eventType = eventType;
        this.path = path;
        this.fileStore = fileStore;
        this.rootCause = rootCause;
        // Stamped at construction, unlike the file UI events, whose callers pass the timestamp in.
        this.messageCreationTimestamp = System.currentTimeMillis();
        this.helpLink = null;
    }

    public RelativeSyncPath getPath() {
		return path;
	}
    
    public FileStore getFileStore() {
    	return fileStore;
    }

	public EventType getEventType() {
		return this.eventType;
	}

    public FileFilterResult getRootCause() {
		return rootCause;
	}

	public long getMessageCreationTimestamp()
    {
        return messageCreationTimestamp;
    }
	
    public String getHelpLink() {
		return helpLink;
	}

	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}

	@Override
    public String toString()
    {
        // Labels the output ConflictEventMessage rather than using the class name.
        return new ToStringBuilder("ConflictEventMessage", ToStringStyle.JSON_STYLE)
                .append("ConflictEventMessage", "")
                .append("path", path)
                .append("fileStore", fileStore)
                .append("eventType", eventType)
                .append("rootCause", rootCause)
                .append("messageCreationTimestamp", messageCreationTimestamp)
                .toString();
    }

}
