/*
 * Carries one page of active remote file events: a status, a list of events, a message and a
 * hasNext flag. ok builds a successful page from a list and a flag. transferFailed gives
 * TRANSFER_FAILED with no list and hasNext false, and the no-argument constructor leaves
 * everything null or false. toString prints the status, at most the first five events, the message
 * and the flag.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEventType;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class GetActiveEventsResponse {

	public static enum Status {
		OK,
		TRANSFER_FAILED,
		AUTHORIZATION_FAILED,
		UNKNOWN_PROBLEM;
	}

	public final Status status;
	public final List<RemoteFileEvent> remoteFileEvents;
	public final String message;
	public final boolean hasNext;

	public GetActiveEventsResponse() {
		this.status = null;
		this.remoteFileEvents = null;
		this.message = null;
		this.hasNext = false;
	}

	private GetActiveEventsResponse(Status status, List<RemoteFileEvent> remoteFileEvents, String message, boolean hasNext) {
		this.status = status;
		this.remoteFileEvents = remoteFileEvents;
		this.message = message;
		this.hasNext = hasNext;
	}

	public static GetActiveEventsResponse ok(List<RemoteFileEvent> fileMetaInfos, boolean hasNext) {
		return new GetActiveEventsResponse(Status.OK, fileMetaInfos, null, hasNext);
	}

	public static GetActiveEventsResponse transferFailed(String message) {
		return new GetActiveEventsResponse(Status.TRANSFER_FAILED, null, message, false);
	}

	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("GetRemoteActiveEventsResponse", ToStringStyle.JSON_STYLE);
		tsb.append("GetRemoteActiveEventsResponse", "");
		tsb.append("status", this.status);
		// Caps the logged list at five: a page of 200 events prints only elements 0 to 4. A null
		// list prints as null instead of throwing.
		tsb.append("remoteFileEvents", remoteFileEvents != null ? remoteFileEvents.stream().limit(5).collect(Collectors.toList()) : null);
		tsb.append("message", this.message);
		tsb.append("hasNext", this.hasNext);
		return tsb.toString();
	}

	/**
	 * A mutable pair of event type and file metadata, both starting null and filled through the
	 * setters after construction.
	 */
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
	}

	/**
	 * userid, root and relativePath are final and set to null where they are declared. The
	 * constructor gives -1 for the three numbers, false for both flags and an empty ETag.
	 */
	public static class FileMetaInfo {
		public final String userid = null;
		public final String root = null;
		public final String relativePath = null;
		public final long size;
		public final long modificationDateTime;
		public final long lastUploadDateTime;
		public final boolean deleted;
		public final boolean active;
		public final String ETag;

		public FileMetaInfo() {
			this.size = -1;
			this.modificationDateTime = -1;
			this.lastUploadDateTime = -1;
			this.deleted = false;
			this.active = false;
			this.ETag = "";
		}
	}
}
