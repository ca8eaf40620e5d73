/*
 * Runs the sync loop that reconciles local sync directories with their remote stores. One thread,
 * started through run, waits until the remote history query and the first local walks have
 * finished. It then repeatedly hands queued remote and local file events to the task scheduler,
 * which calls back the two handle methods. Remote events become downloads or local deletes, and
 * local events become uploads, moves or remote deletes, with the remote known state deciding which
 * events are stale or already applied. When both queues drain, the loop compares each file store's
 * disk listing with the known state and queues synthetic created and deleted events for changes it
 * did not see happen. The atomic status field is changed through setStatus, which checks the
 * Status transition table, or by compare-and-set, and its value decides when each loop ends.
 */
package ch.dorvovex.mycloud.desktop.client.engine;

import ch.dorvovex.mycloud.desktop.client.api.GetFileResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetPartialFileResponse;
import ch.dorvovex.mycloud.desktop.client.backup.BackupProcessService;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.RequestSource;
import ch.dorvovex.mycloud.desktop.client.event.sync.FileEventType;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEventType;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.exception.TempDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.exception.UnauthorizedUserException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.filters.FileMetaInfoDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.IgnoredFileFileFilter;
import ch.dorvovex.mycloud.desktop.client.local.LFDStateService;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.local.reader.comparator.LocalFileEventFirstPathLengthComparator;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.local.writer.DeleteResult;
import ch.dorvovex.mycloud.desktop.client.local.writer.LocalWriterService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteReaderService;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteRestQueryService;
import ch.dorvovex.mycloud.desktop.client.remote.writer.MoveResult;
import ch.dorvovex.mycloud.desktop.client.remote.writer.RemoteWriterService;
import ch.dorvovex.mycloud.desktop.client.selectivesync.events.SelectiveSyncEventPublisher;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtilsInterface;
import ch.dorvovex.mycloud.desktop.client.util.file.FileAttributes;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implements Runnable so one thread drives run, and FileEventHandler so the task scheduler can
 * call back the handle methods. A handle result of false leaves the event unfinished, which the
 * logs call a retry; true means the event is done, discarded or deliberately left alone.
 */
@Component
public class Engine implements Runnable, FileEventHandler {
    private static final Logger LOG = LoggerFactory.getLogger(Engine.class);
    /**
     * Files of 52,428,800 bytes (50 × 1024 × 1024, which fits in an int) or more use the segmented
     * download. A file of exactly that size already takes the large path.
     */
    private static final long LARGE_FILE_DOWNLOAD_THRESHOLD = 50 * 1024 * 1024;     // 50 MB

    private final LocalReaderService localReaderService;
    private final LocalWriterService localWriterService;
    private final LocalReaderLifeCycleManager localReaderLifeCycleManager;
    private final RemoteReaderService remoteReaderService;
    private final RemoteWriterService remoteWriterService;
    private final RemoteRestQueryService remoteRestQueryService;
    private final RemoteKnownState remoteKnownState;
    private final IgnoredFileFileFilter ignoredFileFileFilter;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final SelectiveSyncEventPublisher selectiveSyncEventPublisher;
    private final TaskScheduler taskScheduler;
    private final FileStoreFactory fileStoreFactory;
    private final SettingsProvider settingsProvider;
    private final LFUStateService lfuStateService;
    private final LFDStateService lfdStateService;
    private final BackupProcessService backupProcessService;
    private final RandomUtilsInterface randomUtils;
    private final AwaitUtils awaitUtils;
    private final EndlessLoopFixer endlessLoopFixer;

    /**
     * Shared between the run thread and callers of stop and getStatus. It starts at
     * NOT_INITIALIZED, whose only legal next value is INITIALIZING.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(Status.NOT_INITIALIZED);

    /**
     * Hash of the last set of synthetic created events, or 0 when that set was empty. When two
     * consecutive offline scans produce the same non-zero hash, the scan logs a possible endless
     * loop.
     */
    private int lastFakeCreatedEventsHashCode;
    /**
     * The same consecutive-scan check, for synthetic deleted events.
     */
    private int lastFakeDeletedEventsHashCode;

    @Autowired
    public Engine(LocalReaderService localReaderService, LocalWriterService localWriterService,
                  LocalReaderLifeCycleManager localReaderLifeCycleManager,
                  RemoteReaderService remoteReaderService,
                  RemoteWriterService remoteWriterService, RemoteRestQueryService remoteRestQueryService,
                  RemoteKnownState remoteKnownState,
                  IgnoredFileFileFilter ignoredFileFileFilter,
                  ApplicationEventPublisher applicationEventPublisher,
                  SelectiveSyncEventPublisher selectiveSyncEventPublisher,
                  TaskScheduler taskScheduler,
                  FileStoreFactory fileStoreFactory,
                  SettingsProvider settingsProvider,
                  LFUStateService lfuStateService,
                  LFDStateService lfdStateService,
                  BackupProcessService backupProcessService,
                  RandomUtilsInterface randomUtils,
                  AwaitUtils awaitUtils,
                  EndlessLoopFixer endlessLoopFixer) {
        this.localReaderService = localReaderService;
        this.localWriterService = localWriterService;
        this.localReaderLifeCycleManager = localReaderLifeCycleManager;
        this.remoteReaderService = remoteReaderService;
        this.remoteWriterService = remoteWriterService;
        this.remoteRestQueryService = remoteRestQueryService;
        this.remoteKnownState = remoteKnownState;
        this.ignoredFileFileFilter = ignoredFileFileFilter;
        this.applicationEventPublisher = applicationEventPublisher;
        this.selectiveSyncEventPublisher = selectiveSyncEventPublisher;
        this.taskScheduler = taskScheduler;
        this.fileStoreFactory = fileStoreFactory;
        this.settingsProvider = settingsProvider;
        this.lfuStateService = lfuStateService;
        this.lfdStateService = lfdStateService;
        this.backupProcessService = backupProcessService;
        this.randomUtils = randomUtils;
        this.awaitUtils = awaitUtils;
        this.endlessLoopFixer = endlessLoopFixer;
    }

