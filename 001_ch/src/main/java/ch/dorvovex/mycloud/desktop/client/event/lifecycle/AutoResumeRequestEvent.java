/*
 * Spring event with no fields whose type alone signals a request for an automatic resume.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class AutoResumeRequestEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = 5340183633751088744L;
}
