/*
 * JSON request body holding a list of strings under the key "Add"; the list is set only through
 * the one-argument constructor.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RequestAddPhotoToAlbumDTO {

	@JsonProperty("Add")
	private List<String> add;


	public RequestAddPhotoToAlbumDTO() {
	}

	public RequestAddPhotoToAlbumDTO(List<String> add) {
		this.add = add;
	}

	public List<String> getAdd() {
		return add;
	}

}
