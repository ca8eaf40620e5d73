/*
 * Carries the answer to adding a folder: a status, an optional message and backup-folder data.
 * Callers read it through the getters. The two factories build failure results that carry no data,
 * and toString renders the three fields as JSON-style text.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class AddFolderResponse {

	public Status status = null;
	public String message = null;
	public GetBackupFoldersResponseData data = null;

	public static enum Status {
		OK,
		AUTHORIZATION_FAILED,
		UNKNOWN_PROBLEM,
		NETWORK_ISSUE
	}

	/**
	 * Leaves all three fields null. Since the fields are public and not final, they can still be
	 * assigned afterwards.
	 */
	public AddFolderResponse() {}

	private AddFolderResponse(Status status, String message, GetBackupFoldersResponseData data) {
		this.status = status;
		this.message = message;
		this.data = data;
	}

	public static AddFolderResponse unknownProblem(String message) {
		return new AddFolderResponse(Status.UNKNOWN_PROBLEM, message, null);
	}

	public static AddFolderResponse networkIssue(String message) {
		return new AddFolderResponse(Status.NETWORK_ISSUE, message, null);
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
		ToStringBuilder tsb = new ToStringBuilder("AddFolderResponse", ToStringStyle.JSON_STYLE);

		// Adds a leading key named after the class with an empty value, so the JSON-style output
		// shows which type it came from.
		tsb.append("AddFolderResponse", "");
		tsb.append("status", status);
		tsb.append("message", message);
		tsb.append("data", data);
		return tsb.toString();
	}

}
