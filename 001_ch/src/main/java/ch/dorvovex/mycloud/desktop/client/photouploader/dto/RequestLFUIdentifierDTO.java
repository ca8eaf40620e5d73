/*
 * Maps a JSON object holding an identifier and two part-size limits, ignoring unknown keys.
 * Jackson uses the no-argument constructor, while the three-argument one sets all values directly.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestLFUIdentifierDTO {

	@JsonProperty("Identifier")
	private String identifier;

	/**
	 * Long primitives default to 0 when the key is missing, so a 0 here cannot be told apart from
	 * an absent value.
	 */
	@JsonProperty("MinimalPartSize")
	private long minimalPartSize;

	@JsonProperty("MaximalPartSize")
	private long maximalPartSize;


	public RequestLFUIdentifierDTO() {
	}

	public RequestLFUIdentifierDTO(String identifier, long minimalPartSize, long maximalPartSize) {
		this.identifier = identifier;
		this.minimalPartSize = minimalPartSize;
		this.maximalPartSize = maximalPartSize;
	}

	public String getIdentifier() {
		return identifier;
	}

	public long getMinimalPartSize() {
		return minimalPartSize;
	}

	public long getMaximalPartSize() {
		return maximalPartSize;
	}
}
