/*
 * Announces a completed login by carrying the bearer token together with the IdentityMeResponse
 * for that user. Listeners receive both the credential and the identity data in one event, each
 * set once and read back through its getter.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.api.IdentityMeResponse;
import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class UserLoggedInEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = 2773555730182878398L;

    private final String bearerToken;
    private final IdentityMeResponse identityMeResponse;

    public UserLoggedInEvent(String bearerToken, IdentityMeResponse identityMeResponse) {
        this.bearerToken = bearerToken;
        this.identityMeResponse = identityMeResponse;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    public IdentityMeResponse getIdentityMeResponse() {
        return identityMeResponse;
    }
}
