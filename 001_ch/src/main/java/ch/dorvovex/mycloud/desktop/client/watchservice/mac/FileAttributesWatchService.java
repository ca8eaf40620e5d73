package ch.dorvovex.mycloud.desktop.client.watchservice.mac;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Immutable snapshot of a file's size and modification time in epoch milliseconds.
 */
public class FileAttributesWatchService {

    private final long size;
    private final long lastModifiedTime;

    public FileAttributesWatchService(long size, long lastModifiedTime) {
        this.size = size;
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * Compares times at whole-second precision, so 1500 and 1999 ms match but 999 and 1000 do not.
     * This is looser than equals and hashCode, which use the exact milliseconds.
     */
    public boolean isSameAs(FileAttributesWatchService that) {
        long thisTruncatedLastModifiedTime = FileAttributesWatchService.truncateDateTimeToSeconds(this.lastModifiedTime);
        long thatTruncatedLastModifiedTime = FileAttributesWatchService.truncateDateTimeToSeconds(that.lastModifiedTime);
        return this.size == that.size && thisTruncatedLastModifiedTime == thatTruncatedLastModifiedTime;
    }

    public long getSize() {
        return size;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * Truncates the passed {@code dateTimeToTruncate} to the seconds accuracy, i.e. the millisecond values are gone.
     *
     * @param dateTimeToTruncate {@code long} - A time in milliseconds since January 1, 1970, 00:00:00 GMT (including sub-second precision)
     * @return {@code long} - A time in milliseconds since January 1, 1970, 00:00:00 GMT with the sub-second part set to zero
     */
    private static long truncateDateTimeToSeconds(long dateTimeToTruncate) {
        return DateUtils.truncate(new Date(dateTimeToTruncate), Calendar.SECOND).getTime();
    }

    @Override
    public int hashCode() {
        int result = 17;
        // The long is narrowed to int, so high bits are dropped. This stays consistent with equals
        // because equal fields give equal hashes.
        result = (int) (37 * result + size);
        result = (int) (37 * result + lastModifiedTime);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileAttributesWatchService other)) {
            return false;
        }
        return this.size == other.size && this.lastModifiedTime == other.lastModifiedTime;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("FileAttributes", ToStringStyle.JSON_STYLE).append("FileAttributes", "")
                .append("size", this.size).append("lastModifiedTime", this.lastModifiedTime).toString();
    }
}
