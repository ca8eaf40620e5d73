/*
 * States carried by the engine, media upload and alert change events.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

public enum ChangedEventState {
	INITIALIZING,
    BUSY,
    IDLE,
    PAUSED,
    ALERT
}
