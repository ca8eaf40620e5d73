package ch.dorvovex.mycloud.desktop.client.logging.logcollector.api;

/**
 * JSON body of an error report to the log collector: the unformatted error message and where it
 * was logged; stackTrace may be null.
 */
public class ErrorLogRequest {
    private final String error;
    private final String stackTrace;
    private final String threadName;
    private final String loggerName;

    /**
     * Immutable once built. Nothing here checks the arguments, so any of the four may be null, not
     * only stackTrace.
     */
    public ErrorLogRequest(String error, String stackTrace, String threadName, String loggerName) {
        this.error = error;
        this.stackTrace = stackTrace;
        this.threadName = threadName;
        this.loggerName = loggerName;
    }

    public String getError() {
        return error;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getLoggerName() {
        return loggerName;
    }
}
