/*
 * Unchecked exception carrying only a message, used to report buffer file problems.
 */
package ch.dorvovex.mycloud.desktop.client.exception;

public class BufferFileException extends RuntimeException {

    private static final long serialVersionUID = 5158746550226919029L;

    public BufferFileException(final String message) {
        super(message);
    }
}
