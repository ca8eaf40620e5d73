/*
 * Wraps one RequestPhotosInAlbumDTO set only through the constructor, so an instance made with the
 * empty constructor returns null from its getter.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.responses;

import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestPhotosInAlbumDTO;

public class PhotosInAlbumResponse {

	private RequestPhotosInAlbumDTO requestPhotosInAlbumDTO;

	public PhotosInAlbumResponse() {
	}

	public PhotosInAlbumResponse(
			RequestPhotosInAlbumDTO requestPhotosInAlbumDTO) {
		this.requestPhotosInAlbumDTO = requestPhotosInAlbumDTO;
	}

	public RequestPhotosInAlbumDTO getRequestPhotosInAlbumDTO() {
		return requestPhotosInAlbumDTO;
	}

}
