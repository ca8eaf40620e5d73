/*
 * Reports that a temporary directory could not be found, carrying the exception that was raised so
 * listeners can inspect or log the cause.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class TempDirectoryNotFoundEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -1749100937421386209L;

    private final Exception exception;

    public TempDirectoryNotFoundEvent(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
