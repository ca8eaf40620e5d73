/*
 * Maps an album object with permissions, name, identifier and a nested list of RequestPhotosDTO
 * entries. Jackson fills all four through the no-argument constructor, while code that builds one
 * by hand uses the three-argument constructor and then setAssets.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestPhotosInAlbumDTO {

	/**
	 * Stays null if the JSON has no "Assets" key.
	 */
	@JsonProperty("Assets")
	private List<RequestPhotosDTO> assets;

	@JsonProperty("Permissions")
	private String permissions;

	@JsonProperty("Name")
	private String name;

	@JsonProperty("Identifier")
	private String identifier;

	public RequestPhotosInAlbumDTO() {
	}

	/**
	 * Leaves assets null; getAssets returns null until setAssets is called.
	 */
	public RequestPhotosInAlbumDTO(String permissions, String name,
	                               String identifier) {
		this.permissions = permissions;
		this.name = name;
		this.identifier = identifier;
	}

	public String getPermissions() {
		return permissions;
	}

	public String getName() {
		return name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public List<RequestPhotosDTO> getAssets() {
		return assets;
	}

	public void setAssets(List<RequestPhotosDTO> assets) {
		this.assets = assets;
	}
}
