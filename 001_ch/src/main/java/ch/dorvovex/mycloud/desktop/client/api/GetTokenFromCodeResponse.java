/*
 * Holds token fields named access_token, expires_in and token_type, each declared final and
 * initialized to null.
 */
package ch.dorvovex.mycloud.desktop.client.api;

public class GetTokenFromCodeResponse {

    public final String access_token = null;
    public final String expires_in = null;
    public final String token_type = null;

}
