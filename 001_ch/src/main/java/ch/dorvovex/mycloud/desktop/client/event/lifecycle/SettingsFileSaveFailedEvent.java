/*
 * Spring event reporting that the settings file could not be saved. It carries the exception as
 * given, and the constructor does not reject null.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class SettingsFileSaveFailedEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -4478594268760384924L;

    private final Exception exception;

    public SettingsFileSaveFailedEvent(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
