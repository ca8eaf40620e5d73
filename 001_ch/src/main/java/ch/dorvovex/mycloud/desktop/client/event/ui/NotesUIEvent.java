/*
 * An application event that records which of two notes-related UI happenings occurred. The type is
 * fixed at construction, and toString prints it as JSON-style text led by an empty entry naming
 * the class.
 */
package ch.dorvovex.mycloud.desktop.client.event.ui;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Tells the UI that the notes tab was opened or that new notes are there to be read.
 */
public class NotesUIEvent extends AbstractApplicationEvent {

    /**
     * A fixed value because the event is serializable; changing it makes previously serialized
     * forms unreadable.
     */
    private static final long serialVersionUID = 4178225613290786512L;

    public enum EventType {
        TAB_CLICKED,
        NEW_ITEMS_AVAILABLE
    }

    private final EventType eventType;

    public NotesUIEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return this.eventType;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("NotesUIEvent", ToStringStyle.JSON_STYLE)
                .append("NotesUIEvent", "")
                .append("eventType", eventType)
                .toString();
    }

}
