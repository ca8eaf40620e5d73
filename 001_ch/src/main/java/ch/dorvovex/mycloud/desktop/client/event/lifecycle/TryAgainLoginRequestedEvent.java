/*
 * Signals, with no payload, that another login attempt has been requested.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class TryAgainLoginRequestedEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -2500726275757427877L;
}
