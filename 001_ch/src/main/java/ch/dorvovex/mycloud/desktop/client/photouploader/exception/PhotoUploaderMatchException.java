/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.exception;

public class PhotoUploaderMatchException extends Exception{

    private static final long serialVersionUID = 1L;

    public PhotoUploaderMatchException(String message) {
             super(message);
        }
}
