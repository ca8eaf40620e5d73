/*
 * Result of an InitLFU call: a status, an identifier and a message. Fields are private and read
 * through getters; the only factory is transferFailed, which sets no identifier, and the public
 * no-arg constructor leaves everything null.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class InitLFUResponse {
    private final Status status;
    private final String identifier;
    private final String message;

    /**
     * OUT_OF_QUOTA sets this status apart from the other responses in this package, none of which
     * has a quota value.
     */
    public enum Status {
            OK, OUT_OF_QUOTA, TRANSFER_FAILED, AUTHORIZATION_FAILED, UNKNOWN_PROBLEM;
    }

    @SuppressWarnings({"PMD.UnnecessaryConstructor", "PMD.UncommentedEmptyConstructor"})
    public InitLFUResponse() {
        status = null;
        identifier = null;
        message = null;
    }

    private InitLFUResponse(Status status, String identifier, String message) {
        this.status = status;
        this.identifier = identifier;
        this.message = message;
    }

    /**
     * Builds a failure with a null identifier, so getIdentifier is only meaningful once getStatus
     * has been checked.
     */
    public static InitLFUResponse transferFailed(String message) {
        return new InitLFUResponse(Status.TRANSFER_FAILED, null, message);
    }

    public Status getStatus() {
        return status;
    }
    public String getIdentifier() {
        return identifier;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("InitLFUResponse", ToStringStyle.JSON_STYLE)
                .append("InitLFUResponse", "")
                .append("status", status)
                .append("identifier", identifier)
                .append("message", message)
                .toString();
    }
}
