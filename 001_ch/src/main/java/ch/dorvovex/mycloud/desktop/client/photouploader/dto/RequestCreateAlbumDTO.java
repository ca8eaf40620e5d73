/*
 * JSON body carrying a single "Name" value; build it with the one-argument constructor before
 * serializing.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RequestCreateAlbumDTO {

	@JsonProperty("Name")
	private String name;


	public RequestCreateAlbumDTO() {
	}

	public RequestCreateAlbumDTO(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
