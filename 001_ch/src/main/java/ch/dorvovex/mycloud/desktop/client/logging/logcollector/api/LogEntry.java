package ch.dorvovex.mycloud.desktop.client.logging.logcollector.api;

/**
 * One buffered log statement, sent to the log collector as an element of "logStatements". The
 * timestamp is in epoch milliseconds; stackTrace may be null.
 */
public class LogEntry {
    private final long timestamp;
    private final String level;
    private final String threadName;
    private final String loggerName;
    private final String message;
    private final String stackTrace;

    /**
     * Arguments are stored as given, without checks or copies. The timestamp must already be in
     * epoch milliseconds: 1500 is one and a half seconds after the epoch, not a count of seconds.
     */
    public LogEntry(long timestamp, String level, String threadName, String loggerName, String message, String stackTrace) {
        this.timestamp = timestamp;
        this.level = level;
        this.threadName = threadName;
        this.loggerName = loggerName;
        this.message = message;
        this.stackTrace = stackTrace;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLevel() {
        return level;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
