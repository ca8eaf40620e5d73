package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

/**
 * Spring event telling listeners whether the unsynced-file alert is on or off. Only the two
 * factories can build it: alertIsOn stores ALERT and alertIsOff stores IDLE.
 */
public class AlertUnsyncedFileChangedEvent extends AbstractApplicationEvent {

	private static final long serialVersionUID = -3729197975100689499L;

	public ChangedEventState state;

	public static AlertUnsyncedFileChangedEvent alertIsOff() {
		return new AlertUnsyncedFileChangedEvent(ChangedEventState.IDLE);
	}

	public static AlertUnsyncedFileChangedEvent alertIsOn() {
		return new AlertUnsyncedFileChangedEvent(ChangedEventState.ALERT);
	}

	private AlertUnsyncedFileChangedEvent(ChangedEventState currentState) {
		this.state = currentState;
	}

	public ChangedEventState getState() {
		return state;
	}


}
