/*
 * Spring event reporting that the sync directory was not found. It carries the exception as given,
 * and the constructor does not reject null.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class SyncDirectoryNotFoundEvent extends AbstractApplicationEvent {


    private static final long serialVersionUID = 148852591898361026L;

    private final Exception exception;

    public SyncDirectoryNotFoundEvent(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
