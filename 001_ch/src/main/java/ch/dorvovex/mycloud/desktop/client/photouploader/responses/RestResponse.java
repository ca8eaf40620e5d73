/*
 * Pairs a status code and reason string with a typed response value, all in public final fields.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.responses;

public class RestResponse<T> {

	public final int statusCode;
	public final String reason;
	public final T response;

	public RestResponse(int statusCode, String reason, T response) {
		this.statusCode = statusCode;
		this.reason = reason;
		this.response = response;
	}
}
