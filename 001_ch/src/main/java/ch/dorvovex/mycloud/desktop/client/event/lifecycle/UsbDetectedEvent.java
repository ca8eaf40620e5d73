/*
 * Passes detection details as a map of arbitrary values keyed by strings. The constructor keeps
 * the caller's map reference, and the getter returns that same reference.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

import java.util.Map;

/**
 * Raised when a USB device has been detected.
 */
public class UsbDetectedEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -2500729275757427877L;

    private Map<String, Object> data;

    public Map<String, Object> getData() {
        return data;
    }

    public UsbDetectedEvent(Map<String, Object> data) {
        this.data = data;
    }

}
