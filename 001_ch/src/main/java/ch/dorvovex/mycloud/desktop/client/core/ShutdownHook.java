/*
 * Registers a JVM shutdown hook that publishes an exit-application request when the JVM begins
 * shutting down.
 */
package ch.dorvovex.mycloud.desktop.client.core;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ShutdownHook {
    private final ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public ShutdownHook(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Each call adds another hook thread, so calling it twice would publish the exit request twice
     * at shutdown.
     */
    public void init() {
        Runtime.getRuntime().addShutdownHook(new Thread(applicationEventPublisher::publishExitApplicationRequestEvent));
    }
}
