/*
 * Models the outcome of a rename as an immutable status, file metadata and message. Only ok
 * carries metadata, and it leaves the message null. Every other factory carries a message and null
 * metadata, so callers should read fileMetaInfo only when the status is OK. toString lists all
 * three fields in JSON style.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Value object (VO) that models the result of uploading a local file for rename (move with the same parent folder)
 */
public class RenameFileResponse {
	public enum Status {
		OK, NOT_FOUND, OUTDATED, ALREADY_EXIST, TRANSFER_FAILED, AUTHORIZATION_FAILED, UNKNOWN_PROBLEM
	};
	
	public final Status status;
	public final FileMetaInfo fileMetaInfo;
	public final String message;

	/**
	 * All fields are final, so an instance made here keeps a null status, null metadata and null
	 * message for its whole life.
	 */
	public RenameFileResponse() {
		status = null;
		fileMetaInfo = null;
		message = null;
	}

	private RenameFileResponse(Status status, FileMetaInfo fileMetaInfo, String message) {
		this.status = status;
		this.fileMetaInfo = fileMetaInfo;
		this.message = message;
	}

	/**
	 * The single success path; it is also the only factory that sets fileMetaInfo.
	 */
	public static RenameFileResponse ok(FileMetaInfo fileMetaInfo) {
		return new RenameFileResponse(Status.OK, fileMetaInfo, null);
	}

	public static RenameFileResponse notFound(String message) {
		return new RenameFileResponse(Status.NOT_FOUND, null, message);
	}

	public static RenameFileResponse outdated(String message) {
		return new RenameFileResponse(Status.OUTDATED, null, message);
	}

	public static RenameFileResponse alreadyExist(String message) {
		return new RenameFileResponse(Status.ALREADY_EXIST, null, message);
	}

	public static RenameFileResponse transferFailed(String message) {
		return new RenameFileResponse(Status.TRANSFER_FAILED, null, message);
	}

	public static RenameFileResponse authorizationFailed(String message) {
		return new RenameFileResponse(Status.AUTHORIZATION_FAILED, null, message);
	}

	public static RenameFileResponse unknownProblem(String message) {
		return new RenameFileResponse(Status.UNKNOWN_PROBLEM, null, message);
	}

	/**
	 * Unlike the backup-folder responses, this includes the metadata field, rendered by
	 * ToStringBuilder from that object.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder("RenameFileResponse", ToStringStyle.JSON_STYLE)
			.append("RenameFileResponse", "")
			.append("status", status)
			.append("fileMetaInfo", fileMetaInfo)
			.append("message", message)
			.toString();		
	}
}
