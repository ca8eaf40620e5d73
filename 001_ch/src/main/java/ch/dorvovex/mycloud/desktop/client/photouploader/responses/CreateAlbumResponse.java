/*
 * Holds one RequestAlbumDTO in a final field, so the reference set at construction can never be
 * replaced.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.responses;

import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestAlbumDTO;

public class CreateAlbumResponse {

	private final RequestAlbumDTO albumDTO;

	public CreateAlbumResponse(RequestAlbumDTO albumDTO) {
		this.albumDTO = albumDTO;
	}

	public RequestAlbumDTO getAlbumDTO() {
		return albumDTO;
	}

}
