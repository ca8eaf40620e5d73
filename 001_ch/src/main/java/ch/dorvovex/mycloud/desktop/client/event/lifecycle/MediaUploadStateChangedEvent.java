/*
 * Spring event reporting the media upload state as BUSY, IDLE or PAUSED, built only through its
 * three factories.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class MediaUploadStateChangedEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -3729197975100680499L;

    private final ChangedEventState state;
    /**
     * Only busy(n) stores a count. idle() and paused() store 0, so busy(5) reads back 5 while
     * paused() reads back 0.
     */
    private final int numberOfUnprocessedEvents;

    public static MediaUploadStateChangedEvent busy(int numberOfUnprocessedEvents) {
        return new MediaUploadStateChangedEvent(ChangedEventState.BUSY, numberOfUnprocessedEvents);
    }

    public static MediaUploadStateChangedEvent idle() {
        return new MediaUploadStateChangedEvent(ChangedEventState.IDLE, 0);
    }
    public static MediaUploadStateChangedEvent paused() {
        return new MediaUploadStateChangedEvent(ChangedEventState.PAUSED, 0);
    }

    private MediaUploadStateChangedEvent(ChangedEventState state, int numberOfUnprocessedEvents) {
        this.state = state;
        this.numberOfUnprocessedEvents = numberOfUnprocessedEvents;
    }

    public ChangedEventState getState() {
        return state;
    }

    public int getNumberOfUnprocessedEvents() {
        return numberOfUnprocessedEvents;
    }
}
