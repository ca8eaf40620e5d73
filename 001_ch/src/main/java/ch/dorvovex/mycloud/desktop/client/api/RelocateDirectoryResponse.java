/*
 * Result of relocating a directory: a status, a message and the backup folder data. Fields are
 * public and mutable. The factories cover only the two failure cases, so outside this class a
 * successful instance is built with the no-arg constructor and its fields are set directly.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class RelocateDirectoryResponse {
    public Status status;
    public String message;
    public GetBackupFoldersResponseData data;

    /**
     * NETWORK_ISSUE and UNKNOWN_PROBLEM each have a factory that keeps a message and sets data
     * null.
     */
    public static enum Status {
        OK, AUTHORIZATION_FAILED, UNKNOWN_PROBLEM, NETWORK_ISSUE;
    }

    /**
     * Leaves all three fields null, including status.
     */
    public RelocateDirectoryResponse() {
    }

    private RelocateDirectoryResponse(Status status, String message, GetBackupFoldersResponseData data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public static RelocateDirectoryResponse unknownProblem(String message) {
        return new RelocateDirectoryResponse(Status.UNKNOWN_PROBLEM, message, null);
    }

    public static RelocateDirectoryResponse networkIssue(String message) {
        return new RelocateDirectoryResponse(Status.NETWORK_ISSUE, message, null);
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public GetBackupFoldersResponseData getData() {
        return data;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("RelocateDirectoryResponse", ToStringStyle.JSON_STYLE)
                .append("RelocateDirectoryResponse", "")
                .append("status", status)
                .append("message", message)
                .toString();
    }
}
