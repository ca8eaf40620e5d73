package ch.dorvovex.mycloud.desktop.client.util;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.file.FileAttributes;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to contain all data known about a local file in the FileStore.
 */
public class FileMetaInfo {
    private static final Logger LOG = LoggerFactory.getLogger(FileMetaInfo.class);

    /**
     * The FileStore where this file resides. It is used in order to be able to convert the relation path of this file to an absolute path.
     */
    public final FileStore fileStore;
    /**
     * The userid the file belongs to.
     */
    public final String userid;

    /**
     * The relative file path to this file in the FileStore (path that remains in case the root folders changes).
     */
    public final RelativeSyncPath relativePath;

    /**
     * Size in bytes.
     */
    public final long size;

    /**
     * When was the file last modified (as obtained from the FS).
     */
    public final long modificationDateTime;

    /**
     * Represents the last upload date when we fully uploaded a file.
     */
    public final long lastUploadDateTime;

    /**
     * Indicates if the file was deleted.
     */
    public final boolean deleted;

    /**
     * Indicates that the file was active at some point in time.
     */
    public final boolean active;


    /**
     * isDir is set only through setIsDir and is separate from isDirectory(), which asks
     * relativePath. It is left out of equals and hashCode.
     */
    public boolean isDir;

    /**
     * The ETag is left out of equals, hashCode and toString.
     */
    public String ETag = null;

    /**
     * Default constructor
     */
    public FileMetaInfo() {
        // Leaves every field null or -1; equals on such an instance skips the fileStore lookup.
        this.fileStore = null;
        this.userid = null;
        this.relativePath = null;
        this.size = -1;
        this.modificationDateTime = -1;
        this.lastUploadDateTime = -1;
        this.deleted = false;
        this.active = false;
    }

    /**
     * Constructor
     *
     * @param fileStore                   The FileStore where this file resides.
     * @param existingFileMetaInfoRecord The existing record of the file in form of FileMetaInfo
     */
    public FileMetaInfo(FileStore fileStore, FileMetaInfo existingFileMetaInfoRecord) {
        // Copies every field of the existing record except its fileStore and isDir, keeping the
        // ETag. The modification time is truncated again, which changes nothing.
        this(fileStore, existingFileMetaInfoRecord.userid, existingFileMetaInfoRecord.relativePath, existingFileMetaInfoRecord.size,
                existingFileMetaInfoRecord.modificationDateTime, existingFileMetaInfoRecord.lastUploadDateTime,
                existingFileMetaInfoRecord.active, existingFileMetaInfoRecord.deleted, existingFileMetaInfoRecord.ETag);
    }

    /**
     * Constructor using some defaults for lastUploadDateTime, deleted and active
     *
     * @param fileStore                The FileStore where this file resides.
     * @param userid                   The userid the file belongs to.
     * @param relativePath             The relative file path to this file in the FileStore (path that remains in case the
     *                                 root folder changes).
     * @param size                     Size in bytes.
     * @param modificationDateTime     When was the file last modified (as obtained from the FS).
     */
    public FileMetaInfo(FileStore fileStore, String userid, RelativeSyncPath relativePath, long size,
                        long modificationDateTime) {
        // A new record gets no upload time (-1), active true, deleted false and an empty ETag.
        this(fileStore, userid, relativePath, size, modificationDateTime, -1, true, false, "");
    }

    public FileMetaInfo(FileStore fileStore, String userid, RelativeSyncPath relativePath, long size,
                        long modificationDateTime, String ETag) {
        this(fileStore, userid, relativePath, size, modificationDateTime, -1, true, false, ETag);
    }

    /**
     * Constructor
     *
     * @param fileStore             The FileStore where this file resides.
     * @param userid                The userid the file belongs to.
     * @param relativePath          The relative file path to this file in the FileStore (path that remains in case the
     *                              root folders changes).
     * @param size                  Size in bytes.
     * @param modificationDateTime  When was the file last modified (as obtained from the FS).
     * @param lastUploadDateTime    When the file was last fully uploaded.
     * @param active                Indicates that the file was active at some point in time.
     * @param deleted               Indicates if the file was deleted.
     */
    public FileMetaInfo(FileStore fileStore, String userid, RelativeSyncPath relativePath, long size,
                        long modificationDateTime, long lastUploadDateTime, boolean active, boolean deleted) {
        this(fileStore, userid, relativePath, size, modificationDateTime, lastUploadDateTime, active, deleted, "");
    }

