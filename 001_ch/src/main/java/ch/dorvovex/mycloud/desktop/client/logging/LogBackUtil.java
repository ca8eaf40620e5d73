/*
 * Renders the exception attached to a Logback event as text. The output is a line separator, a
 * "class: message" line for the top throwable, then one tab-indented line per stack frame with
 * packaging data appended. Only the outermost throwable is printed; causes and suppressed
 * exceptions are not followed.
 */
package ch.dorvovex.mycloud.desktop.client.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.CoreConstants;

/**
 * Helpers to render the stack trace of a logging event in Logback's text format.
 */
public final class LogBackUtil {

    private LogBackUtil() {
    }

    public static boolean isError(ILoggingEvent eventObject) {
        // True only for exactly the ERROR level.
        return eventObject.getLevel().equals(Level.ERROR);
    }

    private static String getExceptionInfo(IThrowableProxy throwableProxy) {
        String className = throwableProxy.getClassName();
        String message = throwableProxy.getMessage();
        // When the message is null, only the class name is printed, with no trailing colon.
        return (message != null) ? (className + ": " + message) : className;
    }

    private static String fullDump(StackTraceElementProxy[] stackTraceElementProxyArray) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElementProxy step : stackTraceElementProxyArray) {
            builder.append(CoreConstants.LINE_SEPARATOR);
            String string = step.toString();
            builder.append('\t').append(string);
            // Appends the frame's packaging data, if the proxy has any, after the frame text.
            ThrowableProxyUtil.subjoinPackagingData(builder, step);
        }
        return builder.toString();
    }

    public static String getStackTrace(ILoggingEvent eventObject) {
        if (eventObject.getThrowableProxy() != null) {
            String stackTrace = CoreConstants.LINE_SEPARATOR;

            // print the initial exception
            stackTrace += getExceptionInfo(eventObject.getThrowableProxy());
            stackTrace += fullDump(eventObject.getThrowableProxy().getStackTraceElementProxyArray());

            return stackTrace;
        }
        // Events without a throwable yield the empty string, so callers can concatenate the result
        // unconditionally.
        return "";
    }
}
