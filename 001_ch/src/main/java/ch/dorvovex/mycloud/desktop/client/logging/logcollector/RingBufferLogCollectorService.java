/*
 * Keeps only the most recent log entries in a Guava EvictingQueue sized from the runtime settings,
 * so adding to a full buffer drops the oldest entry. Every method locks this instance, so
 * getAllAndClear copies and empties the buffer as one step and no entry added in between is lost.
 */
package ch.dorvovex.mycloud.desktop.client.logging.logcollector;

import ch.dorvovex.mycloud.desktop.client.logging.logcollector.api.LogEntry;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import com.google.common.collect.EvictingQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.springframework.stereotype.Service;

@Service
public class RingBufferLogCollectorService implements LogCollectorService {
    private final Queue<LogEntry> ringBuffer;

    public RingBufferLogCollectorService(RuntimeClientSettings runtimeClientSettings) {
        // The size is read once here; changing the setting later does not resize the buffer, and
        // Guava rejects a negative size.
        ringBuffer = EvictingQueue.create(runtimeClientSettings.getLogCollectorQueueSize());
    }

    @Override
    public synchronized void add(LogEntry logEntry) {
        ringBuffer.add(logEntry);
    }

    @Override
    public synchronized List<LogEntry> getAll() {
        return new ArrayList<>(ringBuffer);
    }

    @Override
    public synchronized List<LogEntry> getAllAndClear() {
        // Copying before clear matters: the returned list stays filled after the buffer is
        // emptied.
        List<LogEntry> logEntries = new ArrayList<>(ringBuffer);
        clear();
        return logEntries;
    }

    @Override
    public synchronized void clear() {
        ringBuffer.clear();
    }
}
