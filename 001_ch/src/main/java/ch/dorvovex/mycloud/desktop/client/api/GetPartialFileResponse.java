/*
 * Result of a partial file download: a status, the file's metadata and an error message for
 * failures. Unlike GetFileResponse it holds no temporary file path and is not AutoCloseable, so
 * there is nothing to release afterwards.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

public class GetPartialFileResponse {
    public final Status status;
    public final FileMetaInfo fileMetaInfo;
    public final String message;

    public enum Status {
        OK,
        NOT_FOUND,
        OUTDATED,
        TRANSFER_FAILED
    }

    /**
     * The public no-arg constructor leaves every field null, giving an instance with no status;
     * the private constructor is reached only through the four factories.
     */
    public GetPartialFileResponse() {
        this.status = null;
        this.fileMetaInfo = null;
        this.message = null;
    }

    private GetPartialFileResponse(Status status, FileMetaInfo fileMetaInfo, String message) {
        this.status = status;
        this.fileMetaInfo = fileMetaInfo;
        this.message = message;
    }

    public static GetPartialFileResponse ok(FileMetaInfo fileMetaInfo) {
        return new GetPartialFileResponse(Status.OK, fileMetaInfo, null);
    }

    public static GetPartialFileResponse notFound(FileMetaInfo fileMetaInfo) {
        return new GetPartialFileResponse(Status.NOT_FOUND, fileMetaInfo, null);
    }

    public static GetPartialFileResponse outdated(FileMetaInfo fileMetaInfo) {
        return new GetPartialFileResponse(Status.OUTDATED, fileMetaInfo, null);
    }

    public static GetPartialFileResponse transferFailed(FileMetaInfo fileMetaInfo, String message) {
        return new GetPartialFileResponse(Status.TRANSFER_FAILED, fileMetaInfo, message);
    }
}
