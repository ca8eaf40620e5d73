/*
 * Spring ErrorHandler for scheduled tasks that writes each throwable to the error log with its
 * stack trace and a fixed message.
 */
package ch.dorvovex.mycloud.desktop.client.scheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ErrorHandler;

public class IgnoreFalsePositiveThrowablesErrorHandler implements ErrorHandler {

    private static final Logger LOG = LoggerFactory.getLogger(IgnoreFalsePositiveThrowablesErrorHandler.class);

    @Override
    public void handleError(Throwable t) {
        // throwables are only logged, never rethrown
        LOG.error("Unexpected error occurred in scheduled task", t);
    }

}
