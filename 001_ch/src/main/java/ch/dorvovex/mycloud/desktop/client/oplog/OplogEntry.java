/*
 * Wraps a file's metadata with a CRC32 checksum computed over it at construction, so an entry read
 * back later can be checked for corruption with validate. The checksum covers the user id, the
 * relative path in its remote-path form, the size, the modification and last-upload times, and the
 * deleted and active flags, fed in that fixed order; root and ETag are not covered. The
 * no-argument constructor leaves the metadata null and the checksum at -1, a state validate
 * rejects.
 */
package ch.dorvovex.mycloud.desktop.client.oplog;

import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class OplogEntry {

    public final OplogFileMetaInfo oplogFileMetaInfo;
    public final long crc32;

    public OplogEntry() {
        this.oplogFileMetaInfo = null;
        this.crc32 = -1;
    }

    public OplogEntry(OplogFileMetaInfo oplogFileMetaInfo) {
        this.oplogFileMetaInfo = oplogFileMetaInfo;
        // Throws ValidationException when the user id or relative path is null, since getChecksum
        // rejects null fields.
        this.crc32 = getChecksum();
    }

    public void validate() {
        if (oplogFileMetaInfo == null) {
            throw new ValidationException("Entry is null. The OplogEntry structure probably changed");
        }
        // Recomputes from the current metadata and compares with the value stored at construction.
        long actualChecksum = getChecksum();
        boolean isValid = (actualChecksum == crc32);
        if (!isValid) {
            // The message prints the recomputed checksum after "Expected" and the stored crc32
            // after "actual".
            throw new ValidationException("Entry is corrupt. Expected: " + actualChecksum + ", actual: " + crc32 + ", entry: " + toString());
        }
    }


    @Override
    public String toString() {
        return new ToStringBuilder("OplogEntry", ToStringStyle.JSON_STYLE)
                .append("OplogEntry", "")
                .append("oplogFileMetaInfo", oplogFileMetaInfo)
                .append("crc32", crc32)
                .toString();
    }

    /**
     * The field order is part of the stored checksum: reordering, adding or removing a field
     * changes every checksum and makes entries built before the change fail validate.
     */
    private long getChecksum() {
        Checksum checksum = new CRC32();
        updateChecksum(checksum, oplogFileMetaInfo.userid);
        updateChecksum(checksum, oplogFileMetaInfo.relativePath);
        updateChecksum(checksum, oplogFileMetaInfo.size);
        updateChecksum(checksum, oplogFileMetaInfo.modificationDateTime);
        updateChecksum(checksum, oplogFileMetaInfo.lastUploadDateTime);
        updateChecksum(checksum, oplogFileMetaInfo.deleted);
        updateChecksum(checksum, oplogFileMetaInfo.active);
        return checksum.getValue();
    }

    private void updateChecksum(Checksum checksum, RelativeSyncPath relativePath) {
        if (relativePath == null) {
            throw new ValidationException("Field must not be null");
        }
        // The path is hashed through its remote-path string, so two paths with the same remote
        // form give the same checksum.
        updateChecksum(checksum, SyncPathConverter.toRemotePath(relativePath));
    }

    private void updateChecksum(Checksum checksum, boolean b) {
        // A boolean is hashed as the 8-byte long 1 or 0, e.g. true feeds the bytes 00 00 00 00 00
        // 00 00 01.
        long byteAsLong = b ? (long) 1 : (long) 0;
        updateChecksum(checksum, byteAsLong);
    }

    private void updateChecksum(Checksum checksum, long l) {
        byte[] longBytes = longToBytes(l);
        updateChecksum(checksum, longBytes);
    }

    private void updateChecksum(Checksum checksum, String string) {
        if (string == null) {
            throw new ValidationException("Field must not be null");
        }
        byte[] stringBytes = string.getBytes(StandardCharsets.UTF_8);
        updateChecksum(checksum, stringBytes);
    }

    private void updateChecksum(Checksum checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }

    private byte[] longToBytes(long l) {
        // A new ByteBuffer is big-endian, so 1L becomes 00 00 00 00 00 00 00 01; this byte order
        // must stay fixed for stored checksums to match.
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(l);
        return buffer.array();
    }
}
