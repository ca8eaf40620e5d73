/*
 * Downloads every remote file queued in DataExportTaskScheduler into a new timestamped folder
 * under the configured export directory, and tracks its progress with a status held in an
 * AtomicReference. run() starts a fresh export or resumes a paused one. It then loops, passing
 * itself to the scheduler as the handler whose handle() fetches each file either whole or in
 * segments, depending on its size. Download failures go into a static ExportHelperErrorTrace. The
 * loop retries them once the queue is empty, and the run ends COMPLETED or ALERT. Pause, stop and
 * failure calls from other threads change the status through the synchronized setStatus or through
 * compare-and-set, and each change is reported through ApplicationEventPublisher.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport;

import ch.dorvovex.mycloud.desktop.client.api.GetPartialFileResponse;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.core.AutoStopStartEngineService;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.DataExportLFDDownloadState;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.ExportFileFailureType;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileDownloadResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.dataexport.failedfiles.ExportFailedFileList;
import ch.dorvovex.mycloud.desktop.client.dataexport.helper.ExportHelperErrorTrace;
import ch.dorvovex.mycloud.desktop.client.dataexport.helper.ExportLocalWriterHelperImpl;
import ch.dorvovex.mycloud.desktop.client.dataexport.helper.ExportRemoteReaderHelperImpl;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportEngineWarningEvent;
import ch.dorvovex.mycloud.desktop.client.engine.EndlessLoopFixer;
import ch.dorvovex.mycloud.desktop.client.engine.InterruptSyncException;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.exception.TempDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.exception.UnauthorizedUserException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.filters.FileMetaInfoDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.IgnoredFileFileFilter;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.local.writer.DiskWriterService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.remote.RestUtils;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteRestQueryService;
import ch.dorvovex.mycloud.desktop.client.selectivesync.events.SelectiveSyncEventPublisher;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfoFactory;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtilsInterface;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.TempFileUtils;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static ch.dorvovex.mycloud.desktop.client.dataexport.DataExportEngine.Status.*;
import static java.util.Arrays.asList;

/**
 * Several fields are static: the progress value, the latest export folder, the forced-pause reason
 * and the error trace. They are therefore shared by every instance, and the static accessors can
 * read them without an engine reference.
 */
