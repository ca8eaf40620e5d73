/*
 * Carries the reply to finalizing a modify transfer: a status from nine cases, including NOT_FOUND
 * and OUTDATED, the file's metadata and a message. Fields are final and read through getters. The
 * no-argument constructor leaves them null, and transferFailed is the only caller of the private
 * constructor, giving TRANSFER_FAILED with no metadata. toString prints the three fields as
 * JSON-style text.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class FinalizeModifyLFUResponse {

	public static enum Status {
		OK,
		OUT_OF_QUOTA,
		NOT_FOUND,
		OUTDATED,
		EXPIRED_TRANSFER,
		BROKEN_TRANSFER,
		TRANSFER_FAILED,
		AUTHORIZATION_FAILED,
		UNKNOWN_PROBLEM;
	}

	private final Status status;
	private final FileMetaInfo fileMetaInfo;
	private final String message;

	public FinalizeModifyLFUResponse() {
		this.status = null;
		this.fileMetaInfo = null;
		this.message = null;
	}

	private FinalizeModifyLFUResponse(Status status, FileMetaInfo fileMetaInfo, String message) {
		this.status = status;
		this.fileMetaInfo = fileMetaInfo;
		this.message = message;
	}

	/**
	 * Leaves the metadata null, so getFileMetaInfo on this result returns null.
	 */
	public static FinalizeModifyLFUResponse transferFailed(String message) {
		return new FinalizeModifyLFUResponse(Status.TRANSFER_FAILED, null, message);
	}

	public Status getStatus() {
		return status;
	}

	public FileMetaInfo getFileMetaInfo() {
		return fileMetaInfo;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * This is an inner, non-static class, so creating one with new needs an enclosing response
	 * instance. Its no-argument form uses null for the path and -1 for the three numbers.
	 */
	public class FileMetaInfo {
		private final String relativePath;
		private final long size;
		private final long modificationDateTime;
		private final long lastUploadDateTime;

		public FileMetaInfo() {
			this.relativePath = null;
			this.size = -1;
			this.modificationDateTime = -1;
			this.lastUploadDateTime = -1;
		}

		public FileMetaInfo(String relativePath, long size, long modificationDateTime, long lastUploadDateTime) {
			this.relativePath = relativePath;
			this.size = size;
			this.modificationDateTime = modificationDateTime;
			this.lastUploadDateTime = lastUploadDateTime;
		}

		public String getRelativePath() {
			return relativePath;
		}

		public long getSize() {
			return size;
		}

		public long getModificationDateTime() {
			return modificationDateTime;
		}

		public long getLastUploadDateTime() {
			return lastUploadDateTime;
		}
	}

	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("FinalizeModifyLFUResponse", ToStringStyle.JSON_STYLE);
		tsb.append("FinalizeModifyLFUResponse", "");
		tsb.append("status", this.status);
		tsb.append("fileMetaInfo", this.fileMetaInfo);
		tsb.append("message", this.message);
		return tsb.toString();
	}

}
