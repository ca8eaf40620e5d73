/*
 * Request body pairing one Metadata with a list of log entries; Jackson writes the fields under
 * the names metadata and logStatements from the annotations rather than the Java field names.
 */
package ch.dorvovex.mycloud.desktop.client.logging.logcollector.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LogDataRequest {
    @JsonProperty("metadata")
    private final Metadata metaData;
    @JsonProperty("logStatements")
    private final List<LogEntry> logEntries;

    public LogDataRequest(Metadata metaData, List<LogEntry> logEntries) {
        this.metaData = metaData;
        // The list is kept as passed in, so later changes to it by the caller show up in this
        // request.
        this.logEntries = logEntries;
    }

    public Metadata getMetaData() {
        return metaData;
    }

    public List<LogEntry> getLogEntries() {
        return logEntries;
    }
}
