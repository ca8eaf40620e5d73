/*
 * Unchecked message-only exception for connection problems; callers need not declare or catch it.
 */
package ch.dorvovex.mycloud.desktop.client.exception;

public class ConnectionException extends RuntimeException {

    private static final long serialVersionUID = -5145742669797226064L;

    public ConnectionException(final String message) {
        super(message);
    }

}
