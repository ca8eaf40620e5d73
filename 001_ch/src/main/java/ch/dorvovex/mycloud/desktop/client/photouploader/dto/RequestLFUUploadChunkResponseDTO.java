/*
 * Holds one part result, an index, a length and an ETag, read from JSON or built directly; it is
 * also the element type of the "Parts" list in RequestLFUFinalizeUploadDTO.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestLFUUploadChunkResponseDTO {

	/**
	 * Defaults to 0 when "Index" is absent from the JSON.
	 */
	@JsonProperty("Index")
	private int index;

	@JsonProperty("Length")
	private long length;

	@JsonProperty("ETag")
	private String eTag;

	public RequestLFUUploadChunkResponseDTO() {
	}

	public RequestLFUUploadChunkResponseDTO(int index, long length, String eTag) {
		this.index = index;
		this.length = length;
		this.eTag = eTag;
	}

	public int getIndex() {
		return index;
	}

	public long getLength() {
		return length;
	}

	public String getETag() {
		return eTag;
	}

}
