/*
 * Spring event with no fields whose type alone signals that startup has finished.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class StartupDone extends AbstractApplicationEvent {

    private static final long serialVersionUID = -6577908885908877029L;
}
