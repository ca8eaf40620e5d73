/*
 * Polls the server for remote file events and queues them for consumers. run() is a loop that
 * queries only when the dirty flag is set, turns each server entry into a created or deleted
 * RemoteFileEvent, and adds it through add(). add() drops events that remoteKnownState reports as
 * known or outdated, and delete events for non-sync file stores. Created and deleted events wait
 * in two sorted sets, guarded by this object's monitor. Consumers take events with the
 * getNextNotPostponed methods, which skip postponed events and locked paths, and then call
 * removeCreated/removeDeleted or reAdd. A Status state machine, checked by
 * Status.isNewStatusValid, controls when the loop runs and when hasNext reports work.
 */
package ch.dorvovex.mycloud.desktop.client.remote.reader;

import ch.dorvovex.mycloud.desktop.client.api.GetActiveEventsResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetAllEventsResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetAllEventsStreamResponse;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.sync.EventSource;
import ch.dorvovex.mycloud.desktop.client.event.sync.FileEventType;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.exception.UnauthorizedUserException;
import ch.dorvovex.mycloud.desktop.client.filestore.ConvertedFileStoreAndRelativePath;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.filters.FileDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.IgnoredFileFileFilter;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.remote.reader.comparator.RemoteFileEventFirstPathLengthComparator;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.file.FileAttributes;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RemoteReaderService implements Runnable, EventSource<RemoteFileEvent> {
    /**
     * A zero "after" value. run() subtracts no overlap from zero and logs the first such query as
     * "Only active".
     */
    public static final long FROM_BEGINNING_OF_TIME = 0;
    private static final Logger LOG = LoggerFactory.getLogger(RemoteReaderService.class);
    /**
     * Subtracted, in milliseconds, from a non-zero query start so events near the boundary are
     * fetched again; e.g. after 90000 becomes 30000, and after 30000 becomes max(0, -30000) = 0.
     * Events fetched again go through add(), which skips those remoteKnownState already knows.
     */
    private static final long QUERY_WITH_OVERLAP_NOT_TO_MISS_EVENTS = 1000 * 60; // 1 minute
    private final FileStoreFactory fileStoreFactory;
    private final RemoteRestQueryService remoteRestQueryService;
    private final RemoteKnownState remoteKnownState;
    private final SettingsProvider settingsProvider;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final AwaitUtils awaitUtils;

    private final IgnoredFileFileFilter ignoredFileFileFilter;
    /**
     * Pause passed to awaitUtils.sleep after a failed query, and after a query during which
     * markDirty() was called.
     */
    private final long waitBeforeNextQuery;
    private final RuntimeClientSettings runtimeClientSettings;

    /**
     * TreeSet membership, duplicate detection and removal go by the comparator rather than equals.
     * Every access runs while holding this object's monitor.
     */
    private final SortedSet<RemoteFileEvent> createdEvents = new TreeSet<>(new RemoteFileEventFirstPathLengthComparator());
    /**
     * The deleted set uses the reverse of the created set's ordering, so getNext walks deletions
     * in the opposite path-length order.
     */
    private final SortedSet<RemoteFileEvent> deletedEvents = new TreeSet<>(
            new RemoteFileEventFirstPathLengthComparator().reversed());
    /**
     * Starts as NOT_INITIALIZED, which isInterrupted() treats as stopped; run() moves it to BUSY.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(Status.NOT_INITIALIZED);
    // This is reset for each query before connecting to the server and set again via markDirty().
    // This is checked if the reader needs to wait before doing the next query or it can go for it immediately.
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    /**
     * Reset to 0 by each run(); once it is above 0, the query start comes from lastSuccessfulAfter
     * instead of the settings.
     */
    private final AtomicLong numberOfSuccessfullyCompletedQueries = new AtomicLong();
    /**
     * Volatile because the run thread writes it and getLastSuccessfulAfter() may read it from
     * other threads. It holds the highest lastUploadDateTime of the last non-empty batch, or the
     * "after" used when the batch was empty.
     */
    private volatile long lastSuccessfulAfter = 0;

    @Autowired
    public RemoteReaderService(FileStoreFactory fileStoreFactory,
                               RemoteRestQueryService remoteRestQueryService,
                               RemoteKnownState remoteKnownState,
                               SettingsProvider settingsProvider,
                               ApplicationEventPublisher applicationEventPublisher,
                               AwaitUtils awaitUtils,
                               IgnoredFileFileFilter ignoredFileFileFilter,
                               @Value("${remote.reader.wait.before.next.query}") long waitBeforeNextQuery,
                               RuntimeClientSettings runtimeClientSettings) {
        this.fileStoreFactory = fileStoreFactory;
        this.remoteRestQueryService = remoteRestQueryService;
        this.remoteKnownState = remoteKnownState;
        this.settingsProvider = settingsProvider;
        this.applicationEventPublisher = applicationEventPublisher;
        this.awaitUtils = awaitUtils;
        this.ignoredFileFileFilter = ignoredFileFileFilter;
        this.waitBeforeNextQuery = waitBeforeNextQuery;
        this.runtimeClientSettings = runtimeClientSettings;
    }

    /**
     * Runs every 3,600,000 ms (one hour), starting 20 minutes after startup. It is synchronized so
     * the sets cannot change while they are streamed.
     */
    @Scheduled(fixedDelay = 1000 * 60 * 60, initialDelay = 1000 * 60 * 20)
    public synchronized void logStatePeriodically() {
        // limit(5) takes the first five in set order, but toSet does not keep that order in the
        // log output.
        Set<RemoteFileEvent> someUnprocessedCreatedEvents = createdEvents.stream().limit(5).collect(Collectors.toSet());
        Set<RemoteFileEvent> someUnprocessedDeletedEvents = deletedEvents.stream().limit(5).collect(Collectors.toSet());

        LOG.info("Unprocessed remote created event(s). Count: {}, some of them: {}", createdEvents.size(),
                someUnprocessedCreatedEvents);
        LOG.info("Unprocessed remote deleted event(s). Count: {}, some of them: {}", deletedEvents.size(),
                someUnprocessedDeletedEvents);
    }

    @Override
    public void run() {
        // Drops events left over from an earlier run before the status goes to BUSY.
        synchronized (this) {
            createdEvents.clear();
            deletedEvents.clear();
        }

        // Takes effect only from NOT_INITIALIZED, IDLE, PAUSED or STOPPED. From STOPPING it is
        // rejected, isInterrupted() stays true and the loop ends at once.
        setStatus(Status.BUSY);
        markDirty(); // Query the server immediately on start
        // Resetting makes the first query of this run start again from the settings value.
        numberOfSuccessfullyCompletedQueries.set(0);
        try {
            LOG.info("RemoteReaderService is running");
            // Loops until the status becomes NOT_INITIALIZED, STOPPING or STOPPED, e.g. after
            // stop().
            while (!isInterrupted()) {
                boolean isDirty = dirty.get();

                // In order to avoid endless loop without waiting, the dirty flag is handled here, not in clients of this service.
                // This also resets the state from idle.
                if (isDirty) {
                    // The flag is cleared before the query, so a markDirty() arriving during the
                    // query leaves it true and causes the wait and re-query below. The IDLE to
                    // BUSY move happens only if the current status is IDLE.
                    boolean stateChange = dirty.getAndSet(false);
                    if (stateChange) {
                        setStatus(Status.IDLE, Status.BUSY);
                    }
                } else {
                    // With nothing requested, BUSY becomes IDLE, which lets hasNext() return false
                    // once both sets are empty. The loop then sleeps briefly and checks the flag
                    // again.
                    setStatus(Status.BUSY, Status.IDLE);
                    awaitUtils.sleepShort();
                    continue;
                }

                long after;
                // Until the first successful query is done, the query starts from the last fully synced upload time
                // stored in the settings; afterwards from the last successful query.
                if (!isFirstHistoryQueryDone()) {
                    Settings settings = settingsProvider.get();
                    long lastFullySyncedUploadDateTime = settings.getLastFullySyncedUploadDateTime();
                    // Negative settings values are clamped; e.g. -5 gives 0, which skips the
                    // overlap below.
                    after = Math.max(0, lastFullySyncedUploadDateTime);
                } else {
                    after = Math.max(0, lastSuccessfulAfter);
                }
                if (after != 0) {
                    after = Math.max(0, after - QUERY_WITH_OVERLAP_NOT_TO_MISS_EVENTS);
                }

                Optional<List<RemoteFileEvent>> optionalRemoteFileEvents;
                optionalRemoteFileEvents = getAllEvents(after);
                // A failed query leaves the counter and lastSuccessfulAfter untouched, so the
                // retry uses the same start. The sleep predicate lets stop() end the wait early.
                if (optionalRemoteFileEvents.isEmpty()) {
                    dirty.set(true); // Retry after waiting
                    awaitUtils.sleep(waitBeforeNextQuery, () -> !isInterrupted());
                    continue;
                }
                // Not filtered out, just already processed or outdated ones
                List<RemoteFileEvent> remoteFileEvents = optionalRemoteFileEvents.get();

                // addAll takes the monitor, so consumers never see a half-added batch.
                addAll(remoteFileEvents);

                // The query counts as successful once getAllEvents returns a list, even an empty
                // one.
                boolean isFirstQuery = numberOfSuccessfullyCompletedQueries.incrementAndGet() == 1;
                if (isFirstQuery) {
                    LOG.info("First remote events query done. {}, after: {}/{}, size: {}",
                            after == 0 ? "Only active" : "History", Instant.ofEpochMilli(after), after, remoteFileEvents.size());
                }

                // E.g. events with lastUploadDateTime 100, 250 and 180 give 250. Created and
                // deleted events both count. An empty batch keeps the overlap-reduced "after" that
                // was just queried.
                lastSuccessfulAfter = remoteFileEvents.isEmpty() ?
                        after :
                        remoteFileEvents.stream().mapToLong(rfe -> rfe.getFileMetaInfo().lastUploadDateTime).max().getAsLong();

                // If nobody called markDirty() during the query, the next pass finds the flag
                // clear and goes idle without this wait.
                boolean isStillDirty = dirty.get();
                if (isStillDirty) {
                    awaitUtils.sleep(waitBeforeNextQuery, () -> !isInterrupted());
                }
            }
        } catch (UnauthorizedUserException e) {
            LOG.error("Unauthorized user", e);
            stop();
            setStatus(Status.STOPPED);
            LOG.info("RemoteReaderService stopped");
            applicationEventPublisher.publishUnauthorizedUserEvent(e);
            return;
        }
        LOG.info("RemoteReaderService stopped");
        setStatus(Status.STOPPED);
    }

    /**
     * Called from outside to request a query. The loop picks it up on its next pass, at most one
     * short sleep later.
     */
    public void markDirty() {
        dirty.set(true);
    }

    public long getLastSuccessfulAfter() {
        return lastSuccessfulAfter;
    }

    /**
     * Only requests STOPPING; the run loop notices it through isInterrupted() and sets STOPPED
     * itself. Before run() the request is rejected, because NOT_INITIALIZED may only go to BUSY.
     */
    public synchronized void stop() {
        setStatus(Status.STOPPING);
    }

    public boolean isFirstHistoryQueryDone() {
        return numberOfSuccessfullyCompletedQueries.get() > 0;
    }

    /**
     * Returns false only when the reader is IDLE and both sets are empty. Any other status,
     * including STOPPED or BUSY with empty sets, reports more work.
     */
    public synchronized boolean hasNext() {
        return status.get() != Status.IDLE || !createdEvents.isEmpty() || !deletedEvents.isEmpty();
    }

    // getNext

    @Override
    public synchronized Optional<RemoteFileEvent> getNextNotPostponedDeleted(Set<RelativeSyncPath> lockedPaths) {
        return getNext(deletedEvents, lockedPaths);
    }

    @Override
    public synchronized Optional<RemoteFileEvent> getNextNotPostponedCreated(Set<RelativeSyncPath> lockedPaths) {
        return getNext(createdEvents, lockedPaths);
    }

    // hasNotPostponed

    @Override
    public synchronized boolean hasNotPostponedDeleted() {
        // With no locked paths, only waitUntil postponement can hide an event.
        return getNext(deletedEvents, Collections.emptySortedSet()).isPresent();
    }

    @Override
    public synchronized boolean hasNotPostponedCreated() {
        return getNext(createdEvents, Collections.emptySortedSet()).isPresent();
    }

    @Override
    public synchronized int getNumberOfUnprocessedEvents() {
        return createdEvents.size() + deletedEvents.size();
    }

    @Override
    public synchronized boolean hasUnprocessedEvent(RelativeSyncPath directoryRelativePath) {
        // True if any queued created or deleted event lies strictly below the given directory.
        return createdEvents.stream().anyMatch(lfe -> lfe.getRelativePath().isStrictChildOf(directoryRelativePath)) ||
                deletedEvents.stream().anyMatch(lfe -> lfe.getRelativePath().isStrictChildOf(directoryRelativePath));
    }

    @Override
    public synchronized Map<RelativeSyncPath, Optional<FileAttributes>> getUnprocessedCreatedFiles() {
        // The distinct filter keeps the first event per path in set order, so toMap never sees a
        // duplicate key, which would make it throw IllegalStateException.
        return createdEvents.stream()
                .filter(filterOutMultipleEntriesForSamePath())
                .collect(Collectors.toMap(remoteFileEvent -> remoteFileEvent.getFileMetaInfo().relativePath, remoteFileEvent -> Optional.of(remoteFileEvent.getFileMetaInfo().getFileAttributes())));
    }

    @Override
    public synchronized void removeDeleted(RemoteFileEvent event) {
        // TreeSet.remove locates the event by the comparator, so the argument only needs to
        // compare equal to the queued event.
        deletedEvents.remove(event);
    }

    @Override
    public synchronized void removeCreated(RemoteFileEvent event) {
        createdEvents.remove(event);
    }

    @Override
    public synchronized void removeUnnecessaryCreatedEvents(Map<RelativeSyncPath, Optional<FileAttributes>> unprocessedLocalCreatedFiles) {
        List<FileMetaInfo> addToRemoteKnownStateInBulk = new ArrayList<>();

        // Created remote events are crosschecked with the unprocessed created local files.
        // Only the created remote events with the same path as any of the unprocessedLocalCreatedFiles are checked.
        // Matching remote events become immediately processed and are added to the remoteKnownState.

        Iterator<RemoteFileEvent> it = createdEvents.iterator();
        while (it.hasNext()) {
            RemoteFileEvent remoteFileCreatedEvent = it.next();
            RelativeSyncPath relativePath = remoteFileCreatedEvent.getRelativePath();
            FileAttributes remoteFileAttributes = remoteFileCreatedEvent.getFileMetaInfo().getFileAttributes();


            // Ignored files are removed without being recorded in remoteKnownState, so a later
            // query that returns them queues them again.
            if (ignoredFileFileFilter.accept(new RemoteFileEventDataAccessor(remoteFileCreatedEvent)) != FileFilterResult.OK) {
                it.remove();
                continue;
            }

            if (!unprocessedLocalCreatedFiles.containsKey(relativePath)) {
                continue;
            }

            if (relativePath.isDirectory()) {
                // If a directory local created event is a remote directory created event, then nothing needs to be done,
                // just the remoteKnownState can be fixed up.
                addToRemoteKnownStateInBulk.add(remoteFileCreatedEvent.getFileMetaInfo());
                it.remove();
                continue;
            }

            // An empty Optional means the local attributes are not available, so no comparison is
            // possible.
            Optional<FileAttributes> optionalLocalFileAttributes = unprocessedLocalCreatedFiles.get(relativePath);
            // Might be NA
            if (optionalLocalFileAttributes.isEmpty()) {
                // The event will be processed as usual.
                continue;
            }

            FileAttributes localFileAttributes = optionalLocalFileAttributes.get();
            if (!remoteFileAttributes.isSameAs(localFileAttributes)) {
                // The event will be processed as usual.
                continue;
            }
            // Only files can get to this point

            // If a file local created event is the same as a remote created event, then nothing needs to be done,
            // just the remoteKnownState can be fixed up.
            addToRemoteKnownStateInBulk.add(remoteFileCreatedEvent.getFileMetaInfo());
            it.remove();
        }
        // One bulk update after the loop, called even when the list is empty.
        remoteKnownState.addAll(addToRemoteKnownStateInBulk);
    }

    /**
     * Removing first and then going through add() places the event by its current fields and runs
     * add()'s checks again. An event that has meanwhile become known or outdated is dropped rather
     * than requeued. Other event types throw before anything is removed.
     */
    public synchronized void reAdd(RemoteFileEvent remoteFileEvent) {
        LOG.debug("External hint to re-add event: {}", remoteFileEvent);
        if (remoteFileEvent.getFileEventType() == FileEventType.REMOTE_CREATED) {
            createdEvents.remove(remoteFileEvent);
        } else if (remoteFileEvent.getFileEventType() == FileEventType.REMOTE_DELETED) {
            deletedEvents.remove(remoteFileEvent);
        } else {
            throw new IllegalStateException("Unexpected event type: " + remoteFileEvent);
        }
        add(remoteFileEvent);
    }

    public synchronized void reAddWithRetry(RemoteFileEvent remoteFileEvent) {
        // Requeues whatever retry() returns, through reAdd.
        reAdd(remoteFileEvent.retry());
    }

    public synchronized Status getStatus() {
        return status.get();
    }

    public synchronized long calculateSumOfFileSizesForCreatedEvents(FileStore fileStore) {
        // The parallel stream runs while the monitor is held, so the set cannot change mid-sum.
        // Only events whose FileStore equals the argument count.
        return createdEvents.parallelStream()
                .filter(localFileEvent -> localFileEvent.getFileStore().equals(fileStore))
                .mapToLong(RemoteFileEvent::getSize).sum();
    }

    public synchronized long calculateNumberOfCreatedEvents(FileStore fileStore) {
        return createdEvents.parallelStream()
                .filter(localFileEvent -> localFileEvent.getFileStore().equals(fileStore)).count();
    }

    /**
     * Returns the first event, in set order, whose waitUntil is not in the future and which does
     * not clash with a locked path. Each event path and each locked path is rebuilt from its
     * parent and name, once as a directory and once as a file. isChildOf then tests them in both
     * directions, whether each was stored as a file or a directory.
     */
    private Optional<RemoteFileEvent> getNext(SortedSet<RemoteFileEvent> sortedSet, Set<RelativeSyncPath> lockedPaths) {
        // Read once, so every event in this pass is compared against the same instant.
        long now = System.currentTimeMillis();

        Iterator<RemoteFileEvent> remoteEventIt = sortedSet.iterator();

        while (remoteEventIt.hasNext()) {
            RemoteFileEvent next = remoteEventIt.next();

            long waitUntil = next.getWaitUntil();
            if (waitUntil > now) {
                continue;
            }

            RelativeSyncPath relativePath = next.getRelativePath();

            RelativeSyncPath relativePathADirectory = relativePath.getParent().resolveDirectory(relativePath.getName());
            RelativeSyncPath relativePathAsFile = relativePath.getParent().resolveFile(relativePath.getName());

            boolean locked = lockedPaths.stream().anyMatch(
                    lockedPath ->
                            relativePathAsFile.isChildOf(lockedPath.getParent().resolveDirectory(lockedPath.getName()))
                                    ||
                                    lockedPath.getParent().resolveFile(lockedPath.getName()).isChildOf(relativePathADirectory)
            );

            if (locked) {
                continue;
            }

            return Optional.of(next);
        }
        return Optional.empty();
    }

    /**
     * Any environment other than "e2e" uses the streaming endpoint; "e2e" uses the older endpoint.
     * Both return an empty Optional on a non-OK status, which makes run() retry. Both keep only
     * entries that map to a FileStore and turn each into a created or deleted event.
     */
    private Optional<List<RemoteFileEvent>> getAllEvents(long after) {

        String environment = runtimeClientSettings.getEnvironment();
        if (!"e2e".equals(environment)) {
            GetAllEventsStreamResponse allEventsStreamResponse = remoteRestQueryService.getAllEventsStream(after);

            boolean ok = allEventsStreamResponse.status == GetAllEventsStreamResponse.Status.OK;
            if (!ok) {
                LOG.warn("Failed to get events after {}/{} from server. Response: {}",
                        Instant.ofEpochMilli(after), after,
                        allEventsStreamResponse);
                return Optional.empty();
            }

            // The stream response's elements are GetAllEventsResponse.RemoteFileEvent, so both
            // branches share the same filter and converter overloads. collect(toList) keeps the
            // server order despite the parallel stream.
            List<RemoteFileEvent> remoteFileEventsStream = allEventsStreamResponse.remoteFileEvents.parallelStream()
                    .filter(this::filterOtherComputersAndNonBackedUpDirectory)
                    .map(GetAllEventsResponse.RemoteFileEvent::getFileMetaInfo)
                    .map(this::convertRelativePathToFileStoreAndRelativePath)
                    .collect(Collectors.toList());

            return Optional.of(remoteFileEventsStream);

        } else {

            LOG.error("use old get all events api for tests!!!");

            GetAllEventsResponse getAllEventsResponse = remoteRestQueryService.getAllEvents(after);

            boolean ok = getAllEventsResponse.status == GetAllEventsResponse.Status.OK;
            if (!ok) {
                LOG.warn("Failed to get events after {}/{} from server. Response: {}",
                        Instant.ofEpochMilli(after), after,
                        getAllEventsResponse);
                return Optional.empty();
            }

            List<RemoteFileEvent> remoteFileEvents = getAllEventsResponse.remoteFileEvents.parallelStream()
                    .filter(this::filterOtherComputersAndNonBackedUpDirectory)
                    .map(GetAllEventsResponse.RemoteFileEvent::getFileMetaInfo)
                    .map(this::convertRelativePathToFileStoreAndRelativePath)
                    .collect(Collectors.toList());

            LOG.debug("Number of remoteFileEvents after {}/{} is {}", Instant.ofEpochMilli(after), after, remoteFileEvents.size());
            return Optional.of(remoteFileEvents);
        }
    }

    private boolean filterOtherComputersAndNonBackedUpDirectory(GetActiveEventsResponse.RemoteFileEvent remoteFileEvent) {
        // The FileStore conversion runs here and again in the converter, i.e. twice per event.
        ConvertedFileStoreAndRelativePath convertedFileStoreAndRelativePath = fileStoreFactory.fromGetActiveEventsResponseFileMetaInfo(remoteFileEvent.getFileMetaInfo());
        return convertedFileStoreAndRelativePath.getFileStore() != null;
    }

    private boolean filterOtherComputersAndNonBackedUpDirectory(GetAllEventsResponse.RemoteFileEvent remoteFileEvent) {
        ConvertedFileStoreAndRelativePath convertedFileStoreAndRelativePath = fileStoreFactory.fromGetAllEventsResponseFileMetaInfo(remoteFileEvent.getFileMetaInfo());
        // Entries whose conversion yields a null FileStore are discarded; per the method name,
        // these are other computers or directories that are not backed up.
        return convertedFileStoreAndRelativePath.getFileStore() != null;
    }

    private RemoteFileEvent convertRelativePathToFileStoreAndRelativePath(GetActiveEventsResponse.FileMetaInfo fmi) {
        ConvertedFileStoreAndRelativePath convertedFileStoreAndRelativePath = fileStoreFactory.fromGetActiveEventsResponseFileMetaInfo(fmi);

        FileStore convertedFileStore = convertedFileStoreAndRelativePath.getFileStore();
        RelativeSyncPath convertedRelativePath = convertedFileStoreAndRelativePath.getRelativePath();

        // This overload always builds a created event and copies fmi.active and fmi.deleted
        // unchanged.
        return RemoteFileEvent.remoteFileCreatedEvent(
                new FileMetaInfo(convertedFileStore, fmi.userid, convertedRelativePath, fmi.size,
                        fmi.modificationDateTime, fmi.lastUploadDateTime, fmi.active, fmi.deleted, fmi.ETag)
        );
    }

    private RemoteFileEvent convertRelativePathToFileStoreAndRelativePath(GetAllEventsResponse.FileMetaInfo fmi) {
        ConvertedFileStoreAndRelativePath convertedFileStoreAndRelativePath = fileStoreFactory.fromGetAllEventsResponseFileMetaInfo(fmi);

        FileStore convertedFileStore = convertedFileStoreAndRelativePath.getFileStore();
        RelativeSyncPath convertedRelativePath = convertedFileStoreAndRelativePath.getRelativePath();

        // The event type depends only on fmi.active. The flags are rewritten to match: true/false
        // for created, false/true for deleted, whatever fmi.deleted says.
        if (fmi.active) {
            return RemoteFileEvent.remoteFileCreatedEvent(
                    new FileMetaInfo(convertedFileStore, fmi.userid, convertedRelativePath, fmi.size,
                            fmi.modificationDateTime, fmi.lastUploadDateTime, true, false, fmi.ETag)
            );
        } else {
            return RemoteFileEvent.remoteFileDeletedEvent(
                    new FileMetaInfo(convertedFileStore, fmi.userid, convertedRelativePath, fmi.size,
                            fmi.modificationDateTime, fmi.lastUploadDateTime, false, true, fmi.ETag)
            );
        }
    }


    /**
     * Does nothing if the status already equals newStatus, which avoids log noise on every idle
     * pass. Otherwise it moves only when the current status equals expectedStatus, and the
     * transition table still applies.
     */
    private synchronized void setStatus(Status expectedStatus, Status newStatus) {
        Status actualStatus = status.get();
        if (actualStatus == newStatus) {
            return;
        }

        boolean expectedStatusIsTheActual = expectedStatus == actualStatus;
        if (!expectedStatusIsTheActual) {
            LOG.info("Cannot go from {} to {}", actualStatus, newStatus);
            return;
        }

        setStatus(newStatus);
    }

    /**
     * An invalid transition is logged at info level and ignored; no exception is thrown.
     */
    private synchronized void setStatus(Status newStatus) {
        Status actualStatus = status.get();

        boolean newStatusValid = actualStatus.isNewStatusValid(newStatus);
        if (!newStatusValid) {
            LOG.info("Cannot go from {} to {}", actualStatus, newStatus);
            return;
        }

        LOG.debug("RemoteReaderService state is changing from {} to {}", actualStatus, newStatus);
        status.set(newStatus);
    }

    public synchronized void addAll(List<RemoteFileEvent> remoteFileEvents) {
        LOG.debug("Add events: {}", remoteFileEvents);
        remoteFileEvents.forEach(this::add);
    }

    /**
     * Checks run in this order: known, outdated, delete for a non-sync store, then dispatch by
     * type. If the set already holds an event that compares equal, TreeSet.add keeps the existing
     * one.
     */
    private synchronized void add(RemoteFileEvent remoteFileEvent) {
        LOG.debug("Add event: {}", remoteFileEvent);
        FileMetaInfo remoteFileMetaInfo = remoteFileEvent.getFileMetaInfo();

        boolean alreadyProcessed = remoteKnownState.isKnown(remoteFileMetaInfo);
        if (alreadyProcessed) {
            LOG.debug("Skip an already processed event {}", remoteFileEvent);
            return;
        }

        boolean outdatedCreate = remoteKnownState.isOutdated(remoteFileMetaInfo);
        if (outdatedCreate) {
            LOG.debug("Skip an outdated event {}", remoteFileEvent);
            return;
        }

        boolean isBackupDeleteEvent = remoteFileEvent.getFileEventType() == FileEventType.REMOTE_DELETED && !remoteFileMetaInfo.fileStore.isSync();
        if (isBackupDeleteEvent) {
            LOG.debug("Skipping unwanted delete event for a backup directory. This should normally not happen, only during some - and not harmful - scenarios! Event: {}", remoteFileMetaInfo);
            return;
        }

        // Created events are ordered by path length, deleted events in the reverse order.
        if (remoteFileEvent.getFileEventType() == FileEventType.REMOTE_CREATED) {
            createdEvents.add(remoteFileEvent);
        } else if (remoteFileEvent.getFileEventType() == FileEventType.REMOTE_DELETED) {
            deletedEvents.add(remoteFileEvent);
        } else {
            throw new IllegalStateException("Unexpected event type: " + remoteFileEvent);
        }
    }

    /**
     * PAUSING and PAUSED do not end the loop.
     */
    private boolean isInterrupted() {
        Status status = this.status.get();

        return status == Status.NOT_INITIALIZED || status == Status.STOPPING || status == RemoteReaderService.Status.STOPPED;
    }

    private Predicate<RemoteFileEvent> filterOutMultipleEntriesForSamePath() {
        return distinctByKey(RemoteFileEvent::getRelativePath);
    }

    /**
     * Each call creates a fresh map, so every predicate tracks its own keys. Only the first
     * element with a given key passes; e.g. paths a, b, a let through a and b.
     */
    private <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * Allowed transitions: NOT_INITIALIZED and STOPPED go only to BUSY, so a stopped reader can be
     * restarted by run(). STOPPING goes only to STOPPED, and the table lets IDLE move to itself
     * but not BUSY.
     */
    public enum Status {
        NOT_INITIALIZED, IDLE, BUSY, PAUSING, PAUSED, STOPPING, STOPPED;

        public boolean isNewStatusValid(Status to) {
            switch (this) {
                case NOT_INITIALIZED:
                    return Arrays.asList(BUSY).contains(to);
                case IDLE:
                    return Arrays.asList(IDLE, BUSY, PAUSING, STOPPING).contains(to);
                case BUSY:
                    return Arrays.asList(IDLE, PAUSING, STOPPING, STOPPED).contains(to);
                case PAUSING:
                    return Arrays.asList(PAUSED, STOPPING).contains(to);
                case PAUSED:
                    return Arrays.asList(IDLE, BUSY, STOPPING).contains(to);
                case STOPPING:
                    return Arrays.asList(STOPPED).contains(to);
                case STOPPED:
                    return Arrays.asList(BUSY).contains(to);
                default:
                    throw new IllegalStateException("Unknown state: " + this);
            }
        }
    }

    /**
     * Adapts a queued event to the FileDataAccessor interface expected by the ignored-file filter.
     * pathElements are the parent's segments, and the name is reported separately.
     */
    private static class RemoteFileEventDataAccessor implements FileDataAccessor {
        private final RemoteFileEvent remoteFileEvent;

        RemoteFileEventDataAccessor(RemoteFileEvent remoteFileEvent) {
            this.remoteFileEvent = remoteFileEvent;
        }

        @Override
        public long size() {
            return remoteFileEvent.getSize();
        }

        @Override
        public String name() {
            return remoteFileEvent.getRelativePath().getName();
        }

        @Override
        public Collection<String> pathElements() {
            return remoteFileEvent.getRelativePath().getParent().getPathSegments();
        }

        @Override
        public RelativeSyncPath relativePath() {
            return remoteFileEvent.getRelativePath();
        }
    }


}
