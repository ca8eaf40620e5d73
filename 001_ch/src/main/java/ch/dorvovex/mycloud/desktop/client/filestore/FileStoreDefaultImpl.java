/*
 * Keeps a store's sync/backup flags and remote root string fixed from construction, while its
 * local paths stay null until init derives them from a directory string. The two factories differ
 * only in flags and root: backup stores take the caller's root, and the sync store uses the fixed
 * drive root. init builds the absolute root first, resolves the temp directory under it, then
 * relativizes that back against the root. Equality and hashing use only the absolute root, so
 * stores initialised to the same directory are equal, and any two uninitialised ones are equal
 * too.
 */
package ch.dorvovex.mycloud.desktop.client.filestore;

import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.io.File;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class FileStoreDefaultImpl implements FileStore {

    private final boolean isSync;
    private final boolean isBackup;

    private final String root;

    /**
     * Volatile so values written by init are seen by other threads; each field is written
     * separately, so a reader running during init can see some fields already set and others not
     * yet.
     */
    private volatile File syncDirectoryJavaFile;

    private volatile AbsoluteSyncPath syncDirectoryAbsoluteSyncPath;
    private volatile AbsoluteSyncPath tempDirectoryAbsoluteSyncPath;

    private volatile RelativeSyncPath tempDirectoryRelativeSyncPath;

    private FileStoreDefaultImpl(boolean isSync, boolean isBackup, String root) {
        this.isSync = isSync;
        this.isBackup = isBackup;
        this.root = root;
    }

    public static FileStore createBackupDirectoryFileStore(String root) {
        boolean isSync = false;
        boolean isBackup = true;
        return new FileStoreDefaultImpl(isSync, isBackup, root);
    }

    public static FileStore createSyncDirectoryFileStore() {
        boolean isSync = true;
        boolean isBackup = false;
        // Same string as FileStoreFactory's drive root, against which remote event roots are
        // matched to pick this store.
        return new FileStoreDefaultImpl(isSync, isBackup, "\\Drive\\.");
    }

    @Override
    public void init(PathFactory pathFactory, String directoryAsString) {
        syncDirectoryJavaFile = new File(directoryAsString);
        syncDirectoryAbsoluteSyncPath = pathFactory.createDirectoryFromFileSystemPath(syncDirectoryJavaFile.toPath());
        // For a root of C:\data\myCloud this gives C:\data\myCloud\.temp; it must follow the root
        // assignment above, since it is derived from it.
        tempDirectoryAbsoluteSyncPath = syncDirectoryAbsoluteSyncPath.resolveAsDirectory(TEMP_DIRECTORY_NAME);
        tempDirectoryRelativeSyncPath = syncDirectoryAbsoluteSyncPath.relativize(tempDirectoryAbsoluteSyncPath);
    }

    @Override
    public boolean isSync() {
        return isSync;
    }

    @Override
    public boolean isBackup() {
        return isBackup;
    }

    @Override
    public String getRoot() {
        return root;
    }

    @Override
    public File getSyncDirectoryJavaFile() {
        return syncDirectoryJavaFile;
    }

    @Override
    public AbsoluteSyncPath getRootDirectory() {
        return syncDirectoryAbsoluteSyncPath;
    }

    @Override
    public AbsoluteSyncPath getTempDirectoryAbsolutePath() {
        return tempDirectoryAbsoluteSyncPath;
    }

    @Override
    public RelativeSyncPath getTempDirectoryRelativePath() {
        return tempDirectoryRelativeSyncPath;
    }

    @Override
    public int hashCode() {
        // Hashes the single field that equals compares, giving 0 before init.
        return syncDirectoryAbsoluteSyncPath != null ? syncDirectoryAbsoluteSyncPath.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof FileStoreDefaultImpl)) return false;
        FileStoreDefaultImpl other = (FileStoreDefaultImpl) obj;
        return Objects.equals(syncDirectoryAbsoluteSyncPath, other.syncDirectoryAbsoluteSyncPath);
    }

    @Override
    public String toString() {
        return new ToStringBuilder("FileStoreDefaultImpl", ToStringStyle.JSON_STYLE)
                .append("FileStoreDefaultImpl", "")
                .append("isSync", isSync)
                .append("root", root)
                .append("syncDirectoryAbsoluteSyncPath", syncDirectoryAbsoluteSyncPath)
                .toString();
    }
}
