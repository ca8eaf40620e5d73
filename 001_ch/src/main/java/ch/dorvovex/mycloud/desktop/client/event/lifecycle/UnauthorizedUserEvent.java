/*
 * Wraps an UnauthorizedUserException so it can travel as an application event. The field is typed
 * to that exception class, so listeners get it without casting from a generic Exception.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.exception.UnauthorizedUserException;

public class UnauthorizedUserEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = 2053842062249016798L;

    private final UnauthorizedUserException exception;

    public UnauthorizedUserEvent(UnauthorizedUserException exception) {
        this.exception = exception;
    }

    public UnauthorizedUserException getException() {
        return exception;
    }
}
