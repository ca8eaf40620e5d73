/*
 * Unchecked exception that wraps the causing exception together with a message for a retry
 * failure.
 */
package ch.dorvovex.mycloud.desktop.client.exception;

public class RetryException extends RuntimeException {
    private static final long serialVersionUID = -7793595775089617426L;

    public RetryException(final String message, final Exception cause) {
        super(message, cause);
    }
}
