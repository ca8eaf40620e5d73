/*
 * Holds the answer to a create request: a status to branch on, the created file's metadata and a
 * message, each final once the object is built. transferFailed is the only path in this class that
 * sets a status; toString writes all three fields as JSON-style text.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Result of a create (upload of a new file or directory); the public constructor leaves all
 * fields null, and transferFailed sets no fileMetaInfo.
 */
public class CreateFileResponse {
	/**
	 * Only TRANSFER_FAILED is produced by the factory in this class.
	 */
	public static enum Status {
		OK,
		ALREADY_EXIST,
		OUT_OF_QUOTA,
		TRANSFER_FAILED,
		BAD_REQUEST,
		AUTHORIZATION_FAILED,
		UNKNOWN_PROBLEM;
	}

	public final Status status;
	public final FileMetaInfo fileMetaInfo;
	public final String message;

	public CreateFileResponse() {
		status = null;
		fileMetaInfo = null;
		message = null;
	}

	private CreateFileResponse(Status status, FileMetaInfo fileMetaInfo, String message) {
		this.status = status;
		this.fileMetaInfo = fileMetaInfo;
		this.message = message;
	}

	public static CreateFileResponse transferFailed(String message) {
		return new CreateFileResponse(Status.TRANSFER_FAILED, null, message);
	}

	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("CreateFileResponse", ToStringStyle.JSON_STYLE);
		// JSON_STYLE prints no class name, so this empty entry keyed by the type name shows which
		// response the text belongs to.
		tsb.append("CreateFileResponse", "");
		tsb.append("status", this.status);
		tsb.append("fileMetaInfo", this.fileMetaInfo);
		tsb.append("message", this.message);
		return tsb.toString();
	}
}
