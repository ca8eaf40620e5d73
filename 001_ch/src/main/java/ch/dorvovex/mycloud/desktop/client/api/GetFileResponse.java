/*
 * Result of downloading one file: a status, the file's metadata and, on success, the path of the
 * downloaded temporary file. Implementing AutoCloseable lets callers use try-with-resources so the
 * temporary file is deleted when they are done with it. Only ok stores a temp path; the other
 * factories and the public no-arg constructor leave it null.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

import java.io.File;

public class GetFileResponse implements AutoCloseable {
    public final Status status;
    public final FileMetaInfo fileMetaInfo;
    public final AbsoluteSyncPath tempFilePath;
    public final String message;

    public enum Status {
        OK,
        NOT_FOUND,
        OUTDATED,
        TRANSFER_FAILED
    }

    public GetFileResponse() {
        this.status = null;
        this.fileMetaInfo = null;
        this.tempFilePath = null;
        this.message = null;
    }

    private GetFileResponse(Status status, FileMetaInfo fileMetaInfo, AbsoluteSyncPath tempFilePath, String message) {
        this.status = status;
        this.fileMetaInfo = fileMetaInfo;
        this.tempFilePath = tempFilePath;
        this.message = message;
    }

    public static GetFileResponse ok(FileMetaInfo fileMetaInfo, AbsoluteSyncPath tempFilePath) {
        return new GetFileResponse(Status.OK, fileMetaInfo, tempFilePath, null);
    }

    public static GetFileResponse notFound(FileMetaInfo fileMetaInfo) {
        return new GetFileResponse(Status.NOT_FOUND, fileMetaInfo, null, null);
    }

    public static GetFileResponse outdated(FileMetaInfo fileMetaInfo) {
        return new GetFileResponse(Status.OUTDATED, fileMetaInfo, null, null);
    }

    public static GetFileResponse transferFailed(FileMetaInfo fileMetaInfo, String message) {
        return new GetFileResponse(Status.TRANSFER_FAILED, fileMetaInfo, null, message);
    }

    @Override
    public void close() {
        // Responses without a temp path, such as NOT_FOUND or OUTDATED ones, make close do
        // nothing, so every response can be closed the same way.
        if (tempFilePath != null) {
            File file = tempFilePath.asJavaPath().toFile();
            file.delete();
        }
    }
}
