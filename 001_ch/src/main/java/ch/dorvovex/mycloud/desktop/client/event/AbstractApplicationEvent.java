/*
 * Base class for the client's Spring application events; every subclass is built with the same
 * fixed source string.
 */
package ch.dorvovex.mycloud.desktop.client.event;

import org.springframework.context.ApplicationEvent;

public abstract class AbstractApplicationEvent extends ApplicationEvent {

    private static final long serialVersionUID = -8209629182804173621L;

    protected AbstractApplicationEvent() {
        super("no-source");
    }
}
