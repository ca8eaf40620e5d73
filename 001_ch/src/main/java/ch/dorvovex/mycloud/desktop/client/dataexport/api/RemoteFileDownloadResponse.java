/*
 * Reports the outcome of one remote file download as an immutable status, the file's
 * RemoteFileInfo, an optional temporary file path and a message. Each static factory sets only the
 * fields that fit its outcome. ok carries the temporary path, transferFailed and outOfSpace carry
 * a message, and notFound and outdated carry neither. As an AutoCloseable it fits
 * try-with-resources, where close deletes the temporary file once the caller is done with it.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;

import java.io.File;

public class RemoteFileDownloadResponse implements AutoCloseable {

    public enum Status {
        /**
         * The download was successful.
         */
        OK,
        /**
         * The server couldn't find this file.
         */
        NOT_FOUND,
        /**
         * The downloaded file is outdated.
         */
        OUTDATED,
        /**
         * Couldn't transfer file for some reason.
         */
        TRANSFER_FAILED,
        /**
         * No sufficient space
         */
        OUT_OF_SPACE;
    }

    public final Status status;
    public final RemoteFileInfo fileMetaInfo;
    /**
     * Set only by ok; every other outcome leaves it null, so close does nothing for them.
     */
    public final AbsoluteSyncPath tempFilePath;
    public final String message;

    /**
     * Leaves every field null, so close on such an instance deletes nothing.
     */
    public RemoteFileDownloadResponse() {
        status = null;
        fileMetaInfo = null;
        tempFilePath = null;
        message = null;
    }

    private RemoteFileDownloadResponse(Status status, RemoteFileInfo fileMetaInfo, AbsoluteSyncPath tempFilePath, String message) {
        this.status = status;
        this.fileMetaInfo = fileMetaInfo;
        this.tempFilePath = tempFilePath;
        this.message = message;
    }

    public static RemoteFileDownloadResponse ok(RemoteFileInfo fileMetaInfo, AbsoluteSyncPath tempFilePath) {
        return new RemoteFileDownloadResponse(Status.OK, fileMetaInfo, tempFilePath, null);
    }

    public static RemoteFileDownloadResponse notFound(RemoteFileInfo fileMetaInfo) {
        return new RemoteFileDownloadResponse(Status.NOT_FOUND, fileMetaInfo, null, null);
    }

    public static RemoteFileDownloadResponse outdated(RemoteFileInfo fileMetaInfo) {
        return new RemoteFileDownloadResponse(Status.OUTDATED, fileMetaInfo, null, null);
    }

    public static RemoteFileDownloadResponse transferFailed(RemoteFileInfo fileMetaInfo, String message) {
        return new RemoteFileDownloadResponse(Status.TRANSFER_FAILED, fileMetaInfo, null, message);
    }

    public static RemoteFileDownloadResponse outOfSpace(RemoteFileInfo fileMetaInfo, String message) {
        return new RemoteFileDownloadResponse(Status.OUT_OF_SPACE, fileMetaInfo, null, message);
    }

    /**
     * Removes the temporary file.
     */
    @Override
    public void close() {
        if (tempFilePath != null) {
            final File file = tempFilePath.asJavaPath().toFile();
            // The boolean result of File.delete is ignored, so a file that is already gone or
            // cannot be deleted raises no exception.
            file.delete();
        }
    }

}
