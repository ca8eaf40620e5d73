/*
 * Reports that writing to a temporary OpLog file failed. The only payload is the exception from
 * that write, set at construction and read back unchanged.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class TemporaryOpLogFileWriteFailedEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -9046702544235369093L;

    private final Exception exception;

    public TemporaryOpLogFileWriteFailedEvent(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
