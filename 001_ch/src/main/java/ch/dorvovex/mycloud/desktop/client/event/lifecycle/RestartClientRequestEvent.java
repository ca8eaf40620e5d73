/*
 * Spring event asking for a client restart, tagged with the reason: an unhandled state or a client
 * update. The private constructor leaves the two factories as the only way to build it.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class RestartClientRequestEvent extends AbstractApplicationEvent {

	private static final long serialVersionUID = -5601515527141121641L;

	public enum Type {UNHANDLED_STATE, UPDATE_CLIENT}

	public static RestartClientRequestEvent unhandledState() {
		return new RestartClientRequestEvent(Type.UNHANDLED_STATE);
	}

	public static RestartClientRequestEvent updateClient() {
		return new RestartClientRequestEvent(Type.UPDATE_CLIENT);
	}

	private final Type type;

	private RestartClientRequestEvent(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
