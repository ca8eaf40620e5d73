/*
 * Spring event with no fields whose type alone reports that the client version is outdated.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class OutdatedClientVersionEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = 8881641145653427496L;
}
