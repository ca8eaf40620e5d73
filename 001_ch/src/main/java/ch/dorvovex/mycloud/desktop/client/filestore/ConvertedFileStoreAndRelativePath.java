/*
 * Immutable pairing of a file store and a path relative to it, produced by FileStoreFactory when
 * it maps a remote event's root and relative path onto a local store.
 */
package ch.dorvovex.mycloud.desktop.client.filestore;

import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

public class ConvertedFileStoreAndRelativePath {
    private final FileStore fileStore;

    private final RelativeSyncPath relativePath;

    public ConvertedFileStoreAndRelativePath(FileStore fileStore, RelativeSyncPath relativePath) {
        this.fileStore = fileStore;
        this.relativePath = relativePath;
    }

    public FileStore getFileStore() {
        return fileStore;
    }

    public RelativeSyncPath getRelativePath() {
        return relativePath;
    }
}
