/*
 * Spring event reporting that the settings file could not be read. It carries the exception as
 * given, and the constructor does not reject null.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class SettingsFileReadFailedEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = 3512852774018346118L;

    private final Exception exception;

    public SettingsFileReadFailedEvent(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
