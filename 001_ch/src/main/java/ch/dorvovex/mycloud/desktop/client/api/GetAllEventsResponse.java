/*
 * Carries one page of all remote file events: a status, an event list, a message, a server time
 * and a hasNext flag. ok builds an OK page from the list, time and flag; transferFailed gives
 * TRANSFER_FAILED with a null list and time and hasNext false. Each event pairs a type with file
 * metadata, which can be set whole or built from nine values. toString prints the status, up to
 * five events, the message and the time.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEventType;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class GetAllEventsResponse {

	public static enum Status {
		OK,
		TRANSFER_FAILED,
		AUTHORIZATION_FAILED,
		UNKNOWN_PROBLEM;
	}

	public final Status status;
	public final List<RemoteFileEvent> remoteFileEvents;
	public final String message;
	/**
	 * A boxed Long, so failures and the empty constructor can hold null. ok takes a primitive
	 * long, so every result built by ok has a value here.
	 */
	public final Long systemDateTime;
	public final boolean hasNext;

	public GetAllEventsResponse() {
		this.status = null;
		this.remoteFileEvents = null;
		this.message = null;
		this.systemDateTime = null;
		this.hasNext = false;
	}

	private GetAllEventsResponse(Status status, List<RemoteFileEvent> remoteFileEvents, String message, Long systemDateTime, boolean hasNext) {
		this.status = status;
		this.remoteFileEvents = remoteFileEvents;
		this.message = message;
		this.systemDateTime = systemDateTime;
		this.hasNext = hasNext;
	}

	public static GetAllEventsResponse ok(List<RemoteFileEvent> fileMetaInfos, long systemDateTime, boolean hasNext) {
		return new GetAllEventsResponse(Status.OK, fileMetaInfos, null, systemDateTime, hasNext);
	}

	public static GetAllEventsResponse transferFailed(String message) {
		return new GetAllEventsResponse(Status.TRANSFER_FAILED, null, message, null, false);
	}

	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("GetRemoteFileEventsResponse", ToStringStyle.JSON_STYLE);
		tsb.append("GetRemoteFileEventsResponse", "");
		tsb.append("status", this.status);
		// Logs at most five events: with 12 events only the first five appear. A null list prints
		// as null.
		tsb.append("remoteFileEvents", remoteFileEvents != null ? remoteFileEvents.stream().limit(5).collect(Collectors.toList()) : null);
		tsb.append("message", this.message);
		tsb.append("systemDateTime", this.systemDateTime);
		return tsb.toString();
	}

	public static class RemoteFileEvent {
		private RemoteFileEventType eventType = null;
		private FileMetaInfo fileMetaInfo = null;

		public RemoteFileEventType getEventType() {
			return eventType;
		}

		public void setEventType(RemoteFileEventType eventType) {
			this.eventType = eventType;
		}

		public FileMetaInfo getFileMetaInfo() {
			return fileMetaInfo;
		}

		public void setFileMetaInfo(FileMetaInfo fileMetaInfo) {
			this.fileMetaInfo = fileMetaInfo;
		}

		/**
		 * Builds a new FileMetaInfo from the nine arguments in declaration order, replacing any
		 * metadata set before.
		 */
		public void setFileMetaInfo(String userid, String root, String relativePath, long size, long modificationDateTime, long lastUploadDateTime, boolean deleted, boolean active, String ETag) {
			this.fileMetaInfo = new FileMetaInfo(userid, root, relativePath, size, modificationDateTime, lastUploadDateTime, deleted, active, ETag);
		}
	}

	/**
	 * Unlike the active-events metadata, every field here can be set through the full constructor.
	 * The no-argument form uses null, -1, false and an empty ETag.
	 */
	public static class FileMetaInfo {
		public final String userid;
		public final String root;
		public final String relativePath;
		public final long size;
		public final long modificationDateTime;
		public final long lastUploadDateTime;
		public final boolean deleted;
		public final boolean active;
		public final String ETag;

		public FileMetaInfo() {
			this.userid = null;
			this.root = null;
			this.relativePath = null;
			this.size = -1;
			this.modificationDateTime = -1;
			this.lastUploadDateTime = -1;
			this.deleted = false;
			this.active = false;
			this.ETag = "";
		}

		public FileMetaInfo(String userid, String root, String relativePath, long size, long modificationDateTime, long lastUploadDateTime, boolean deleted, boolean active, String ETag) {
			this.userid = userid;
			this.root = root;
			this.relativePath = relativePath;
			this.size = size;
			this.modificationDateTime = modificationDateTime;
			this.lastUploadDateTime = lastUploadDateTime;
			this.deleted = deleted;
			this.active = active;
			this.ETag = ETag;
		}
	}
}
