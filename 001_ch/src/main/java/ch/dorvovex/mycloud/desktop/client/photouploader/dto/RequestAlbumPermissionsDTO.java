package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One preview entry of an album, of which only the photo identifier is read; unknown fields are
 * skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestAlbumPermissionsDTO {

	/**
	 * Matched against the capitalised key "Identifier". The field stays null when the key is
	 * absent.
	 */
	@JsonProperty("Identifier")
	private String identifier;

	public RequestAlbumPermissionsDTO() {
	}

	public String getIdentifier() {
		return identifier;
	}

}
