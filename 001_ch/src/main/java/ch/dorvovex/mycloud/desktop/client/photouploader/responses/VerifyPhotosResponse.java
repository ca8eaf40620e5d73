/*
 * Holds a list of strings fixed at construction; the empty constructor leaves it null, and there
 * is no setter to change it.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.responses;

import java.util.List;

public class VerifyPhotosResponse {

	private List<String> photoDTOList;

	public VerifyPhotosResponse() {
	}

	public VerifyPhotosResponse(List<String> photoDTOList) {
		this.photoDTOList = photoDTOList;
	}

	public List<String> getPhotoDTOList() {
		return photoDTOList;
	}

}
