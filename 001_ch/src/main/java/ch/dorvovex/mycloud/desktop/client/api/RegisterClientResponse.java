/*
 * Result of registering a client: a status, a message, the returned client uid, a last-updated
 * timestamp and the backup folder data. All fields are private and final and are reached only
 * through getters. Instances come from ok, from unknownProblem, or from the no-arg constructor,
 * which sets every field to null.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class RegisterClientResponse {
    private final Status status;
    private final String message;
    private final String clientUid;
    private final Long lastUpdated;
    private final GetBackupFoldersResponseData data;

    public static enum Status {
        OK, AUTHORIZATION_FAILED, UNKNOWN_PROBLEM;
    }

    public RegisterClientResponse() {
        status = null;
        clientUid = null;
        message = null;
        data = null;
        lastUpdated = null;
    }

    private RegisterClientResponse(Status status, String clientUid, String message, Long lastUpdated, GetBackupFoldersResponseData data) {
        this.status = status;
        this.clientUid = clientUid;
        this.message = message;
        this.data = data;
        this.lastUpdated = lastUpdated;
    }

    /**
     * Success sets clientUid, lastUpdated and data; message stays null.
     */
    public static RegisterClientResponse ok(String clientUid, Long lastUpdated, GetBackupFoldersResponseData data) {
        return new RegisterClientResponse(Status.OK, clientUid, null, lastUpdated, data);
    }

    /**
     * Failure keeps only the message, so getClientUid, getLastUpdated and getData all return null.
     */
    public static RegisterClientResponse unknownProblem(String message) {
        return new RegisterClientResponse(Status.UNKNOWN_PROBLEM, null, message, null, null);
    }

    public Status getStatus() {
        return status;
    }

    public String getClientUid() {
        return clientUid;
    }

    public GetBackupFoldersResponseData getData() {
        return data;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Only status, message and clientUid are printed; lastUpdated and data stay out of the
        // text.
        return new ToStringBuilder("RegisterClientResponse", ToStringStyle.JSON_STYLE)
                .append("RegisterClientResponse", "")
                .append("status", status)
                .append("message", message)
                .append("clientUid", clientUid)
                .toString();
    }
}
