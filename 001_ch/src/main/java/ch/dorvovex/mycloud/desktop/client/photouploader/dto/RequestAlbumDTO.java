/*
 * Holds one album record read from or written as JSON, mapping capitalized keys such as "Name" and
 * "Count" onto private fields exposed only through getters. Instances come from Jackson via the
 * no-argument constructor or from the all-field constructor.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped, so extra fields in a response do not make deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestAlbumDTO {

	@JsonProperty("Name")
	private String name;

	@JsonProperty("Identifier")
	private String identifier;

	@JsonProperty("Permissions")
	private String permissions;

	/**
	 * Array of nested DTOs under "Previews"; the getter returns this same array reference, so
	 * changes a caller makes to its elements show here.
	 */
	@JsonProperty("Previews")
	private RequestAlbumPermissionsDTO[] previews;

	@JsonProperty("Timestamp")
	private String timestamp;

	/**
	 * Boxed Integer so a missing "Count" stays null instead of defaulting to 0.
	 */
	@JsonProperty("Count")
	private Integer count;

	public RequestAlbumDTO() {
	}

	public RequestAlbumDTO(String name, String identifier, String permissions,
	                       RequestAlbumPermissionsDTO[] previews, String timestamp,
	                       Integer count) {
		this.name = name;
		this.identifier = identifier;
		this.permissions = permissions;
		this.previews = previews;
		this.timestamp = timestamp;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getPermissions() {
		return permissions;
	}

	public RequestAlbumPermissionsDTO[] getPreviews() {
		return previews;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public Integer getCount() {
		return count;
	}

}
