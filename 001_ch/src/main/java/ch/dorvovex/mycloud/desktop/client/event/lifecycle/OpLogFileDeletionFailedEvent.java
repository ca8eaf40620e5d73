/*
 * Spring event with no fields whose type alone reports that an op log file deletion failed.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class OpLogFileDeletionFailedEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -988430494380349274L;

}
