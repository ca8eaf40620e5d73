/*
 * A file store for export output, with fixed sync and backup flags set at construction. init takes
 * the export root path and derives a ".temp" subdirectory from it, creating that subdirectory on
 * disk if it is missing. Equality and hash depend only on the root path, so two stores on the same
 * directory are equal. Before init that path is null, so all uninitialized stores are equal and
 * hash to 0.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStoreDataExportImpl implements FileStore {
    private static final Logger LOG = LoggerFactory.getLogger(FileStoreDataExportImpl.class);

    private final boolean isSync;
    private final boolean isBackup;
    private final String root;

    private volatile File syncDirectoryJavaFile;
    private volatile AbsoluteSyncPath syncDirectoryAbsoluteSyncPath;

    private volatile AbsoluteSyncPath tempDirectoryAbsoluteSyncPath;
    private volatile RelativeSyncPath tempDirectoryRelativeSyncPath;

    private PathFactory pathFactory;


    public FileStoreDataExportImpl(boolean isSync, boolean isBackup, String root) {
        this.isSync = isSync;
        this.isBackup = isBackup;
        this.root = root;
    }

    /**
     * Export stores are never sync and always backup.
     */
    public static FileStoreDataExportImpl createDataExportFileStore(String root) {
        return new FileStoreDataExportImpl(false, true, root);
    }

    /**
     * Must be called before the path getters, which return null until then; the temp path is the
     * root plus ".temp", and its relative form is that ".temp" part.
     */
    @Override
    public void init(PathFactory pathFactory, String directoryPath) {
        this.pathFactory = pathFactory;
        this.syncDirectoryJavaFile = new File(directoryPath);
        this.syncDirectoryAbsoluteSyncPath = pathFactory.createDirectoryFromFileSystemPath(syncDirectoryJavaFile.toPath());

        this.tempDirectoryAbsoluteSyncPath = syncDirectoryAbsoluteSyncPath.resolveAsDirectory(".temp");
        this.tempDirectoryRelativeSyncPath = syncDirectoryAbsoluteSyncPath.relativize(tempDirectoryAbsoluteSyncPath);

        // Failures are only logged, so init does not throw from this step; the false return from
        // tempDirectoryCreate is also ignored.
        try {
            if (!tempDirectoryExist()) {
                tempDirectoryCreate();
            }
        } catch (Exception e) {

            LOG.error("temp directory not present");
        }
    }

    private boolean tempDirectoryCreate() {

        Path tempDirectoryPath = tempDirectoryAbsoluteSyncPath.asJavaPath();

        try {
            // Also creates missing parent directories and does not fail if the directory already
            // exists.
            Files.createDirectories(tempDirectoryPath);
            return true;

        } catch (IOException e) {

            LOG.error("temp directory not created {} ", e.getMessage());
            return false;
        }

    }

    private boolean tempDirectoryExist() {
        Path tempDirectoryPath = tempDirectoryAbsoluteSyncPath.asJavaPath();
        File tempDirectory = tempDirectoryPath.toFile();
        return tempDirectory.exists();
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

    //FileStoreDataExportImpl - temporary directory
    @Override
    public AbsoluteSyncPath getTempDirectoryAbsolutePath() {

        Path tempDirectoryPath = tempDirectoryAbsoluteSyncPath.asJavaPath();
        File tempDirectory = tempDirectoryPath.toFile();

        // Checks the disk on each call; whether or not the directory exists, the path computed in
        // init is returned.
        if (!tempDirectory.exists()) {

            pathFactory.createDirectoryFromFileSystemPath(tempDirectoryPath);
        }
        return tempDirectoryAbsoluteSyncPath;
    }

    @Override
    public RelativeSyncPath getTempDirectoryRelativePath() {

        return tempDirectoryRelativeSyncPath;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: both use only the root path, and a null root hashes to 0.
        return syncDirectoryAbsoluteSyncPath != null ? syncDirectoryAbsoluteSyncPath.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileStoreDataExportImpl)) {
            return false;
        }
        FileStoreDataExportImpl other = (FileStoreDataExportImpl) obj;
        return Objects.equals(syncDirectoryAbsoluteSyncPath, other.syncDirectoryAbsoluteSyncPath);
    }

    @Override
    public String toString() {
        // isBackup and the temp paths are not part of the output.
        return new ToStringBuilder("FileStoreDataExportImpl", ToStringStyle.JSON_STYLE)
                .append("FileStoreDataExportImpl", "")
                .append("isSync", isSync)
                .append("root", root)
                .append("DataExportDirectoryAbsoluteSyncPath", syncDirectoryAbsoluteSyncPath)
                .toString();
    }
}
