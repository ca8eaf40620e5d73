/*
 * Immutable holder for the client id that applies to every log statement in one request.
 */
package ch.dorvovex.mycloud.desktop.client.logging.logcollector.api;

public class AllStatementsMetadata {
    private final String clientId;

    public AllStatementsMetadata(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
