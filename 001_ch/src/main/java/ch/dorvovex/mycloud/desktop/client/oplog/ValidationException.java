/*
 * Unchecked exception that carries only a message, so callers need no throws clause.
 */
package ch.dorvovex.mycloud.desktop.client.oplog;

public class ValidationException extends RuntimeException {
    public ValidationException(final String message) {
        super(message);
    }

    private static final long serialVersionUID = 8768532237401074003L;
}
