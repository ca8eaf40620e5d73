/*
 * Outcome of a track request, reduced to a status and an optional message. The constructor is
 * private, so instances come from ok, which leaves message null, or from transferFailed.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class GetTrackResponse {
    public final Status status;
    public final String message;

    public enum Status {
        OK,
        TRANSFER_FAILED,
        AUTHORIZATION_FAILED,
        UNKNOWN_PROBLEM
    }

    private GetTrackResponse(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public static GetTrackResponse ok() {
        return new GetTrackResponse(Status.OK, null);
    }

    public static GetTrackResponse transferFailed(String message) {
        return new GetTrackResponse(Status.TRANSFER_FAILED, message);
    }

    @Override
    public String toString() {
        // Renders JSON-style text with status and message; the label strings passed here are what
        // appear as the type name in the output.
        return new ToStringBuilder("GetRemoteFileEventsResponse", ToStringStyle.JSON_STYLE)
                .append("GetRemoteFileEventsResponse", "")
                .append("status", status)
                .append("message", message)
                .toString();
    }
}
