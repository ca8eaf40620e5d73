/*
 * Carries the outcome of removing a backup folder: a status, an optional message and folder data.
 * An instance is either built empty by the no-argument constructor or made by one of the two
 * failure factories, which leave data null. toString reports only status and message, in JSON
 * style.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Value object (VO) that models the result of removing a backup folder.
 */
public class RemoveFolderResponse {

	public Status status;
	public String message;
	public GetBackupFoldersResponseData data;
	
	public enum Status {
		OK,
		AUTHORIZATION_FAILED,
		UNKNOWN_PROBLEM,
		NETWORK_ISSUE
	}
	
	public RemoveFolderResponse() {
		status = null;
		message = null;
		data = null;		
	}
	
	private RemoveFolderResponse(Status status, String message, GetBackupFoldersResponseData data) {
		this.status = status;
		this.message = message;
		this.data = data;
	}

	/**
	 * Failure result without folder data; the message is stored exactly as passed, including null.
	 */
	public static RemoveFolderResponse unknownProblem(String message) {
		return new RemoveFolderResponse(Status.UNKNOWN_PROBLEM, message, null);
	}	
	
	public static RemoveFolderResponse networkIssue(String message) {
		return new RemoveFolderResponse(Status.NETWORK_ISSUE, message, null);
	}	
		
	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public GetBackupFoldersResponseData getData() {
		return data;
	}
	
	/**
	 * The data field is not appended, so the logged text never shows the folder listing.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder("RemoveFolderResponse", ToStringStyle.JSON_STYLE)
			.append("RemoveFolderResponse", "")
			.append("status", status)
			.append("message", message)
			.toString();		
	}
}
