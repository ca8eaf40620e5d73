/*
 * Tray states derived by the icon service, each mapped to an image.
 */
package ch.dorvovex.mycloud.desktop.client.os.systemtray;

public enum SystemTrayIconState {
    INITIALIZING,
    BUSY,
    IDLE,
    INFO,
    PAUSED,
    DISCONNECTED,
    ALERT
}
