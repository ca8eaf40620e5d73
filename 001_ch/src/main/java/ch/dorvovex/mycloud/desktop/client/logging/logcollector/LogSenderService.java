/*
 * Declares sending one error with its stack trace, thread and logger, sending the collected
 * entries, and stopping.
 */
package ch.dorvovex.mycloud.desktop.client.logging.logcollector;

public interface LogSenderService {
    void sendErrorLog(String message, String stackTrace, String threadName, String loggerName);
    void sendLogEntries();
    void stop();
}
