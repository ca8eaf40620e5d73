/*
 * Models the outcome of uploading a local file as a status, an md5 value and a message, all
 * private and final behind read-only getters. The two factories build failures with a message and
 * a null md5, and the no-argument constructor leaves everything null. toString includes md5
 * alongside status and message.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Value object (VO) that models the result of uploading a local file.
 */
public class UploadLFUResponse {
	/**
	 * Only TRANSFER_FAILED and SEGMENT_CHANGED_DURING_TRANSFER have factories here, and each
	 * passes a null md5.
	 */
	public enum Status {
		OK, EXPIRED_TRANSFER, BROKEN_TRANSFER, SEGMENT_CHANGED_DURING_TRANSFER, TRANSFER_FAILED, AUTHORIZATION_FAILED, UNKNOWN_PROBLEM
	};

	private final Status status;
	private final String md5;
	private final String message;

	public UploadLFUResponse() {
		status = null;
		md5 = null;
		message = null;
	}

	private UploadLFUResponse(Status status, String md5, String message) {
		this.status = status;
		this.md5 = md5;
		this.message = message;
	}

	public static UploadLFUResponse transferFailed(String message) {
		return new UploadLFUResponse(Status.TRANSFER_FAILED, null, message);
	}

	public static UploadLFUResponse segmentChangedDuringTransfer(String message) {
		return new UploadLFUResponse(Status.SEGMENT_CHANGED_DURING_TRANSFER, null, message);
	}

	public Status getStatus() {
		return status;
	}

	public String getMd5() {
		return md5;
	}

	public String getMessage() {
		return message;
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder("UploadLFUResponse", ToStringStyle.JSON_STYLE)
			.append("UploadLFUResponse", "")
			.append("status", status)
			.append("md5", md5)
			.append("message", message)
			.toString();		
	}
}
