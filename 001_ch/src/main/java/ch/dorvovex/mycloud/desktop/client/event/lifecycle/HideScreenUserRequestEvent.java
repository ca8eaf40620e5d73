/*
 * Spring event with no fields whose type alone requests hiding the current screen.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class HideScreenUserRequestEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = 5719214445378515941L;

}
