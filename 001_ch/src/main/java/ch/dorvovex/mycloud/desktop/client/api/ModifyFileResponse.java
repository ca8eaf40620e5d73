/*
 * Holds the answer to an upload of new content for an existing file: a status, the file's
 * resulting metadata and a message, all final. Its statuses differ from the create response:
 * NOT_FOUND and OUTDATED are added, and ALREADY_EXIST and BAD_REQUEST are dropped. toString writes
 * the fields as JSON-style text.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Result of a modify (upload of the new content of a known file); the public constructor leaves all
 * fields null, and transferFailed sets no fileMetaInfo.
 */
public class ModifyFileResponse {
	public static enum Status {
		OK,
		NOT_FOUND,
		OUTDATED,
		OUT_OF_QUOTA,
		TRANSFER_FAILED,
		AUTHORIZATION_FAILED,
		UNKNOWN_PROBLEM;
	}

	public final Status status;
	public final FileMetaInfo fileMetaInfo;
	public final String message;

	public ModifyFileResponse() {
		status = null;
		fileMetaInfo = null;
		message = null;
	}

	private ModifyFileResponse(Status status, FileMetaInfo fileMetaInfo, String message) {
		this.status = status;
		this.fileMetaInfo = fileMetaInfo;
		this.message = message;
	}

	public static ModifyFileResponse transferFailed(String message) {
		return new ModifyFileResponse(Status.TRANSFER_FAILED, null, message);
	}

	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("ModifyFileResponse", ToStringStyle.JSON_STYLE);
		// JSON_STYLE prints no class name, so this empty entry keyed by the type name shows which
		// response the text belongs to.
		tsb.append("ModifyFileResponse", "");
		tsb.append("status", this.status);
		tsb.append("fileMetaInfo", this.fileMetaInfo);
		tsb.append("message", this.message);
		return tsb.toString();
	}
}
