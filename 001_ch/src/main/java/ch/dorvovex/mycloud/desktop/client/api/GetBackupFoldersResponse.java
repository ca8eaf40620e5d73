/*
 * Wraps the result of fetching backup folders as a status, a message and a data payload, all
 * public and mutable, with getters beside them. An empty instance has every field null, and
 * unknownProblem fills status and message. toString lists the three fields as JSON-style text.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The backup folders of all the user's computers; unknownProblem sets only a status and message,
 * so data is null whenever status is not OK.
 */
public class GetBackupFoldersResponse {

	public Status status = null;
	public String message = null;
	public GetBackupFoldersResponseData data = null;

	/**
	 * Of these values only UNKNOWN_PROBLEM is set by code in this class.
	 */
	public static enum Status {
		OK,
		AUTHORIZATION_FAILED,
		UNKNOWN_PROBLEM
	}

	public GetBackupFoldersResponse() {}

	private GetBackupFoldersResponse(Status status, String message, GetBackupFoldersResponseData data) {
		this.status = status;
		this.message = message;
		this.data = data;
	}

	public static GetBackupFoldersResponse unknownProblem(String message) {
		return new GetBackupFoldersResponse(Status.UNKNOWN_PROBLEM, message, null);
	}

	public Status getStatus() {
		return this.status;
	}

	public String getMessage() {
		return this.message;
	}

	public GetBackupFoldersResponseData getData() {
		return this.data;
	}

	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("GetBackupFoldersResponse", ToStringStyle.JSON_STYLE);
		// JSON_STYLE prints no class name, so this empty entry names the type in the output.
		tsb.append("GetBackupFoldersResponse", "");
		tsb.append("status", status);
		tsb.append("message", message);
		tsb.append("data", data);
		return tsb.toString();
	}

}
