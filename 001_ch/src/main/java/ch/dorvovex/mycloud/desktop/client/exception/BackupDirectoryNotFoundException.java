/*
 * Unchecked, message-only exception signalling a missing backup directory; callers need not
 * declare it.
 */
package ch.dorvovex.mycloud.desktop.client.exception;

public class BackupDirectoryNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -985758532404156151L;

    public BackupDirectoryNotFoundException(final String message) {
        super(message);
    }
}
