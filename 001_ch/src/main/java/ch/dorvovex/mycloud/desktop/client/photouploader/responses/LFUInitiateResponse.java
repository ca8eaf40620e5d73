/*
 * Wraps one RequestLFUIdentifierDTO with its identifier and part-size limits; the no-argument
 * constructor leaves it null, and there is no setter to fill it later.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.responses;

import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestLFUIdentifierDTO;

public class LFUInitiateResponse {

	private RequestLFUIdentifierDTO requestLFUIdentifierDTO;

	public LFUInitiateResponse() {
	}

	public LFUInitiateResponse(RequestLFUIdentifierDTO requestLFUIdentifierDTO) {
		this.requestLFUIdentifierDTO = requestLFUIdentifierDTO;
	}

	public RequestLFUIdentifierDTO getRequestLFUIdentifierDTO() {
		return requestLFUIdentifierDTO;
	}

}