@Component
@SuppressWarnings("squid:S106") // do not print to std out
public class DataExportEngine implements Runnable, DataExportFileEventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DataExportEngine.class);
    /**
     * Inclusive limit of 52,428,800 bytes for segmented download. A 60 MB file goes through
     * downloadPartialFile, while a 49 MB file or any directory is fetched whole by downloadFile.
     */
    private final static long LARGE_FILE_DOWNLOAD_THRESHOLD = 50 * 1024 * 1024;  // 50 MB
    private final static long TIMEOUT_ENGINE_PAUSED = 25*1000;  // 25 seconds

    /**
     * Lifecycle of one export run. setStatus accepts only the moves listed in isNewStatusValid,
     * while compare-and-set calls elsewhere perform only moves that the table also allows.
     */
    public enum Status {
        NOT_INITIALIZED,
        INITIALIZING,
        PAUSING,
        PAUSED,
        IDLE,
        BUSY,
        STOPPING,
        STOPPED,
        COMPLETED,
        ALERT;

        /**
         * Tells setStatus whether a move from this status to the target is allowed, so a
         * disallowed move is logged and ignored rather than thrown. For example, BUSY to PAUSING
         * is allowed but IDLE to PAUSING is not, so pause() on an idle engine leaves the status at
         * IDLE. Staying in the same status is never listed, so BUSY to BUSY is rejected too.
         */
        public boolean isNewStatusValid(Status to) {
            switch (this) {
                case NOT_INITIALIZED:
                    return Objects.equals(INITIALIZING, to);
                case INITIALIZING:
                    // A pause request during initialization is rejected, because PAUSING is not a
                    // target from INITIALIZING.
                    return asList(IDLE, BUSY, STOPPING).contains(to);
                case PAUSING:
                    return asList(PAUSED, STOPPING, ALERT).contains(to);
                case PAUSED:
                    // A paused export can only resume through IDLE, which is set by run() when it
                    // is called while paused.
                    return asList(IDLE, STOPPING).contains(to);
                case IDLE:
                    return asList(BUSY, STOPPING).contains(to);
                case BUSY:
                    return asList(PAUSING, IDLE, STOPPING, ALERT).contains(to);
                case STOPPING:
                    // STOPPING is the gate to every end state, so the end-of-run code in run() can
                    // set COMPLETED or ALERT after stop() has set STOPPING.
                    return asList(STOPPED, COMPLETED, ALERT).contains(to);
                case STOPPED:
                    // STOPPED and COMPLETED both leave only through INITIALIZING, which means a
                    // fresh run. ALERT may also move to STOPPED.
                    return asList(INITIALIZING).contains(to);
                case COMPLETED:
                    return Objects.equals(INITIALIZING, to);
                case ALERT:
                    return asList(INITIALIZING, STOPPED).contains(to);
            }
            // Reached only if a constant had no case, which cannot happen while the switch covers
            // all ten values.
            throw new IllegalStateException("Unknown state: " + this);
        }
    }

    private final LocalReaderService localReaderService;
    private final LocalReaderLifeCycleManager localReaderLifeCycleManager;
    private final RemoteRestQueryService remoteRestQueryService;
    private final RemoteKnownState remoteKnownState;
    private final IgnoredFileFileFilter ignoredFileFileFilter;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final SelectiveSyncEventPublisher selectiveSyncEventPublisher;
    private final DataExportTaskScheduler taskScheduler;
    private final FileStoreFactory fileStoreFactory;
    private final SettingsProvider settingsProvider;
    private final DataExportLFDSStateService dataExportLFDSStateService;
    private final RandomUtilsInterface randomUtils;
    private final AwaitUtils awaitUtils;
    private final EndlessLoopFixer endlessLoopFixer;
    private final FileMetaInfoFactory fileMetaInfoFactory;
    private final FileUtils fileUtils;
    private final RuntimeClientSettings runtimeClientSettings;
    private final ClientHttpUtils clientHttpUtils;
    private final RestUtils restUtils;
    private final TempFileUtils tempFileUtils;
    private final PathFactory pathFactory;
    private final DiskWriterService diskWriterService;
    private final ExportFailedFileList exportFailedFileList;
    /**
     * Starts at NOT_INITIALIZED, so the first run() has to pass through INITIALIZING. Being atomic
     * lets the run loop and callers on other threads see each change, and lets compare-and-set
     * pick a single winner for a transition.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(NOT_INITIALIZED);
    /**
     * True after pause(true) or after a network loss found in failureInTransferFile. It is
     * reported in the paused event, and it is reset by a fresh run and by continueExport.
     */
    private boolean lastPausedWasForced = false;
    /**
     * Static. Set to NETWORK_OFFLINE when a transfer fails while offline, cleared at the start of
     * every run() call, and exposed through the static getter and setter.
     */
    private static DataExportEngineWarningEvent.WarningType lastPausedForcedReasonType = null;
    private final ExportLocalWriterHelperImpl exportLocalWriterHelperImpl;
    private final ExportRemoteReaderHelperImpl exportRemoteReaderHelperImpl;
    private AutoStopStartEngineService autoStopStartEngineService ;
    /**
     * Store that downloads are written into. init() can set it, but a fresh run replaces it with
     * the store the factory creates for the new timestamped folder. downloadFile fetches it again
     * on every call, and downloadPartialFile fetches it when it is still null.
     */
    private FileStoreDataExportImpl dataExportFileStore = null;
    /**
     * Last progress percentage that was published. It is reset to 0 on a fresh run and compared in
     * publishEngineProgress, so that only changes produce an event.
     */
    private static int percentageOfCompletedEvents = 0;
    /**
     * String path of the folder of the most recent fresh run. It stays null until the first one.
     */
    private static String latestExportDirectory = null;
    /**
     * Holds the failed events of the current export for retry. It is re-initialized only on a
     * fresh run, so failures recorded before a pause still get retried after the resume.
     */
    private static ExportHelperErrorTrace errorTraceHelper = new ExportHelperErrorTrace(true);



    /**
     * Stores the injected collaborators only; no store, status or scheduler work happens until
     * init() or run().
     */
    @Autowired
        public DataExportEngine(LocalReaderService localReaderService,
                                LocalReaderLifeCycleManager localReaderLifeCycleManager,
                                RemoteRestQueryService remoteRestQueryService,
                                RemoteKnownState remoteKnownState,
                                IgnoredFileFileFilter ignoredFileFileFilter,
                                ApplicationEventPublisher applicationEventPublisher,
                                SelectiveSyncEventPublisher selectiveSyncEventPublisher,
                                DataExportTaskScheduler taskScheduler,
                                FileStoreFactory fileStoreFactory,
                                SettingsProvider settingsProvider,
                                DataExportLFDSStateService dataExportLFDSStateService,
                                RandomUtilsInterface randomUtils,
                                AwaitUtils awaitUtils,
                                EndlessLoopFixer endlessLoopFixer,
                                FileUtils fileUtils,
                                FileMetaInfoFactory fileMetaInfoFactory,
                                RuntimeClientSettings runtimeClientSettings,
                                ClientHttpUtils clientHttpUtils,
                                RestUtils restUtils,
                                DiskWriterService diskWriterService,
                                TempFileUtils tempFileUtils,
                                PathFactory pathFactory,
                                ExportLocalWriterHelperImpl exportLocalWriterHelperImpl,
                                ExportRemoteReaderHelperImpl exportRemoteReaderHelperImpl,
                                AutoStopStartEngineService autoStopStartEngineService,
                                ExportFailedFileList exportFailedFileList
    ) {
        this.localReaderService = localReaderService;
        this.localReaderLifeCycleManager = localReaderLifeCycleManager;
        this.remoteRestQueryService = remoteRestQueryService;
        this.remoteKnownState = remoteKnownState;
        this.ignoredFileFileFilter = ignoredFileFileFilter;
        this.applicationEventPublisher = applicationEventPublisher;
        this.selectiveSyncEventPublisher = selectiveSyncEventPublisher;
        this.taskScheduler = taskScheduler;
        this.fileStoreFactory = fileStoreFactory;
        this.settingsProvider = settingsProvider;
        this.dataExportLFDSStateService = dataExportLFDSStateService;
        this.randomUtils = randomUtils;
        this.awaitUtils = awaitUtils;
        this.endlessLoopFixer = endlessLoopFixer;
        this.fileUtils = fileUtils;
        this.fileMetaInfoFactory = fileMetaInfoFactory;
        this.runtimeClientSettings = runtimeClientSettings;
        this.clientHttpUtils = clientHttpUtils;
        this.restUtils = restUtils;
        this.diskWriterService = diskWriterService;
        this.tempFileUtils = tempFileUtils;
        this.pathFactory = pathFactory;
        this.exportLocalWriterHelperImpl = exportLocalWriterHelperImpl;
        this.exportRemoteReaderHelperImpl = exportRemoteReaderHelperImpl;
        this.autoStopStartEngineService  = autoStopStartEngineService;
        this.exportFailedFileList = exportFailedFileList;
    }

    /**
     * Sets the target store directly. A later fresh run() overwrites it with the store created by
     * the factory.
     */
    public void init( FileStoreDataExportImpl ds ) {
        dataExportFileStore = ds;
    }

    /**
     * Builds a 15-character local-time stamp that starts with the year, so export folders sort by
     * start time. Its resolution is one second, so two fresh runs started within the same second
     * get the same folder name. A new SimpleDateFormat is created on each call because instances
     * of that class are not thread-safe.
     */
    public static String getIsoTimestamp(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());
    }

    @Override
    public void run() {

        // resume a paused export, otherwise start a new one
        if (isPaused()) {
            // PAUSED to IDLE is allowed, but PAUSING to IDLE is not. If the engine is still
            // PAUSING, the status stays PAUSING, and the loop below turns it into PAUSED and exits
            // on its first pass.
            setStatus(IDLE);
            // The count is only used for the log line below, and that line is written only when
            // the count is zero.
            int numberOfUnprocessedEvents = taskScheduler.getNumberOfUnprocessedEvents();

            if (numberOfUnprocessedEvents == 0) {
                LOG.info("numberOfUnprocessedEvents: {}", numberOfUnprocessedEvents);
            }

        } else {
            // Valid only from NOT_INITIALIZED, STOPPED, COMPLETED or ALERT. The resets below clear
            // the failed-file list, progress, error trace and scheduler before the new store is
            // created.
            setStatus(INITIALIZING);
            lastPausedWasForced = false;
            exportFailedFileList.clearList();
            percentageOfCompletedEvents = 0;
            errorTraceHelper.initialize();
            taskScheduler.init();
            Settings settings = settingsProvider.get();

            // Windows uses a backslash and macOS (and Linux, standing in for it) a forward slash.
            // Any other OS also gets a backslash.
            String sep = "\\";
            if ( SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_LINUX ) {
                sep  = "/";
            }
            // Each fresh run writes into its own subfolder, for example "<export dir>/<timestamp>"
            // on macOS, so earlier exports are never overwritten.
            String exportDirectory = settings.getExportDirectory() + sep + getIsoTimestamp() ;
            latestExportDirectory = exportDirectory;
            // The factory has to create the store before getDataExportFileStore can return it, so
            // these two calls must stay in this order.
            fileStoreFactory.createFileStoreDataExportImpl(exportDirectory);
            dataExportFileStore = fileStoreFactory.getDataExportFileStore();

            applicationEventPublisher.publishDataExportEngineInitializingEvent();
        }
        // Cleared on both the resume path and the fresh path, so the reason for an earlier forced
        // pause does not carry over into this run.
        lastPausedForcedReasonType = null;
        try {
            LOG.info("Data Export Engine - set status busy" );

            // Only a fresh run is in INITIALIZING here, so only it publishes busy at this point. A
            // resumed run is IDLE and publishes busy from the IDLE branch inside the loop.
            boolean stateSetFromInitializingToBusy = status.compareAndSet(INITIALIZING, BUSY);
            if (stateSetFromInitializingToBusy) {
                publishEngineIsBusy();
            }

            // The loop continues until the status becomes STOPPING, STOPPED, COMPLETED or ALERT. A
            // pause leaves it through break, so the code after the loop can tell a pause from the
            // end of the export.
            while (!isInterrupted()) {

                // Taken once per pass and used by the pause, IDLE and BUSY branches. The
                // processing step further down asks the scheduler again instead.
                boolean hasUnprocessedEvents= taskScheduler.hasRemoteEventsNext();
                taskScheduler.getNumberOfUnprocessedEvents();
                getStatus();

                // A pausing engine with queued work waits briefly, then becomes PAUSED and leaves.
                // With an empty queue, the isPaused check below does the same, so a PAUSING status
                // always ends the current pass.
                if( isPausing() && hasUnprocessedEvents ) {
                    awaitUtils.sleepShort();
                    LOG.info("****  MANDO EVENTO PAUSE **** export engine - synchronized void pause lastPausedForcedReasonType: {}",lastPausedForcedReasonType);
                    goFromPausingToPaused();
                    break;
                }

                // IDLE after a resume: failed entries are retried when nothing is queued; otherwise
                // the scheduler is restarted, which clears the pause and processes the queue. With
                // an empty queue it only waits for running downloads, so the BUSY branch below can
                // end the run. Only the thread that wins the IDLE to BUSY swap does either.
                if( isIdle() ) {
                    // The retry branch is taken only when the queue is empty and the trace has
                    // errors to retry. For example, an empty queue with two recorded failures goes
                    // to the else branch and resubmits those two.
                    if( hasUnprocessedEvents || !errorTraceHelper.errorsToRetry() ) {
                        boolean stateSetFromIdleToBusy = status.compareAndSet(IDLE, BUSY);
                        if (stateSetFromIdleToBusy) {
                            publishEngineIsBusy();
                            taskScheduler.restart(this);
                            awaitUtils.sleepShort();
                        }
                    }
                    else {
                        boolean stateSetFromIdleToBusy = status.compareAndSet(IDLE, BUSY);
                        if( stateSetFromIdleToBusy ) {
                            errorTraceHelper.goRetryMode();
                            taskScheduler.retryNetworkFailures(this,errorTraceHelper.getErrorList());
                            awaitUtils.sleepShort();
                        }
                    }

                }


                // When a busy engine runs out of queued work, it first drains the retry list. It
                // stops only when nothing is left to retry.
                if ( isBusy() && !hasUnprocessedEvents ) {

                    if (errorTraceHelper.errorsToRetry() ) {
                        errorTraceHelper.goRetryMode();

                        taskScheduler.retryNetworkFailures(this, errorTraceHelper.getErrorList());
                        awaitUtils.sleepShort();

                        // Skips the stop and processing steps so that the next pass reads the
                        // queue again, now filled by the retry.
                        continue;
                    }

                    // No Retry to do
                    if (!isInterrupted()) {
                        // Moving to STOPPING ends the while loop, and the status after the loop
                        // then decides between COMPLETED and ALERT.
                        stop();
                        applicationEventPublisher.publishDataExportEngineStoppingEvent();
                        LOG.info("Data Export Engine stopping");
                    }
                }

                // Catches a pause that arrived from another thread after the check at the top of
                // this pass. It also catches a PAUSING status when the queue was empty.
                if ( isPaused() ) {
                    goFromPausingToPaused();
                    break;
                }


                // Asks the scheduler again rather than using the snapshot, because the branches
                // above may have queued retries. The engine passes itself as the handler.
                if (!isInterrupted() && hasUnprocessedEvents() ) {
                    taskScheduler.processAll(this);
                }

                // While work remains, the loop goes round again at once. Otherwise the short sleep
                // below limits how often the queue is polled.
                if( !isInterrupted() && hasUnprocessedEvents() ) {
                    continue;
                }
                awaitUtils.sleepShort();
            }
        } catch (UnauthorizedUserException e) {
            // The four fatal exceptions end the run the same way: stop() moves the status to
            // STOPPING, then setStatus moves it to STOPPED. The return skips the completion logic.
            // If the engine was already in ALERT, stop() does nothing and ALERT to STOPPED still
            // succeeds.
            LOG.error("Unauthorized user, shutting down engine", e);
            stop();
            setStatus(Status.STOPPED);
            LOG.info("Data Export Engine stopped");
            return;
        } catch (SyncDirectoryNotFoundException e) {
            LOG.warn("SyncDirectory disappeared, shutting down engine", e);
            stop();
            setStatus(Status.STOPPED);
            LOG.info("Data Export Engine stopped");
            return;
        } catch (TempDirectoryNotFoundException e) {
            LOG.error("Temp directory disappeared, shutting down engine", e);
            stop();
            setStatus(Status.STOPPED);
            LOG.info("Data Export Engine stopped");
            return;
        } catch (InterruptSyncException e) {
            LOG.warn("Data Export Engine stopping because sync is interrupted");
            stop();
            setStatus(Status.STOPPED);
            LOG.info("Data Export Engine stopped");
            return;
        }



        // ALERT was set during the loop, and its events were published there, so there is nothing
        // more to report.
        if( getStatus() == ALERT) {
            LOG.debug("Data Export Engine stopped - Alert status");
            return;
        }

        // A paused run just returns. Calling run() again resumes it through the paused branch at
        // the top.
        if( isPaused() ) {
            LOG.debug("Data Export Engine isPaused " + getStatus());
            return;
        }

        // Failures that remain after all retries make the run end in a DOWNLOAD_INCOMPLETE alert,
        // moving from STOPPING to ALERT, instead of a completed one.
        if( !errorTraceHelper.isRetryListEmpty() ) {
            LOG.warn("Data Export Engine - Network failure retry list NOT empty! before: {}, after: {} ", errorTraceHelper.size(), errorTraceHelper.errorRetryListSize());
            errorTraceHelper.errorListPrintAll();
            setAlertDownloadIncompleteAndSendEvents();
            return;
        }

        LOG.info("Data Export Engine - Network failure retry list is empty! before: {} ", errorTraceHelper.size() );
        LOG.info("Data Export Engine stopped - completed");
        // STOPPING to COMPLETED. The completion event carries the folder of this run and the total
        // number of events recorded when the export started.
        setStatus(Status.COMPLETED);
        long eventsTotalAtStartTime = taskScheduler.getEventsTotalAtStartTime();
        applicationEventPublisher.publishDataExportEngineCompletedEvent( latestExportDirectory, eventsTotalAtStartTime);

    }

    /**
     * Synchronized with pause() and setStatus so that stop and pause requests do not interleave.
     * Once the engine is interrupted, further calls return without publishing again. From
     * NOT_INITIALIZED, STOPPING is not a valid target, so the status stays the same, but the
     * stopping event is still published.
     */
    public synchronized void stop() {
        if (isInterrupted()) {
            LOG.debug("Data Export Engine stop() request but already isInterrupted");
            return;
        }
        setStatus(Status.STOPPING);
        applicationEventPublisher.publishDataExportEngineStoppingEvent();
    }

    /**
     * Publishes the stopped event only. The status is moved separately, by goFromStoppingToStopped
     * or by run().
     */
    public void sendStopEvent() {
        applicationEventPublisher.publishDataExportEngineStoppedEvent();
    }



    public Status getStatus() {
        return status.get();
    }

    /**
     * Static, so it still returns the folder of the last fresh run after that run has ended. It is
     * null before any fresh run.
     */
    public String getLatestExportDirectory() {
        return latestExportDirectory;
    }


    // **** ***** ***** ****
    // MAIN METHOD
    @Override
    public boolean handle(RemoteFileInfo remoteFileInfo)   {
        // Called for each queued event. It returns true when the file is done or needs no further
        // action (written, not found, or outdated) and false when it failed. A segmented download
        // also returns true after each successful segment and queues itself again. An event
        // without a store gets the current export store.
        if (remoteFileInfo.getFileStore() == null) {
            remoteFileInfo.setFileStore(dataExportFileStore);
        }
        LOG.debug("Processing  event: {}", remoteFileInfo);
        FileMetaInfo remoteFileMetaInfo = remoteFileInfo.getFileMetaInfo();
        boolean useLargeFileDownload = useLargeFileDownload(remoteFileMetaInfo);
        // Composite assets are always fetched whole, whatever their size.
        if( remoteFileInfo.isCompositeAsset() )
            useLargeFileDownload = false;

        if(useLargeFileDownload) {
            boolean partialDownloadSucceeded = downloadPartialFile(remoteFileInfo);

            if(!partialDownloadSucceeded) {
                LOG.debug("Failed to download partial file, so retry: {}", remoteFileInfo);
                return false;
            }
        } else {
            boolean downloadSucceeded = downloadFile(remoteFileInfo);

            if (!downloadSucceeded) {
                LOG.debug("Failed to download file, so retry: {}", remoteFileInfo);
                return false;
            }
        }

        // Progress is published only after a successful or skipped event, never after a failure.
        publishEngineProgress();
        return true;
    }


    /**
     * Resolves the relative path against the root of the given store or, when the store is null,
     * against the configured export directory itself rather than the timestamped subfolder. It
     * returns empty when nothing exists at the path or the file cannot be read.
     * AccessDeniedException is a subclass of IOException, so it must be caught first to get the
     * locked-file message.
     */
    public Optional<FileMetaInfo> getFileMetaInfo(FileStore fileStore, RelativeSyncPath relativePath) {

        AbsoluteSyncPath exportDirectory = null;
        if( fileStore != null)
            exportDirectory  = fileStore.getRootDirectory();
        else
            exportDirectory  = getExportDirectoryPath();

        AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(exportDirectory, relativePath);
        try {

            boolean isPathTaken = fileUtils.isPathTaken(absolutePath);
            if (!isPathTaken)
                return Optional.empty();

            final Settings settings = settingsProvider.get();
            FileMetaInfo fileMetaInfo = fileMetaInfoFactory.createNonSyncedFileMetaInfo(fileStore, settings.getUserid(), absolutePath);
            return Optional.of(fileMetaInfo);

        } catch (AccessDeniedException e) {
            LOG.warn("Cannot read file from disk! Is it locked?", e);
            return Optional.empty();
        } catch (IOException e) {
            LOG.warn("Cannot read file from disk! Does not exist?", e);
            return Optional.empty();
        }
    }

    /**
     * Queries the scheduler on every call, unlike the per-pass snapshot in run().
     */
    private boolean hasUnprocessedEvents( ) {
        return taskScheduler.hasRemoteEventsNext( );
    }

    /**
     * Returns true only when the scheduler has no next event and also reports zero unprocessed
     * events. It returns false whenever a next event exists.
     */
    public boolean engineHasUnprocessedEvents( ) {
        if( !hasUnprocessedEvents() ) {
            int unprocessedEvents = taskScheduler.getNumberOfUnprocessedEvents();
            return unprocessedEvents == 0;
        }
        return false;
    }

    public void clearUnprocessedEvents() {
        taskScheduler.clearUnprocessedEvents();
    }


    /**
     * Returns true when the ignored-file filter rejects the event's metadata.
     */
    private boolean isEventDiscarded(RemoteFileInfo remoteFileEvent) {
        LOG.debug("Pre-processing remote event: {}", remoteFileEvent);
        FileMetaInfo fileMetaInfo = remoteFileEvent.getFileMetaInfo();

        FileMetaInfoDataAccessor fileMetaInfoDataAccessor = new FileMetaInfoDataAccessor(fileMetaInfo);
        FileFilterResult fileFilterResult = ignoredFileFileFilter.accept(fileMetaInfoDataAccessor);

        if (!isFilterPassed(fileFilterResult, remoteFileEvent)) {
            return true;
        }
        return false;
    }

    private boolean isFilterPassed(FileFilterResult fileFilterResult, RemoteFileInfo remoteFileEvent) {

        // Only exactly FileFilterResult.OK counts as passed. Every other result rejects the event.
        boolean fileFilterPassed = fileFilterResult == FileFilterResult.OK;

        if (!fileFilterPassed) {
            boolean publishConflictMessage = fileFilterResult.shouldPublishConflict();
            if (publishConflictMessage) {
                FileMetaInfo fileMetaInfo = remoteFileEvent.getFileMetaInfo();
                RelativeSyncPath relativePath = fileMetaInfo.relativePath;
                FileStore fileStore = fileMetaInfo.fileStore;
            }
        }

        return fileFilterPassed;
    }

    private boolean useLargeFileDownload(FileMetaInfo fileMetaInfo) {
        // Directories never use segmented download. A file of exactly 52,428,800 bytes does,
        // because the comparison is >=.
        return !fileMetaInfo.isDirectory() && (fileMetaInfo.size >= LARGE_FILE_DOWNLOAD_THRESHOLD);
    }



    /**
     * Fetches the store from the factory on every call, so it always writes into the store of the
     * latest fresh run. The try-with-resources closes the response on every exit, including the
     * final throw. The outcomes are: OK and written gives true; OK but the write failed gives
     * false; NOT_FOUND is recorded and gives true; OUTDATED gives true; TRANSFER_FAILED gives
     * false; OUT_OF_SPACE raises an alert and gives false.
     */
    public boolean  downloadFile( RemoteFileInfo remoteFileEvent ) {

        dataExportFileStore = fileStoreFactory.getDataExportFileStore();

        try (RemoteFileDownloadResponse getFileResponse = exportRemoteReaderHelperImpl.getRemoteFile(remoteFileEvent);) {

            boolean ok = RemoteFileDownloadResponse.Status.OK == getFileResponse.status;

            if( ok ) {
                getFileResponse.tempFilePath.getPathSegments();

                boolean succeed = exportLocalWriterHelperImpl.writeFileLocally(remoteFileEvent, getFileResponse.tempFilePath);
                if( succeed ) {
                    LOG.debug("Remote event process succeed: {}", remoteFileEvent);
                    return true;
                }

                LOG.warn("Remote event process failed: {}", remoteFileEvent);
                // A local write failure is handled like a network transfer failure: it may pause
                // the engine or be collected for retry.
                failureInTransferFile(remoteFileEvent);
                return false;
            }
            // FILE NOT FOUND
            boolean notFound = RemoteFileDownloadResponse.Status.NOT_FOUND == getFileResponse.status;
            if( notFound ) {
                LOG.info("File not found so it does not exist anymore: {}", remoteFileEvent);
                // Returns true so that handle() reports success. The missing file is kept in the
                // error trace instead, and that trace decides how the run ends.
                failureFileNotFound(remoteFileEvent);
                return true;
            }
            // **** OUTDATED   ***************
            boolean outdated = RemoteFileDownloadResponse.Status.OUTDATED == getFileResponse.status;
            if( outdated ) {
                LOG.info("FileMetaInfo is outdated so it cannot be downloaded: {}", remoteFileEvent);
                // An outdated entry is treated as done and is not recorded anywhere.
                return true;
            }
            // ***** TRANSFER FAILED
            boolean transferFailed = RemoteFileDownloadResponse.Status.TRANSFER_FAILED == getFileResponse.status;
            if( transferFailed ) {
                LOG.warn("Transfer failed in downloadFile: {}, message: {}", remoteFileEvent, getFileResponse.message);
                failureInTransferFile(remoteFileEvent);
                return false;
            }

            boolean outOfSpace = RemoteFileDownloadResponse.Status.OUT_OF_SPACE == getFileResponse.status;
            if( outOfSpace ) {
                LOG.warn("Transfer failed for out of locale space : {}, message: {}", remoteFileEvent, getFileResponse.message);
                // Running out of local space raises ALERT and stops the engine at once, without
                // adding the file to the retry list.
                failureInSpaceAllocation(remoteFileEvent);
                return false;
            }

            // Any status not handled above is a programming error rather than a download outcome.
            throw new IllegalStateException("Unhandled state. remoteFileEvent: " + remoteFileEvent + ", getFileResponse: " + getFileResponse );
        }
    }


    /**
     * Each call makes at most one segment request. On the first call for a file, it allocates a
     * temp file of the full size under a random name and registers its state in
     * DataExportLFDSStateService. Later calls resume from that stored state. A large file is
     * therefore downloaded over several handle() calls, each one putting the event back into the
     * scheduler until no segments remain, and then the temp file is written into the export
     * folder.
     */
    public boolean  downloadPartialFile( RemoteFileInfo remoteFileEvent ) {

        FileMetaInfo remoteFileMetaInfo = remoteFileEvent.getFileMetaInfo();


        // Initial check
        Optional<DataExportLFDDownloadState> optionalLFDDownloadState= dataExportLFDSStateService.get(remoteFileEvent);
        if( dataExportFileStore == null) {
            dataExportFileStore = fileStoreFactory.getDataExportFileStore();
        }
        // Replaces any store set earlier on the event. moveTempFileToExportDirectory reads the
        // temp directory from this store.
        remoteFileEvent.setFileStore(dataExportFileStore);

        boolean initDone = optionalLFDDownloadState.isPresent();
        // Space is allocated only once per file. If the allocation fails, the engine raises an
        // OUT_OF_LOCAL_DISK alert instead of trying again.
        if (!initDone) {
            String temporaryFileName = randomUtils.getRandomString();
            boolean spaceAllocationSucceeded = exportLocalWriterHelperImpl.allocateSpace(dataExportFileStore, temporaryFileName, remoteFileMetaInfo.size);
            if (!spaceAllocationSucceeded) {
                failureInSpaceAllocation(remoteFileEvent);
                return false;
            }
            dataExportLFDSStateService.add(temporaryFileName, remoteFileEvent, settingsProvider);
        }


        // Read again so that the first call and a resumed call continue from the same stored
        // state. orElseThrow relies on add() above having registered it.
        optionalLFDDownloadState = dataExportLFDSStateService.get(remoteFileEvent);
        DataExportLFDDownloadState lfdDownloadState = optionalLFDDownloadState.orElseThrow(() -> new IllegalStateException("Must not happen"));
        boolean hasUnprocessedSegment = lfdDownloadState.hasUnprocessedSegment();
        // Stored state with no segments left is finished without any network request, for example
        // when the last segment was fetched just before a pause.
        if (!hasUnprocessedSegment) {
            return moveTempFileToExportDirectory(remoteFileEvent, lfdDownloadState);
        }


        GetPartialFileResponse getPartialFileResponse = exportRemoteReaderHelperImpl.getPartialFile(remoteFileEvent.getFakeRemoteFileEventForPartialDownload(),
                lfdDownloadState, remoteFileEvent);

        boolean ok = GetPartialFileResponse.Status.OK == getPartialFileResponse.status;

        if (ok) {

            // Asked again after the request, so a request that finished the last segment moves the
            // file right away instead of putting the event back in the queue.
            hasUnprocessedSegment = lfdDownloadState.hasUnprocessedSegment();
            if (!hasUnprocessedSegment) {
                return moveTempFileToExportDirectory(remoteFileEvent, lfdDownloadState);
            }

            LOG.debug("Remote event process succeed: {}", remoteFileEvent);
            // Puts the event back in the scheduler for its next segment and saves the progress, so
            // a pause or retry resumes where the download left off.
            taskScheduler.reAdd(remoteFileEvent);
            dataExportLFDSStateService.update(lfdDownloadState);
            return true;
        }


        // FILE NOT FOUND
        boolean notFound = GetPartialFileResponse.Status.NOT_FOUND == getPartialFileResponse.status;
        if( notFound ) {
            LOG.info("File not found so it does not exist anymore: {}", remoteFileEvent);
            failureFileNotFound(remoteFileEvent);
            // As in downloadFile, a missing file is recorded in the error trace, and true stops
            // handle() from treating it as failed.
            return true;
        }


        // **** OUTDATED   ***************
        boolean outdated = GetPartialFileResponse.Status.OUTDATED == getPartialFileResponse.status;
        if( outdated ) {
            LOG.info("FileMetaInfo is outdated so it cannot be downloaded: {}", remoteFileEvent);
            return true;
        }

        // ***** TRANSFER FAILED
        boolean transferFailed = GetPartialFileResponse.Status.TRANSFER_FAILED == getPartialFileResponse.status;
        if( transferFailed ) {
            LOG.warn("Transfer failed in downloadPartialFile: {}, message: {}", remoteFileEvent, getPartialFileResponse.message);
            failureInTransferFile(remoteFileEvent);
            // A failed segment goes through the same pause-or-retry handling as a failed
            // whole-file download. The stored state is kept, so a retry continues from it.
            return false;
        }

        // There is no OUT_OF_SPACE branch here, so that status and any other unlisted one end up
        // at this throw.
        throw new IllegalStateException("Unhandled state. remoteFileEvent: " + remoteFileEvent + ", getPartialFileResponse: " + getPartialFileResponse );
    }


    /**
     * The temp file sits in the store's temp directory under the random name saved in the state.
     * Its path segments are put on the event before writeFileLocally. A failed write returns false
     * without adding the file to the error trace.
     */
    private boolean moveTempFileToExportDirectory(RemoteFileInfo remoteFileEvent, DataExportLFDDownloadState lfdDownloadState) {
        remoteFileEvent.getFileMetaInfo();

        String temporaryFileName = lfdDownloadState.getTemporaryFileName();
        FileStore fileStore = remoteFileEvent.getFileStore();
        AbsoluteSyncPath tempFile = fileStore.getTempDirectoryAbsolutePath().resolveAsFile(temporaryFileName);
        List<String> pathSeg = tempFile.getPathSegments();
        remoteFileEvent.setTemporaryPathSeg(pathSeg);
        boolean succeed = exportLocalWriterHelperImpl.writeFileLocally(remoteFileEvent, tempFile);
        if (succeed) {
            LOG.debug("Remote event process succeed: {}", remoteFileEvent);
            return true;
        }

        LOG.warn("Remote event process failed: {}", remoteFileEvent);
        return false;
    }

    /**
     * Builds the configured export root from settings, not the timestamped folder of the current
     * run.
     */
    private AbsoluteSyncPath getExportDirectoryPath() {
        Settings settings = settingsProvider.get();
        String path = settings.getExportDirectory();

        java.nio.file.Path fileSystemPath = java.nio.file.Path.of(path);

        return AbsoluteSyncPath.createDirectoryFromFileSystemPath(fileSystemPath);
    }

    private boolean isBusy() {
        return status.get() == BUSY;
    }

    private boolean isIdle() {
        return status.get() == IDLE;
    }

    /**
     * True for STOPPING, STOPPED, COMPLETED and ALERT. It is synchronized on the engine, as are
     * stop, pause and setStatus.
     */
    private synchronized  boolean isInterrupted() {
        Status st = status.get();
        if (st == STOPPING || st == STOPPED || st == COMPLETED || st == ALERT) {
            return true;
        }
        return false;
    }

    /**
     * The same set of states as isInterrupted, but without STOPPING.
     */
    private boolean isAlreadyStopped() {
        Status st = status.get();
        if (st == STOPPED || st == COMPLETED || st == ALERT) {
            return true;
        }
        return false;
    }

    private boolean isInitializing() {
        return status.get() == INITIALIZING;
    }

    /**
     * Synchronized so that the read, the validation and the write happen as one step, and two
     * callers cannot both validate against the same old status. A move that is not allowed is
     * logged and dropped without an exception, so callers have to read the status again if they
     * depend on the change.
     */
    private synchronized void setStatus(Status newStatus) {
        Status actualStatus = status.get();

        boolean newStatusValid = actualStatus.isNewStatusValid(newStatus);
        if( !newStatusValid ) {
            LOG.info("Cannot go from {} to {}", actualStatus, newStatus);
            return;
        }
        LOG.info("Data Export Engine state is changing from {} to {}", actualStatus, newStatus);
        status.set(newStatus);
    }




    private void publishEngineIsBusy() {

        // The busy event carries the current count of unprocessed events, which the log line says
        // also includes folders.
        int numberOfUnprocessedEvents = taskScheduler.getNumberOfUnprocessedEvents();
        LOG.info("DataExportEngine is busy, number of unprocessed events & folders: {}", numberOfUnprocessedEvents);
        applicationEventPublisher.publishDataExportEngineBusyEvent(numberOfUnprocessedEvents);
    }

    private void publishEngineProgress() {
        // No progress is published while the engine is pausing or paused, because isPaused covers
        // both states.
        if( isPaused() )
            return;
        int percOfCompletedEvents = taskScheduler.getPercentageOfCompletedEvents( );
        int numberOfUnprocessedEvents = taskScheduler.getNumberOfUnprocessedEvents( );
        boolean hasUnprocessedEvents= taskScheduler.hasRemoteEventsNext();

        // An event is published only when the percentage changes. If the last value was 41 and the
        // scheduler reports 41 again, nothing is sent; if it reports 42, an event with 42 is sent.
        if (percentageOfCompletedEvents != percOfCompletedEvents) {
            percentageOfCompletedEvents = percOfCompletedEvents;

            LOG.info("DataExportEngine progress, completed events: {}%  unprocessed: {} hasUnprocessedEvents: {}", percentageOfCompletedEvents, numberOfUnprocessedEvents, hasUnprocessedEvents );
            applicationEventPublisher.publishDataExportProgressEvent(percentageOfCompletedEvents);
        }
    }

    /**
     * Returns the last published percentage, which is 0 right after a fresh run starts.
     */
    public int getLastEngineKnownProgress( ) {
        return percentageOfCompletedEvents;
    }

    private void setAlertStatusAndSendEvents(RemoteFileInfo remoteFileEvent, DataExportEngineWarningEvent warningEvent) {

        LOG.info("setAlertStatusAndSendEvents(){ type: {} fileName: {} alreadyRetry  {}", remoteFileEvent.getFileEventType(), remoteFileEvent.fileName, remoteFileEvent.alreadyRetry());


        // stop() moves the status to STOPPING first, because ALERT cannot be reached directly from
        // IDLE, PAUSED or INITIALIZING, but it can be reached from STOPPING. If the engine was
        // already interrupted, stop() does nothing and ALERT is accepted only from STOPPING.
        stop();
        setStatus(Status.ALERT);
        applicationEventPublisher.publishDataEngineWarningEvent(warningEvent.getWarningType(), remoteFileEvent.getRelativeFilePath());
        applicationEventPublisher.publishDataExportEngineAlertEvent(warningEvent);

        applicationEventPublisher.publishUserClickEvent("general/settings/export","action_export_open_failed");
    }

    // Alert and disable engine
    private void failureInSpaceAllocation(RemoteFileInfo remoteFileEvent){

        // Not synchronized, unlike the other two failure handlers. The interrupted check means
        // only the first failure after the engine starts stopping raises an alert.
        LOG.info("failureInSpaceAllocation(){ type: {} fileName: {} alreadyRetry  {}", remoteFileEvent.getFileEventType(), remoteFileEvent.fileName, remoteFileEvent.alreadyRetry());

        if( isInterrupted() ) return;

        DataExportEngineWarningEvent warningEvent = DataExportEngineWarningEvent.error(DataExportEngineWarningEvent.WarningType.OUT_OF_LOCAL_DISK, "");
        setAlertStatusAndSendEvents(remoteFileEvent,warningEvent );
    }



    // Alert and disable engine
    private synchronized  void failureInTransferFile(RemoteFileInfo remoteFileEvent)   {
        // Synchronized with stop, pause and setStatus. When the system is offline, the file is
        // recorded for retry. The scheduler is paused while the status stays as it is, a forced
        // NETWORK_OFFLINE reason is set and a warning is published. When the system is online, the
        // file is recorded until the trace reports full, and the next failure after that raises a
        // TRANSFER_FAILED alert.
        LOG.info(">>>> failureInTransferFile() { type: {} fileName: {} alreadyRetry  {}", remoteFileEvent.getFileEventType(), remoteFileEvent.fileName, remoteFileEvent.alreadyRetry());

        if( isInterrupted() ) return ;

        // The reason is set before any branch, so every trace entry made here carries
        // NETWORK_ERROR.
        remoteFileEvent.setFileFailureReason(ExportFileFailureType.Reason.NETWORK_ERROR);

        if( !isSystemOnline() ) {

            errorTraceHelper.add(remoteFileEvent);

            // If the status is already pausing or paused, the failure is only recorded, and no
            // second pause or warning is sent.
            if(isPaused() ) {
               return;
            }

            lastPausedWasForced = true;
            lastPausedForcedReasonType = DataExportEngineWarningEvent.WarningType.NETWORK_OFFLINE;

            LOG.info("EngineRunnable is pausing (1AA) - System not Online : NumberOfUnprocessedEvents  {} ", taskScheduler.getNumberOfUnprocessedEvents() );
            taskScheduler.pause();

            DataExportEngineWarningEvent warningEvent = DataExportEngineWarningEvent.error(DataExportEngineWarningEvent.WarningType.NETWORK_OFFLINE, remoteFileEvent.getFileName());
            applicationEventPublisher.publishDataEngineWarningEvent(warningEvent.getWarningType(), remoteFileEvent.getRelativeFilePath());

            // This wait happens inside the synchronized method, so stop, pause and setStatus calls
            // on other threads are blocked until it ends.
            awaitUtils.sleep( 500);

            LOG.info("EngineRunnable is pausing (2BB) - System not Online : NumberOfUnprocessedEvents  {} ", taskScheduler.getNumberOfUnprocessedEvents() );
            return;
        }

        // System online but several files don't download
        if(!errorTraceHelper.isFull() ) {
            errorTraceHelper.add(remoteFileEvent);
            return;
        }

        // STOP  And Alert
        DataExportEngineWarningEvent warningEvent = DataExportEngineWarningEvent.error(DataExportEngineWarningEvent.WarningType.TRANSFER_FAILED, remoteFileEvent.getFileName());
        setAlertStatusAndSendEvents(remoteFileEvent, warningEvent);

    }



    // ---------------------
    // Pause & resume
    // ---------------------
    public boolean isPaused() {
        // PAUSING counts as paused, so progress suppression and the resume branch of run() already
        // apply while the pause is still settling.
        Status st = status.get();
        if (st == PAUSING || st == PAUSED ) {
            return true;
        }
        return false;
    }

    private boolean isPausing() {
        return status.get() == PAUSING;
    }

    private boolean  isPausedOnly() {
        return status.get() == PAUSED;
    }


    /**
     * Ignored once the engine is interrupted. The force flag is stored before the status change.
     * The scheduler is paused, and the events are published, even when PAUSING is rejected, for
     * example from IDLE or INITIALIZING. The run loop later turns PAUSING into PAUSED.
     */
    public synchronized void pause( boolean force) {
        if( isInterrupted()) {
            LOG.debug("Data Export Engine pause() request but already isInterrupted");
            return;
        }
        else {
            lastPausedWasForced = force;
            setStatus(Status.PAUSING);
            taskScheduler.pause();
            applicationEventPublisher.publishDataExportEnginePausingEvent();
            applicationEventPublisher.publishUserClickEvent("general/settings/export","action_export_paused");

        }
    }

    /**
     * Publishes the paused event with the given flag and does not change the status.
     */
    public void sendPausedEvent(boolean forced) {
        publishEngineIsPaused(forced);
    }

    private void publishEngineIsPaused(boolean forced) {

        int numberOfUnprocessedEvents = taskScheduler.getNumberOfUnprocessedEvents();
        LOG.info("DataExportEngine is Paused, number of unprocessed events & folders: {}", numberOfUnprocessedEvents);
        applicationEventPublisher.publishDataExportEnginePausedEvent(numberOfUnprocessedEvents ,forced);
    }

    /**
     * Compare-and-set means the paused event is published once, by whichever caller moves PAUSING
     * to PAUSED. From any other status it does nothing.
     */
    public void  goFromPausingToPaused() {
        LOG.info("-- goFromPausingToPaused() ");
        boolean stateSetFromPausingToPaused = status.compareAndSet(PAUSING, PAUSED);
        if (stateSetFromPausingToPaused) {
            publishEngineIsPaused(lastPausedWasForced);
        }
    }

    /**
     * Changes the status only when it is STOPPING. A second call, or a call from any other status,
     * does nothing.
     */
    public void  goFromStoppingToStopped() {
        boolean stateSetFromPausingToPaused = status.compareAndSet(STOPPING, STOPPED);
        if (stateSetFromPausingToPaused) {
            LOG.info("goFromStoppingToStopped OK");
        }
    }


    /**
     * Clears only the forced-pause flag. The export itself resumes when run() is called again and
     * moves the status from PAUSED to IDLE.
     */
    public synchronized void continueExport( ) {

        LOG.info("Data Export Engine continueExport() request -  hasRemoteEventsNext: {}  numberOfUnprocessedEvents: {} " , taskScheduler.hasRemoteEventsNext( ), taskScheduler.getNumberOfUnprocessedEvents() );

        // Continua
        lastPausedWasForced = false;
    }


    private boolean isSystemOnline() {

        // Only an explicit DOWN counts as offline. A null state or any other value counts as
        // online, so transfer failures then go to the online branch of failureInTransferFile.
        AutoStopStartEngineService.InternetConnectionState internetConnectionState = autoStopStartEngineService.getInternetConnectionState();
        if( internetConnectionState != null && internetConnectionState == AutoStopStartEngineService.InternetConnectionState.DOWN )
            return false;
        return true;
    }

    public boolean isLastPausedWasForced() {
        return lastPausedWasForced;
    }

    /**
     * Called from run() after the loop while failures remain. It gives the error list to
     * exportFailedFileList before publishing the alert, so a listener reacting to the alert finds
     * the list already filled. The status moves from STOPPING to ALERT.
     */
    private void setAlertDownloadIncompleteAndSendEvents() {

        LOG.info("setAlertDownloadIncompleteAndSendEvents - errorTraceHelper size: {} ", errorTraceHelper.size());
        exportFailedFileList.setErrorList(errorTraceHelper.getErrorList());

        setStatus(Status.ALERT);

        DataExportEngineWarningEvent warningEvent = DataExportEngineWarningEvent.error(DataExportEngineWarningEvent.WarningType.DOWNLOAD_INCOMPLETE, "");
        applicationEventPublisher.publishDataExportEngineAlertEvent(warningEvent);

        applicationEventPublisher.publishUserClickEvent("general/settings/export","action_export_partially_done");
    }


    private synchronized void failureFileNotFound(RemoteFileInfo remoteFileEvent) {
        // Unlike failureInTransferFile, it neither checks isInterrupted nor checks the network
        // state. Missing files are recorded until the trace reports full, and after that the next
        // missing file raises a TRANSFER_FAILED alert.
        LOG.info(">>>> failureFileNotFound() { type: {} fileName: {} alreadyRetry  {}", remoteFileEvent.getFileEventType(), remoteFileEvent.fileName, remoteFileEvent.alreadyRetry());


        if (!errorTraceHelper.isFull()) {
            // The FILE_NOT_FOUND reason is set only on events that are actually added to the
            // trace.
            remoteFileEvent.setFileFailureReason(ExportFileFailureType.Reason.FILE_NOT_FOUND);
            errorTraceHelper.add(remoteFileEvent);
            return;
        }

        // STOP  And Alert
        DataExportEngineWarningEvent warningEvent = DataExportEngineWarningEvent.error(DataExportEngineWarningEvent.WarningType.TRANSFER_FAILED, remoteFileEvent.getFileName());
        setAlertStatusAndSendEvents(remoteFileEvent, warningEvent);
    }

    /**
     * Static, and cleared at the start of every run() call, so it reports only a forced pause from
     * the current run.
     */
    public static DataExportEngineWarningEvent.WarningType getLastPausedForcedReasonType() {
        return lastPausedForcedReasonType;
    }

    /**
     * Static setter. It changes the value shared by all instances, and the next run() call clears
     * it again.
     */
    public static  void setLastPausedForcedReasonType(DataExportEngineWarningEvent.WarningType lastPausedForcedReasonType) {
        DataExportEngine.lastPausedForcedReasonType = lastPausedForcedReasonType;
    }
}
