/*
 * Application event saying whether the data export alert is on or off. Because the constructor is
 * private, instances come only from the two factories, which map off to IDLE and on to ALERT.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ChangedEventState;

public class DataExportAlertChangedEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -3729197975100689499L;

    public ChangedEventState state;

    public static DataExportAlertChangedEvent alertIsOff() {
        return new DataExportAlertChangedEvent(ChangedEventState.IDLE);
    }

    public static DataExportAlertChangedEvent alertIsOn() {
        return new DataExportAlertChangedEvent(ChangedEventState.ALERT);
    }


    private DataExportAlertChangedEvent(ChangedEventState currentState) {
        this.state = currentState;
    }

    public ChangedEventState getState() {
        return state;
    }
}
