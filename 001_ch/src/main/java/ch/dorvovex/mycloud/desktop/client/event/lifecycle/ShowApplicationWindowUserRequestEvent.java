/*
 * Spring event with no fields whose type alone requests showing the application window.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class ShowApplicationWindowUserRequestEvent extends AbstractApplicationEvent {

	private static final long serialVersionUID = -2445486297960807367L;

}
