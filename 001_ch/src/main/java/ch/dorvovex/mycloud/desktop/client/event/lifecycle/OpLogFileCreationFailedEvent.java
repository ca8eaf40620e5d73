/*
 * Spring event reporting that an op log file could not be created. It carries the exception as
 * given, and the constructor does not reject null.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class OpLogFileCreationFailedEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = 3625902971721039246L;

    private final Exception exception;

    public OpLogFileCreationFailedEvent(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
