/*
 * Immutable pair of a long timestamp and a free-text info string attached to a single log
 * statement.
 */
package ch.dorvovex.mycloud.desktop.client.logging.logcollector.api;

public class SingleStatementMetadata {
    private final long timestamp;
    private final String miscInfo;

    public SingleStatementMetadata(long timestamp, String miscInfo) {
        this.timestamp = timestamp;
        this.miscInfo = miscInfo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMiscInfo() {
        return miscInfo;
    }
}
