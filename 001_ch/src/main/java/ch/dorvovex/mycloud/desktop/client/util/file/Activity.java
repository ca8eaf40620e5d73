/*
 * Immutable record of one file operation: its kind, its relative sync path, its file store, its
 * byte size and its byte offset.
 */
package ch.dorvovex.mycloud.desktop.client.util.file;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

public class Activity {

    private final Type type;
    private final FileStore fileStore;
    private final RelativeSyncPath relativePath;
    private final long size;
    /**
     * Position the operation starts from; it is 0 unless the five-argument constructor is used.
     */
    private final long offset;

    public enum Type {
        DOWNLOAD, UPLOAD, DELETE, RENAME, MEDIA_UPLOAD;
    }

    public Activity(Type type, RelativeSyncPath relativePath, FileStore fileStore, long size) {
        // Delegates to the full constructor with an offset of 0.
        this(type, relativePath, fileStore, size, 0);
    }

    public Activity(Type type, RelativeSyncPath relativePath, FileStore fileStore, long size, long offset) {
        this.type = type;
        this.relativePath = relativePath;
        this.size = size;
        this.fileStore = fileStore;
        this.offset = offset;
    }

    public Type getType() {
        return type;
    }

    public RelativeSyncPath getRelativePath() {
        return relativePath;
    }

    public long getSize() {
        return size;
    }

    public long getOffset() {
        return offset;
    }

    public FileStore getFileStore() {
        return fileStore;
    }
}
