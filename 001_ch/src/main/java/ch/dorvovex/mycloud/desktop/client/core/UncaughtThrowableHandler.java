/*
 * Installs a process-wide handler for exceptions that escape any thread without a handler of its
 * own. The handler first logs extra diagnostics for out-of-memory errors and invalid paths, then
 * turns the throwable into one of three application events: sync directory not found, unauthorized
 * user, or a generic uncaught throwable. Nothing is rethrown; the failing thread still ends after
 * the handler returns.
 */
package ch.dorvovex.mycloud.desktop.client.core;

import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.exception.UnauthorizedUserException;

import java.nio.file.InvalidPathException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UncaughtThrowableHandler {

    private static final Logger LOG = LoggerFactory.getLogger(UncaughtThrowableHandler.class);
    private final ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public UncaughtThrowableHandler(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Replaces any previously installed default handler; threads that set their own handler do not
     * reach it.
     */
    public void init() {
        Thread.setDefaultUncaughtExceptionHandler(handleUncaughtExceptions());
    }

    private Thread.UncaughtExceptionHandler handleUncaughtExceptions() {
        return (thread, throwable) -> {

            // additional diagnostics for OutOfMemoryError
            extraLoggingForOutOfMemory(throwable);

            // additional diagnostics for InvalidPathException
            extraLoggingForMyCloudDev7849(throwable);

            // Checked in order; a throwable matching neither type, Errors included, falls through
            // to the generic uncaught-throwable event.
            if (throwable instanceof SyncDirectoryNotFoundException) {
                LOG.warn("SyncDirectory was not found", throwable);
                applicationEventPublisher.publishSyncDirectoryNotFoundEvent((Exception) throwable);
            } else if (throwable instanceof UnauthorizedUserException) {
                LOG.error("User session was invalidated", throwable);
                applicationEventPublisher.publishUnauthorizedUserEvent((UnauthorizedUserException) throwable);
            } else {
                LOG.error("Uncaught exception from thread: {}, throwable", thread, throwable);
                applicationEventPublisher.publishUncaughtThrowableEvent(throwable);
            }
        };
    }

    private void extraLoggingForOutOfMemory(Throwable throwable) {
        if (throwable instanceof OutOfMemoryError) {
            LOG.info("Throwable", throwable);
            LOG.info("Number of threads: {}", Thread.getAllStackTraces().size());
            // byteCountToDisplaySize rounds down to whole units, e.g. 1,610,612,736 bytes (1.5 GB)
            // is shown as "1 GB".
            LOG.info("Total memory currently in use by the JVM: {}", FileUtils.byteCountToDisplaySize(Runtime.getRuntime().totalMemory()));
            LOG.info("Total amount of free memory available to the JVM: {}", FileUtils.byteCountToDisplaySize(Runtime.getRuntime().freeMemory()));
            LOG.info("Maximum amount of memory the JVM will attempt to use: {}", FileUtils.byteCountToDisplaySize(Runtime.getRuntime().maxMemory()));

            printThreadInfo();
        }
    }

    private void extraLoggingForMyCloudDev7849(Throwable throwable) {
        if (throwable instanceof InvalidPathException) {
            // Logs each UTF-16 code unit of the message as a decimal number so characters that
            // print invisibly or ambiguously can be identified, e.g. message "a:b" logs "97, 58,
            // 98, " with a trailing separator; a null message logs an empty string.
            String message = throwable.getMessage();
            StringBuilder sb = new StringBuilder();

            if (message != null) {
                message.chars().forEach(c -> sb.append(c).append(", "));
            }

            String charCodesString = sb.toString();
            LOG.info("Illegal char somewhere: {}", charCodesString);
        }
    }

    /**
     * Logs every live thread followed by its stack frames, one line per frame indented by two
     * spaces, which can produce a large amount of log output when many threads are alive.
     */
    private void printThreadInfo() {
        Map<Thread, StackTraceElement[]> threadsAndStacks = Thread.getAllStackTraces();
        LOG.info("Number of threads: {}", threadsAndStacks.keySet().size());
        for (Map.Entry<Thread, StackTraceElement[]> threadAndStack : threadsAndStacks.entrySet()) {
            LOG.info(threadAndStack.getKey().toString());
            for (StackTraceElement stackTraceElement : threadAndStack.getValue()) {
                LOG.info("  " + stackTraceElement);
            }
        }
    }
}
