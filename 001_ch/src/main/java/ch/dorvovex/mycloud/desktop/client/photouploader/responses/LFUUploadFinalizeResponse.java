/*
 * Wraps one RequestLFUFinalizeUploadResponseDTO, the parsed result whose getters give length,
 * name, ETag and identifier. The value is set only by the constructor; the empty constructor
 * leaves it null.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.responses;

import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestLFUFinalizeUploadResponseDTO;

public class LFUUploadFinalizeResponse {

	private RequestLFUFinalizeUploadResponseDTO requestLFUFinalizeUploadResponseDTO;

	public LFUUploadFinalizeResponse() {
	}

	public LFUUploadFinalizeResponse(RequestLFUFinalizeUploadResponseDTO requestLFUFinalizeUploadResponseDTO) {
		this.requestLFUFinalizeUploadResponseDTO = requestLFUFinalizeUploadResponseDTO;
	}

	public RequestLFUFinalizeUploadResponseDTO getRequestLFUFinalizeUploadResponseDTO() {
		return requestLFUFinalizeUploadResponseDTO;
	}

}
