/*
 * Immutable event that reports one step of a file upload, download, delete or rename to the user
 * interface. The constructor is private, so code outside the class builds instances through the
 * static factories. Each factory fixes the event type and fills the size and progress fields in a
 * set pattern. Normal start and fail events report zero transferred, normal finish events report
 * the full size, and large-file variants take a transfer identifier plus caller-supplied progress.
 * Delete and rename events carry zero for both sizes. Consumers read fields through getters, and
 * getType collapses the fine-grained event type into a coarse activity category.
 */
package ch.dorvovex.mycloud.desktop.client.event.ui;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.file.Activity;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * All fields are final and set only in the constructor, so an instance cannot change after a
 * factory returns it.
 */
public class TransferUIEvent extends AbstractApplicationEvent {

    /**
     * The constants fall into four families that getType maps one-to-one onto Activity.Type. Only
     * upload and download have an ONGOING stage for progress updates. Delete and rename go
     * straight from started to finished or failed.
     */
    public enum EventType {
        UPLOAD_STARTED, UPLOAD_ONGOING, UPLOAD_FINISHED, UPLOAD_FAILED,
        DOWNLOAD_STARTED, DOWNLOAD_ONGOING, DOWNLOAD_FINISHED, DOWNLOAD_FAILED,
        DELETE_STARTED, DELETE_FINISHED, DELETE_FAILED,
        RENAME_STARTED, RENAME_FINISHED, RENAME_FAILED
    }

    private static final long serialVersionUID = -4520946759991083673L;

    private final EventType eventType;
    /**
     * Path of the affected file, relative to the sync root. The rename factories pass their target
     * path argument here, so a rename event carries that single path only.
     */
    private final RelativeSyncPath relativePath;
    private final FileStore fileStore;
    /**
     * Null for every normal, ongoing, delete and rename event; only the large-file factories set
     * it.
     */
    private final String transferIdentifier;
    /**
     * Total size given by the caller; the delete and rename factories always pass zero.
     */
    private final long size;
    /**
     * Set to zero by normal started and failed events and to size by normal finished events.
     * Ongoing and large-file events take it from the caller.
     */
    private final long alreadyTransferred;
    /**
     * Supplied by the caller rather than read from a clock here, so it reflects when the sender
     * created the message.
     */
    private final long messageCreationTimestamp;

    /**
     * Kept private so that only the factories below can pick field combinations, which keeps type,
     * size and progress consistent.
     */
    private TransferUIEvent(EventType eventType, RelativeSyncPath relativePath, FileStore fileStore, String transferIdentifier, long size, long alreadyTransferred, long messageCreationTimestamp) {
        this.eventType = eventType;
        this.relativePath = relativePath;
        this.fileStore = fileStore;
        this.transferIdentifier = transferIdentifier;
        this.size = size;
        this.alreadyTransferred = alreadyTransferred;
        this.messageCreationTimestamp = messageCreationTimestamp;
    }

