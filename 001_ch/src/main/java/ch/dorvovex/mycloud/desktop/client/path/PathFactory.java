/*
 * Defines the contract for making and caching sync paths: registering and clearing file stores,
 * parsing remote paths, wrapping local Paths as files or directories, and relativizing absolute
 * paths against a store root.
 */
package ch.dorvovex.mycloud.desktop.client.path;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;

import java.nio.file.Path;

public interface PathFactory {
    void add(FileStore fileStore);

    void clear();

    void clearBackup();

    RelativeSyncPath fromRemotePath(String remotePath);
    AbsoluteSyncPath createDirectoryFromFileSystemPath(Path fileSystemPath);
    AbsoluteSyncPath createFileFromFileSystemPath(Path fileSystemPath);
    RelativeSyncPath getRelativePath(AbsoluteSyncPath changeTargetSyncPath);
    RelativeSyncPath getConvertedRelativePath(AbsoluteSyncPath changeTargetSyncPath);
}
