/*
 * Spring event marking the start or the end of a consistency check. The private constructor limits
 * construction to started() and finished(), and listeners read the phase from getState.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class ConsistencyCheckEvent extends AbstractApplicationEvent {

	private static final long serialVersionUID = 8472758539545715237L;

	public enum State {
		STARTED,
		FINISHED
	}

	public static ConsistencyCheckEvent started() {
		return new ConsistencyCheckEvent(State.STARTED);
	}

	public static ConsistencyCheckEvent finished() {
		return new ConsistencyCheckEvent(State.FINISHED);
	}


	private final State state;

	private ConsistencyCheckEvent(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}
}
