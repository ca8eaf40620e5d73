/*
 * Runs an action up to three times, pausing between tries, and wraps the last failure in
 * RetryException.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import ch.dorvovex.mycloud.desktop.client.exception.RetryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RetryUtils {
    private static final Logger LOG = LoggerFactory.getLogger(RetryUtils.class);

    public void run(Action action) {
        // The pauses grow: a first failure waits 10 ms, a second logs a warning and waits 1000 ms,
        // and a third logs an error and throws.
        for (int attempt = 0; attempt < 3; ++attempt) {
            try {
                action.run();
                return;
            } catch (Exception e) {
                if (attempt < 1) {
                    try {
                        Thread.sleep(10);
                        LOG.debug("sleep 10ms");
                    } catch (InterruptedException ie) {
                        // An interrupt during a pause ends the method, and the action's
                        // failure is rethrown.
                        Thread.currentThread().interrupt();
                        throw new RetryException("Permanently failed to complete action", e);
                    }
                } else if (attempt < 2) {
                    LOG.warn("Failed to complete action.", e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        LOG.warn("Permanently failed to complete action: {}", ie.getMessage());
                        Thread.currentThread().interrupt();
                        throw new RetryException("Permanently failed to complete action", e);
                    }
                } else {
                    LOG.error("Failed to complete action.", e);
                    throw new RetryException("Permanently failed to complete action", e);
                }
            }
        }

        // Each pass of the loop either returns or throws, so control never gets here; the
        // statement only gives the method an ending Java accepts.
        throw new IllegalStateException("Must never happen: this code is not reachable");
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions.
     */
    public static interface Action {
        void run() throws Exception;
    }
}
