/*
 * Signals, with no payload, that creating a temporary OpLog file failed.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class TemporaryOpLogFileCreationFailedEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = 6710223083918700470L;
}
