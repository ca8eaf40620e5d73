package ch.dorvovex.mycloud.desktop.commons.utils;

/**
 * Reports JSON that could not be read or written by SerializerUtils.
 */
public class SerializerException extends RuntimeException {

    public SerializerException(String message) {
        super(message);
    }

    /**
     * Keeps the Jackson or I/O cause for the stack trace.
     */
    public SerializerException(String message, Throwable cause) {
        super(message, cause);
    }

}