    /**
     * Drives the engine until the status becomes STOPPING or a fatal exception ends it. It starts
     * by moving the status to INITIALIZING, which setStatus accepts only from NOT_INITIALIZED or
     * STOPPED, so a restart is possible only after a full stop.
     */
    @Override
    public void run() {
        setStatus(Status.INITIALIZING);

        // Cleared on every start so the first scan of this run is never compared against a hash
        // left from a previous run.
        this.lastFakeCreatedEventsHashCode = 0;
        this.lastFakeDeletedEventsHashCode = 0;

        taskScheduler.init();
        applicationEventPublisher.publishEngineInitializingEvent();

        try {
            LOG.info("Engine keeps waiting until RemoteReaderService and LocalReaderService are ready");
            // Polls until both readers report their first pass or the status leaves INITIALIZING,
            // for example when stop sets STOPPING. No event is processed before the known state
            // and the local tree have each been read once.
            while (isInitializing() && (!(remoteReaderService.isFirstHistoryQueryDone() && localReaderLifeCycleManager.areFirstWalksDone()))) {
                LOG.trace("Engine is waiting...");
                awaitUtils.sleepShort();
            }

            // Does anything only while no fully synced time has been stored. It lets each reader
            // drop created events in light of the other side's pending created files, before the
            // first processing pass.
            removeUnnecessaryEventsAfterFirstLogin();

            // compareAndSet instead of setStatus: if stop changed the status to STOPPING during
            // initialization, the swap fails, no busy or activity events are published, and the
            // main loop exits at once.
            boolean stateSetFromInitializingToBusy = status.compareAndSet(Status.INITIALIZING, Status.BUSY);
            if (stateSetFromInitializingToBusy) {
                publishEngineIsBusy();
                publishLastActivity();
            }
            // Each pass waits for the history query, switches IDLE to BUSY when events arrive,
            // runs the offline scan and switches BUSY to IDLE once the queues are empty, processes
            // queued events while BUSY, and then sleeps when nothing is pending.
            while (!isInterrupted()) {
                //wait for the history query to be done
                while (!isInterrupted() && !remoteReaderService.isFirstHistoryQueryDone()) {
                    LOG.trace("Engine is waiting for the remote events...");
                    awaitUtils.sleepShort();
                }

                final boolean hasUnprocessedEvents = hasUnprocessedEvents();
                // Events arriving while IDLE only flip the status here. They are still processed
                // later in the same pass, because isBusy is checked again after this branch.
                if (isIdle() && hasUnprocessedEvents) {
                    boolean stateSetFromIdleToBusy = status.compareAndSet(Status.IDLE, Status.BUSY);
                    if (stateSetFromIdleToBusy) {
                        publishEngineIsBusy();
                    }
                } else if (isBusy() && !hasUnprocessedEvents) {

                    //looking for offline changes
                    if (!isInterrupted()) {
                        // The directory listing for each file store is read once and shared by the
                        // deleted and created comparisons. A missing sync directory stops the
                        // engine, starts the backup stop in the background and skips that store,
                        // while the remaining stores are still scanned in this pass.
                        for (FileStore fileStore : fileStoreFactory.getFileStores()) {
                            Optional<Set<LocalFileEvent>> optionalSyncDirectoryFilesAsLocalCreatedFileEventSet;
                            try {
                                optionalSyncDirectoryFilesAsLocalCreatedFileEventSet = localReaderService.getSyncDirectoryFilesAsLocalCreatedFileEventSet(fileStore);
                            } catch (SyncDirectoryNotFoundException e) {
                                initiateStopBackupInBackgroundSinceStopBackupMethodBlocks(fileStore, e);
                                continue;
                            }
                            fireDeletedEventsForSilentlyDeletedFiles(fileStore, optionalSyncDirectoryFilesAsLocalCreatedFileEventSet);
                            fireCreatedEventsForSilentlyCreatedFiles(fileStore, optionalSyncDirectoryFilesAsLocalCreatedFileEventSet);
                        }
                    }

                    //we need to double check since the silently created and deleted files' prevention might have just created local events
                    if (!hasUnprocessedEvents()) {
                        // Only when the swap from BUSY succeeds (so a concurrent stop skips this),
                        // the LFU and LFD state services are cleared, the fully synced time is
                        // stored and listeners are told the engine is idle.
                        boolean stateSetFromBusyToIdle = status.compareAndSet(Status.BUSY, Status.IDLE);
                        if (stateSetFromBusyToIdle) {
                            LOG.info("Engine is idle");
                            lfuStateService.removeAll();
                            lfdStateService.removeAll();
                            updateLastFullySyncedUploadDateTime();
                            applicationEventPublisher.publishEngineIdleEvent();
                        }
                    }
                }

                // Only while BUSY: an event that arrives as the engine turns IDLE first turns it BUSY
                // again, so the offline scan of the next BUSY to IDLE change sees the change behind it.
                if (isBusy() && hasUnprocessedEvents()) {
                    // Passes this engine as the FileEventHandler whose handle methods process the
                    // queued events.
                    taskScheduler.processAll(this);
                }

                if (isInterrupted() || !hasUnprocessedEvents()) {
                    //Let's wait if the thread was interrupted or the queue is empty
                    awaitUtils.sleepShort();
                }
            }
        } catch (UnauthorizedUserException e) {
            LOG.error("Unauthorized user, shutting down engine", e);
            stop();
            setStatus(Status.STOPPED);
            LOG.info("Engine stopped");
            applicationEventPublisher.publishUnauthorizedUserEvent(e);
            return;
        } catch (SyncDirectoryNotFoundException e) {
            LOG.warn("SyncDirectory disappeared, shutting down engine", e);
            stop();
            setStatus(Status.STOPPED);
            LOG.info("Engine stopped");
            applicationEventPublisher.publishSyncDirectoryNotFoundEvent(e);
            return;
        } catch (TempDirectoryNotFoundException e) {
            LOG.error("Temp directory disappeared, shutting down engine", e);
            stop();
            setStatus(Status.STOPPED);
            LOG.info("Engine stopped");
            applicationEventPublisher.publishTempDirectoryNotFoundEvent(e);
            return;
        } catch (InterruptSyncException e) {
            LOG.warn("Engine stopping because sync is interrupted");
            stop();
            setStatus(Status.STOPPED);
            LOG.info("Engine stopped");
            return;
        }

        // Reached when the main loop sees STOPPING. Moving to STOPPED here makes a later run call
        // valid again, since STOPPED allows INITIALIZING.
        LOG.info("Engine stopped");
        setStatus(Status.STOPPED);
    }

    /**
     * Sets engine status to STOPPING and stops the execution of the task scheduler (see {@link TaskScheduler#stop}).
     */
    public synchronized void stop() {
        setStatus(Status.STOPPING);
        taskScheduler.stop();
    }

    public Status getStatus() {
        return status.get();
    }

