/*
 * Carries the result of fetching all remote file events as a stream: a status plus either the
 * event list or an error message. The constructor is private, so instances come from ok, which
 * leaves message null, or from transferFailed, which leaves the event list null.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import java.util.List;

public class GetAllEventsStreamResponse {
    public final Status status;
    public final List<GetAllEventsResponse.RemoteFileEvent> remoteFileEvents;
    public final String message;

    /**
     * AUTHORIZATION_FAILED and UNKNOWN_PROBLEM have no factory here; this class's own methods
     * produce only OK and TRANSFER_FAILED.
     */
    public enum Status {
        OK,
        TRANSFER_FAILED,
        AUTHORIZATION_FAILED,
        UNKNOWN_PROBLEM
    }

    private GetAllEventsStreamResponse(Status status, List<GetAllEventsResponse.RemoteFileEvent> remoteFileEvents, String message) {
        this.status = status;
        this.remoteFileEvents = remoteFileEvents;
        this.message = message;
    }

    public static GetAllEventsStreamResponse ok(List<GetAllEventsResponse.RemoteFileEvent> remoteFileEvents) {
        return new GetAllEventsStreamResponse(Status.OK, remoteFileEvents, null);
    }

    public static GetAllEventsStreamResponse transferFailed(String message) {
        return new GetAllEventsStreamResponse(Status.TRANSFER_FAILED, null, message);
    }
}
