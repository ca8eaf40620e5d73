/*
 * Carries the result of deleting a file: a status from six cases, the file's metadata and a
 * message, all final. The public no-argument constructor leaves all three null. transferFailed is
 * the only caller of the private constructor and builds a TRANSFER_FAILED result with no metadata
 * and the given message.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DeleteFileResponse {
	public static enum Status {
		OK,
		NOT_FOUND,
		OUTDATED,
		TRANSFER_FAILED,
		AUTHORIZATION_FAILED,
		UNKNOWN_PROBLEM;
	}

	public final Status status;
	/**
	 * Uses the util package's FileMetaInfo, not a nested type like the finalize responses.
	 */
	public final FileMetaInfo fileMetaInfo;
	public final String message;

	public DeleteFileResponse() {
		status = null;
		fileMetaInfo = null;
		message = null;
	}

	private DeleteFileResponse(Status status, FileMetaInfo fileMetaInfo, String message) {
		this.status = status;
		this.fileMetaInfo = fileMetaInfo;
		this.message = message;
	}

	public static DeleteFileResponse transferFailed(String message) {
		return new DeleteFileResponse(Status.TRANSFER_FAILED, null, message);
	}

	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("DeleteFileResponse", ToStringStyle.JSON_STYLE);
		tsb.append("DeleteFileResponse", "");
		tsb.append("status", this.status);
		tsb.append("fileMetaInfo", this.fileMetaInfo);
		tsb.append("message", this.message);
		return tsb.toString();
	}
}
