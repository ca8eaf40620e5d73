/*
 * Unchecked exception for a missing sync directory, built from a message alone or from a message
 * plus its underlying cause.
 */
package ch.dorvovex.mycloud.desktop.client.exception;

public class SyncDirectoryNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -4710948558704631012L;

    public SyncDirectoryNotFoundException(String message) {
        super(message);
    }

    public SyncDirectoryNotFoundException(String message, Exception cause) {
        super(message, cause);
    }
}