    @Override
    public boolean handle(RemoteFileEvent remoteFileEvent) {
        if (isEventDiscarded(remoteFileEvent)) {
            return true;
        }

        LOG.debug("Processing remote event: {}", remoteFileEvent);

        FileMetaInfo remoteFileMetaInfo = remoteFileEvent.getFileMetaInfo();
        FileStore fileStore = remoteFileMetaInfo.fileStore;
        RelativeSyncPath relativePath = remoteFileMetaInfo.relativePath;

        // Both lookups read the current disk state. A taken path with empty metadata is treated as
        // unreadable and returns false in both branches below.
        final boolean isPathTaken = localReaderService.isPathTaken(remoteFileEvent.getFileStore(), relativePath);
        final Optional<FileMetaInfo> optionalLocalFileMetaInfo = localReaderService.getFileMetaInfo(remoteFileEvent.getFileStore(), relativePath);

        switch (remoteFileEvent.getFileEventType()) {
            // For a created event: a taken path with equal metadata records the remote entry as
            // known without downloading. Taken, different and older than the last known upload
            // re-uploads the local file; taken, different and in a backup store also re-uploads.
            // No local file and an older event deletes the remote entry. Every other case reaches
            // the download below.
            case REMOTE_CREATED: {
                if (isPathTaken) {
                    if (optionalLocalFileMetaInfo.isEmpty()) {
                        LOG.warn("Cannot compare remote file with local file: {}", relativePath);
                        return false;
                    }
                    FileMetaInfo localFileMetaInfo = optionalLocalFileMetaInfo.get();
                    boolean remoteAndLocalEquals = localFileMetaInfo.equals(remoteFileMetaInfo);
                    if (remoteAndLocalEquals) {
                        LOG.debug("Remote and local fileMetaInfo equals: {}", remoteFileMetaInfo.relativePath);
                        remoteKnownState.add(remoteFileMetaInfo);
                        break;
                    } else {
                        // Example: if the known state last saw an upload at 2000 and this event
                        // carries 1500, the result is false. The local copy is then pushed to the
                        // server instead of being overwritten.
                        boolean isIncomingMessageNewerThanKnown = isIncomingMessageNewerOrSameAsTheKnown(remoteFileEvent);
                        if (!isIncomingMessageNewerThanKnown) {
                            LOG.info("File was modified while app was not running so modify it on server: {}", remoteFileMetaInfo);
                            remoteWriterService.putFile(LocalFileEvent.localFileCreatedTriggerEvent(remoteFileEvent.getFileStore(), relativePath));
                            break;
                        } else if (remoteFileMetaInfo.fileStore.isBackup()) {
                            LOG.info("Backup file was modified while the client was not running. Upload new version of the file: {}", remoteFileMetaInfo);
                            remoteWriterService.putFile(LocalFileEvent.localFileCreatedTriggerEvent(remoteFileEvent.getFileStore(), relativePath));
                            break;
                        }
                    }
                } else {
                    // Here no local file exists. An event older than the last known upload is
                    // treated as a local removal, so the remote entry is deleted rather than
                    // downloaded again.
                    boolean isIncomingMessageNewerThanKnown = isIncomingMessageNewerOrSameAsTheKnown(remoteFileEvent);
                    if (!isIncomingMessageNewerThanKnown) {
                        LOG.info("File was deleted while app was not running so delete it: {}", remoteFileMetaInfo);
                        remoteWriterService.deleteFile(fileStore, relativePath);
                        applicationEventPublisher.publishDownloadFailed(remoteFileMetaInfo);
                        break;
                    }
                }
                // Large files are fetched one segment per call, so a false result here means only
                // the current segment failed.
                if (useLargeFileDownload(remoteFileMetaInfo)) {
                    boolean partialDownloadSucceeded = downloadPartialFile(remoteFileEvent);
                    if (!partialDownloadSucceeded) {
                        LOG.debug("Failed to download partial file, so retry: {}", remoteFileEvent);
                        return false;
                    }
                } else {
                    // The metadata read before the download is passed on, so downloadFile can
                    // refuse to overwrite a taken path whose attributes could not be read.
                    boolean downloadSucceeded = downloadFile(remoteFileEvent, optionalLocalFileMetaInfo);
                    if (!downloadSucceeded) {
                        LOG.debug("Failed to download file, so retry: {}", remoteFileEvent);
                        return false;
                    }
                }

            }
            break;
            // A remote delete removes the local entry only when it still matches what the delete
            // describes. A local entry that differs is kept and the delete is merely recorded as
            // known, so local changes survive.
            case REMOTE_DELETED: {
                if (!isPathTaken) {
                    LOG.debug("Local file does not exist, nothing to delete: {}", relativePath);
                    remoteKnownState.add(remoteFileMetaInfo);
                    break;
                }
                if (!optionalLocalFileMetaInfo.isPresent()) {
                    LOG.warn("Cannot compare remote file with local file: {}", relativePath);
                    return false;
                }

                FileMetaInfo localFileMetaInfo = optionalLocalFileMetaInfo.get();
                boolean isDeleteEventForKnownLocalState = isDeleteEventForKnownLocalState(remoteFileMetaInfo, localFileMetaInfo);
                if (isDeleteEventForKnownLocalState) {
                    LOG.debug("Remote and local fileMetaInfo equals: {}", remoteFileMetaInfo.relativePath);
                    boolean isDirectory = remoteFileMetaInfo.isDirectory();
                    // A directory is deleted only after every pending remote event beneath it has
                    // been handled. Until then, returning false defers this delete.
                    if (isDirectory) {
                        boolean hasUnprocessedRemoteDeleteUnderThisDirectory = remoteReaderService.hasUnprocessedEvent(remoteFileMetaInfo.relativePath);
                        if (hasUnprocessedRemoteDeleteUnderThisDirectory) {
                            LOG.warn("Unprocessed remote created or deleted event under directory, so process this remote deleted event only later: {}", remoteFileMetaInfo.relativePath);
                            return false;
                        }
                    }
                    // DONE records the delete as known and calls removeEchoForDeletedFile for the
                    // same path. REJECTED ends the event without recording it. TEMPORARY_FAILURE
                    // and FOLDER_NOT_EMPTY return false for another attempt, and any other result
                    // throws.
                    DeleteResult deleteResult = localWriterService.delete(localFileMetaInfo);
                    if (deleteResult == DeleteResult.DONE) {
                        LOG.debug("File deleted event successfully finished: {}", remoteFileMetaInfo);
                        remoteKnownState.add(remoteFileMetaInfo);
                        localReaderService.removeEchoForDeletedFile(remoteFileMetaInfo.fileStore, remoteFileMetaInfo.relativePath);
                        break;
                    } else if (deleteResult == DeleteResult.TEMPORARY_FAILURE) {
                        LOG.debug("File deleted event failed: {}", remoteFileMetaInfo);
                        return false;
                    } else if (deleteResult == DeleteResult.REJECTED) {
                        LOG.debug("File deleted event rejected: {}", remoteFileMetaInfo);
                        break;
                    } else if (deleteResult == DeleteResult.FOLDER_NOT_EMPTY) {
                        LOG.warn("Folder not empty, let's try again: {}", remoteFileMetaInfo);
                        return false;
                    } else {
                        throw new IllegalStateException("Unhandled deleteResult: " + deleteResult);
                    }
                } else {
                    LOG.warn("Remote and local fileMetaInfo differs, wont delete! Remote: {}, localFileInfo: {}", remoteFileMetaInfo, localFileMetaInfo);
                    remoteKnownState.add(remoteFileMetaInfo);
                }
            }
            break;
            default:
                LOG.error("Unhandled message: {}", remoteFileEvent);
        }

        return true;
    }

