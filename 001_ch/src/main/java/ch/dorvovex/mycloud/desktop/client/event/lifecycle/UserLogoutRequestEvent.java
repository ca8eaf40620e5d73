/*
 * Signals, with no payload, that the user has asked to log out.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class UserLogoutRequestEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -818756948391273499L;
}
