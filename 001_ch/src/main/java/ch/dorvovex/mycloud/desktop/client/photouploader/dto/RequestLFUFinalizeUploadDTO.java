/*
 * Request body that names a file, a list of project ids, an ETag and a list of per-part results,
 * serialized under "Filename", "ProjectIds", "ETag" and "Parts". Each part is a
 * RequestLFUUploadChunkResponseDTO, the same type that holds a single part result, so those
 * results can be collected and passed back unchanged.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class RequestLFUFinalizeUploadDTO {

	@JsonProperty("Filename")
	private String filename;

	@JsonProperty("ProjectIds")
	private ArrayList<String> projectIds;

	@JsonProperty("ETag")
	private String eTag;

	/**
	 * Each entry carries index, length and ETag; list order is the order in which they are written
	 * out.
	 */
	@JsonProperty("Parts")
	private ArrayList<RequestLFUUploadChunkResponseDTO> parts;

	public RequestLFUFinalizeUploadDTO() {
	}

	/**
	 * Both lists are stored by reference, not copied.
	 */
	public RequestLFUFinalizeUploadDTO(String filename, ArrayList<String> projectIds, String eTag, ArrayList<RequestLFUUploadChunkResponseDTO> parts) {
		this.filename = filename;
		this.projectIds = projectIds;
		this.eTag = eTag;
		this.parts = parts;
	}

	public String getFilename() {
		return filename;
	}

	public ArrayList<String> getProjectIds() {
		return projectIds;
	}

	public String getETag() {
		return eTag;
	}

	public ArrayList<RequestLFUUploadChunkResponseDTO> getParts() {
		return parts;
	}
}