    @Override
    public boolean handle(LocalFileEvent localFileEvent) {
        final boolean discarded = isEventDiscarded(localFileEvent);

        // A discarded event with a positive size and an LFU upload state gets an upload-failed
        // notice, so listeners learn the ongoing transfer ended. Zero-size events skip the lookup.
        if (discarded) {
            final boolean isFileEvent = localFileEvent.getSize() > 0;
            if (isFileEvent) {
                final Optional<LFUStateService.LFUUploadState> optionalLFUUploadState = lfuStateService.get(localFileEvent, false);
                final boolean ongoingLargeFileTransferEvent = optionalLFUUploadState.isPresent();
                if (ongoingLargeFileTransferEvent) {
                    final LFUStateService.LFUUploadState lfuUploadState = optionalLFUUploadState.get();
                    publishDiscardedOngoingLFUTransferEvent(localFileEvent, lfuUploadState);
                }
            }

            return true;
        }

        LOG.debug("Processing local event: {}", localFileEvent);

        FileStore fileStore = localFileEvent.getFileStore();
        RelativeSyncPath relativePath = localFileEvent.getRelativePath();
        FileEventType fileEventType = localFileEvent.getFileEventType();

        switch (fileEventType) {
            case LOCAL_CREATED: {
                boolean putSucceeded = remoteWriterService.putFile(localFileEvent);
                if (putSucceeded) {
                    LOG.debug("File sync succeeded: {}", relativePath);
                } else {
                    LOG.debug("File sync failed: {}", relativePath);
                    return false;
                }
            }
            break;
            case LOCAL_DELETED: {
                // check for move
                Optional<LocalFileEvent> optionalCreateLocalFileEventPair = isFileMove(localFileEvent);

                // A move is tried only for file paths. isFileMove asks the local reader for the
                // created event paired with this delete.
                boolean isMove = optionalCreateLocalFileEventPair.isPresent();
                if (isMove) {
                    LocalFileEvent createLocalFileEventPair = optionalCreateLocalFileEventPair.get();
                    // Before the move, each ancestor of the target is checked in the known state
                    // from the top down. The first one that is unknown or inactive is created
                    // remotely with a zero-size created event, the delete is queued again and true
                    // is returned, so each attempt creates at most one missing parent. Example:
                    // moving to a/b/c.txt with a known active and a/b unknown creates a/b; the
                    // requeued delete repeats the check and then moves.
                    List<String> targetParentPathSegments = createLocalFileEventPair.getRelativePath().getParent().getPathSegments();

                    AbsoluteSyncPath rootDirectory = fileStore.getRootDirectory();
                    // Starts from the root relativized against itself and adds one segment per
                    // loop pass.
                    RelativeSyncPath targetParentRelativePath = rootDirectory.relativize(rootDirectory);

                    for (String pathFragment : targetParentPathSegments) {
                        targetParentRelativePath = targetParentRelativePath.resolveDirectory(pathFragment);
                        Optional<FileMetaInfo> optionalParentLastFileMetaInfo = remoteKnownState.getLast(createLocalFileEventPair.getFileStore(), targetParentRelativePath);
                        if (!optionalParentLastFileMetaInfo.isPresent() || !optionalParentLastFileMetaInfo.get().active) {
                            LocalFileEvent fakeParentLocalFileCreateEvent = LocalFileEvent.localFileCreatedEvent(createLocalFileEventPair.getFileStore(), targetParentRelativePath, 0,  createLocalFileEventPair.getLastModifiedTime());
                            // Synchronized on the engine, the same monitor as stop and setStatus,
                            // so neither can run between this parent upload and the re-queue.
                            synchronized (this) {
                                boolean parentDirectoryCreated = remoteWriterService.putFile(fakeParentLocalFileCreateEvent);
                                if (parentDirectoryCreated) {
                                    // re-queue the deleted event so the move is retried once the parent exists
                                    localReaderService.add(localFileEvent);
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }
                    }

                    // MOVED removes the paired created event from the local queue, so it is not
                    // uploaded on its own. A missing or outdated source ends the event with no
                    // further action, TEMPORARY_FAILURE asks for another attempt, and any other
                    // value throws.
                    MoveResult moveResult = remoteWriterService.move(localFileEvent, createLocalFileEventPair);
                    switch (moveResult) {
                        case MOVED: {
                            LOG.debug("File is moved: {}", relativePath);
                            localReaderService.removeCreated(createLocalFileEventPair);
                            return true;
                        }
                        case SOURCE_NOT_FOUND:
                        case SOURCE_OUTDATED:
                            return true;
                        case TEMPORARY_FAILURE:
                            return false;
                        default:
                            throw new IllegalStateException("Unhandled state: " + moveResult);
                    }
                }

                // Reached for directories and for files without a paired created event.
                boolean deleteSucceed = remoteWriterService.deleteFile(fileStore, relativePath);
                if (deleteSucceed) {
                    LOG.debug("File is in sync with the server (deleted): {}", relativePath);
                } else {
                    LOG.debug("File deletion cannot synced with server: {}", relativePath);
                    return false;
                }

            }
            break;
            default:
                LOG.error("Unhandled message: {}", localFileEvent);
        }

        return true;
    }

    /**
     * Returns the created event paired with this delete, or empty for directory paths. Only
     * LOCAL_DELETED events may be passed; for a file path, any other type throws.
     */
    private Optional<LocalFileEvent> isFileMove(LocalFileEvent localFileEvent) {
        RelativeSyncPath relativePath = localFileEvent.getRelativePath();
        boolean isFile = relativePath.isFile();
        if (!isFile) {
            return Optional.empty();
        }

        boolean isLocalDelete = localFileEvent.getFileEventType() == FileEventType.LOCAL_DELETED;
        if (!isLocalDelete) {
            throw new IllegalStateException("Only LOCAL_DELETED is used to detect move, event: " + localFileEvent);
        }

        return localReaderService.getFileCreatedPair(localFileEvent);
    }

    /**
     * True while either reader still holds events. run uses it both to change status and to decide
     * whether to sleep.
     */
    private boolean hasUnprocessedEvents() {
        return remoteReaderService.hasNext() || localReaderService.hasNext();
    }

    /**
     * A remote event is skipped when the ignore filter rejects it, when its exact metadata is
     * already known, or, for files, when the last known entry for the path is active and was
     * uploaded no earlier than this event. Example: with the known entry active at 2000, an event
     * stamped 1800 or 2000 is dropped and one stamped 2100 passes.
     */
    private boolean isEventDiscarded(RemoteFileEvent remoteFileEvent) {
        LOG.debug("Pre-processing remote event: {}", remoteFileEvent);

        FileMetaInfo fileMetaInfo = remoteFileEvent.getFileMetaInfo();

        FileMetaInfoDataAccessor fileMetaInfoDataAccessor = new FileMetaInfoDataAccessor(fileMetaInfo);

        FileFilterResult fileFilterResult = ignoredFileFileFilter.accept(fileMetaInfoDataAccessor);
        boolean isFileFilerPassed = isFilterPassed(fileFilterResult, remoteFileEvent);
        if (!isFileFilerPassed) {
            return true;
        }

        boolean isAlreadyKnown = remoteKnownState.isKnown(fileMetaInfo);
        if (isAlreadyKnown) {
            LOG.debug("Remote event is already known: {}", fileMetaInfo);
            return true;
        }

        boolean isFile = fileMetaInfo.isFile();
        if (isFile) {
            Optional<FileMetaInfo> optionalLastForThisPath = remoteKnownState.getLast(fileMetaInfo.fileStore, fileMetaInfo.relativePath);
            if (optionalLastForThisPath.isPresent()) {
                FileMetaInfo lastForThisPath = optionalLastForThisPath.get();
                boolean fileWasDeletedAndRecreatedWithVerySameAttributesSoDeleteEventMustBeDiscarded = lastForThisPath.active && lastForThisPath.lastUploadDateTime >= fileMetaInfo.lastUploadDateTime;
                if (fileWasDeletedAndRecreatedWithVerySameAttributesSoDeleteEventMustBeDiscarded) {
                    LOG.debug("Remote event is discarded since there is a create and a delete event with the very same attributes and we never want to lose data: {}", fileMetaInfo);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A created event is dropped when the path no longer exists, the filter rejects the file, or
     * the local metadata equals the last known remote entry. Unreadable metadata and paths the
     * server has never seen keep the event. A deleted event is dropped when the server has no
     * entry for the path or the filter rejects that entry. Other types are never discarded here.
     */
    private boolean isEventDiscarded(LocalFileEvent localEvent) {
        LOG.debug("Pre-processing local event: {}", localEvent);

        FileStore fileStore = localEvent.getFileStore();
        RelativeSyncPath relativePath = localEvent.getRelativePath();
        FileEventType fileEventType = localEvent.getFileEventType();

        if (fileEventType == FileEventType.LOCAL_CREATED) {
            boolean isPathTaken = localReaderService.isPathTaken(localEvent.getFileStore(), relativePath);
            if (!isPathTaken) {
                return true;
            }

            Optional<FileMetaInfo> optionalLocalFileMetaInfo = localReaderService.getFileMetaInfo(localEvent.getFileStore(), relativePath);
            boolean fileMetaInfoWasReadSuccessfully = optionalLocalFileMetaInfo.isPresent();
            if (!fileMetaInfoWasReadSuccessfully) {
                // Unreadable metadata returns false, so the event goes on to the upload, which
                // decides the outcome.
                return false;
            }

            FileMetaInfo localFileMetaInfo = optionalLocalFileMetaInfo.get();

            FileMetaInfoDataAccessor fileMetaInfoDataAccessor = new FileMetaInfoDataAccessor(localFileMetaInfo);

            FileFilterResult fileFilterResult = ignoredFileFileFilter.accept(fileMetaInfoDataAccessor);
            boolean isFileFilterPassed = isFilterPassed(fileFilterResult, localEvent);
            if (!isFileFilterPassed) {
                return true;
            }

            Optional<FileMetaInfo> optionalRemoteFileMetaInfo = remoteKnownState.getLast(fileStore, relativePath);

            boolean hasRemoteFile = optionalRemoteFileMetaInfo.isPresent();
            if (!hasRemoteFile) {
                return false;
            }

            FileMetaInfo remoteFileMetaInfo = optionalRemoteFileMetaInfo.get();

            boolean hasSameRemoteFile = localFileMetaInfo.equals(remoteFileMetaInfo);
            if (hasSameRemoteFile) {
                return true;
            }
        } else if (fileEventType == FileEventType.LOCAL_DELETED) {
            Optional<FileMetaInfo> optionalRemoteFileMetaInfo = remoteKnownState.getLast(fileStore, relativePath);

            boolean knownByServer = optionalRemoteFileMetaInfo.isPresent();
            if (!knownByServer) {
                return true;
            }

            FileMetaInfo remoteFileMetaInfo = optionalRemoteFileMetaInfo.get();

            FileMetaInfoDataAccessor fileMetaInfoDataAccessor = new FileMetaInfoDataAccessor(remoteFileMetaInfo);

            FileFilterResult fileFilterResult = ignoredFileFileFilter.accept(fileMetaInfoDataAccessor);
            boolean isFileFilerPassed = isFilterPassed(fileFilterResult, localEvent);
            if (!isFileFilerPassed) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether the result is OK. On any other result, a conflict notice is published when
     * the result asks for one, and a created event hit by SELECTIVE_SYNC_IGNORE also triggers a
     * selective sync event for its path.
     */
    private boolean isFilterPassed(FileFilterResult fileFilterResult, LocalFileEvent localFileEvent) {
        boolean fileFilterPassed = fileFilterResult == FileFilterResult.OK;
        if (!fileFilterPassed) {
            boolean publishConflictMessage = fileFilterResult.shouldPublishConflict();
            RelativeSyncPath relativePath = localFileEvent.getRelativePath();
            FileEventType fileEventType = localFileEvent.getFileEventType();

            if (publishConflictMessage) {
                applicationEventPublisher.publishIgnoredFile(relativePath, localFileEvent.getFileStore(), fileFilterResult);
            }
            if (fileFilterResult == FileFilterResult.SELECTIVE_SYNC_IGNORE && fileEventType == FileEventType.LOCAL_CREATED) {
                selectiveSyncEventPublisher.publishSelectiveSyncEvent(relativePath);
            }
        }

        return fileFilterPassed;
    }

    /**
     * Remote variant: only the conflict notice is published, with the path and store taken from
     * the event's metadata. Remote events trigger no selective sync event.
     */
    private boolean isFilterPassed(FileFilterResult fileFilterResult, RemoteFileEvent remoteFileEvent) {
        boolean fileFilterPassed = fileFilterResult == FileFilterResult.OK;
        if (!fileFilterPassed) {
            boolean publishConflictMessage = fileFilterResult.shouldPublishConflict();
            if (publishConflictMessage) {
                FileMetaInfo fileMetaInfo = remoteFileEvent.getFileMetaInfo();
                RelativeSyncPath relativePath = fileMetaInfo.relativePath;
                FileStore fileStore = fileMetaInfo.fileStore;
                applicationEventPublisher.publishIgnoredFile(relativePath, fileStore, fileFilterResult);
            }
        }

        return fileFilterPassed;
    }

    /**
     * Equal when the paths match and, for file entries, size and modification time also match. A
     * non-file side contributes 0 for both, so two directories compare by path alone. Example: a
     * 10-byte remote file against a 12-byte local file at the same path is unequal, so the local
     * file survives the delete.
     */
    private boolean isDeleteEventForKnownLocalState(FileMetaInfo remoteFileMetaInfo, FileMetaInfo localFileMetaInfo) {
        return new EqualsBuilder()
                .append(remoteFileMetaInfo.relativePath, localFileMetaInfo.relativePath)
                .append(remoteFileMetaInfo.isFile() ? remoteFileMetaInfo.size : 0, localFileMetaInfo.isFile() ? localFileMetaInfo.size : 0)
                .append(remoteFileMetaInfo.isFile() ? remoteFileMetaInfo.modificationDateTime : 0, localFileMetaInfo.isFile() ? localFileMetaInfo.modificationDateTime : 0)
                .isEquals();
    }

    /**
     * True when the event's upload time is at or after the time stored in the known state for the
     * path. Equal times count as newer, so an event at 100 against a known 100 is treated as
     * current.
     */
    private boolean isIncomingMessageNewerOrSameAsTheKnown(RemoteFileEvent remoteFileEvent) {

        FileMetaInfo remoteFileMetaInfo = remoteFileEvent.getFileMetaInfo();

        FileStore fileStore = remoteFileEvent.getFileStore();
        RelativeSyncPath relativePath = remoteFileMetaInfo.relativePath;

        long incomingLastUploadDateTime = remoteFileMetaInfo.lastUploadDateTime;
        long remoteKnownLastUploadDateTime = remoteKnownState.getLastUploadDateTime(fileStore, relativePath);

        return incomingLastUploadDateTime >= remoteKnownLastUploadDateTime;
    }

    private boolean useLargeFileDownload(FileMetaInfo fileMetaInfo) {
        return !fileMetaInfo.isDirectory() && fileMetaInfo.size >= LARGE_FILE_DOWNLOAD_THRESHOLD;
    }

    /**
     * Fetches the whole file, using metadata first passed through convertIfBackup, and writes it
     * into place. It returns true on success and when the server reports NOT_FOUND or OUTDATED,
     * because there is nothing left to fetch. It returns false on a write or transfer failure, or
     * when the path is taken but its metadata was unreadable. Any other status throws, and
     * try-with-resources closes the response on every path.
     */
    private boolean downloadFile(RemoteFileEvent remoteFileEvent, Optional<FileMetaInfo> optionalExpectedLocalFileMetaInfo) {
        FileMetaInfo remoteFileMetaInfo = remoteFileEvent.getFileMetaInfo();
        FileMetaInfo convertedFileMetaInfo = remoteWriterService.convertIfBackup(remoteFileMetaInfo);
        try (GetFileResponse getFileResponse = remoteRestQueryService.getFile(convertedFileMetaInfo)) {
            boolean ok = GetFileResponse.Status.OK == getFileResponse.status;
            if (ok) {
                RelativeSyncPath relativePath = remoteFileEvent.getRelativePath();
                // Checked after the transfer, so the taken state reflects the disk as it is when
                // writing begins.
                boolean isPathTaken = localReaderService.isPathTaken(remoteFileEvent.getFileStore(), relativePath);
                boolean isPathTakenButCannotReadFileMetaInfo = isPathTaken && optionalExpectedLocalFileMetaInfo.isEmpty();
                if (isPathTakenButCannotReadFileMetaInfo) {
                    LOG.warn("Cannot read localFileMetaInfo during process of remoteFileEvent: {}", remoteFileEvent);
                    return false;
                }

                // Writes with the original remote metadata, not the converted one.
                boolean succeed = localWriterService.write(remoteFileMetaInfo, getFileResponse.tempFilePath);
                if (succeed) {
                    LOG.debug("Remote event process succeed: {}", remoteFileEvent);
                    return true;
                } else {
                    LOG.warn("Remote event process failed: {}", remoteFileEvent);
                    return false;
                }
            }

            boolean notFound = GetFileResponse.Status.NOT_FOUND == getFileResponse.status;
            if (notFound) {
                LOG.info("File not found so it does not exist anymore: {}", remoteFileEvent);
                return true;
            }

            boolean outdated = GetFileResponse.Status.OUTDATED == getFileResponse.status;
            if (outdated) {
                LOG.info("FileMetaInfo is outdated so it cannot be downloaded: {}", remoteFileEvent);
                return true;
            }

            boolean transferFailed = GetFileResponse.Status.TRANSFER_FAILED == getFileResponse.status;
            if (transferFailed) {
                LOG.warn("Transfer failed: {}, message: {}", remoteFileEvent, getFileResponse.message);
                return false;
            }

            throw new IllegalStateException("Unhandled state. remoteFileEvent: " + remoteFileEvent + ", getFileResponse: " + getFileResponse);
        }
    }

    /**
     * Downloads a large file in segments, one request per call. The first call picks a random temp
     * name, allocates the full size on disk and registers LFD state; if allocation fails, it
     * reports the file as ignored for lack of disk space and asks the application to pause. Each
     * later call fetches a segment. While segments remain, it re-queues a remote created event and
     * stores the updated state; with none left, the temp file is moved into the sync directory.
     */
    private boolean downloadPartialFile(RemoteFileEvent remoteFileEvent) {

        Optional<LFDStateService.LFDDownloadState> optionalLFDDownloadState = lfdStateService.get(remoteFileEvent);
        FileMetaInfo remoteFileMetaInfo = remoteFileEvent.getFileMetaInfo();

        boolean initDone = optionalLFDDownloadState.isPresent();
        if (!initDone) {
            String temporaryFileName = randomUtils.getRandomString();
            applicationEventPublisher.publishLFDInitStarted(remoteFileMetaInfo);

            boolean spaceAllocationSucceeded = localWriterService.allocateSpace(remoteFileMetaInfo.fileStore, temporaryFileName, remoteFileMetaInfo.size);
            if (!spaceAllocationSucceeded) {
                applicationEventPublisher.publishLFDInitFailed(remoteFileMetaInfo);
                applicationEventPublisher.publishIgnoredFile(remoteFileMetaInfo.relativePath, remoteFileMetaInfo.fileStore, FileFilterResult.OUT_OF_LOCAL_DISK);
                applicationEventPublisher.publishUserPauseRequest(RequestSource.SYSTEM);
                return false;
            }

            lfdStateService.add(temporaryFileName, remoteFileMetaInfo);
            applicationEventPublisher.publishLFDInitFinished(remoteFileMetaInfo);
        }

        optionalLFDDownloadState = lfdStateService.get(remoteFileEvent);
        // The state was either already present or was added just above, so an empty result here is
        // treated as impossible.
        LFDStateService.LFDDownloadState lfdDownloadState = optionalLFDDownloadState.orElseThrow(() -> new IllegalStateException("Must not happen"));

        boolean hasUnprocessedSegment = lfdDownloadState.hasUnprocessedSegment();
        // Checked before any request, so a download whose segments were all finished on an earlier
        // call goes straight to finalizing.
        if (!hasUnprocessedSegment) {
            return moveTempFileToSyncDirectory(remoteFileEvent, lfdDownloadState);
        }

        GetPartialFileResponse getPartialFileResponse = remoteRestQueryService.getPartialFile(remoteFileEvent, lfdDownloadState);

        boolean ok = GetPartialFileResponse.Status.OK == getPartialFileResponse.status;
        if (ok) {
            // The same state object was handed to getPartialFile and is read again here, because
            // the segment just received may have been the last one.
            hasUnprocessedSegment = lfdDownloadState.hasUnprocessedSegment();
            if (!hasUnprocessedSegment) {
                return moveTempFileToSyncDirectory(remoteFileEvent, lfdDownloadState);
            }

            LOG.debug("Remote event process succeed: {}", remoteFileEvent);
            // The event counts as done. The next segment comes from the newly queued event, which
            // lets other events run between segments.
            remoteReaderService.reAdd(RemoteFileEvent.remoteFileCreatedEvent(remoteFileEvent.getFileMetaInfo()));
            lfdStateService.update(lfdDownloadState);
            return true;
        }

        boolean notFound = GetPartialFileResponse.Status.NOT_FOUND == getPartialFileResponse.status;
        if (notFound) {
            LOG.info("File not found so it does not exist anymore: {}", remoteFileEvent);
            return true;
        }

        boolean outdated = GetPartialFileResponse.Status.OUTDATED == getPartialFileResponse.status;
        if (outdated) {
            LOG.info("FileMetaInfo is outdated so it cannot be downloaded: {}", remoteFileEvent);
            return true;
        }

        boolean transferFailed = GetPartialFileResponse.Status.TRANSFER_FAILED == getPartialFileResponse.status;
        if (transferFailed) {
            LOG.warn("Transfer failed: {}, message: {}", remoteFileEvent, getPartialFileResponse.message);
            return false;
        }

        throw new IllegalStateException("Unhandled state. remoteFileEvent: " + remoteFileEvent + ", getPartialFileResponse: " + getPartialFileResponse);
    }

    /**
     * Moves the completed file from the store's temp directory into place through the local
     * writer. It publishes finalize started, then finished or failed; false keeps the event for
     * another attempt.
     */
    private boolean moveTempFileToSyncDirectory(RemoteFileEvent remoteFileEvent, LFDStateService.LFDDownloadState lfdDownloadState) {
        FileMetaInfo remoteFileMetaInfo = remoteFileEvent.getFileMetaInfo();
        String temporaryFileName = lfdDownloadState.getTemporaryFileName();
        FileStore fileStore = remoteFileEvent.getFileStore();
        AbsoluteSyncPath tempFile = fileStore.getTempDirectoryAbsolutePath().resolveAsFile(temporaryFileName);

        applicationEventPublisher.publishLFDFinalizeStarted(remoteFileEvent, lfdDownloadState);
        boolean succeed = localWriterService.write(remoteFileMetaInfo, tempFile);
        if (succeed) {
            LOG.debug("Remote event process succeed: {}", remoteFileEvent);
            applicationEventPublisher.publishLFDFinalizeFinished(remoteFileEvent, lfdDownloadState);
            return true;
        } else {
            LOG.warn("Remote event process failed: {}", remoteFileEvent);
            applicationEventPublisher.publishLFDFinalizeFailed(remoteFileEvent, lfdDownloadState);
            return false;
        }
    }

    /**
     * Announces each entry of the known state's last activity list as a historic event with its
     * upload time. Entries that are both inactive and deleted are announced as DELETED, and all
     * others as CREATED.
     */
    private void publishLastActivity() {
        LOG.debug("Publishing last activities");
        for (FileMetaInfo fmi : remoteKnownState.getLastActivityList()) {
            if (!fmi.active && fmi.deleted) {
                applicationEventPublisher.publishRemoteHistoricEvent(RemoteFileEventType.DELETED, fmi, fmi.lastUploadDateTime);
            } else {
                applicationEventPublisher.publishRemoteHistoricEvent(RemoteFileEventType.CREATED, fmi, fmi.lastUploadDateTime);
            }
            LOG.debug("Publishing activity: {}", fmi);
        }
    }

    /**
     * Queues synthetic deleted events for paths the known state holds as active but the disk
     * listing lacks, provided the path is not taken locally and isPathAccessibleAndFree accepts
     * it. Example: known a.txt and b.txt, disk has only a.txt, and b.txt passes both checks, so
     * one delete for b.txt is queued. An empty listing result skips the scan.
     */
    private void fireDeletedEventsForSilentlyDeletedFiles(FileStore fileStore, Optional<Set<LocalFileEvent>> optionalSyncDirectoryFilesAsLocalCreatedFileEventSet) {
        if (optionalSyncDirectoryFilesAsLocalCreatedFileEventSet.isEmpty()) {
            LOG.warn("Failed to create silently deleted events. Offline deleted files will be deleted from remote only later");
            return;
        }

        Set<LocalFileEvent> syncDirectoryFilesAsLocalCreatedFileEventSet = optionalSyncDirectoryFilesAsLocalCreatedFileEventSet.get();

        Set<RelativeSyncPath> syncDirectoryFilesAsRelativeSyncPaths = syncDirectoryFilesAsLocalCreatedFileEventSet
                .parallelStream()
                .map(LocalFileEvent::getRelativePath)
                .collect(Collectors.toSet());
        List<FileMetaInfo> syncedFileMetaInfos = remoteKnownState.getAllActive(fileStore);
        Set<RelativeSyncPath> silentlyDeletedAsRelativeSyncPaths = syncedFileMetaInfos
                .parallelStream()
                .map(afmi -> afmi.relativePath)
                .filter(rp -> !syncDirectoryFilesAsRelativeSyncPaths.contains(rp))
                .collect(Collectors.toSet());

        if (!silentlyDeletedAsRelativeSyncPaths.isEmpty()) {
            LOG.debug("Possibly silently deleted files. Size: {}, some events: {}", silentlyDeletedAsRelativeSyncPaths.size(), silentlyDeletedAsRelativeSyncPaths.stream().limit(50).collect(Collectors.toSet()));
        }

        // Collected into a TreeSet ordered by LocalFileEventFirstPathLengthComparator, which also
        // decides which events count as duplicates.
        SortedSet<LocalFileEvent> fakeDeletedEventsToFire = silentlyDeletedAsRelativeSyncPaths
                .parallelStream()
                .filter(relativeSyncPath -> !localReaderService.isPathTaken(fileStore, relativeSyncPath))
                .filter(relativeSyncPath -> localReaderService.isPathAccessibleAndFree(fileStore, relativeSyncPath))
                .map(relativeSyncPath -> LocalFileEvent.localFileDeletedEvent(fileStore, relativeSyncPath))
                .collect(Collectors.toCollection(() -> new TreeSet<>(new LocalFileEventFirstPathLengthComparator())));

        // An empty set maps to 0, so an empty scan never matches. The stored value is replaced on
        // every scan, so only two consecutive identical sets are flagged, and flagging only logs.
        int fakeDeletedEventsHashCode = fakeDeletedEventsToFire.isEmpty() ? 0 : fakeDeletedEventsToFire.hashCode();
        final boolean isFakeDeletedEventsInAProbablyEndlessLoop = fakeDeletedEventsHashCode != 0
                && lastFakeDeletedEventsHashCode == fakeDeletedEventsHashCode;

        if (isFakeDeletedEventsInAProbablyEndlessLoop) {
            LOG.error("Client might be in an endless(deleted) loop: {}", fakeDeletedEventsToFire.stream().limit(50).collect(Collectors.toSet()));
        }

        lastFakeDeletedEventsHashCode = fakeDeletedEventsHashCode;

        if (!fakeDeletedEventsToFire.isEmpty()) {
            LOG.info("Creating fake events for silently deleted files. Size: {}, some events: {}", fakeDeletedEventsToFire.size(), fakeDeletedEventsToFire.stream().limit(50).collect(Collectors.toSet()));

            // Selective sync filtering runs after the loop check, so the hash covers the events
            // before excluded folders are removed.
            fakeDeletedEventsToFire = removeFileEventsExcludedBySelectiveSync(fakeDeletedEventsToFire);

            localReaderService.addAllWithoutRecursiveChecks(fakeDeletedEventsToFire);
        }
    }

    /**
     * Drops every event whose joined path starts with an excluded directory prefix, changing the
     * given set in place and returning it. Example: the setting a\b\. gives the prefix a\b\, which
     * matches a\b\c.txt\ but not a\bc\d.txt\, because the joiner ends each segment with a
     * backslash.
     */
    private SortedSet<LocalFileEvent> removeFileEventsExcludedBySelectiveSync(SortedSet<LocalFileEvent> fakeDeletedEventsToFire)
    {
        // Null or empty when no selective sync settings exist, which leaves the set untouched.
        List<String> excludedSyncDirectories = getExcludedSyncDirectories();
        if(excludedSyncDirectories!=null && !excludedSyncDirectories.isEmpty())
        {
            for(String excludedSyncDirectory : excludedSyncDirectories)
            {
                // The setting ends in "\." ("a\b\."); without the dot it is the prefix of the
                // folder's own path and of everything below it.
                String excludedSyncDirectoryPrefix = StringUtils.removeEnd(excludedSyncDirectory, ".");
                // Matches are collected first and removed afterwards, because the set cannot be
                // modified while it is being streamed.
                List<LocalFileEvent> collectedFakeElementsToRemove = fakeDeletedEventsToFire.stream()
                                                                        .filter(fk -> pathSegmentsToString(fk.getRelativePath().getPathSegments()).startsWith(excludedSyncDirectoryPrefix))
                                                                        .collect(Collectors.toList());
                if (!collectedFakeElementsToRemove.isEmpty())
                {
                    collectedFakeElementsToRemove.forEach(r -> {
                        fakeDeletedEventsToFire.remove(r);
                        LOG.info("Removed fake delete event because it was excluded by selective sync. {}", r);
                    });
                }
            }
        }
        return fakeDeletedEventsToFire;
    }

    /**
     * Appends a backslash after each segment, the last included: [a, b] becomes a\b\. The trailing
     * backslash stops a prefix test from matching a longer sibling name.
     */
    private String pathSegmentsToString(List<String> pathSegments)
    {
        StringBuilder path = new StringBuilder();
        for (String segment : pathSegments)
        {
            path.append(segment).append("\\");
        }
        return path.toString();
    }

    /**
     * Queues synthetic created events for disk entries that pass the ignore filter and have no
     * equal active entry in the known state. Entries are compared through FileMetaInfo equality
     * with the stored user id, so an entry that differs from its known counterpart in any compared
     * attribute is queued too. In handle, such an event leads to an upload. An empty listing
     * result skips the scan.
     */
    private void fireCreatedEventsForSilentlyCreatedFiles(FileStore fileStore, Optional<Set<LocalFileEvent>> optionalSyncDirectoryFilesAsLocalCreatedFileEventSet) {
        if (!optionalSyncDirectoryFilesAsLocalCreatedFileEventSet.isPresent()) {
            LOG.warn("Failed to create silently created events. Offline created files will be uploaded to remote only later");
            return;
        }

        Set<FileMetaInfo> allFileMetaInfosFromRemoteKnownState = remoteKnownState
                .getAllActive(fileStore)
                .parallelStream()
                .collect(Collectors.toSet());

        // Each disk entry is wrapped with this user id so it can be matched against known state
        // entries through equals and hashCode.
        String userid = getUserid();

        Predicate<FileMetaInfo> skipIgnoredFilePredicate = fmi -> ignoredFileFileFilter.accept(new FileMetaInfoDataAccessor(fmi)) == FileFilterResult.OK;

        SortedSet<LocalFileEvent> fakeCreatedEventsToFire = optionalSyncDirectoryFilesAsLocalCreatedFileEventSet
                .get()
                .parallelStream()
                .map(lfe -> new FileMetaInfo(fileStore, userid, lfe.getRelativePath(), lfe.getSize(), lfe.getLastModifiedTime(), lfe.getETag()))
                .filter(fmi -> !allFileMetaInfosFromRemoteKnownState.contains(fmi))
                .filter(skipIgnoredFilePredicate)
                .map(fmi -> LocalFileEvent.localFileCreatedEvent(fmi.fileStore, fmi.relativePath, fmi.size, fmi.modificationDateTime))
                .collect(Collectors.toCollection(() -> new TreeSet<>(new LocalFileEventFirstPathLengthComparator())));

        fakeCreatedEventsToFire.stream().forEach(event -> {
            LOG.debug("fake events to fire: {}", event);
        });

        // A second pass over the same listing finds entries the filter rejects with
        // IGNORED_NAME_SPACES and publishes an ignored-file notice for each, on every scan.
        Predicate<FileMetaInfo> checkFileWithSpacesPredicate = fmi -> ignoredFileFileFilter.accept(new FileMetaInfoDataAccessor(fmi)) == FileFilterResult.IGNORED_NAME_SPACES;

        SortedSet<LocalFileEvent> createdEventsWithFileWithSpaces = optionalSyncDirectoryFilesAsLocalCreatedFileEventSet
                .get()
                .parallelStream()
                .map(lfe -> new FileMetaInfo(fileStore, userid, lfe.getRelativePath(), lfe.getSize(), lfe.getLastModifiedTime(), lfe.getETag()))
                .filter(checkFileWithSpacesPredicate)
                .map(fmi -> LocalFileEvent.localFileCreatedEvent(fmi.fileStore, fmi.relativePath, fmi.size, fmi.modificationDateTime))
                .collect(Collectors.toCollection(() -> new TreeSet<>(new LocalFileEventFirstPathLengthComparator())));

        createdEventsWithFileWithSpaces.stream().forEach(event -> applicationEventPublisher.publishIgnoredFile(event.getRelativePath(), fileStore, FileFilterResult.IGNORED_NAME_SPACES));


        // The same consecutive-hash check as for deleted events. The log also counts events with a
        // positive size as files and zero-size events as folders.
        int fakeCreatedEventsHashCode = fakeCreatedEventsToFire.isEmpty() ? 0 : fakeCreatedEventsToFire.hashCode();
        final boolean isFakeCreatedEventsInAProbablyEndlessLoop = fakeCreatedEventsHashCode != 0
                && lastFakeCreatedEventsHashCode == fakeCreatedEventsHashCode;
        if (isFakeCreatedEventsInAProbablyEndlessLoop) {
            LOG.error("Client might be in an endless(created) loop: {}, file count: {}, folder count: {}",
                    fakeCreatedEventsToFire.stream().limit(50).collect(Collectors.toSet()),
                    fakeCreatedEventsToFire.stream().filter(localFileEvent -> localFileEvent.getSize() > 0).count(),
                    fakeCreatedEventsToFire.stream().filter(localFileEvent -> localFileEvent.getSize() == 0).count());
        }

        lastFakeCreatedEventsHashCode = fakeCreatedEventsHashCode;

        if (!fakeCreatedEventsToFire.isEmpty()) {
            LOG.info("Creating fake events for silently created files. Size: {}, some events: {}", fakeCreatedEventsToFire.size(), fakeCreatedEventsToFire.stream().limit(50).collect(Collectors.toSet()));
            localReaderService.addAllWithoutRecursiveChecks(fakeCreatedEventsToFire);
        }
    }

    private String getUserid() {
        final Settings settings = settingsProvider.get();
        return settings.getUserid();
    }

    /**
     * Returns null when the settings or their selective sync part are missing. The caller treats
     * null like an empty list.
     */
    private List<String> getExcludedSyncDirectories() {
        final Settings settings = settingsProvider.get();
        if(settings == null) {
            return null;
        }
        if(settings.getSelectiveSyncSettings() == null) {
            return null;
        }

        return settings.getSelectiveSyncSettings().getExcludedDirectories();
    }

    private boolean isBusy() {
        return status.get() == Status.BUSY;
    }

    private boolean isIdle() {
        return status.get() == Status.IDLE;
    }

    private boolean isInterrupted() {
        return status.get() == Status.STOPPING;
    }

    private boolean isInitializing() {
        return status.get() == Status.INITIALIZING;
    }

    /**
     * Synchronized with stop, so status changes made through these two methods do not overlap. A
     * transition the Status table forbids is logged and ignored, and the old value stays. Example:
     * passing STOPPED while BUSY has no effect, which is why the error paths in run call stop
     * first.
     */
    private synchronized void setStatus(Status newStatus) {
        final Status actualStatus = status.get();
        final boolean newStatusValid = actualStatus.isNewStatusValid(newStatus);
        if (!newStatusValid) {
            LOG.info("Cannot go from {} to {}", actualStatus, newStatus);
            return;
        }

        LOG.info("Engine state is changing from {} to {}", actualStatus, newStatus);
        status.set(newStatus);
    }

    /**
     * The engine counts as first started while the stored fully synced upload time is 0.
     * updateLastFullySyncedUploadDateTime changes that value when the engine goes idle.
     */
    private boolean isFirstStart() {
        Settings settings = settingsProvider.get();
        long lastFullySyncedUploadDateTime = settings.getLastFullySyncedUploadDateTime();
        return lastFullySyncedUploadDateTime == 0;
    }

    /**
     * On a first start, each reader receives the other reader's pending created files and removes
     * the created events it judges unnecessary given that map. The counts before and after each
     * cleanup, and the time each step took, are logged.
     */
    private void removeUnnecessaryEventsAfterFirstLogin() {
        if (isFirstStart()) {
            long start = System.currentTimeMillis();
            Map<RelativeSyncPath, Optional<FileAttributes>> unprocessedRemoteCreatedFiles = remoteReaderService.getUnprocessedCreatedFiles();
            LOG.info("UnprocessedRemoteCreatedFiles ({}) collected in {} ms", unprocessedRemoteCreatedFiles.size(), (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            Map<RelativeSyncPath, Optional<FileAttributes>> unprocessedLocalCreatedFiles = localReaderService.getUnprocessedCreatedFiles();
            LOG.info("UnprocessedLocalCreatedFiles ({}) collected in {} ms", unprocessedLocalCreatedFiles.size(), (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            long numberOfUnprocessedLocalEventsBeforeCleanup = localReaderService.getNumberOfUnprocessedEvents();
            localReaderService.removeUnnecessaryCreatedEvents(unprocessedRemoteCreatedFiles);
            long numberOfUnprocessedLocalEventsAfterCleanup = localReaderService.getNumberOfUnprocessedEvents();
            LOG.info("LocalReaderService was cleaned up ({} -> {}) in {} ms",
                    numberOfUnprocessedLocalEventsBeforeCleanup,
                    numberOfUnprocessedLocalEventsAfterCleanup,
                    (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            long numberOfUnprocessedRemoteEventsBeforeCleanup = remoteReaderService.getNumberOfUnprocessedEvents();
            remoteReaderService.removeUnnecessaryCreatedEvents(unprocessedLocalCreatedFiles);
            long numberOfUnprocessedRemoteEventsAfterCleanup = remoteReaderService.getNumberOfUnprocessedEvents();
            LOG.info("RemoteReaderService was cleaned up ({} -> {}) in {} ms",
                    numberOfUnprocessedRemoteEventsBeforeCleanup,
                    numberOfUnprocessedRemoteEventsAfterCleanup,
                    (System.currentTimeMillis() - start));
        }
    }

    /**
     * Resolves the path as a file and reports the upload as failed under its transfer identifier,
     * with -1 for every numeric argument.
     */
    private void publishDiscardedOngoingLFUTransferEvent(LocalFileEvent localFileEvent, LFUStateService.LFUUploadState lfuUploadState) {
        RelativeSyncPath relativePath = localFileEvent.getRelativePath().resolveAsFile();
        String transferIdentifier = lfuUploadState.getTransferIdentifier();
        applicationEventPublisher.publishLFUUploadFailed(relativePath, localFileEvent.getFileStore(), transferIdentifier, -1L, -1L, -1, -1L);
    }

    /**
     * Stores the remote reader's last successful query time as the fully synced time, writing only
     * when it differs from the stored value. A non-zero value also ends the first-start cleanup
     * for later runs.
     */
    private void updateLastFullySyncedUploadDateTime() {
        settingsProvider.update(settings -> {
            long lastPersistedFullySyncedUploadDateTime = settings.getLastFullySyncedUploadDateTime();
            long remoteReaderLastQueryDateTime = remoteReaderService.getLastSuccessfulAfter();
            boolean updateIsNecessary = remoteReaderLastQueryDateTime != lastPersistedFullySyncedUploadDateTime;
            if (updateIsNecessary) {
                LOG.info("Set LastFullySyncedUploadDateTime to {}/{}", remoteReaderLastQueryDateTime, Instant.ofEpochMilli(remoteReaderLastQueryDateTime));
                settings.setLastFullySyncedUploadDateTime(remoteReaderLastQueryDateTime);
            }
        });
    }

    /**
     * Publishes the busy event with the combined queue size of both readers.
     */
    private void publishEngineIsBusy() {
        int numberOfUnprocessedEvents = getNumberOfUnprocessedEvents();
        LOG.info("Engine is busy, number of unprocessed events: {}", numberOfUnprocessedEvents);
        applicationEventPublisher.publishEngineBusyEvent(getNumberOfUnprocessedEvents());
    }

    /**
     * Sets STOPPING so the main loop ends, then runs stopAndNotifyUserBackup for the store's sync
     * directory on its own daemon thread. The engine thread does not wait for that call, and the
     * worker thread does not keep the JVM alive.
     */
    private void initiateStopBackupInBackgroundSinceStopBackupMethodBlocks(FileStore fileStore, SyncDirectoryNotFoundException e) {
        setStatus(Status.STOPPING);
        Path backupDirectoryLocalPath = fileStore.getSyncDirectoryJavaFile().toPath();

        Thread stopWorker = new Thread(() -> backupProcessService.stopAndNotifyUserBackup(backupDirectoryLocalPath, e));
        stopWorker.setName("StopWorkerThread");
        stopWorker.setDaemon(true);
        stopWorker.start();
    }

    /**
     * The sum of both readers' pending counts.
     */
    private int getNumberOfUnprocessedEvents() {
        int numberOfUnprocessedRemoteEvents = remoteReaderService.getNumberOfUnprocessedEvents();
        int numberOfUnprocessedLocalEvents = localReaderService.getNumberOfUnprocessedEvents();
        return numberOfUnprocessedRemoteEvents + numberOfUnprocessedLocalEvents;
    }

    public enum Status {
        NOT_INITIALIZED, INITIALIZING, IDLE, BUSY, STOPPING, STOPPED;

        /**
         * Allowed moves: NOT_INITIALIZED to INITIALIZING; INITIALIZING to IDLE, BUSY or STOPPING;
         * IDLE and BUSY to each other or to STOPPING; STOPPING only to STOPPED; STOPPED back to
         * INITIALIZING for a restart. Every other pair is refused.
         */
        public boolean isNewStatusValid(Status to) {
            switch (this) {
                case NOT_INITIALIZED:
                    return Objects.equals(INITIALIZING, to);
                case INITIALIZING:
                    return Arrays.asList(IDLE, BUSY, STOPPING).contains(to);
                case IDLE:
                    return Arrays.asList(BUSY, STOPPING).contains(to);
                case BUSY:
                    return Arrays.asList(IDLE, STOPPING).contains(to);
                case STOPPING:
                    return Objects.equals(STOPPED, to);
                case STOPPED:
                    return Objects.equals(INITIALIZING, to);
                default:
                    throw new IllegalStateException("Unknown state: " + this);
            }
        }
    }

    private void sendEventToShowPopupWarningDeleteIfRequired() {
        if (settingsProvider.get().isShowPopupWarningDelete()) {
            applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.POPUP_DELETE_WARNING, null);
        }
    }
}
