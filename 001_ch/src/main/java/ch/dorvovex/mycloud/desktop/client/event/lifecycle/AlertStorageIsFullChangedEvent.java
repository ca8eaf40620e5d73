/*
 * Spring event telling listeners whether the storage-full alert is on or off. The private
 * constructor leaves the two factories as the only way to build it: alertIsOn gives ALERT and
 * alertIsOff gives IDLE.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class AlertStorageIsFullChangedEvent extends AbstractApplicationEvent {

	private static final long serialVersionUID = -3729197975100689499L;

	public ChangedEventState state;

	public static AlertStorageIsFullChangedEvent alertIsOff() {
		return new AlertStorageIsFullChangedEvent(ChangedEventState.IDLE);
	}

	public static AlertStorageIsFullChangedEvent alertIsOn() {
		return new AlertStorageIsFullChangedEvent(ChangedEventState.ALERT);
	}

	private AlertStorageIsFullChangedEvent(ChangedEventState currentState) {
		this.state = currentState;
	}

	public ChangedEventState getState() {
		return state;
	}


}
