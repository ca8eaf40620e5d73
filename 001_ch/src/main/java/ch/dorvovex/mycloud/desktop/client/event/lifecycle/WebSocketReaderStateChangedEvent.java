/*
 * Reports the connection state of a WebSocket reader as one of four enum values. The constructor
 * is private, so instances come only from the four static factories, and each factory passes a
 * fixed constant, so the state is never null.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class WebSocketReaderStateChangedEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -108259088388583844L;

    public static enum State {
        INITIALIZING,
        CONNECTED,
        DISCONNECTED_NO_INTERNET,
        DISCONNECTED_SERVER_DOWN
    }

    public static WebSocketReaderStateChangedEvent initializing() {
        return new WebSocketReaderStateChangedEvent(State.INITIALIZING);
    }

    public static WebSocketReaderStateChangedEvent connected() {
        return new WebSocketReaderStateChangedEvent(State.CONNECTED);
    }

    public static WebSocketReaderStateChangedEvent disconnectedNoInternet() {
        return new WebSocketReaderStateChangedEvent(State.DISCONNECTED_NO_INTERNET);
    }

    /**
     * Maps to DISCONNECTED_SERVER_DOWN. The factory name and the constant name differ, so search
     * for both when tracing this state.
     */
    public static WebSocketReaderStateChangedEvent disconnectedNoServer() {
        return new WebSocketReaderStateChangedEvent(State.DISCONNECTED_SERVER_DOWN);
    }

    private final State state;

    private WebSocketReaderStateChangedEvent(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
