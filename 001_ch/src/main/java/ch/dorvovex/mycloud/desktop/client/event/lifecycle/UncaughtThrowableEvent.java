/*
 * Carries a Throwable that was not caught elsewhere. It accepts any Throwable, errors as well as
 * exceptions, and hands the same reference back.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class UncaughtThrowableEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = 6899885435972220523L;

    private final Throwable throwable;

    public UncaughtThrowableEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
