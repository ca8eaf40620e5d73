/*
 * Turns sync, transfer, media-upload, lifecycle and data-export happenings into application event
 * objects and hands them to Spring's event publisher. Each public method builds one event, or two
 * for some media outcomes, and passes it to the private publishEventMessage. That method logs the
 * event as JSON at debug level, publishes it, and swallows only two shutdown-time exceptions that
 * it recognises by their message text. The normal and large-file transfer, delete and rename
 * methods also refresh the native overlay icon for the affected path, always after the event has
 * been published. Most of them first write an info log line with the remote form of the path. The
 * only mutable state is the timestamp that throttles the delete-warning popup; the other instance
 * fields are final and set once by the constructor.
 */
package ch.dorvovex.mycloud.desktop.client.core;

import ch.dorvovex.mycloud.desktop.client.api.IdentityMeResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportEngineStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportEngineWarningEvent;
import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.AutoPauseRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.AutoResumeRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ChangeScreenUserRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.EngineStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ExitApplicationNotLoggedUserRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ExitApplicationRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ExternaLoginSuccesfulEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.HideScreenUserRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MaintenanceTaskEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MediaUploadStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MediaUploadWarningEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.OnboardingCompletedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.OpLogFileCreationFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.OpLogFileDeletionFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.OutdatedClientVersionEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.RequestSource;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.RestartClientRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SettingsFileReadFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SettingsFileSaveFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ShowApplicationAreaEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ShowApplicationWindowUserRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.StartupDone;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SyncDirectoryNotFoundEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SyncDirectorySelectedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SystemWasSuspendedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.TempDirectoryNotFoundEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.TemporaryOpLogFileCreationFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.TemporaryOpLogFileWriteFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.TryAgainLoginRequestedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UnauthorizedUserEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UncaughtThrowableEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UnsyncedFileStatusEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UnsyncedFilesNotesTabEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UnsyncedFilterResultEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UsbDetectedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UsbEngineChangeState;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UsbEngineChangeStateEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserClickEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserLoggedInEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserLogoutRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserPauseRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserResumeRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.WebSocketReaderStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEventType;
import ch.dorvovex.mycloud.desktop.client.event.ui.ConflictUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.LocalFileUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.MediaUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.MediaUploadTransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.NotesUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.RemoteFileUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.TransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.exception.TempDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.exception.UnauthorizedUserException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.local.LFDStateService;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEventType;
import ch.dorvovex.mycloud.desktop.client.os.overlay.FileStatus;
import ch.dorvovex.mycloud.desktop.client.os.overlay.NativeOverlayIconRefreshTriggerService;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.photouploader.MediaAlbum;
import ch.dorvovex.mycloud.desktop.client.photouploader.MediaFile;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that producers across the client inject instead of the framework publisher.
 * Every public method returns nothing, so a caller sees a publishing problem only when
 * publishEventMessage rethrows an exception it does not recognise, or when building the event
 * itself throws.
 */
