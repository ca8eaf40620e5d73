/*
 * Contract for a store of log entries that can be added to, read as a list, read and emptied in
 * one call, or emptied.
 */
package ch.dorvovex.mycloud.desktop.client.logging.logcollector;

import ch.dorvovex.mycloud.desktop.client.logging.logcollector.api.LogEntry;

import java.util.List;

public interface LogCollectorService {
    void add(LogEntry logEntry);
    List<LogEntry> getAll();
    List<LogEntry> getAllAndClear();
    void clear();
}
