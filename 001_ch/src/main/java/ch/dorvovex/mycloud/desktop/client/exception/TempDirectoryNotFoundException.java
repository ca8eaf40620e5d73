/*
 * Unchecked exception that only wraps a cause, so its message is taken from the cause's toString.
 */
package ch.dorvovex.mycloud.desktop.client.exception;

public class TempDirectoryNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -696586395420464403L;

    public TempDirectoryNotFoundException(Exception cause) {
        super(cause);
    }
}
