package ch.dorvovex.mycloud.desktop.client.api;

import java.util.List;

/**
 * Value object for the response of the remote tree structure call.
 */
public class RemoteTreeStructureResponse {
	public enum Status {
		OK,
		TRANSFER_FAILED,
		AUTHORIZATION_FAILED,
		UNKNOWN_PROBLEM
	}

	public final Status status;
	public final List<String> directories;
	public final String message;

	/**
	 * The no-argument constructor leaves every field null, so a status of null means no response
	 * was filled in.
	 */
	public RemoteTreeStructureResponse() {
		status = null;
		directories = null;
		message = null;
	}
}
