/*
 * Wraps one RequestLFUUploadChunkResponseDTO. With the no-argument constructor the wrapped value
 * stays null because no setter exists, so callers get null from the getter in that case.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.responses;

import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestLFUUploadChunkResponseDTO;

public class LFUUploadChunkResponse {

	private RequestLFUUploadChunkResponseDTO requestLFUUploadChunkResponseDTO;

	public LFUUploadChunkResponse() {
	}

	public LFUUploadChunkResponse(RequestLFUUploadChunkResponseDTO requestLFUUploadChunkResponseDTO) {
		this.requestLFUUploadChunkResponseDTO = requestLFUUploadChunkResponseDTO;
	}

	public RequestLFUUploadChunkResponseDTO getRequestLFUUploadChunkResponseDTO() {
		return requestLFUUploadChunkResponseDTO;
	}

}