    /**
     * No transfer identifier and zero progress; the download has not moved any bytes yet.
     */
    public static TransferUIEvent normalFileDownloadStarted(RelativeSyncPath relativePath, FileStore fileStore, long size, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.DOWNLOAD_STARTED, relativePath, fileStore, null, size, 0, messageCreationTimestamp);
    }

    /**
     * Has no identifier parameter, so ongoing events always carry a null identifier, even for
     * large transfers. Example: size 1000 with alreadyTransferred 250 means a quarter is done.
     */
    public static TransferUIEvent fileDownloadOngoing(RelativeSyncPath relativePath, FileStore fileStore, long size, long alreadyTransferred, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.DOWNLOAD_ONGOING, relativePath, fileStore, null, size, alreadyTransferred, messageCreationTimestamp);
    }

    /**
     * Passes size twice, so progress reads complete. Example: size 4096 gives alreadyTransferred
     * 4096.
     */
    public static TransferUIEvent normalFileDownloadFinished(RelativeSyncPath relativePath, FileStore fileStore, long size, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.DOWNLOAD_FINISHED, relativePath, fileStore, null, size, size, messageCreationTimestamp);
    }

    /**
     * Reports zero transferred however far the download got before failing.
     */
    public static TransferUIEvent normalFileDownloadFailed(RelativeSyncPath relativePath, FileStore fileStore, long size, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.DOWNLOAD_FAILED, relativePath, fileStore, null, size, 0, messageCreationTimestamp);
    }

    /**
     * Mirrors the download factories: zero progress at start, full size at finish, zero on
     * failure.
     */
    public static TransferUIEvent normalFileUploadStarted(RelativeSyncPath relativePath, FileStore fileStore, long size, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.UPLOAD_STARTED, relativePath, fileStore, null, size, 0, messageCreationTimestamp);
    }

    public static TransferUIEvent fileUploadOngoing(RelativeSyncPath relativePath, FileStore fileStore, long size, long alreadyTransferred, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.UPLOAD_ONGOING, relativePath, fileStore, null, size, alreadyTransferred, messageCreationTimestamp);
    }

    public static TransferUIEvent normalFileUploadFinished(RelativeSyncPath relativePath, FileStore fileStore, long size, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.UPLOAD_FINISHED, relativePath, fileStore, null, size, size, messageCreationTimestamp);
    }

    public static TransferUIEvent normalFileUploadFailed(RelativeSyncPath relativePath, FileStore fileStore, long size, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.UPLOAD_FAILED, relativePath, fileStore, null, size, 0, messageCreationTimestamp);
    }

    /**
     * Unlike the normal variants, the large-file started, finished and failed factories do not
     * force alreadyTransferred. A large start can report bytes already sent, and a large failure
     * can report partial progress.
     */
    public static TransferUIEvent largeFileUploadStarted(RelativeSyncPath relativePath, FileStore fileStore, String transferIdentifier, long size, long alreadyTransferred, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.UPLOAD_STARTED, relativePath, fileStore, transferIdentifier, size, alreadyTransferred, messageCreationTimestamp);
    }

    public static TransferUIEvent largeFileUploadFinished(RelativeSyncPath relativePath, FileStore fileStore, String transferIdentifier, long size, long alreadyTransferred, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.UPLOAD_FINISHED, relativePath, fileStore, transferIdentifier, size, alreadyTransferred, messageCreationTimestamp);
    }

    public static TransferUIEvent largeFileUploadFailed(RelativeSyncPath relativePath, FileStore fileStore, String transferIdentifier, long size, long alreadyTransferred, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.UPLOAD_FAILED, relativePath, fileStore, transferIdentifier, size, alreadyTransferred, messageCreationTimestamp);
    }

    /**
     * Same pattern as the large upload factories, with caller-supplied identifier and progress.
     */
    public static TransferUIEvent largeFileDownloadStarted(RelativeSyncPath relativePath, FileStore fileStore, String transferIdentifier, long size, long alreadyTransferred, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.DOWNLOAD_STARTED, relativePath, fileStore, transferIdentifier, size, alreadyTransferred, messageCreationTimestamp);
    }

    public static TransferUIEvent largeFileDownloadFinished(RelativeSyncPath relativePath, FileStore fileStore, String transferIdentifier, long size, long alreadyTransferred, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.DOWNLOAD_FINISHED, relativePath, fileStore, transferIdentifier, size, alreadyTransferred, messageCreationTimestamp);
    }

    public static TransferUIEvent largeFileDownloadFailed(RelativeSyncPath relativePath, FileStore fileStore, String transferIdentifier, long size, long alreadyTransferred, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.DOWNLOAD_FAILED, relativePath, fileStore, transferIdentifier, size, alreadyTransferred, messageCreationTimestamp);
    }

    /**
     * Delete events carry no identifier and zero for both size and progress.
     */
    public static TransferUIEvent deleteStarted(RelativeSyncPath relativePath, FileStore fileStore, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.DELETE_STARTED, relativePath, fileStore, null, 0, 0, messageCreationTimestamp);
    }

    public static TransferUIEvent deleteFinished(RelativeSyncPath relativePath, FileStore fileStore, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.DELETE_FINISHED, relativePath, fileStore, null, 0, 0, messageCreationTimestamp);
    }

    public static TransferUIEvent deleteFailed(RelativeSyncPath relativePath, FileStore fileStore, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.DELETE_FAILED, relativePath, fileStore, null, 0, 0, messageCreationTimestamp);
    }

    /**
     * Declared to return AbstractApplicationEvent, so callers must cast to TransferUIEvent to
     * reach the getters. Size and progress are zero here, as for delete events.
     */
    public static AbstractApplicationEvent renameStarted(RelativeSyncPath targetRelativePath, FileStore fileStore, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.RENAME_STARTED, targetRelativePath, fileStore, null, 0, 0, messageCreationTimestamp);
    }

    public static AbstractApplicationEvent renameFinished(RelativeSyncPath targetRelativePath, FileStore fileStore, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.RENAME_FINISHED, targetRelativePath, fileStore, null, 0, 0, messageCreationTimestamp);
    }

    public static AbstractApplicationEvent renameFailed(RelativeSyncPath targetRelativePath, FileStore fileStore, long messageCreationTimestamp) {
        return new TransferUIEvent(EventType.RENAME_FAILED, targetRelativePath, fileStore, null, 0, 0, messageCreationTimestamp);
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * Checks each family of constants in turn. Every current EventType constant is matched by one
     * branch, so the exception fires only for a constant added later without a matching branch.
     */
    public Activity.Type getType() {
        if (eventType == EventType.DOWNLOAD_STARTED || eventType == EventType.DOWNLOAD_ONGOING ||
                eventType == EventType.DOWNLOAD_FINISHED || eventType == EventType.DOWNLOAD_FAILED) {
            return Activity.Type.DOWNLOAD;
        } else if (eventType == EventType.UPLOAD_STARTED || eventType == EventType.UPLOAD_ONGOING ||
                eventType == EventType.UPLOAD_FINISHED || eventType == EventType.UPLOAD_FAILED) {
            return Activity.Type.UPLOAD;
        } else if (eventType == EventType.DELETE_STARTED || eventType == EventType.DELETE_FINISHED ||
                eventType == EventType.DELETE_FAILED) {
            return Activity.Type.DELETE;
        } else if (eventType == EventType.RENAME_STARTED || eventType == EventType.RENAME_FINISHED ||
                eventType == EventType.RENAME_FAILED) {
            return Activity.Type.RENAME;
        } else {
            throw new IllegalStateException("Unhandled eventType: " + eventType);
        }
    }

    public RelativeSyncPath getRelativePath() {
        return relativePath;
    }

    public FileStore getFileStore() {
        return fileStore;
    }

    /**
     * Returns null unless the event came from a large-file factory.
     */
    public String getTransferIdentifier() {
        return transferIdentifier;
    }

    public long getSize() {
        return size;
    }

    public long getAlreadyTransferred() {
        return alreadyTransferred;
    }

    public long getMessageCreationTimestamp() {
        return messageCreationTimestamp;
    }

    /**
     * Lists every field, delegating to the toString of the path and file store for their parts.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("eventType", eventType)
                .append("relativePath", relativePath)
                .append("fileStore", fileStore)
                .append("transferIdentifier", transferIdentifier)
                .append("size", size)
                .append("alreadyTransferred", alreadyTransferred)
                .append("messageCreationTimestamp", messageCreationTimestamp)
                .toString();
    }

}
