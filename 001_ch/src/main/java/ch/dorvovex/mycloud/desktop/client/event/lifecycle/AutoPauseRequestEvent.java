/*
 * Spring event with no fields whose type alone signals a request for an automatic pause.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class AutoPauseRequestEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -4498775567560050070L;
}
