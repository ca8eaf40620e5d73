/*
 * Describes a file by name, length and two time strings, serialized under the JSON keys
 * "Filename", "Length", "CreationTime" and "ModificationTime". All values are set once through the
 * constructor and there are no setters afterwards.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RequestCreateLFUIdentifierDTO {

	@JsonProperty("Filename")
	private String fileName;

	/**
	 * Primitive long, so it is always written as a number and never as null.
	 */
	@JsonProperty("Length")
	private long length;

	@JsonProperty("CreationTime")
	private String creationTime;

	@JsonProperty("ModificationTime")
	private String modificationTime;

	public String getFileName() {
		return fileName;
	}

	public long getLength() {
		return length;
	}

	public String getCreationTime() {
		return creationTime;
	}

	public String getModificationTime() {
		return modificationTime;
	}

	/**
	 * There is no no-argument constructor, so Jackson cannot build this class from JSON without
	 * extra configuration.
	 */
	public RequestCreateLFUIdentifierDTO(String fileName, long length,
	                                     String creationTime, String modificationTime) {
		this.fileName = fileName;
		this.length = length;
		this.creationTime = creationTime;
		this.modificationTime = modificationTime;
	}

}
