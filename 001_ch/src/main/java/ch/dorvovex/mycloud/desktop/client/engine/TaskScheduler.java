package ch.dorvovex.mycloud.desktop.client.engine;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.sync.AbstractFileEvent;
import ch.dorvovex.mycloud.desktop.client.event.sync.FileEventType;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.httpclient.DesktopBackendHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteReaderService;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskScheduler {

    private static final Logger LOG = LoggerFactory.getLogger(TaskScheduler.class);

    private static final int PARALLEL_TRANSFER_COUNT_LIMIT = 20;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes. The long literal keeps the product in long.
     */
    private static final long PARALLEL_TRANSFER_SUM_SIZE_LIMIT = 16 * 1024L * 1024L; //  16M

    private final SettingsProvider settingsProvider;
    private final RemoteReaderService remoteReaderService;
    private final LocalReaderService localReaderService;
    private final FileUtils fileUtils;
    private final DesktopBackendHttpClientProvider desktopBackendHttpClientProvider;
    private final AwaitUtils awaitUtils;
    private final ApplicationEventPublisher applicationEventPublisher;

    private final Set<AbstractFileEvent> runningTasks;

    /**
     * stop sets this from another thread, and volatile makes the scheduling loop see the change on
     * its next step.
     */
    private volatile boolean interrupted;

    @Autowired
    public TaskScheduler(
            SettingsProvider settingsProvider,
            RemoteReaderService remoteReaderService,
            LocalReaderService localReaderService,
            FileUtils fileUtils,
            DesktopBackendHttpClientProvider desktopBackendHttpClientProvider,
            AwaitUtils awaitUtils,
            ApplicationEventPublisher applicationEventPublisher
    ) {
        this.settingsProvider = settingsProvider;
        this.remoteReaderService = remoteReaderService;
        this.localReaderService = localReaderService;
        this.fileUtils = fileUtils;
        this.desktopBackendHttpClientProvider = desktopBackendHttpClientProvider;
        this.awaitUtils = awaitUtils;
        this.applicationEventPublisher = applicationEventPublisher;
        // Worker threads remove entries while the scheduling thread adds entries and streams over
        // them, so a concurrent set is needed. Events that are equal count once.
        this.runningTasks = ConcurrentHashMap.newKeySet();
    }

    /**
     * This resets interrupted, so the scheduler can run again after stop. The HTTP client is
     * rebuilt with the current bearer token before any task is submitted.
     */
    public void init() {
        Settings settings = settingsProvider.get();
        String bearerToken = settings.getBearerToken();
        desktopBackendHttpClientProvider.init(bearerToken);

        this.interrupted = false;
    }

    public void processAll(FileEventHandler fileEventHandler) {
        while (doRemoteFileDeleted(fileEventHandler)) {
            // do tasks and repeat
        }
        while (doRemoteFileCreated(fileEventHandler)) {
            // do tasks and repeat
        }
        while (doLocalFileDeleted(fileEventHandler)) {
            // do tasks and repeat
        }
        while (doLocalFileCreated(fileEventHandler)) {
            // do tasks and repeat
        }
        waitUntilTasksAreCompleted();
    }

    /**
     * The client is closed before the flag is set, so requests from running workers fail instead
     * of continuing. processAll only notices the flag on its next step.
     */
    public void stop() {
        CloseableHttpClient closableHttpClient = desktopBackendHttpClientProvider.get();
        if (closableHttpClient != null) {
            try {
                closableHttpClient.close();
            } catch (IOException e) {
                LOG.info("Exception occurred during stop", e);
            }
        }
        this.interrupted = true;
    }

    @SuppressWarnings("checkstyle:NeedBraces")
    private boolean doRemoteFileDeleted(FileEventHandler fileEventHandler) {
        // Throwing ends processAll at once, including the final wait. Worker threads already
        // started keep running.
        if (interrupted) {
            LOG.info("Processing thread interrupted - RemoteFileDeleted");
            throw new InterruptSyncException();
        }
        // too many tasks running
        boolean tooManyTasksRunning = runningTasks.size() >= PARALLEL_TRANSFER_COUNT_LIMIT;
        if (tooManyTasksRunning) {
            awaitUtils.sleepShort();
            return true;
        }

        // if there is one non remote deleted event running, wait for others to finish
        boolean hasNonRemoteDeletedEventRunning = runningTasks.stream()
                .anyMatch(rt -> rt.getFileEventType() != FileEventType.REMOTE_DELETED);
        // Returning false moves processAll to the next phase. Because of the drain rule at
        // processAll, a running task of another kind is not expected here.
        if (hasNonRemoteDeletedEventRunning) {
            return false;
        }

        // lock the paths of all running tasks
        Set<RelativeSyncPath> lockedPaths = getLockedPaths();

        // take next not postponed remote deleted event from queue
        Optional<RemoteFileEvent> nextOptionalNotPostponedRemoteDeletedEvent
                = remoteReaderService.getNextNotPostponedDeleted(lockedPaths);

        // if queue is empty, wait short
        if (nextOptionalNotPostponedRemoteDeletedEvent.isEmpty()) {
            awaitUtils.sleepShort();
            return !runningTasks.isEmpty();
        }

        RemoteFileEvent remoteFileEvent = nextOptionalNotPostponedRemoteDeletedEvent.get();

        // remove event from queue and process the remoteFileEvent
        remoteReaderService.removeDeleted(remoteFileEvent);
        submitTask(fileEventHandler, remoteFileEvent);
        return true;
    }

    @SuppressWarnings("checkstyle:NeedBraces")
    private boolean doRemoteFileCreated(FileEventHandler fileEventHandler) {
        if (interrupted) {
            LOG.info("Processing thread interrupted - RemoteFileCreated");
            throw new InterruptSyncException();
        }
        // too many tasks running
        boolean tooManyTasksRunning = runningTasks.size() >= PARALLEL_TRANSFER_COUNT_LIMIT;
        if (tooManyTasksRunning) {
            awaitUtils.sleepShort();
            return true;
        }

        // sum(size) of all running tasks is too big
        long runningSumSize = runningTasks.stream().mapToLong(this::getSize).sum();
        boolean sumSizeTooBig = runningSumSize > PARALLEL_TRANSFER_SUM_SIZE_LIMIT;
        if (sumSizeTooBig) {
            awaitUtils.sleepShort();
            return true;
        }

        // if there is one non remote created event running, wait for others to finish
        boolean hasNonRemoteCreatedEventRunning = runningTasks.stream()
                .anyMatch(rt -> rt.getFileEventType() != FileEventType.REMOTE_CREATED);
        if (hasNonRemoteCreatedEventRunning) {
            return false;
        }

        // if queue has unprocessed remote deleted event, wait for others to finish
        boolean hasUnprocessedRemoteDeletedEvent = remoteReaderService.hasNotPostponedDeleted();
        // Creates wait while deletes that are not postponed are still queued. Returning whether
        // tasks are running keeps this phase polling until the running creates finish, and then
        // yields so the pending deletes are handled first on a later processAll call.
        if (hasUnprocessedRemoteDeletedEvent) {
            return !runningTasks.isEmpty();
        }

        // lock the paths of all running tasks
        Set<RelativeSyncPath> lockedPaths = getLockedPaths();

        // take next not postponed remote created event from queue
        Optional<RemoteFileEvent> nextOptionalNotPostponedRemoteCreatedEvent
                = remoteReaderService.getNextNotPostponedCreated(lockedPaths);

        // if queue doesnt have remote created event
        // - wait short
        // - continue if there are others running
        boolean hasNotPostponedRemoteCreatedEvent = nextOptionalNotPostponedRemoteCreatedEvent.isPresent();
        if (!hasNotPostponedRemoteCreatedEvent) {
            awaitUtils.sleepShort();
            return !runningTasks.isEmpty();
        }

        RemoteFileEvent remoteFileEvent = nextOptionalNotPostponedRemoteCreatedEvent.get();

        // remove event from queue and process the remoteFileEvent
        remoteReaderService.removeCreated(remoteFileEvent);
        submitTask(fileEventHandler, remoteFileEvent);
        return true;
    }

    @SuppressWarnings("checkstyle:NeedBraces")
    private boolean doLocalFileDeleted(FileEventHandler fileEventHandler) {
        if (interrupted) {
            LOG.info("Processing thread interrupted - LocalFileDeleted");
            throw new InterruptSyncException();
        }
        // too many tasks running
        boolean tooManyTasksRunning = runningTasks.size() >= PARALLEL_TRANSFER_COUNT_LIMIT;
        if (tooManyTasksRunning) {
            awaitUtils.sleepShort();
            return true;
        }

        // if there is one non local deleted event running, wait for others to finish
        boolean hasNonLocalDeletedEventRunning = runningTasks.stream()
                .anyMatch(rt -> rt.getFileEventType() != FileEventType.LOCAL_DELETED);
        if (hasNonLocalDeletedEventRunning) {
            return false;
        }

        // if a remote event is still unprocessed (deleted or create), wait for others to finish
        boolean hasUnprocessedRemoteEvent = remoteReaderService.hasNotPostponedDeleted()
                || remoteReaderService.hasNotPostponedCreated();
        if (hasUnprocessedRemoteEvent) {
            return !runningTasks.isEmpty();
        }

        // lock the paths of all running tasks
        Set<RelativeSyncPath> lockedPaths = getLockedPaths();

        // take next not postponed local deleted event from queue
        Optional<LocalFileEvent> nextOptionalNotPostponedLocalDeletedEvent
                = localReaderService.getNextNotPostponedDeleted(lockedPaths);

        // if queue doesnt have local deleted event
        // - wait short
        // - continue if there are others running
        boolean hasNotPostponedLocalDeletedEvent = nextOptionalNotPostponedLocalDeletedEvent.isPresent();
        if (!hasNotPostponedLocalDeletedEvent) {
            awaitUtils.sleepShort();
            return !runningTasks.isEmpty();
        }

        LocalFileEvent localFileEvent = nextOptionalNotPostponedLocalDeletedEvent.get();

        // if a local deleted event with the same file name is already running, wait for others to finish
        boolean hasDeleteWithSameFileNameAlreadyRunning = runningTasks.stream()
                .filter(rt -> rt.getFileEventType() == FileEventType.LOCAL_DELETED)
                .anyMatch(rt -> rt.getRelativePath().getName().equals(localFileEvent.getRelativePath().getName()));
        if (hasDeleteWithSameFileNameAlreadyRunning) {
            return false;
        }

        // remove event from queue and process the LocalDeletedEvent
        localReaderService.removeDeleted(localFileEvent);
        submitTask(fileEventHandler, localFileEvent);
        return true;
    }

    @SuppressWarnings("checkstyle:NeedBraces")
    private boolean doLocalFileCreated(FileEventHandler fileEventHandler) {
        if (interrupted) {
            LOG.info("Processing thread interrupted - LocalFileCreated");
            throw new InterruptSyncException();
        }

        // too many tasks running
        boolean tooManyTasksRunning = runningTasks.size() >= PARALLEL_TRANSFER_COUNT_LIMIT;
        if (tooManyTasksRunning) {
            awaitUtils.sleepShort();
            return true;
        }

        // sum(size) of all running tasks is too big
        long runningSumSize = runningTasks.stream().mapToLong(this::getSize).sum();
        boolean sumSizeTooBig = runningSumSize > PARALLEL_TRANSFER_SUM_SIZE_LIMIT;
        if (sumSizeTooBig) {
            awaitUtils.sleepShort();
            return true;
        }

        // if there is one non local created event running, wait for others to finish
        boolean hasNonLocalCreatedEventRunning = runningTasks.stream()
                .anyMatch(rt -> rt.getFileEventType() != FileEventType.LOCAL_CREATED);
        if (hasNonLocalCreatedEventRunning) {
            return false;
        }

        // if a remote event is still unprocessed (deleted or create), wait for others to finish
        boolean hasUnprocessedRemoteEvent = remoteReaderService.hasNotPostponedDeleted()
                || remoteReaderService.hasNotPostponedCreated();
        if (hasUnprocessedRemoteEvent) {
            return !runningTasks.isEmpty();
        }

        // if a local deleted event is still unprocessed, wait for others to finish
        boolean hasUnprocessedLocalDeletedEvent = localReaderService.hasNotPostponedDeleted();
        if (hasUnprocessedLocalDeletedEvent) {
            return !runningTasks.isEmpty();
        }

        // lock the paths of all running tasks
        Set<RelativeSyncPath> lockedPaths = getLockedPaths();

        // take next not postponed local created event from queue
        Optional<LocalFileEvent> nextOptionalNotPostponedLocalCreatedEvent
                = localReaderService.getNextNotPostponedCreated(lockedPaths);

        // if queue doesnt have local created event
        // - wait short
        // - continue if there are others running
        boolean hasNotPostponedLocalCreatedEvent = nextOptionalNotPostponedLocalCreatedEvent.isPresent();
        if (!hasNotPostponedLocalCreatedEvent) {
            awaitUtils.sleepShort();
            return !runningTasks.isEmpty();
        }

        LocalFileEvent localFileEvent = nextOptionalNotPostponedLocalCreatedEvent.get();

        // remove event from queue and process the LocalFileEvent
        localReaderService.removeCreated(localFileEvent);
        submitTask(fileEventHandler, localFileEvent);
        return true;
    }

    private Set<RelativeSyncPath> getLockedPaths() {
        return runningTasks.stream()
                .map(AbstractFileEvent::getRelativePath)
                .collect(Collectors.toSet());
    }

    private void submitTask(FileEventHandler fileEventHandler, RemoteFileEvent remoteFileEvent) {
        // The busy event goes out before the task is added, so the unprocessed count it reports is
        // taken after the event has left its queue.
        publishEngineIsBusy();
        // add event to set of running tasks
        runningTasks.add(remoteFileEvent);

        Settings settings = settingsProvider.get();
        String syncDirectory = settings.getSyncDirectory();
        // All workers share one name built from the sync directory, so log lines show the folder
        // but not the task.
        String threadName = syncDirectory + "-TskBgWorker";

        // create thread running task
        Thread thread = new Thread(() -> handleAndReAddIfFailed(fileEventHandler, remoteFileEvent), threadName);
        // Daemon workers do not keep the JVM alive, so a transfer can be cut off at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    private void submitTask(FileEventHandler fileEventHandler, LocalFileEvent localFileEvent) {
        publishEngineIsBusy();
        // add event to set of running tasks
        runningTasks.add(localFileEvent);

        Settings settings = settingsProvider.get();
        String syncDirectory = settings.getSyncDirectory();
        String threadName = syncDirectory + "-TskBgWorker";

        // create thread running task
        Thread thread = new Thread(() -> handleAndReAddIfFailed(fileEventHandler, localFileEvent), threadName);
        thread.setDaemon(true);
        thread.start();
    }

    private void handleAndReAddIfFailed(FileEventHandler fileEventHandler, RemoteFileEvent remoteFileEvent) {
        try {
            boolean processSucceeded = false;
            try {
                processSucceeded = fileEventHandler.handle(remoteFileEvent);
            } finally {
                // remove event from set of running tasks
                runningTasks.remove(remoteFileEvent);
                // if task failed, re add remote file event to queue
                if (!processSucceeded) {
                    // Remote failures go through reAddWithRetry, while local failures go through
                    // reAdd.
                    remoteReaderService.reAddWithRetry(remoteFileEvent);
                }
            }
        } catch (SyncDirectoryNotFoundException e) {
            LOG.warn("SyncDirectory disappeared during RemoteFileEvent processing: {}", remoteFileEvent, e);
            applicationEventPublisher.publishSyncDirectoryNotFoundEvent(e);
        }
    }

    private void handleAndReAddIfFailed(FileEventHandler fileEventHandler, LocalFileEvent localFileEvent) {
        try {
            boolean processSucceeded = false;
            try {
                processSucceeded = fileEventHandler.handle(localFileEvent);
            } finally {
                // remove event from set of running tasks
                runningTasks.remove(localFileEvent);
                // if task failed, re add local file event to queue
                if (!processSucceeded) {
                    localReaderService.reAdd(localFileEvent);
                }
            }
        } catch (SyncDirectoryNotFoundException e) {
            LOG.warn("SyncDirectory disappeared during LocalFileEvent processing: {}", localFileEvent, e);
            applicationEventPublisher.publishSyncDirectoryNotFoundEvent(e);
        }
    }

    /**
     * A local create is measured from disk on every check, so its size follows the current file
     * length. A missing file or a directory counts as 0, and every other event type counts as 0.
     */
    private long getSize(AbstractFileEvent abstractFileEvent) {
        FileEventType fileEventType = abstractFileEvent.getFileEventType();
        if (fileEventType == FileEventType.LOCAL_CREATED) {
            // this case this is only possible for the LocalFileCreatedEvent
            RelativeSyncPath relativePath = abstractFileEvent.getRelativePath();
            FileStore fileStore = abstractFileEvent.getFileStore();
            AbsoluteSyncPath syncFolder = fileStore.getRootDirectory();
            AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(syncFolder, relativePath);
            boolean exist = fileUtils.existsOnSystem(absolutePath);
            if (!exist) {
                return 0L;
            }
            boolean isDirectory = absolutePath.isDirectory();
            if (isDirectory) {
                return 0L;
            }
            return fileUtils.readFileLength(absolutePath);
        }
        if (fileEventType == FileEventType.REMOTE_CREATED) {
            boolean isDirectory = abstractFileEvent.getRelativePath().isDirectory();
            if (isDirectory) {
                return 0L;
            }
            // A remote create uses the size carried by the event, and a directory counts as 0.
            return abstractFileEvent.getSize();
        }
        return 0L;
    }

    /**
     * processAll returns only after every started task has removed itself. This polls with no
     * upper bound on time.
     */
    private void waitUntilTasksAreCompleted() {
        while (!runningTasks.isEmpty()) {
            awaitUtils.sleepShort();
        }
    }

    public int getNumberOfRunningRemoteEvents() {
        // The stream count is a long and is cast to int, which is safe because runningTasks is
        // capped near PARALLEL_TRANSFER_COUNT_LIMIT.
        return (int) runningTasks.stream()
                .filter(afe -> afe.getFileEventType() == FileEventType.REMOTE_CREATED || afe.getFileEventType() == FileEventType.REMOTE_DELETED)
                .count();
    }

    public int getNumberOfRunningLocalEvents() {
        return (int) runningTasks.stream()
                .filter(afe -> afe.getFileEventType() == FileEventType.LOCAL_CREATED || afe.getFileEventType() == FileEventType.LOCAL_DELETED)
                .count();
    }

    /**
     * For a directory, any running task on a path inside it counts as running. For a file, only an
     * equal path counts.
     */
    public boolean hasRunningTask(RelativeSyncPath relativePath) {
        if (relativePath.isDirectory()) {
            return runningTasks.stream()
                    .anyMatch(afe -> afe.getRelativePath().isChildOf(relativePath));
        }
        return runningTasks.stream()
                .anyMatch(afe -> afe.getRelativePath().equals(relativePath));
    }

    private void publishEngineIsBusy() {
        int numberOfUnprocessedEvents = getNumberOfUnprocessedEvents();
        LOG.debug("Engine is busy, number of unprocessed events: {}", numberOfUnprocessedEvents);
        applicationEventPublisher.publishEngineBusyEvent(getNumberOfUnprocessedEvents());
    }

    private int getNumberOfUnprocessedEvents() {
        int numberOfUnprocessedRemoteEvents = remoteReaderService.getNumberOfUnprocessedEvents();
        int numberOfUnprocessedLocalEvents = localReaderService.getNumberOfUnprocessedEvents();
        return numberOfUnprocessedRemoteEvents + numberOfUnprocessedLocalEvents;
    }
}
