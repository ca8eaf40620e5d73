/*
 * Spring event reporting the engine state. Four factories are its only constructors, and each
 * fixes which extra fields can be non-default.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class EngineStateChangedEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -3729197975100680499L;

    private final ChangedEventState state;
    /**
     * Only busy() sets this to a caller value; every other factory stores 0.
     */
    private final int numberOfUnprocessedEvents;
    /**
     * Only paused(true) makes this true; every other factory passes false.
     */
    private final boolean persistPaused;

    public static EngineStateChangedEvent initializing() {
        return new EngineStateChangedEvent(ChangedEventState.INITIALIZING, 0, false);
    }

    /**
     * The count is stored as given with no range check, so busy(0) yields BUSY with zero pending
     * events.
     */
    public static EngineStateChangedEvent busy(int numberOfUnprocessedEvents) {
        return new EngineStateChangedEvent(ChangedEventState.BUSY, numberOfUnprocessedEvents, false);
    }

    public static EngineStateChangedEvent idle() {
        return new EngineStateChangedEvent(ChangedEventState.IDLE, 0, false);
    }

    public static EngineStateChangedEvent paused(boolean persist) {
        return new EngineStateChangedEvent(ChangedEventState.PAUSED, 0, persist);
    }

    private EngineStateChangedEvent(ChangedEventState state, int numberOfUnprocessedEvents, boolean persistPaused) {
        this.state = state;
        this.numberOfUnprocessedEvents = numberOfUnprocessedEvents;
        this.persistPaused = persistPaused;
    }

    public ChangedEventState getState() {
        return state;
    }

    public int getNumberOfUnprocessedEvents() {
        return numberOfUnprocessedEvents;
    }

    public boolean isPersistPaused() {
        return persistPaused;
    }
}
