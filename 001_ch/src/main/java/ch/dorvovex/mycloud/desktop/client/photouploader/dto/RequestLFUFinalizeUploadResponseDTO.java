/*
 * Reads a JSON result with nine mapped keys into private fields. Only length, name, ETag and
 * identifier have getters, so the other five are filled but cannot be read from outside.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keys beyond the nine mapped ones are ignored rather than causing an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestLFUFinalizeUploadResponseDTO {

	@JsonProperty("Length")
	private long length;

	@JsonProperty("UploadedTime")
	private String uploadedTime;

	/**
	 * The JSON key "Name" lands in fileName.
	 */
	@JsonProperty("Name")
	private String fileName;

	@JsonProperty("ETag")
	private String eTag;

	@JsonProperty("Mime")
	private String mime;

	@JsonProperty("Timestamp")
	private String timestamp;

	@JsonProperty("TimestampKind")
	private String timestampKind;

	@JsonProperty("Identifier")
	private String identifier;

	@JsonProperty("MetadataStatus")
	private String metadataStatus;


	public long getLength() {
		return length;
	}

	public String getFileName() {
		return fileName;
	}

	public String getETag() {
		return eTag;
	}

	public String getIdentifier() {
		return identifier;
	}
}
