/*
 * Holds one RequestAlbumDTO that is set by the constructor and can be replaced through the setter;
 * unlike CreateAlbumResponse, its field is not final.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.responses;

import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestAlbumDTO;

public class UploadPictureToAlbumResponse {

	private RequestAlbumDTO albumDTO;

	public UploadPictureToAlbumResponse(RequestAlbumDTO albumDTO) {
		this.albumDTO = albumDTO;
	}

	public RequestAlbumDTO getAlbumDTO() {
		return albumDTO;
	}

	public void setAlbumDTO(RequestAlbumDTO albumDTO) {
		this.albumDTO = albumDTO;
	}
}
