/*
 * Immutable, field-public description of one synced file or directory: its sync root, owning user
 * id, path relative to the root, size, modification and last-upload times, active and deleted
 * flags, and an ETag. Equality and hash code use every field except ETag, and for a directory
 * treat size and both times as zero, so two directory entries differing only in those values
 * compare equal and hash alike. toString also leaves out the ETag.
 */
package ch.dorvovex.mycloud.desktop.client.oplog;

import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class OplogFileMetaInfo {

    public final AbsoluteSyncPath root;
    public final String userid;
    public final RelativeSyncPath relativePath;
    public final long size;
    public final long modificationDateTime;
    public final long lastUploadDateTime;
    public final boolean active;
    public final boolean deleted;
    public final String ETag;

    /**
     * Yields null root, user id and path, -1 for the numbers and an empty ETag; hashCode and
     * equals dereference relativePath, so on such an instance they throw NullPointerException.
     */
    public OplogFileMetaInfo() {
        this.root = null;
        this.userid = null;
        this.relativePath = null;
        this.size = -1;
        this.modificationDateTime = -1;
        this.lastUploadDateTime = -1;
        this.active = false;
        this.deleted = false;
        this.ETag = "";
    }

    /**
     * Same as the full constructor with the ETag set to the empty string.
     */
    @Deprecated
    public OplogFileMetaInfo(AbsoluteSyncPath root, String userid, RelativeSyncPath relativePath, long size, long modificationDateTime, long lastUploadDateTime, boolean active, boolean deleted) {
        this(root, userid, relativePath, size, modificationDateTime, lastUploadDateTime, active, deleted, "");
    }

    public OplogFileMetaInfo(AbsoluteSyncPath root, String userid, RelativeSyncPath relativePath, long size, long modificationDateTime, long lastUploadDateTime, boolean active, boolean deleted, String eTag) {
        super();
        this.root = root;
        this.userid = userid;
        this.relativePath = relativePath;
        this.size = size;
        this.modificationDateTime = modificationDateTime;
        this.lastUploadDateTime = lastUploadDateTime;
        this.active = active;
        this.deleted = deleted;
        this.ETag=eTag;
    }

    @Override
    public int hashCode() {
        // The directory check must match equals so that equal objects hash alike: a directory with
        // size 4096 and one with size 0 both append 0 here.
        return new HashCodeBuilder()
                .append(root)
                .append(userid)
                .append(relativePath)
                .append(relativePath.isDirectory() ? 0 : size)
                .append(relativePath.isDirectory() ? 0 : modificationDateTime)
                .append(relativePath.isDirectory() ? 0 : lastUploadDateTime)
                .append(active)
                .append(deleted)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false before relativePath is
        // touched.
        if (!(obj instanceof OplogFileMetaInfo)) {
            return false;
        }
        var other = (OplogFileMetaInfo) obj;
        return new EqualsBuilder()
                .append(root, other.root)
                .append(userid, other.userid)
                .append(relativePath, other.relativePath)
                .append(relativePath.isDirectory() ? 0 : size, other.relativePath.isDirectory() ? 0 : other.size)
                .append(relativePath.isDirectory() ? 0 : modificationDateTime, other.relativePath.isDirectory() ? 0 : other.modificationDateTime)
                .append(relativePath.isDirectory() ? 0 : lastUploadDateTime, other.relativePath.isDirectory() ? 0 : other.lastUploadDateTime)
                .append(active, other.active)
                .append(deleted, other.deleted)
                .isEquals();
    }

    @Override
    public String toString() {
        // Prints size and both times as stored even for directories, unlike equals, and leaves out
        // ETag.
        return new ToStringBuilder("OplogFileMetaInfo", ToStringStyle.JSON_STYLE)
                .append("OplogFileMetaInfo", "")
                .append("root", root)
                .append("userid", userid)
                .append("relativePath", relativePath)
                .append("size", size)
                .append("modificationDateTime", modificationDateTime)
                .append("lastUploadDateTime", lastUploadDateTime)
                .append("active", active)
                .append("deleted", deleted)
                .toString();
    }
}
