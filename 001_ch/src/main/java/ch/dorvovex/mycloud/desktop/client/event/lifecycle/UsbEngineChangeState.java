package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

/**
 * Requested state of the USB engine.
 */
public enum UsbEngineChangeState {
    START,
    STOP
}