@Component
public class ApplicationEventPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationEventPublisher.class);
    /**
     * Wall-clock milliseconds of the last delete-warning popup that was allowed through. Starting
     * at zero lets the first request pass, because the real current time is far more than ten
     * seconds past the epoch. Only the two-argument publishChangeScreenUserRequestEvent reads and
     * writes it, and it does so without locking.
     */
    private long lastPopupWarningTime = 0L;
    /**
     * Minimum gap between two accepted delete-warning popups. Requests that arrive sooner after
     * the last accepted one are dropped without any log line.
     */
    private static final long POPUP_WARNING_INTERVAL_MS = 10_000L;
    /**
     * Spring's own publisher, written with its fully qualified name because this class has the
     * same simple name. Every event ends in its publishEvent call inside publishEventMessage.
     */
    private final org.springframework.context.ApplicationEventPublisher applicationApplicationEventPublisher;
    /**
     * Receives a relative sync path after local-change, transfer, delete and rename events so the
     * overlay icon for that path can be refreshed.
     */
    private final NativeOverlayIconRefreshTriggerService nativeOverlayIconRefreshTriggerService;
    /**
     * Supplies the timestamps placed on UI events. The popup throttle calls
     * System.currentTimeMillis instead, so replacing this service in a test does not affect the
     * throttle.
     */
    private final DateTimeService dateTimeService;
    /**
     * Used only to render each event as JSON for the debug log line in publishEventMessage.
     */
    private final SerializerUtils serializerUtils;

    /**
     * Constructor injection of the four collaborators. The fields are final, so the bean keeps the
     * same instances for its whole life.
     */
    @Autowired
    public ApplicationEventPublisher(org.springframework.context.ApplicationEventPublisher applicationApplicationEventPublisher, NativeOverlayIconRefreshTriggerService nativeOverlayIconRefreshTriggerService, DateTimeService dateTimeService, SerializerUtils serializerUtils) {
        this.applicationApplicationEventPublisher = applicationApplicationEventPublisher;
        this.nativeOverlayIconRefreshTriggerService = nativeOverlayIconRefreshTriggerService;
        this.dateTimeService = dateTimeService;
        this.serializerUtils = serializerUtils;
    }

    /**
     * Reports a change seen on the local disk. The event gets the path converted to remote form,
     * while the overlay refresh gets the original relative path. The arguments after size are 0
     * and false, where publishRemoteHistoricEvent passes the modification time and true. The
     * timestamp is the current time, not one supplied by the caller.
     */
    public void publishLocalEvent(LocalFileEventType localFileEventType, RelativeSyncPath relativePath, long size) {
        publishEventMessage(new LocalFileUIEvent(localFileEventType, SyncPathConverter.toRemotePath(relativePath), size, 0, false, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(relativePath);
    }

    /**
     * Reports a remote change replayed from history. Unlike publishLocalEvent, it stamps the event
     * with the caller's message creation timestamp rather than the current time and fills in the
     * file store and modification time from the metadata. It triggers no overlay refresh. The
     * metadata must be non-null because its fields are read directly.
     */
    public void publishRemoteHistoricEvent(RemoteFileEventType remoteFileEventType, FileMetaInfo remoteFileMetaInfo, Long messageCreatingTimeStamp) {
        publishEventMessage(new RemoteFileUIEvent(remoteFileEventType, SyncPathConverter.toRemotePath(remoteFileMetaInfo.relativePath), remoteFileMetaInfo.fileStore, remoteFileMetaInfo.size, remoteFileMetaInfo.modificationDateTime, true, messageCreatingTimeStamp));
    }

    /**
     * Conflict and ignored-file notices share one event class and differ only in the event kind
     * and the filter result. A conflict has no filter result, so null fills that slot;
     * publishIgnoredFile below passes the real one.
     */
    public void publishConflict(RelativeSyncPath relativePath, FileStore fileStore) {
        publishEventMessage(new ConflictUIEvent(ConflictUIEvent.EventType.FILE_CONFLICT, relativePath, fileStore, null));
    }

    public void publishIgnoredFile(RelativeSyncPath relativePath, FileStore fileStore, FileFilterResult fileFilterResult) {
        publishEventMessage(new ConflictUIEvent(ConflictUIEvent.EventType.FILE_IGNORED, relativePath, fileStore, fileFilterResult));
    }

    /**
     * The only notes method that logs. It writes an info line each time the tab click is reported,
     * and only then sends the event.
     */
    public void publishNotesIsSeen() {
        LOG.info("NOTES_TAB_CLICKED    : notes tab is clicked.");
        publishEventMessage(new NotesUIEvent(NotesUIEvent.EventType.TAB_CLICKED));
    }

    public void publishNotesAreAvailable() {
        publishEventMessage(new NotesUIEvent(NotesUIEvent.EventType.NEW_ITEMS_AVAILABLE));
    }

    /**
     * Sends two events in order: first the media event that carries the whole MediaFile, then a
     * transfer event built from the file's metadata and stamped with the current time. If the
     * metadata were null, the first event would already be out before the second line fails.
     */
    public void publishMediaUploadFailed(final MediaFile mediaFile) {
        final FileMetaInfo fileMetaInfo = mediaFile.getFileMetaInfo();
        publishEventMessage(new MediaUIEvent(MediaUIEvent.EventType.MEDIA_UPLOAD_FAILED, mediaFile));
        publishEventMessage(MediaUploadTransferUIEvent.mediaUploadFailed(fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size, dateTimeService.now()));
    }

    /**
     * Unlike the other media transfer methods, this one passes no path, store, size or time to its
     * factory.
     */
    public void publishMediaUploadCancelled() {
        publishEventMessage(MediaUploadTransferUIEvent.mediaUploadCancelled());
    }

    public void publishMediaAddToAlbumFailed(final MediaFile mediaFile) {
        publishEventMessage(new MediaUIEvent(MediaUIEvent.EventType.MEDIA_ADD_TO_ALBUM_FAILED, mediaFile));
    }

    /**
     * This method and the skipped, doubles-skipped and cancelled-by-user methods below all pass
     * the album and a file count to the same constructor. They differ only in the event kind and
     * none of them logs or refreshes overlays.
     */
    public void publishMediaUploadComplete(final MediaAlbum mediaAlbum, long amountOfMediaFile) {
        publishEventMessage(new MediaUIEvent(MediaUIEvent.EventType.MEDIA_UPLOAD_COMPLETED, mediaAlbum, amountOfMediaFile));
    }

    public void publishMediaUploadSkipped(final MediaAlbum mediaAlbum, long amountOfMediaFile) {
        publishEventMessage(new MediaUIEvent(MediaUIEvent.EventType.MEDIA_UPLOAD_SKIPPED, mediaAlbum, amountOfMediaFile));
    }

    /**
     * Progress tick for a media upload. It forwards both the total size and the bytes already
     * sent, for example 10,000,000 and 2,500,000 for a quarter done. Unlike publishUploadOngoing,
     * it does not refresh an overlay icon.
     */
    public void publishMediaUploadOngoing(RelativeSyncPath relativePath, FileStore fileStore, long size, long alreadyTransferred) {
        publishEventMessage(MediaUploadTransferUIEvent.mediaUploadOngoing(relativePath, fileStore, size, alreadyTransferred, dateTimeService.now()));
    }

    public void publishMediaUploadDoublesSkipped(final MediaAlbum mediaAlbum, long amountOfMediaFile) {
        publishEventMessage(new MediaUIEvent(MediaUIEvent.EventType.MEDIA_UPLOAD_DOUBLES_SKIPPED, mediaAlbum, amountOfMediaFile));
    }

    public void publishMediaUploadCancelledByUser(final MediaAlbum mediaAlbum, long amountOfMediaFile) {
        publishEventMessage(new MediaUIEvent(MediaUIEvent.EventType.MEDIA_UPLOAD_CANCELLED_BY_USER, mediaAlbum, amountOfMediaFile));
    }

    /**
     * Reverses the order used in publishMediaUploadFailed: the per-file transfer event goes first,
     * then an album-level event whose file count is fixed at 0 rather than taken from the caller.
     */
    public void publishMediaUploadOutOfQuota(final MediaFile mediaFile) {
        final FileMetaInfo fileMetaInfo = mediaFile.getFileMetaInfo();
        publishEventMessage(MediaUploadTransferUIEvent.mediaUploadOutOfQuote(fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size, dateTimeService.now()));
        publishEventMessage(new MediaUIEvent(MediaUIEvent.EventType.MEDIA_UPLOAD_OUT_OF_QUOTA, mediaFile.getMediaAlbum(), 0));
    }

    /**
     * Same two-step pattern and order as the out-of-quota case, using the payload-too-large kinds
     * for both events.
     */
    public void publishMediaUploadPayloadTooLarge(final MediaFile mediaFile) {
        final FileMetaInfo fileMetaInfo = mediaFile.getFileMetaInfo();
        publishEventMessage(MediaUploadTransferUIEvent.mediaUploadPayloadTooLarge(fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size, dateTimeService.now()));
        publishEventMessage(new MediaUIEvent(MediaUIEvent.EventType.MEDIA_UPLOAD_PAYLOAD_TOO_LARGE, mediaFile.getMediaAlbum(), 0));
    }

    /**
     * Start of a normal download, as opposed to the large-file (LFD) methods below. It logs the
     * store, remote path, size and modification time, sends the transfer event with the current
     * time, and then refreshes the overlay for the relative path.
     */
    public void publishDownloadStarted(final FileMetaInfo fileMetaInfo) {
        LOG.info("DOWNLOAD_STARTED     : fileStore: {}, path: {}, size: {}, modification: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime);
        publishEventMessage(TransferUIEvent.normalFileDownloadStarted(fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Finish counterpart of publishDownloadStarted, with the same log fields and the same
     * publish-then-refresh order.
     */
    public void publishDownloadFinished(final FileMetaInfo fileMetaInfo) {
        LOG.info("DOWNLOAD_FINISHED    : fileStore: {}, path: {}, size: {}, modification: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime);
        publishEventMessage(TransferUIEvent.normalFileDownloadFinished(fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Failure counterpart. It is logged at info level like the success cases, not as a warning.
     */
    public void publishDownloadFailed(final FileMetaInfo fileMetaInfo) {
        LOG.info("DOWNLOAD_FAILED      : fileStore: {}, path: {}, size: {}, modification: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime);
        publishEventMessage(TransferUIEvent.normalFileDownloadFailed(fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Large-file download initialisation. It uses the large-file started factory with null for the
     * transfer identifier and 0 bytes transferred. The LFD methods further down that receive a
     * download state supply a real identifier instead.
     */
    public void publishLFDInitStarted(final FileMetaInfo fileMetaInfo) {
        LOG.info("LFD_INIT_STARTED     : fileStore: {}, path: {}, size: {}, modification: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime);
        publishEventMessage(TransferUIEvent.largeFileDownloadStarted(fileMetaInfo.relativePath, fileMetaInfo.fileStore, null, fileMetaInfo.size, 0, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Init finished and init failed keep the same convention as init started, null identifier and
     * zero progress, and differ only in the factory called.
     */
    public void publishLFDInitFinished(final FileMetaInfo fileMetaInfo) {
        LOG.info("LFD_INIT_FINISHED    : fileStore: {}, path: {}, size: {}, modification: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime);
        publishEventMessage(TransferUIEvent.largeFileDownloadFinished(fileMetaInfo.relativePath, fileMetaInfo.fileStore, null, fileMetaInfo.size, 0, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    public void publishLFDInitFailed(final FileMetaInfo fileMetaInfo) {
        LOG.info("LFD_INIT_FAILED      : fileStore: {}, path: {}, size: {}, modification: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime);
        publishEventMessage(TransferUIEvent.largeFileDownloadFailed(fileMetaInfo.relativePath, fileMetaInfo.fileStore, null, fileMetaInfo.size, 0, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Announces the start of a segment in a resumable large-file download. The logged segment
     * index is derived from the download state, but only the byte count already transferred goes
     * into the event.
     */
    public void publishLFDDownloadStarted(final RemoteFileEvent remoteFileEvent, final LFDStateService.LFDDownloadState lfdDownloadState) {
        final FileMetaInfo fileMetaInfo = remoteFileEvent.getFileMetaInfo();
        // the temporary file name is used as transfer identifier
        final String transferIdentifier = lfdDownloadState.getTemporaryFileName();
        // Names the segment about to be fetched, one past the last completed. With
        // lastCompletedSegmentIndex 3, the log shows segment 4. The value is used only in the log
        // line.
        final int segmentIndex = lfdDownloadState.getLastCompletedSegmentIndex() + 1;
        final long alreadyTransferred = lfdDownloadState.getAlreadyTransferredByteCount();
        LOG.info("LFD_DOWNLOAD_STARTED : fileStore: {}, path: {}, size: {}, modification: {}, transferIdentifier: {}, segment: {}, alreadyTransferred: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, transferIdentifier, segmentIndex, alreadyTransferred);
        publishEventMessage(TransferUIEvent.largeFileDownloadStarted(fileMetaInfo.relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, alreadyTransferred, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    public void publishLFDDownloadFinished(final RemoteFileEvent remoteFileEvent, final LFDStateService.LFDDownloadState lfdDownloadState) {
        final FileMetaInfo fileMetaInfo = remoteFileEvent.getFileMetaInfo();
        // the temporary file name is used as transfer identifier
        final String transferIdentifier = lfdDownloadState.getTemporaryFileName();
        // The finished case logs the last completed index itself, without the +1. For the same
        // state with index 3, the finished line shows 3 while a start line shows 4.
        final int segmentIndex = lfdDownloadState.getLastCompletedSegmentIndex();
        final long alreadyTransferred = lfdDownloadState.getAlreadyTransferredByteCount();
        LOG.info("LFD_DOWNLOAD_FINISHED: fileStore: {}, path: {}, size: {}, modification: {}, transferIdentifier: {}, segment: {}, alreadyTransferred: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, transferIdentifier, segmentIndex, alreadyTransferred);
        publishEventMessage(TransferUIEvent.largeFileDownloadFinished(fileMetaInfo.relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, alreadyTransferred, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Failure path for a download segment. It copies the metadata into locals and also logs
     * lastUploadDateTime, which the start and finish lines omit. The event reports the bytes
     * transferred so far, not the full size.
     */
    public void publishLFDDownloadFailed(final RemoteFileEvent remoteFileEvent, final LFDStateService.LFDDownloadState lfdDownloadState) {
        final FileMetaInfo fileMetaInfo = remoteFileEvent.getFileMetaInfo();
        final RelativeSyncPath relativePath = fileMetaInfo.relativePath;
        // the temporary file name is used as transfer identifier
        final String transferIdentifier = lfdDownloadState.getTemporaryFileName();
        final long size = fileMetaInfo.size;
        final long modificationDateTime = fileMetaInfo.modificationDateTime;
        // Like the start case, this names the segment after the last completed one, that is, the
        // segment that was being fetched.
        final int segmentIndex = lfdDownloadState.getLastCompletedSegmentIndex() + 1;
        final long alreadyTransferred = lfdDownloadState.getAlreadyTransferredByteCount();
        LOG.info("LFD_DOWNLOAD_FAILED  : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier: {}, segment: {}, alreadyTransferred: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(relativePath), size, modificationDateTime, fileMetaInfo.lastUploadDateTime, transferIdentifier, segmentIndex, alreadyTransferred);
        publishEventMessage(TransferUIEvent.largeFileDownloadFailed(relativePath, fileMetaInfo.fileStore, transferIdentifier, size, alreadyTransferred, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(relativePath);
    }

    /**
     * Finalize phase of a large-file download, reusing the started factory. The full file size is
     * passed as both total and transferred bytes, so a 5,000,000-byte file reads as 5,000,000 of
     * 5,000,000. No segment is logged.
     */
    public void publishLFDFinalizeStarted(final RemoteFileEvent remoteFileEvent, final LFDStateService.LFDDownloadState lfdDownloadState) {
        final FileMetaInfo fileMetaInfo = remoteFileEvent.getFileMetaInfo();
        final RelativeSyncPath relativePath = fileMetaInfo.relativePath;
        // the temporary file name is used as transfer identifier
        final String transferIdentifier = lfdDownloadState.getTemporaryFileName();
        LOG.info("LFD_FINALIZE_STARTED : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime, transferIdentifier);
        publishEventMessage(TransferUIEvent.largeFileDownloadStarted(relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, fileMetaInfo.size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Same full-size progress as finalize start, through the finished factory.
     */
    public void publishLFDFinalizeFinished(final RemoteFileEvent remoteFileEvent, final LFDStateService.LFDDownloadState lfdDownloadState) {
        final FileMetaInfo fileMetaInfo = remoteFileEvent.getFileMetaInfo();
        final RelativeSyncPath relativePath = fileMetaInfo.relativePath;
        // the temporary file name is used as transfer identifier
        final String transferIdentifier = lfdDownloadState.getTemporaryFileName();
        LOG.info("LFD_FINALIZE_FINISHED: fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime, transferIdentifier);
        publishEventMessage(TransferUIEvent.largeFileDownloadFinished(relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, fileMetaInfo.size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Same full-size progress again, through the failed factory, so even a failed finalize reports
     * every byte as transferred.
     */
    public void publishLFDFinalizeFailed(final RemoteFileEvent remoteFileEvent, final LFDStateService.LFDDownloadState lfdDownloadState) {
        final FileMetaInfo fileMetaInfo = remoteFileEvent.getFileMetaInfo();
        final RelativeSyncPath relativePath = fileMetaInfo.relativePath;
        // the temporary file name is used as transfer identifier
        final String transferIdentifier = lfdDownloadState.getTemporaryFileName();
        LOG.info("LFD_FINALIZE_FAILED  : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime, transferIdentifier);
        publishEventMessage(TransferUIEvent.largeFileDownloadFailed(relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, fileMetaInfo.size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Logs the raw relative path rather than its remote form. Unlike publishUploadStarted, it
     * refreshes no overlay icon.
     */
    public void publishMediaUploadStarted(final FileMetaInfo fileMetaInfo) {
        LOG.info("MEDIA_UPLOAD_STARTED : fileStore: {}, path: {}, size: {}",
                fileMetaInfo.fileStore, fileMetaInfo.relativePath, fileMetaInfo.size);
        publishEventMessage(MediaUploadTransferUIEvent.mediaUploadStarted(fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size, dateTimeService.now()));
    }

    /**
     * Start of a normal upload. Its log line adds lastUploadDateTime, which the normal download
     * lines do not include.
     */
    public void publishUploadStarted(final FileMetaInfo fileMetaInfo) {
        LOG.info("UPLOAD_STARTED       : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime);
        publishEventMessage(TransferUIEvent.normalFileUploadStarted(fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Reads the metadata through the getter several times. The finish event also carries the
     * MediaFile itself, which publishMediaUploadStarted does not pass.
     */
    public void publishMediaUploadFinished(final MediaFile mediaFile) {
        LOG.info("MEDIA_UPLOAD_FINISHED: fileStore: {}, path: {}, size: {}",
                mediaFile.getFileMetaInfo().fileStore, mediaFile.getFileMetaInfo().relativePath, mediaFile.getFileMetaInfo().size);
        publishEventMessage(MediaUploadTransferUIEvent.mediaUploadFinished(mediaFile.getFileMetaInfo().relativePath, mediaFile.getFileMetaInfo().fileStore, mediaFile.getFileMetaInfo().size, dateTimeService.now(), mediaFile));
    }

    public void publishUploadFinished(final FileMetaInfo fileMetaInfo) {
        LOG.info("UPLOAD_FINISHED      : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime);
        publishEventMessage(TransferUIEvent.normalFileUploadFinished(fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Unpacks the metadata and delegates to the field-by-field overload, so both entry points
     * produce identical logs and events.
     */
    public void publishUploadFailed(final FileMetaInfo fileMetaInfo) {
        publishUploadFailed(fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime);
    }

    /**
     * The modification and last-upload times appear only in the log; the event receives path,
     * store, size and the current time. This log line, unlike the other upload lines, does not
     * include the file store.
     */
    public void publishUploadFailed(final RelativeSyncPath relativePath, final FileStore fileStore, final long size, final long modificationDateTime, final long lastUploadDateTime) {
        LOG.info("UPLOAD_FAILED        : path: {}, size: {}, modification: {}, lastUploadDateTime: {}",
                SyncPathConverter.toRemotePath(relativePath), size, modificationDateTime, lastUploadDateTime);
        publishEventMessage(TransferUIEvent.normalFileUploadFailed(relativePath, fileStore, size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(relativePath);
    }

    /**
     * Large-file upload initialisation mirrors the download initialisation: null transfer
     * identifier and 0 bytes transferred, with init failure below following the same convention.
     */
    public void publishLFUInitStarted(final FileMetaInfo fileMetaInfo) {
        LOG.info("LFU_INIT_STARTED     : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime);
        publishEventMessage(TransferUIEvent.largeFileUploadStarted(fileMetaInfo.relativePath, fileMetaInfo.fileStore, null, fileMetaInfo.size, 0, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    public void publishLFUInitFailed(final FileMetaInfo fileMetaInfo) {
        LOG.info("LFU_INIT_FAILED      : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime);
        publishEventMessage(TransferUIEvent.largeFileUploadFailed(fileMetaInfo.relativePath, fileMetaInfo.fileStore, null, fileMetaInfo.size, 0, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Unlike init start and init failure, init finished receives a transfer identifier from the
     * caller and passes it into the event, still with 0 bytes transferred.
     */
    public void publishLFUInitFinished(final FileMetaInfo fileMetaInfo, final String transferIdentifier) {
        LOG.info("LFU_INIT_FINISHED    : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime, transferIdentifier);
        publishEventMessage(TransferUIEvent.largeFileUploadFinished(fileMetaInfo.relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, 0, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * The caller supplies the segment index, and it appears only in the log. alreadyTransferred
     * goes into the event as the progress value.
     */
    public void publishLFUUploadStarted(final FileMetaInfo fileMetaInfo, final String transferIdentifier, final int segmentIndex, final long alreadyTransferred) {
        LOG.info("LFU_UPLOAD_STARTED   : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier: {}, segment: {}, alreadyTransferred: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime, transferIdentifier, segmentIndex, alreadyTransferred);
        publishEventMessage(TransferUIEvent.largeFileUploadStarted(fileMetaInfo.relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, alreadyTransferred, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * FileMetaInfo form of a segment upload failure; the overload below serves callers that have
     * only the separate fields.
     */
    public void publishLFUUploadFailed(final FileMetaInfo fileMetaInfo, final String transferIdentifier, final int segmentIndex, final long alreadyTransferred) {
        LOG.info("LFU_UPLOAD_FAILED    : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier: {}, segment: {}, alreadyTransferred: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime, transferIdentifier, segmentIndex, alreadyTransferred);
        publishEventMessage(TransferUIEvent.largeFileUploadFailed(fileMetaInfo.relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, alreadyTransferred, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    public void publishLFUUploadFailed(final RelativeSyncPath relativePath, final FileStore fileStore, final String transferIdentifier, final long size, final long modificationDateTime, final int segmentIndex, final long alreadyTransferred) {
        // This overload receives no last-upload time, so the log shows -1 in that place. The value
        // never reaches the event, and this log line omits the file store.
        final long lastUploadDateTime = -1;
        LOG.info("LFU_UPLOAD_FAILED    : path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier: {}, segment: {}, alreadyTransferred: {}",
                SyncPathConverter.toRemotePath(relativePath), size, modificationDateTime, lastUploadDateTime, transferIdentifier, segmentIndex, alreadyTransferred);
        publishEventMessage(TransferUIEvent.largeFileUploadFailed(relativePath, fileStore, transferIdentifier, size, alreadyTransferred, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(relativePath);
    }

    /**
     * Segment upload finished. Its progress value is the caller's alreadyTransferred, not the full
     * size.
     */
    public void publishLFUUploadFinished(final FileMetaInfo fileMetaInfo, final String transferIdentifier, final int segmentIndex, final long alreadyTransferred) {
        LOG.info("LFU_UPLOAD_FINISHED  : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier: {}, segment: {}, alreadyTransferred: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime, transferIdentifier, segmentIndex, alreadyTransferred);
        publishEventMessage(TransferUIEvent.largeFileUploadFinished(fileMetaInfo.relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, alreadyTransferred, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Upload finalize phases report the full size as both total and transferred bytes, as the
     * download finalize methods do, and pass the caller's transfer identifier.
     */
    public void publishLFUFinalizeStarted(final FileMetaInfo fileMetaInfo, final String transferIdentifier) {
        LOG.info("LFU_FINALIZE_STARTED : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime, transferIdentifier);
        publishEventMessage(TransferUIEvent.largeFileUploadStarted(fileMetaInfo.relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, fileMetaInfo.size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    public void publishLFUFinalizeFailed(final FileMetaInfo fileMetaInfo, final String transferIdentifier) {
        LOG.info("LFU_FINALIZE_FAILED  : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime, transferIdentifier);
        publishEventMessage(TransferUIEvent.largeFileUploadFailed(fileMetaInfo.relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, fileMetaInfo.size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Finalize finished uses the same full-size progress. It is the last upload step published
     * here with a transfer identifier.
     */
    public void publishLFUFinalizeFinished(final FileMetaInfo fileMetaInfo, final String transferIdentifier) {
        LOG.info("LFU_FINALIZE_FINISHED: fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}, transferIdentifier:{}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime, transferIdentifier);
        publishEventMessage(TransferUIEvent.largeFileUploadFinished(fileMetaInfo.relativePath, fileMetaInfo.fileStore, transferIdentifier, fileMetaInfo.size, fileMetaInfo.size, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Delete events carry only path, store and time. Size and the two timestamps appear only in
     * the log line.
     */
    public void publishDeleteStarted(final FileMetaInfo fileMetaInfo) {
        LOG.info("DELETE_STARTED       : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime);
        publishEventMessage(TransferUIEvent.deleteStarted(fileMetaInfo.relativePath, fileMetaInfo.fileStore, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    public void publishDeleteFailed(final FileMetaInfo fileMetaInfo) {
        LOG.info("DELETE_FAILED        : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime);
        publishEventMessage(TransferUIEvent.deleteFailed(fileMetaInfo.relativePath, fileMetaInfo.fileStore, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    public void publishDeleteFinished(final FileMetaInfo fileMetaInfo) {
        LOG.info("DELETE_FINISHED      : fileStore: {}, path: {}, size: {}, modification: {}, lastUploadDateTime: {}",
                fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime, fileMetaInfo.lastUploadDateTime);
        publishEventMessage(TransferUIEvent.deleteFinished(fileMetaInfo.relativePath, fileMetaInfo.fileStore, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(fileMetaInfo.relativePath);
    }

    /**
     * Rename events are built with the target path only, but the overlays for both the source and
     * the target are refreshed, so icons at the old and the new location can update.
     */
    public void publishRenameStarted(final FileMetaInfo sourceRemoteFileMetaInfo, final RelativeSyncPath targetRelativePath) {
        LOG.info("RENAME_STARTED      : fileStore: {}, source: {}, target: {}, size: {}, modification: {}, lastUploadDateTime: {}",
                sourceRemoteFileMetaInfo.fileStore, SyncPathConverter.toRemotePath(sourceRemoteFileMetaInfo.relativePath), SyncPathConverter.toRemotePath(targetRelativePath), sourceRemoteFileMetaInfo.size, sourceRemoteFileMetaInfo.modificationDateTime, sourceRemoteFileMetaInfo.lastUploadDateTime);
        publishEventMessage(TransferUIEvent.renameStarted(targetRelativePath, sourceRemoteFileMetaInfo.fileStore, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(sourceRemoteFileMetaInfo.relativePath);
        nativeOverlayIconRefreshTriggerService.update(targetRelativePath);
    }

    public void publishRenameFailed(final FileMetaInfo sourceRemoteFileMetaInfo, final RelativeSyncPath targetRelativePath) {
        LOG.info("RENAME_FAILED       : fileStore: {}, source: {}, target: {}, size: {}, modification: {}, lastUploadDateTime: {}",
                sourceRemoteFileMetaInfo.fileStore, SyncPathConverter.toRemotePath(sourceRemoteFileMetaInfo.relativePath), SyncPathConverter.toRemotePath(targetRelativePath), sourceRemoteFileMetaInfo.size, sourceRemoteFileMetaInfo.modificationDateTime, sourceRemoteFileMetaInfo.lastUploadDateTime);
        publishEventMessage(TransferUIEvent.renameFailed(targetRelativePath, sourceRemoteFileMetaInfo.fileStore, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(sourceRemoteFileMetaInfo.relativePath);
        nativeOverlayIconRefreshTriggerService.update(targetRelativePath);
    }

    public void publishRenameFinished(final FileMetaInfo sourceRemoteFileMetaInfo, final RelativeSyncPath targetRelativePath) {
        LOG.info("RENAME_FINISHED       : fileStore: {}, source: {}, target: {}, size: {}, modification: {}, lastUploadDateTime: {}",
                sourceRemoteFileMetaInfo.fileStore, SyncPathConverter.toRemotePath(sourceRemoteFileMetaInfo.relativePath), SyncPathConverter.toRemotePath(targetRelativePath), sourceRemoteFileMetaInfo.size, sourceRemoteFileMetaInfo.modificationDateTime, sourceRemoteFileMetaInfo.lastUploadDateTime);
        publishEventMessage(TransferUIEvent.renameFinished(targetRelativePath, sourceRemoteFileMetaInfo.fileStore, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(sourceRemoteFileMetaInfo.relativePath);
        nativeOverlayIconRefreshTriggerService.update(targetRelativePath);
    }

    /**
     * Download progress ticks skip the info log but still trigger an overlay refresh for the path
     * on every call.
     */
    public void publishDownloadOngoing(RelativeSyncPath relativePath, FileStore fileStore, long size, long alreadyTransferred) {
        publishEventMessage(TransferUIEvent.fileDownloadOngoing(relativePath, fileStore, size, alreadyTransferred, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(relativePath);
    }

    /**
     * Upload progress tick with the same no-log, refresh-every-call behaviour as
     * publishDownloadOngoing.
     */
    public void publishUploadOngoing(RelativeSyncPath relativePath, FileStore fileStore, long size, long alreadyTransferred) {
        publishEventMessage(TransferUIEvent.fileUploadOngoing(relativePath, fileStore, size, alreadyTransferred, dateTimeService.now()));
        nativeOverlayIconRefreshTriggerService.update(relativePath);
    }

    /**
     * The constructor flag is false for a normal exit request and true in the forced variant
     * below.
     */
    public void publishExitApplicationRequestEvent() {
        publishEventMessage(new ExitApplicationRequestEvent(false));
    }

    public void publishExitApplicationRequestEventWithForce() {
        publishEventMessage(new ExitApplicationRequestEvent(true));
    }

    public void publishExitApplicationNotLoggedUserRequestEvent() {
        publishEventMessage(new ExitApplicationNotLoggedUserRequestEvent());
    }

    /**
     * Unthrottled form: even the delete-warning screen goes straight through here. Only the
     * overload with a data map applies the ten-second limit.
     */
    public void publishChangeScreenUserRequestEvent(Screen<? extends ScreenController> screen) {
        publishEventMessage(new ChangeScreenUserRequestEvent(screen));
    }

    public void publishChangeScreenUserRequestEvent(Screen<? extends ScreenController> screen, Map<String, Object> data) {
        // Only the delete-warning popup is throttled; every other screen and data pair is
        // published at once.
        if (screen == Screen.POPUP_DELETE_WARNING) {
            long now = System.currentTimeMillis();
            // A gap equal to the interval is allowed. With the last accepted request at 50,000 ms,
            // a request at 55,000 (gap 5,000) is dropped and the stored time stays 50,000. A
            // request at 60,000 (gap 10,000) is sent and becomes the new reference.
            if (now - lastPopupWarningTime < POPUP_WARNING_INTERVAL_MS) {
                return;
            } else {
                // Only accepted popups move the reference point. Requests every 3 seconds starting
                // at 50,000 are dropped at 53,000, 56,000 and 59,000 and accepted again at 62,000,
                // giving one popup every 12 seconds.
                lastPopupWarningTime = now;
            }
        }
        publishEventMessage(new ChangeScreenUserRequestEvent(screen, data));
    }

    public void publishHideScreenUserRequest() {
        publishEventMessage(new HideScreenUserRequestEvent());
    }

    public void publishUserClickEvent(String view, String details) {
        publishEventMessage(new UserClickEvent(view, details));
    }

    /**
     * The token and the identity response are passed unchanged into the login event.
     */
    public void publishUserLoggedInEvent(String bearerToken, IdentityMeResponse identityMeResponse) {
        publishEventMessage(new UserLoggedInEvent(bearerToken, identityMeResponse));
    }

    public void publishSyncDirectorySelected(Path syncDirectory) {
        publishEventMessage(new SyncDirectorySelectedEvent(syncDirectory));
    }

    public void publishOnboardingCompletedEvent() {
        publishEventMessage(new OnboardingCompletedEvent());
    }

    public void publishLogoutUserRequest() {
        publishEventMessage(new UserLogoutRequestEvent());
    }

    public void publishOutdatedClientVersion() {
        publishEventMessage(new OutdatedClientVersionEvent());
    }

    public void publishSettingsFileReadFailedEvent(Exception exception) {
        publishEventMessage(new SettingsFileReadFailedEvent(exception));
    }

    public void publishSettingsFileSaveFailedEvent(Exception exception) {
        publishEventMessage(new SettingsFileSaveFailedEvent(exception));
    }

    public void publishUnauthorizedUserEvent(UnauthorizedUserException unauthorizedUserException) {
        publishEventMessage(new UnauthorizedUserEvent(unauthorizedUserException));
    }

    public void publishUncaughtThrowableEvent(Throwable throwable) {
        publishEventMessage(new UncaughtThrowableEvent(throwable));
    }

    /**
     * Both suspension boundaries are passed unchanged to the event.
     */
    public void publishSystemWasSuspended(long start, long end) {
        publishEventMessage(new SystemWasSuspendedEvent(start, end));
    }

    public void publishSyncDirectoryNotFoundEvent(Exception exception) {
        publishEventMessage(new SyncDirectoryNotFoundEvent(exception));
    }

    public void publishTempDirectoryNotFoundEvent(TempDirectoryNotFoundException exception) {
        publishEventMessage(new TempDirectoryNotFoundEvent(exception));
    }

    /**
     * The Runnable travels to listeners inside the event; this class never runs it.
     */
    public void publishMaintenanceTaskEvent(String name, Runnable task, MaintenanceTaskEvent.MaintenanceType type) {
        publishEventMessage(new MaintenanceTaskEvent(name, task, type));
    }

    /**
     * Takes an absolute path string, unlike the transfer methods that take a RelativeSyncPath, and
     * refreshes no overlay icon.
     */
    public void publishUnsyncedFile(String absoluthPath, FileStatus fileStatus) {
        publishEventMessage(new UnsyncedFileStatusEvent(absoluthPath, fileStatus));
    }

    /**
     * Forwards the filter result together with a directory flag, so listeners can treat files and
     * directories differently.
     */
    public void publishUnsyncedFileFilterResult(String absoluthPath, FileFilterResult fileFilterResult, boolean isDir) {
        publishEventMessage(new UnsyncedFilterResultEvent(absoluthPath, fileFilterResult, isDir));
    }

    /**
     * The boxed Boolean goes straight into the event, so a null argument is passed on as null.
     */
    public void publishUnsynedFilesNotesTab(Boolean unsynedFiles) {
        publishEventMessage(new UnsyncedFilesNotesTabEvent(unsynedFiles));
    }

    public void publishOpLogFileCreationFailedEvent(Exception exception) {
        publishEventMessage(new OpLogFileCreationFailedEvent(exception));
    }

    public void publishTemporaryOpLogFileCreationFailedEvent() {
        publishEventMessage(new TemporaryOpLogFileCreationFailedEvent());
    }

    public void publishTemporaryOpLogFileWriteFailedEvent(Exception exception) {
        publishEventMessage(new TemporaryOpLogFileWriteFailedEvent(exception));
    }

    public void publishOpLogFileDeletionFailedEvent() {
        publishEventMessage(new OpLogFileDeletionFailedEvent());
    }

    /**
     * The no-argument form fixes the source to RequestSource.USER. The overload below lets other
     * callers name a different source for the same event type.
     */
    public void publishUserPauseRequest() {
        publishEventMessage(new UserPauseRequestEvent(RequestSource.USER));
    }

    public void publishUserPauseRequest(RequestSource requestSource) {
        publishEventMessage(new UserPauseRequestEvent(requestSource));
    }

    public void publishStartupDone() {
        publishEventMessage(new StartupDone());
    }

    /**
     * Resume requests carry no source, unlike pause requests.
     */
    public void publishUserResumeRequest() {
        publishEventMessage(new UserResumeRequestEvent());
    }

    /**
     * Automatic pause and resume use their own event classes rather than a source value on the
     * user events.
     */
    public void publishAutoPauseRequest() {
        publishEventMessage(new AutoPauseRequestEvent());
    }

    public void publishAutoResumeRequest() {
        publishEventMessage(new AutoResumeRequestEvent());
    }

    /**
     * The sync engine state methods map onto EngineStateChangedEvent factories. paused takes true
     * for a user pause and false for an automatic one, as the two methods further down show.
     */
    public void publishEngineInitializingEvent() {
        publishEventMessage(EngineStateChangedEvent.initializing());
    }

    public void publishEngineBusyEvent(int numberOfUnprocessedEvents) {
        publishEventMessage(EngineStateChangedEvent.busy(numberOfUnprocessedEvents));
    }

    /**
     * Media upload has its own state event type with busy, idle and paused only. Its paused
     * factory takes no user or automatic flag.
     */
    public void publishMediaUploadBusyEvent(int numberOfUnprocessedEvents) {
        publishEventMessage(MediaUploadStateChangedEvent.busy(numberOfUnprocessedEvents));
    }

    public void publishEngineIdleEvent() {
        publishEventMessage(EngineStateChangedEvent.idle());
    }

    public void publishMediaUploadIdleEvent() {
        publishEventMessage(MediaUploadStateChangedEvent.idle());
    }

    public void publishEngineUserPausedEvent() {
        publishEventMessage(EngineStateChangedEvent.paused(true));
    }

    public void publishEngineAutoPausedEvent() {
        publishEventMessage(EngineStateChangedEvent.paused(false));
    }

    public void publishMediaUploadPausedEvent() {
        publishEventMessage(MediaUploadStateChangedEvent.paused());
    }

    /**
     * WebSocket reader states map one to one onto WebSocketReaderStateChangedEvent factories; the
     * server-down method uses the disconnectedNoServer factory.
     */
    public void publishWebSocketInitializingEvent() {
        publishEventMessage(WebSocketReaderStateChangedEvent.initializing());
    }

    public void publishWebSocketConnectedEvent() {
        publishEventMessage(WebSocketReaderStateChangedEvent.connected());
    }

    public void publishWebSocketDisconnectedNoInternetEvent() {
        publishEventMessage(WebSocketReaderStateChangedEvent.disconnectedNoInternet());
    }

    public void publishWebSocketDisconnectedServerDown() {
        publishEventMessage(WebSocketReaderStateChangedEvent.disconnectedNoServer());
    }

    /**
     * The two restart reasons are separate factories on the same RestartClientRequestEvent type.
     */
    public void publishRestartClientRequestUnhandledStateEvent() {
        publishEventMessage(RestartClientRequestEvent.unhandledState());
    }

    public void publishRestartClientRequestUpdateClientEvent() {
        publishEventMessage(RestartClientRequestEvent.updateClient());
    }

    public void publishShowApplicationWindowUserRequestEvent() {
        publishEventMessage(new ShowApplicationWindowUserRequestEvent());
    }

    public void publishTryAgainLoginRequestedEvent() {
        publishEventMessage(new TryAgainLoginRequestedEvent());
    }

    /**
     * Data export lifecycle: initializing, busy, stopping, stopped, completed, alert and progress
     * here, and pausing and paused below the private helper, all go through
     * DataExportEngineStateChangedEvent factories.
     */
    public void publishDataExportEngineInitializingEvent() {
        publishEventMessage(DataExportEngineStateChangedEvent.initializing());
    }

    public void publishDataExportEngineBusyEvent(int numberOfUnprocessedEvents) {
        publishEventMessage(DataExportEngineStateChangedEvent.busy(numberOfUnprocessedEvents));
    }

    public void publishDataExportEngineStoppingEvent() {
        publishEventMessage(DataExportEngineStateChangedEvent.stopping());
    }

    public void publishDataExportEngineStoppedEvent() {
        publishEventMessage(DataExportEngineStateChangedEvent.stopped());
    }

    /**
     * Completion carries the export location as an absolute path string together with the number
     * of processed events.
     */
    public void publishDataExportEngineCompletedEvent(String absoluteExportPath, long numberOfProcessedEvent) {
        publishEventMessage(DataExportEngineStateChangedEvent.completed(absoluteExportPath, numberOfProcessedEvent));
    }

    /**
     * Wraps an existing warning event inside a state-change alert. publishDataEngineWarningEvent
     * below instead publishes the warning event itself.
     */
    public void publishDataExportEngineAlertEvent(DataExportEngineWarningEvent warningEvent) {
        publishEventMessage(DataExportEngineStateChangedEvent.alert(warningEvent));
    }

    /**
     * The integer percentage is forwarded without range checks here, for example 37 for 37 percent
     * done.
     */
    public void publishDataExportProgressEvent(int percentageOfCompletedEvents) {
        publishEventMessage(DataExportEngineStateChangedEvent.progress(percentageOfCompletedEvents));
    }

    /**
     * Builds the warning through the error factory from a type and detail text, then publishes it
     * directly.
     */
    public void publishDataEngineWarningEvent(DataExportEngineWarningEvent.WarningType type, String detail) {
        publishEventMessage(DataExportEngineWarningEvent.error(type, detail));
    }

    /**
     * Single exit point for every event. The debug line calls toJSON before the logger can check
     * its level, because Java evaluates arguments first, so every publish pays for serialisation
     * even with debug off.
     */
    private void publishEventMessage(AbstractApplicationEvent abstractApplicationEvent) {
        LOG.debug("Publish application event: {}", serializerUtils.toJSON(abstractApplicationEvent));

        // failures caused by publishing on a closed or shutting-down context are ignored
        try {
            // Any exception not matched by the two catch blocks below propagates to the caller of
            // the public method.
            applicationApplicationEventPublisher.publishEvent(abstractApplicationEvent);
        } catch (IllegalStateException e) {
            String message = e.getMessage();
            // The match is a substring test on the message. A null message or different wording
            // means the exception is rethrown unchanged.
            boolean isIgnoredException = message != null && message.contains("has been closed already");
            if (!isIgnoredException) {
                throw e;
            }
        } catch (BeanCreationException e) {
            String message = e.getMessage();
            // Same message test for the bean-factory destruction case. Each catch block checks
            // only its own phrase, so a closed-context message on a BeanCreationException is still
            // rethrown.
            boolean isIgnoredException = message != null && message.contains("Singleton bean creation not allowed while singletons of this factory are in destruction");
            if (!isIgnoredException) {
                throw e;
            }
        }
    }

    /**
     * Pausing and paused belong to the data export lifecycle even though they sit after the
     * helper. Paused reports how many events remain and whether the pause was forced.
     */
    public void publishDataExportEnginePausingEvent() {
        publishEventMessage(DataExportEngineStateChangedEvent.pausing());
    }

    public void publishDataExportEnginePausedEvent(int numberOfUnprocessedEvents, boolean forced) {
        publishEventMessage(DataExportEngineStateChangedEvent.paused(numberOfUnprocessedEvents, forced));
    }

    /**
     * The USB engine state value is passed unchanged; detection below forwards an untyped data
     * map.
     */
    public void publishUsbEngineChangeStateEvent(UsbEngineChangeState state) {
        publishEventMessage(new UsbEngineChangeStateEvent(state));
    }

    public void publishUsbDetectedEvent(Map<String, Object> data) {
        publishEventMessage(new UsbDetectedEvent(data));
    }

    /**
     * Passes the caller's data map to the external-login event constructor.
     */
    public void publishExternalLoginSucceded(Map<String, Object> data) {
        publishEventMessage(new ExternaLoginSuccesfulEvent(data));
    }

    /**
     * The only media warning published here is the space-full one, so no parameters are needed.
     */
    public void publishMediaUploadWarningEvent() {
        publishEventMessage(MediaUploadWarningEvent.spaceFull());
    }

    /**
     * Like the USB detection and external-login methods, passes a caller-built map straight to the
     * event constructor.
     */
    public void publishShowApplicationArea(Map<String, Object> data) {
        publishEventMessage(new ShowApplicationAreaEvent(data));
    }
}
