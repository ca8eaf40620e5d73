/*
 * Maps one asset entry with identifier, name and ETag; RequestPhotosInAlbumDTO holds a list of
 * these under "Assets".
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Only these three keys are kept; any others in the entry are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestPhotosDTO {

	@JsonProperty("Identifier")
	private String identifier;

	@JsonProperty("Name")
	private String name;

	@JsonProperty("ETag")
	private String eTag;

	public RequestPhotosDTO() {
	}

	public RequestPhotosDTO(String identifier, String name, String eTag) {
		this.identifier = identifier;
		this.name = name;
		this.eTag = eTag;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public String getETag() {
		return eTag;
	}

}
