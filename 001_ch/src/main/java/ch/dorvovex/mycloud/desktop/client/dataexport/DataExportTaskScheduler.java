/*
 * Runs the export downloads. processAll repeatedly takes items from the static queue and starts
 * each one on its own daemon thread, which calls the file event handler. runningTasks tracks
 * in-flight items, so at most 20 run at once and a new one starts only while their size sum is at
 * most 16 MB. The paused and interrupted flags are static volatile, so all instances share them
 * and worker and caller threads see their changes. stop closes the HTTP client and sets
 * interrupted, which makes the next loop step throw InterruptSyncException. init must run again to
 * clear both flags and build a client with the current bearer token.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.dataexport.helper.ExportBackendHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.engine.InterruptSyncException;
import ch.dorvovex.mycloud.desktop.client.event.sync.AbstractFileEvent;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataExportTaskScheduler {

    private static final Logger LOG = LoggerFactory.getLogger(DataExportTaskScheduler.class);

    private static final int PARALLEL_TRANSFER_COUNT_LIMIT = 20;
    /**
     * 16 * 1024 * 1024 = 16777216 bytes; the product still fits in int before it is widened to
     * long.
     */
    private static final long PARALLEL_TRANSFER_SUM_SIZE_LIMIT = 16 * 1024 * 1024; // 16 MB
    private final SettingsProvider settingsProvider;
    private final FileUtils fileUtils;
    private final ExportBackendHttpClientProvider exportBackendHttpClientProvider;
    private final AwaitUtils awaitUtils;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * A concurrent set, because worker threads remove entries while the loop thread adds to it and
     * streams over it.
     */
    private final Set<RemoteFileInfo> runningTasks;
    /**
     * Static and assigned in the constructor, so every instance reads the queue passed to the most
     * recently built one.
     */
    private static RemoteFileInfoQueue remoteFileInfoQueue;
    private static volatile boolean interrupted;
    private static volatile boolean paused;

    @Autowired
    public DataExportTaskScheduler(SettingsProvider settingsProvider, FileUtils fileUtils, ExportBackendHttpClientProvider exportBackendHttpClientProvider, AwaitUtils awaitUtils, ApplicationEventPublisher applicationEventPublisher, RemoteFileInfoQueue remoteFileInfoQueue) {

        this.settingsProvider = settingsProvider;
        this.fileUtils = fileUtils;
        this.exportBackendHttpClientProvider = exportBackendHttpClientProvider;
        this.awaitUtils = awaitUtils;
        this.applicationEventPublisher = applicationEventPublisher;
        this.runningTasks = ConcurrentHashMap.newKeySet();
        DataExportTaskScheduler.remoteFileInfoQueue = remoteFileInfoQueue;
    }

    /**
     * The token is read on each call, so the next run uses the current one; both flags are
     * cleared, so an earlier stop or pause no longer applies.
     */
    public void init() {
        Settings settings = settingsProvider.get();
        String bearerToken = settings.getBearerToken();
        exportBackendHttpClientProvider.init(bearerToken);
        interrupted = false;
        paused = false;
    }

    public void processAll(DataExportFileEventHandler fileEventHandler) {
        // The loop also continues when doRemoteFileToBeDownloaded only slept on a limit. It ends
        // when the queue reports empty, or on pause, and an interrupt ends it by exception.
        while (!paused && doRemoteFileToBeDownloaded(fileEventHandler, null)) {
            LOG.debug("task scheduler processAll ---  UnprocessedEvents: {} ", remoteFileInfoQueue.getNumberOfUnprocessedEvents());
        }

        // After a pause, running tasks are not awaited, so this returns while downloads may still
        // be in flight.
        if ((!paused)) {
            waitUntilTasksAreCompleted();
        }
    }

    public void restart(DataExportFileEventHandler fileEventHandler) {
        LOG.info("Restart task scheduler");

        paused = false;
        // Clears the queue's red state together with the pause flag, the reverse of what pause()
        // sets.
        remoteFileInfoQueue.setRedState(false);
        processAll(fileEventHandler);
    }

    public void retryNetworkFailures(DataExportFileEventHandler fileEventHandler, ArrayList<RemoteFileInfo> fileList) {

        LOG.info("retryNetworkFailures - - ");
        paused = false;
        remoteFileInfoQueue.setRedState(false);

        // Each file is retried once through the normal limit checks. While a limit is hit, the
        // loop waits so that the file is started once there is room.
        for (RemoteFileInfo fi : fileList) {
            while (!paused && !interrupted && isTransferLimitReached()) {
                awaitUtils.sleepShort();
            }
            // The return value is ignored; if a pause arrived during the wait, this file is not
            // started.
            doRemoteFileToBeDownloaded(fileEventHandler, fi);
        }

        if ((!paused)) {
            waitUntilTasksAreCompleted();
        }
    }

    /**
     * A close error is only logged, so the interrupted flag is set even if closing fails; a null
     * client is skipped.
     */
    public void stop() {
        CloseableHttpClient closableHttpClient = exportBackendHttpClientProvider.get();

        if (closableHttpClient != null) {
            try {
                closableHttpClient.close();
            } catch (IOException e) {
                LOG.info("Exception occurred during stop", e);
            }
        }

        interrupted = true;
    }

    /**
     * Returns true when the loop should go on (a task was submitted or it slept on a limit) and
     * false on pause or when the queue is used up.
     */
    private boolean doRemoteFileToBeDownloaded(DataExportFileEventHandler fileEventHandler, RemoteFileInfo fileRetry) {

        // Pause is checked before interrupt, so a paused scheduler returns false instead of
        // throwing, even after stop.
        if (paused) {
            return false;
        }

        if (interrupted) {
            LOG.info("Processing thread interrupted - RemoteFileCreated");
            throw new InterruptSyncException();
        }

        // No item is taken while a limit is hit. A retry file passed in would be skipped here,
        // which is why retryNetworkFailures waits for room first.
        if (isTransferLimitReached()) {
            awaitUtils.sleepShort();
            return true;
        }

        RemoteFileInfo fi = null;

        if (fileRetry != null) {

            fi = fileRetry;
            fi.retry();
        } else {

            // Checked again because another thread can set the flag after the first check.
            if (paused) {
                return false;
            }

            fi = remoteFileInfoQueue.getNextItem();

            if (fi != null) {
                LOG.debug("*** TASK_SCHEDULER *** UnprocessedEvents: {} getFileName {} ", remoteFileInfoQueue.getNumberOfUnprocessedEvents(), fi.getFileName());
            } else {
                LOG.debug("*** TASK_SCHEDULER *** fi is null -  UnprocessedEvents: {}  ", remoteFileInfoQueue.getNumberOfUnprocessedEvents());
            }

            // A null item from a queue that is not yet empty still returns true, so the loop asks
            // again; submitTask ignores the null.
            if (fi == null && remoteFileInfoQueue.isQueueEmpty()) {
                return false;
            }
        }

        submitTask(fileEventHandler, fi);
        return true;
    }

    /**
     * The size check runs only after the count check, so it reflects tasks already running. One
     * file over 16 MB may still start if the running sum is under the limit.
     */
    private boolean isTransferLimitReached() {
        boolean tooManyTasksRunning = runningTasks.size() >= PARALLEL_TRANSFER_COUNT_LIMIT;
        if (tooManyTasksRunning) {
            return true;
        }
        // For example, three running 6 MB files sum to 18 MB, which is over the limit; two sum to
        // 12 MB, so a 30 MB file may still start.
        long runningSumSize = runningTasks.stream().mapToLong(p -> p.getSize()).sum();
        return runningSumSize > PARALLEL_TRANSFER_SUM_SIZE_LIMIT;
    }

    private Set<RelativeSyncPath> getLockedPaths() {
        return runningTasks.stream()
                .map(RemoteFileInfo::getRelativePath)
                .collect(Collectors.toSet());
    }

    private void submitTask(DataExportFileEventHandler fileEventHandler, RemoteFileInfo remoteFileEvent) {

        if (remoteFileEvent == null) {
            return;
        }

        publishEngineIsBusy();

        try {
            // Added before the thread starts, so the limit check and waitUntilTasksAreCompleted
            // count it at once; the worker removes it in its finally block.
            runningTasks.add(remoteFileEvent);

            Settings settings = settingsProvider.get();
            String exportDirectory = settings.getExportDirectory();
            String threadName = exportDirectory + "-TskBgWorker";
            Thread thread = new Thread(() -> handleAndReAddIfFailed(fileEventHandler, remoteFileEvent), threadName);

            // Daemon threads do not keep the JVM alive at exit.
            thread.setDaemon(true);
            thread.start();

        } catch (Exception e) {

            LOG.warn(" submitTask Exception {} ", e.getMessage());
        }

    }

    /**
     * A failed handle is only logged here; this method does not put the item back on the queue.
     */
    private void handleAndReAddIfFailed(DataExportFileEventHandler fileEventHandler, RemoteFileInfo remoteFileEvent) {

        try {

            boolean processSucceeded = false;
            try {

                LOG.debug("PROCESS FILE   - UnprocessedEvents {}", remoteFileInfoQueue.getNumberOfUnprocessedEvents());
                processSucceeded = fileEventHandler.handle(remoteFileEvent);

            } finally {
                // Done in finally, so the item leaves the set even when handle throws; otherwise
                // the count limit and waitUntilTasksAreCompleted would keep counting it.
                runningTasks.remove(remoteFileEvent);
                if (!processSucceeded) {
                    LOG.warn("processSucceeded false: {}  alreadyRetry: {}", remoteFileEvent.getFileName(), remoteFileEvent.alreadyRetry());
                }
            }

        } catch (SyncDirectoryNotFoundException e) {
            LOG.warn("SyncDirectory disappeared during RemoteFileEvent processing: {}", remoteFileEvent, e);
        }
    }

    public synchronized void reAddWithRetry(RemoteFileEvent remoteFileEvent) {

    }

    public synchronized void reAdd(RemoteFileInfo remoteFileEvent) {
        LOG.debug("External hint to re-add event: {}", remoteFileEvent);
        // Delegates to the queue's priority re-add; the synchronized modifier serializes only
        // calls made on this instance.
        remoteFileInfoQueue.reAddPriorityPartialContent(remoteFileEvent);
    }

    private long getSize(AbstractFileEvent abstractFileEvent) {
        abstractFileEvent.getFileEventType();
        boolean isDirectory = abstractFileEvent.getRelativePath().isDirectory();
        if (isDirectory) {
            return 0;
        }
        return abstractFileEvent.getSize();
    }

    /**
     * Polls with short sleeps and no timeout; it returns only once every worker has removed its
     * item.
     */
    private void waitUntilTasksAreCompleted() {
        while (!runningTasks.isEmpty()) {
            awaitUtils.sleepShort();
        }
        LOG.info(" exit waitUntilTasksAreCompleted()");
    }

    /**
     * For a directory, any running item below it matches through isChildOf; for a file, only an
     * equal path matches.
     */
    public boolean hasRunningTask(RelativeSyncPath relativePath) {
        if (relativePath.isDirectory()) {
            return runningTasks.stream().anyMatch(afe -> afe.getRelativePath().isChildOf(relativePath));
        }
        return runningTasks.stream().anyMatch(afe -> afe.getRelativePath().equals(relativePath));
    }

    /**
     * Only logs the count of unprocessed items.
     */
    private void publishEngineIsBusy() {
        int numberOfUnprocessedEvents = getNumberOfUnprocessedEvents();
        LOG.debug("Engine is busy, number of unprocessed events: {}", numberOfUnprocessedEvents);
    }

    public int getNumberOfUnprocessedEvents() {
        return remoteFileInfoQueue.getNumberOfUnprocessedEvents();
    }

    public int getPercentageOfCompletedEvents() {
        return remoteFileInfoQueue.getPercentageOfCompletedEvents();
    }

    public boolean hasRemoteEventsNext() {
        return remoteFileInfoQueue.hasNext();
    }

    public long getEventsTotalAtStartTime() {
        return remoteFileInfoQueue.getEventsTotalAtStartTime();
    }

    public void clearUnprocessedEvents() {
        remoteFileInfoQueue.clearQueueRemoteFile();
    }

    /**
     * Running downloads continue; the loop stops at its next flag check and does not wait for
     * them.
     */
    public void pause() {

        LOG.info("pause() , number of unprocessed events: {}", remoteFileInfoQueue.getNumberOfUnprocessedEvents());
        paused = true;
        remoteFileInfoQueue.setRedState(true);
    }
}
