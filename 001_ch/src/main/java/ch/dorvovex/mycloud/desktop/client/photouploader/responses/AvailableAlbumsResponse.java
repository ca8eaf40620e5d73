/*
 * Wraps a list of RequestAlbumDTO records; the getter returns the stored reference and the setter
 * can replace the whole list later.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.responses;

import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestAlbumDTO;

import java.util.List;

public class AvailableAlbumsResponse {

	/**
	 * Has no default value, so it is null only when null was passed in or set.
	 */
	private List<RequestAlbumDTO> requestAlbumDTOList;

	public AvailableAlbumsResponse(List<RequestAlbumDTO> requestAlbumDTOList) {
		this.requestAlbumDTOList = requestAlbumDTOList;
	}

	public List<RequestAlbumDTO> getRequestAlbumDTOList() {
		return requestAlbumDTOList;
	}

	public void setRequestAlbumDTOList(List<RequestAlbumDTO> requestAlbumDTOList) {
		this.requestAlbumDTOList = requestAlbumDTOList;
	}
}
