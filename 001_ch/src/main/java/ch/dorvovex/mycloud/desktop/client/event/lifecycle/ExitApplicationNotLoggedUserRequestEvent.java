/*
 * Spring event with no fields whose type alone requests exiting the application while no user is
 * logged in.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class ExitApplicationNotLoggedUserRequestEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -4932759548706773554L;
}
