package ch.dorvovex.mycloud.desktop.client.logging.logcollector;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.util.ReentryGuard;
import ch.qos.logback.core.util.ReentryGuardFactory;
import ch.dorvovex.mycloud.desktop.client.logging.LogBackUtil;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.api.LogEntry;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logback appender that buffers every event as a LogEntry and, on error events, reports each
 * distinct error message once and then triggers a send of the buffered entries. Not synchronized:
 * an error's send reads the settings, while threads that update the settings log meanwhile.
 */
public class LogCollectorAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(LogCollectorAppender.class);

    private final LogSenderService logSenderService;
    private final LogCollectorService logCollectorService;
    private final ErrorCollectorService errorCollectorService;
    private final RuntimeClientSettings runtimeClientSettings;

    public LogCollectorAppender(LoggerContext ctx, LogSenderService logSenderService, LogCollectorService logCollectorService, ErrorCollectorService errorCollectorService, RuntimeClientSettings runtimeClientSettings) {
        this.logSenderService = logSenderService;
        this.logCollectorService = logCollectorService;
        this.errorCollectorService = errorCollectorService;
        this.runtimeClientSettings = runtimeClientSettings;

        // Logback appenders need a context before they can be started or report status, so it is
        // set here from the supplied LoggerContext.
        setContext(ctx);
    }

    /**
     * Guards each thread against re-entry, as AppenderBase did: an error logged while an error's
     * send saves the settings would otherwise call this appender again without end.
     */
    @Override
    protected ReentryGuard buildReentryGuard() {
        return ReentryGuardFactory.makeGuard(ReentryGuardFactory.GuardType.THREAD_LOCAL);
    }

    @Override
    protected void append(ILoggingEvent eventObject) {
        LogEntry logEntry = getLogEntryFrom(eventObject);
        logCollectorService.add(logEntry);

        if (LogBackUtil.isError(eventObject)) {
            String message = eventObject.getMessage();
            String stackTrace = LogBackUtil.getStackTrace(eventObject);
            String threadName = eventObject.getThreadName();
            String loggerName = eventObject.getLoggerName();

            // Deduplication is by raw message only, so the same message with a different stack
            // trace or thread is reported once. The check and the add are separate calls, so they
            // are not atomic together.
            if (!errorCollectorService.exists(message)) {
                errorCollectorService.add(message);
                logSenderService.sendErrorLog(message, stackTrace, threadName, loggerName);
            }
            LOG.debug("Trying to send log to log collector backend");
            // This runs for every error event, including repeated messages, so sending is
            // attempted even when no new error log was sent.
            logSenderService.sendLogEntries();
        }
    }

    /**
     * Uses the formatted message with arguments substituted, while error deduplication above uses
     * the unformatted message pattern.
     */
    private LogEntry getLogEntryFrom(ILoggingEvent eventObject) {
        return new LogEntry(eventObject.getTimeStamp(), eventObject.getLevel().toString(), eventObject.getThreadName(), eventObject.getLoggerName(), eventObject.getFormattedMessage(), LogBackUtil.getStackTrace(eventObject));
    }
}