    /**
     * Constructor
     *
     * @param fileStore             The FileStore where this file resides.
     * @param userid                The userid the file belongs to.
     * @param relativePath          The relative file path to this file in the FileStore (path that remains in case the
     *                              root folders changes).
     * @param size                  Size in bytes.
     * @param modificationDateTime  When was the file last modified (as obtained from the FS).
     * @param lastUploadDateTime    When the file was last fully uploaded.
     * @param active                Indicates that the file was active at some point in time.
     * @param deleted               Indicates if the file was deleted.
     */
    public FileMetaInfo(FileStore fileStore, String userid, RelativeSyncPath relativePath, long size,
                         long modificationDateTime, long lastUploadDateTime, boolean active, boolean deleted,
                         String ETag) {
        this.fileStore = fileStore;
        this.userid = userid;
        this.relativePath = relativePath;
        this.size = size;
        // Only the modification time is truncated to whole seconds, so 1602756000123 becomes
        // 1602756000000, and file system times with differing milliseconds compare equal.
        this.modificationDateTime = truncateDateTimeToSeconds(modificationDateTime);
        this.lastUploadDateTime = lastUploadDateTime;
        this.active = active;
        this.deleted = deleted;
        this.ETag = ETag;
    }

    public static long truncateDateTimeToSeconds(long dateTimeToTruncate) {
        return org.apache.commons.lang3.time.DateUtils.truncate(new Date(dateTimeToTruncate), Calendar.SECOND).getTime();
    }

    /**
     * Indicates if this FileMetaInfo contains information about a file.
     *
     * @return true: it is a file, false: it is a directory
     */
    public boolean isFile() {
        return !isDirectory();
    }

    /**
     * Indicates if this FileMetaInfo contains information about a directory.
     *
     * @return true: it is a directory, false: it is a file.
     */
    public boolean isDirectory() {
        // A record without a path is treated as a file.
        if (relativePath == null) {
            return false;
        }
        return relativePath.isDirectory();
    }

    public String getFileName() {
        // Throws if relativePath is null, as it is after the default constructor.
        return relativePath.getName();
    }

    public FileAttributes getFileAttributes(){
        return new FileAttributes(size, modificationDateTime);
    }

    public long getSize() {
        return size;
    }

    @Override
    public int hashCode() {
        // Size and modification time count only for files, so two directory records differing only
        // in them share a hash. This must stay in step with equals.
        return new HashCodeBuilder()
                .append(fileStore)
                .append(userid)
                .append(relativePath)
                .append(isFile() ? size : 0)
                .append(isFile() ? modificationDateTime : 0)
                .append(active)
                .append(deleted).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Null and other types are never equal.
        if (!(obj instanceof FileMetaInfo)) {
            return false;
        }

        FileMetaInfo other = (FileMetaInfo) obj;

        boolean equals = new EqualsBuilder()
                .append(fileStore, other.fileStore)
                .append(userid, other.userid)
                .append(relativePath, other.relativePath)
                .append(isFile() ? size : 0, other.isFile() ? other.size : 0)
                .append(isFile() ? modificationDateTime : 0, other.isFile() ? other.modificationDateTime : 0)
                .append(active, other.active)
                .append(deleted, other.deleted).isEquals();

        if (equals) {
            return true;
        }

        // This branch only logs a differing first segment of the temp directory and then returns
        // false. It is skipped if either fileStore is null.
        if (fileStore == null || other.fileStore == null) {
            return false;
        }
        String pathRootRelative = fileStore.getTempDirectoryAbsolutePath().getPathSegments().get(0);
        String otherPathRootRelative = other.fileStore.getTempDirectoryAbsolutePath().getPathSegments().get(0);
        if (!pathRootRelative.equals(otherPathRootRelative)) {
            LOG.error("filestore relative paths first elements are not the same. relativePath: {}, other.relativePath: {}",
                    fileStore.getTempDirectoryAbsolutePath().getPathSegments(),
                    other.fileStore.getTempDirectoryAbsolutePath().getPathSegments());
        }

        return false;
    }

    @Override
    public String toString() {
        // JSON-style output; the leading empty "FileMetaInfo" entry marks the type.
        return new ToStringBuilder("FileMetaInfo", ToStringStyle.JSON_STYLE)
                .append("FileMetaInfo", "")
                .append("fileStore", fileStore)
                .append("userid", userid)
                .append("relativePath", relativePath)
                .append("size", size)
                .append("modificationDateTime", modificationDateTime)
                .append("lastUploadDateTime", lastUploadDateTime)
                .append("active", active)
                .append("deleted", deleted)
                .append("isDir", isDir)
                .toString();
    }

    public boolean isDir() {
        return isDir;
    }

    public void setIsDir(boolean dir) {
        this.isDir = dir;
    }

}
