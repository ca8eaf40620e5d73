/*
 * Unchecked message-only exception signalling that a segment changed while it was being uploaded.
 */
package ch.dorvovex.mycloud.desktop.client.exception;

public class SegmentChangedDuringUploadException extends RuntimeException {

    private static final long serialVersionUID = -7188251790517303779L;

    public SegmentChangedDuringUploadException(final String message) {
        super(message);
    }

}
