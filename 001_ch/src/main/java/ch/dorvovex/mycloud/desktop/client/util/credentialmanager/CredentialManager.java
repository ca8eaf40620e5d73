/*
 * Contract for saving, reading and removing a single stored bearer token.
 */
package ch.dorvovex.mycloud.desktop.client.util.credentialmanager;

public interface CredentialManager {
    boolean setBearerToken(String bearerToken);
    String getBearerToken();
    boolean deleteBearerToken();
}
