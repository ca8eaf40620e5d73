package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

/**
 * Raised when a pause is requested; the request source defaults to the user.
 */
public class UserPauseRequestEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -8942230056019985777L;

    /**
     * Defaults to USER, so the no-argument constructor yields a user request; the other
     * constructor may overwrite it with null.
     */
    private RequestSource requestSource = RequestSource.USER;

    public UserPauseRequestEvent(RequestSource requestSource) {
        this.requestSource = requestSource;
    }

    public UserPauseRequestEvent() {
    }

    public RequestSource getRequestSource() {
        return requestSource;
    }
}
