/*
 * Result of partly taking over a backup: a status, a message, a takeover uid and the backup folder
 * data that comes with it. Fields are public and mutable, so besides the ok and unknownProblem
 * factories, any code can set them after construction.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class PartlyTakeoverBackupResponse {
    public Status status;
    public String message;
    public String takeoverUid;
    public GetBackupFoldersResponseData data;

    public static enum Status {
        OK, AUTHORIZATION_FAILED, UNKNOWN_PROBLEM;
    }

    public PartlyTakeoverBackupResponse() {
        status = null;
        takeoverUid = null;
        message = null;
        data = null;
    }

    private PartlyTakeoverBackupResponse(Status status, String takeoverUid, String message, GetBackupFoldersResponseData data) {
        this.status = status;
        this.takeoverUid = takeoverUid;
        this.message = message;
        this.data = data;
    }

    /**
     * Success carries the takeover uid and the folder data and leaves message null.
     */
    public static PartlyTakeoverBackupResponse ok(String takeoverUid, GetBackupFoldersResponseData data) {
        return new PartlyTakeoverBackupResponse(Status.OK, takeoverUid, null, data);
    }

    /**
     * Failure leaves takeoverUid and data null, keeping only the message.
     */
    public static PartlyTakeoverBackupResponse unknownProblem(String message) {
        return new PartlyTakeoverBackupResponse(Status.UNKNOWN_PROBLEM, null, message, null);
    }

    public Status getStatus() {
        return status;
    }

    public String getTakeoverUid() {
        return takeoverUid;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Output shows status, message and takeoverUid; data is not appended and has no getter, so
        // callers read the public field.
        return new ToStringBuilder("PartlyTakeoverBackupResponse", ToStringStyle.JSON_STYLE)
                .append("PartlyTakeoverBackupResponse", "")
                .append("status", status)
                .append("message", message)
                .append("takeoverUid", takeoverUid)
                .toString();
    }
}
