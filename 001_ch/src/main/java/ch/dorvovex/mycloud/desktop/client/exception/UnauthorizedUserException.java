/*
 * Unchecked message-only exception for an unauthorized user; callers need not declare it.
 */
package ch.dorvovex.mycloud.desktop.client.exception;

public class UnauthorizedUserException extends RuntimeException {

    private static final long serialVersionUID = 7489792165657696488L;

    public UnauthorizedUserException(String message) {
        super(message);
    }
}
