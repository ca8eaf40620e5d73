/*
 * Maps name, identifier and ETag from JSON, ignoring other keys; the same three values can also be
 * set through the constructor.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestUploadPhotoDTO {

	/**
	 * The fields are public as well as reachable through getters, so other code can change them
	 * directly after construction.
	 */
	@JsonProperty("Name")
	public String name;

	@JsonProperty("Identifier")
	public String identifier;

	@JsonProperty("ETag")
	public String eTag;

	public RequestUploadPhotoDTO() {
	}

	public RequestUploadPhotoDTO(String name, String identifier, String ETag) {
		this.name = name;
		this.identifier = identifier;
		this.eTag = ETag;
	}

	public String getName() {
		return name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getETag() {
		return eTag;
	}

}
