/*
 * States an export engine reports in its state-change and warning events.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle;

public enum DataExportChangedEventState {
    INITIALIZING,
    BUSY,
    PROGRESS,
    IDLE,
    PAUSING,
    PAUSED,
    ALERT,
    STOPPING,
    STOPPED,
    COMPLETED
}
