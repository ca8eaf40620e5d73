/*
 * Requests that the USB engine move to one of the two UsbEngineChangeState values, START or STOP.
 * That value is the event's only payload.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class UsbEngineChangeStateEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -3729197975600680499L;

    private final UsbEngineChangeState state;

    public UsbEngineChangeStateEvent(UsbEngineChangeState state) {
        this.state = state;
    }

    public UsbEngineChangeState getState() {
        return state;
    }
}
