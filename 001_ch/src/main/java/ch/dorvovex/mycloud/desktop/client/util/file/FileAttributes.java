/*
 * Immutable pair of file size and last-modified time with two notions of equality. equals and
 * hashCode compare the exact values, while isSameAs compares the times only after passing both
 * through FileMetaInfoFactory.truncateDateTimeToSeconds.
 */
package ch.dorvovex.mycloud.desktop.client.util.file;

import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfoFactory;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class FileAttributes {

    private final long size;
    private final long lastModifiedTime;

    public FileAttributes(long size, long lastModifiedTime) {
        this.size = size;
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * Can return true while equals returns false, when the two times differ only in the part the
     * truncation removes.
     */
    public boolean isSameAs(FileAttributes that) {
        long thisTruncatedLastModifiedTime = FileMetaInfoFactory.truncateDateTimeToSeconds(lastModifiedTime);
        long thatTruncatedLastModifiedTime = FileMetaInfoFactory.truncateDateTimeToSeconds(that.lastModifiedTime);
        return size == that.size && thisTruncatedLastModifiedTime == thatTruncatedLastModifiedTime;
    }

    public long getSize() {
        return size;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Each long is added and the sum cast to int, which drops the high bits; it uses the same
        // two fields as equals, so equal objects hash alike.
        result = (int) (37 * result + size);
        result = (int) (37 * result + lastModifiedTime);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FileAttributes other)) {
            return false;
        }

        return size == other.size && lastModifiedTime == other.lastModifiedTime;
    }

    @Override
    public String toString() {
        // JSON-style output that has an extra, empty FileAttributes entry before the values.
        return new ToStringBuilder("FileAttributes", ToStringStyle.JSON_STYLE)
                .append("FileAttributes", "")
                .append("size", size)
                .append("lastModifiedTime", lastModifiedTime)
                .toString();
    }
}
