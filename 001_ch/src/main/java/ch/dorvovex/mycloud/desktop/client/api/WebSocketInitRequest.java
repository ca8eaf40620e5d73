package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Value object for the initial registration call on the websocket (including user id, client id
 * and access token).
 */
public class WebSocketInitRequest {
	public final String userid;
	public final String clientid;
	public final String bearerToken;
	
	public WebSocketInitRequest() {
		this.userid = null;
		this.clientid = null;
		this.bearerToken = null;
	}
	
	/**
	 * Values are stored as passed; none of them is checked for null.
	 */
	public WebSocketInitRequest(String userid, String clientid, String bearerToken) {
		this.userid = userid;
		this.clientid = clientid;
		this.bearerToken = bearerToken;
	}
	
	/**
	 * The JSON output includes the bearer token, so this string holds the access token.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder("WebSocketInitRequest", ToStringStyle.JSON_STYLE)
			.append("WebSocketInitRequest", "")
			.append("userid", userid)
			.append("clientid", clientid)
			.append("bearerToken", bearerToken)
			.toString();		
	}
}
