/*
 * Reports the outcome of creating a share as an immutable status, message and link identifier. The
 * constructor sets all three once, and toString prints them as JSON-style text.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class CreateShareResult {
	public final Status status;
	public final String message;
	public final String linkId;

	public enum Status {
		OK,
		AUTHORIZATION_FAILED,
		UNKNOWN_PROBLEM,
	}

	/**
	 * Stores the three arguments exactly as given, nulls included, with no checks.
	 */
	public CreateShareResult(Status status, String message, String linkId) {
		this.status = status;
		this.message = message;
		this.linkId = linkId;
	}

	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("CreateShareResult", ToStringStyle.JSON_STYLE);
		tsb.append("CreateShareResult", "");
		tsb.append("status", this.status);
		tsb.append("message", this.message);
		tsb.append("linkId", this.linkId);
		return tsb.toString();
	}
}
