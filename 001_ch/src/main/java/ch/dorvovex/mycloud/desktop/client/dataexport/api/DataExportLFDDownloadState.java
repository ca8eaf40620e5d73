/*
 * Tracks a large file download that is fetched in 8 MiB segments and resumed from the last
 * completed segment. The JsonIgnore methods derive the next byte range and the bytes already done
 * from lastCompletedSegmentIndex and size, and segmentCompleted advances the index by one.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class DataExportLFDDownloadState {
    /**
     * 8 * 1024 * 1024 = 8388608 bytes; the product fits in an int and is widened to long.
     */
    private static final long LARGE_FILE_DOWNLOAD_SEGMENT_SIZE = 8 * 1024 * 1024;

    public AbsoluteSyncPath root;
    private String temporaryFileName;
    public String relativePath;
    private long size;
    private long modificationDateTime;
    /**
     * Index of the last finished segment; a value of -1 makes the next range start at byte 0.
     */
    private int lastCompletedSegmentIndex;
    /**
     * Wall-clock milliseconds at construction; the no-argument constructor leaves it 0 until
     * setStarted is called.
     */
    private long started;

    public DataExportLFDDownloadState() {
    }
    public DataExportLFDDownloadState(AbsoluteSyncPath root, String temporaryFileName, String relativePath,
                                      long size, long modificationDateTime, int lastCompletedSegmentIndex) {
        this.root = root;
        this.temporaryFileName = temporaryFileName;
        this.relativePath = relativePath;
        this.size = size;
        this.modificationDateTime = modificationDateTime;
        this.lastCompletedSegmentIndex = lastCompletedSegmentIndex;
        this.started = System.currentTimeMillis();
    }

    @JsonIgnore
    public boolean hasUnprocessedSegment() {
        // Example with size 20971520 and index 1: 2 × 8388608 = 16777216 is below size, so a
        // segment remains; at index 2 the product 25165824 is not below size and nothing remains.
        return (lastCompletedSegmentIndex + 1) * LARGE_FILE_DOWNLOAD_SEGMENT_SIZE < size;
    }

    @JsonIgnore
    public long getNextRangeStart() {
        return LARGE_FILE_DOWNLOAD_SEGMENT_SIZE * (lastCompletedSegmentIndex + 1);
    }

    @JsonIgnore
    public long getNextRangeEnd() {
        // The end is inclusive: with index 1 and size 20971520 the range is 16777216 to
        // min(25165824, 20971520) - 1 = 20971519, so the last segment is cut off at the end of the
        // file.
        return Math.min(getNextRangeStart() + LARGE_FILE_DOWNLOAD_SEGMENT_SIZE, size) - 1;
    }

    @JsonIgnore
    public void segmentCompleted() {
        lastCompletedSegmentIndex++;
    }

    @JsonIgnore
    public long getAlreadyTransferredByteCount() {
        // Counts every segment up to the index as full, and returns size once no segment remains,
        // so a shorter final segment is not counted at full length.
        return hasUnprocessedSegment() ? (lastCompletedSegmentIndex + 1) * LARGE_FILE_DOWNLOAD_SEGMENT_SIZE : size;
    }

    public AbsoluteSyncPath getRoot() {
        return root;
    }

    public void setRoot(AbsoluteSyncPath root) {
        this.root = root;
    }

    public String getTemporaryFileName() {
        return temporaryFileName;
    }

    public void setTemporaryFileName(String temporaryFileName) {
        this.temporaryFileName = temporaryFileName;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getModificationDateTime() {
        return modificationDateTime;
    }

    public void setModificationDateTime(long modificationDateTime) {
        this.modificationDateTime = modificationDateTime;
    }

    public int getLastCompletedSegmentIndex() {
        return lastCompletedSegmentIndex;
    }

    public void setLastCompletedSegmentIndex(int lastCompletedSegmentIndex) {
        this.lastCompletedSegmentIndex = lastCompletedSegmentIndex;
    }

    public long getStarted() {
        return started;
    }

    public void setStarted(long started) {
        this.started = started;
    }
}
