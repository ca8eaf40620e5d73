/*
 * Pushes local file-system changes to the remote server and keeps the local record of the server's
 * contents in step with each reply. Local events enter through putFile, deleteFile and move.
 * putFile sends small files and all directories in a single create or modify request. Regular
 * files of 16 MiB or more go through a multi-step upload instead: init, then one segment per call,
 * then finalize, with progress held in the LFU state service between calls. Each next step is
 * driven by re-queuing a local event through the local reader service. Every reply status becomes
 * one of three outcomes: true when the event is settled (including conflicts handed to the disk
 * writer), false when it should be retried, or an exception for authorization failures and unknown
 * statuses.
 */
package ch.dorvovex.mycloud.desktop.client.remote.writer;

import ch.dorvovex.mycloud.desktop.client.api.CreateFileResponse;
import ch.dorvovex.mycloud.desktop.client.api.DeleteFileResponse;
import ch.dorvovex.mycloud.desktop.client.api.FinalizeCreateLFUResponse;
import ch.dorvovex.mycloud.desktop.client.api.FinalizeModifyLFUResponse;
import ch.dorvovex.mycloud.desktop.client.api.InitLFUResponse;
import ch.dorvovex.mycloud.desktop.client.api.ModifyFileResponse;
import ch.dorvovex.mycloud.desktop.client.api.RenameFileResponse;
import ch.dorvovex.mycloud.desktop.client.api.UploadLFUResponse;
import ch.dorvovex.mycloud.desktop.client.api.VideoFacet;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.exception.UnauthorizedUserException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEventType;
import ch.dorvovex.mycloud.desktop.client.local.writer.DiskWriterService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.ETagUtils;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfoFactory;
import ch.dorvovex.mycloud.desktop.client.util.file.FileAttributes;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult.OUT_OF_REMOTE_QUOTA;

/**
 * Spring component, so a single shared instance receives the collaborators below through the
 * constructor. Its own fields are all final references, so any state carried between calls lives
 * in the remote known state and the LFU state service.
 */
@Component
public class RemoteWriterService {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteWriterService.class);

    /**
     * 16 * 1024 * 1024 is 16,777,216 bytes, computed in int and widened to long. A regular file of
     * 16,777,215 bytes goes through createFile or modifyFile, while one of exactly 16,777,216
     * bytes takes the large-file path, because the test in useLargeFileUpload is >=.
     */
    private static final long LARGE_FILE_UPLOAD_THRESHOLD = 16 * 1024 * 1024;

    /**
     * Maps an absolute on-disk location to the relative path sent to the server; used only by
     * convertIfBackup.
     */
    private final PathFactory pathFactory;
    private final SettingsProvider settingsProvider;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * Performs every REST call; each of its replies carries a status enum that the methods below
     * turn into a boolean, a MoveResult or an exception.
     */
    private final RemoteRestCommandService remoteRestCommandService;
    /**
     * Receives conflicts, via handleConflictOfFile, when the server rejects a create as already
     * existing or a modify as outdated.
     */
    private final DiskWriterService diskWriterService;
    /**
     * Per file store and relative path, holds entries describing what the server is believed to
     * contain, and getLast returns the latest of them. This class only calls add on it, so every
     * outcome, including deletions and renames, is recorded as a new entry that later getLast
     * lookups see.
     */
    private final RemoteKnownState remoteKnownState;
    /**
     * Holds the in-progress large upload for each file store and remote path. initLFU adds the
     * entry, uploadLFU advances it with update, and it is removed on success, on conflict, on a
     * restart, or when the file no longer matches it.
     */
    private final LFUStateService lfuStateService;
    /**
     * Serves two roles here: it answers questions about the disk (isPathTaken, getFileMetaInfo),
     * and it acts as the event queue through add, which is how each later step of a large upload
     * gets scheduled.
     */
    private final LocalReaderService localReaderService;
    private final FileMetaInfoFactory fileMetaInfoFactory;

    /**
     * Constructor injection only; the nine collaborators are stored as given, with no checks.
     */
    @Autowired
    public RemoteWriterService(PathFactory pathFactory, SettingsProvider settingsProvider, ApplicationEventPublisher applicationEventPublisher, RemoteRestCommandService remoteRestCommandService,
                               DiskWriterService diskWriterService, RemoteKnownState remoteKnownState, LFUStateService lfuStateService, LocalReaderService localReaderService, FileMetaInfoFactory fileMetaInfoFactory) {
        this.pathFactory = pathFactory;
        this.settingsProvider = settingsProvider;
        this.applicationEventPublisher = applicationEventPublisher;
        this.remoteRestCommandService = remoteRestCommandService;
        this.diskWriterService = diskWriterService;
        this.remoteKnownState = remoteKnownState;
        this.lfuStateService = lfuStateService;
        this.localReaderService = localReaderService;
        this.fileMetaInfoFactory = fileMetaInfoFactory;
    }

    /**
     * Uploads the file or directory named by the event and returns true when the event needs no
     * retry, or false when it should be retried later. It reads fresh metadata from disk first, so
     * decisions rest on the file's current size and type rather than on what the event carried. It
     * then picks one of four paths: small or large, crossed with create or modify.
     */
    public boolean putFile(LocalFileEvent localFileEvent) {
        FileStore fileStore = localFileEvent.getFileStore();
        RelativeSyncPath relativePath = localFileEvent.getRelativePath();
        AbsoluteSyncPath absoluteSyncPath = SyncPathConverter.absolutePath(fileStore.getRootDirectory(), relativePath);
        Settings settings = settingsProvider.get();
        // The user id from the current settings is stamped into the new metadata record and is
        // copied into every record this class stores for the path.
        String userid = settings.getUserid();

        FileMetaInfo newLocalFileMetaInfo;
        try {
            // The three exception types below are caught from most to least specific, so each gets
            // its own outcome before the generic IOException branch.
            newLocalFileMetaInfo = fileMetaInfoFactory.createNonSyncedFileMetaInfo(fileStore, userid, absoluteSyncPath);
        } catch (NoSuchFileException e) {
            // The file vanished between the event and the read. Returning true drops the event,
            // because there is nothing left to upload.
            LOG.info("Skipping modified event of a non-existing file: {}", relativePath);
            return true;
        } catch (AccessDeniedException e) {
            // Access denied usually means the file is locked by another process. Returning false
            // lets the caller retry later instead of losing the change.
            LOG.warn("Cannot read file since it is use: {}", relativePath);
            return false;
        } catch (IOException e) {
            // Any other read failure is logged with its stack trace and retried through false.
            LOG.error("Cannot read file", e);
            return false;
        }

        // Directories always take the small path whatever size they report, so only regular files
        // at or above the threshold use the segmented upload.
        if (useLargeFileUpload(newLocalFileMetaInfo)) {
            Optional<FileMetaInfo> optionalRemoteFileMetaInfo = remoteKnownState.getLast(fileStore, relativePath);
            // A record marked deleted counts as absent, so a file recreated at a path the server
            // last saw as deleted is created, not modified.
            boolean isCreation = optionalRemoteFileMetaInfo.isEmpty() || optionalRemoteFileMetaInfo.get().deleted;
            if (isCreation) {
                return createLargeFile(localFileEvent, newLocalFileMetaInfo, null);
            } else {
                FileMetaInfo oldRemoteFileMetaInfo = optionalRemoteFileMetaInfo.get();
                // The last known remote record is passed along so the finalize request can send
                // both the old and the new state. An OUTDATED reply to it is then treated as a
                // conflict.
                return modifyLargeFile(localFileEvent, oldRemoteFileMetaInfo, newLocalFileMetaInfo, null);
            }
        } else {
            // Same lookup and create/modify choice as the large branch, but routed to the
            // single-request methods.
            Optional<FileMetaInfo> optionalRemoteFileMetaInfo = remoteKnownState.getLast(fileStore, relativePath);
            boolean isCreation = optionalRemoteFileMetaInfo.isEmpty() || optionalRemoteFileMetaInfo.get().deleted;
            if (isCreation) {
                return createFile(newLocalFileMetaInfo);
            } else {
                FileMetaInfo oldRemoteFileMetaInfo = optionalRemoteFileMetaInfo.get();
                return modifyFile(oldRemoteFileMetaInfo, newLocalFileMetaInfo);
            }
        }
    }

    /**
     * Removes the server copy of a path, returning true when the event is settled and false when
     * it should be retried. Three guards can settle the event without any request: there is no
     * active remote record; the path exists on disk again (it was recreated before the event was
     * processed); or it is a directory that still has active children. A non-empty directory
     * returns true, so that delete event is dropped, not retried; its children must be deleted
     * through their own events.
     */
    public boolean deleteFile(FileStore fileStore, RelativeSyncPath relativePath) {
        Optional<FileMetaInfo> optionalRemoteFileMetaInfo = remoteKnownState.getLast(fileStore, relativePath);
        if (optionalRemoteFileMetaInfo.isEmpty() || optionalRemoteFileMetaInfo.get().deleted) {
            LOG.debug("No active FileMetaInfo for this path so nothing to delete on server: {}", relativePath);
            return true;
        }
        FileMetaInfo remoteFileMetaInfo = optionalRemoteFileMetaInfo.get();
        // The file store is taken from the remote record rather than passed in; both refer to the
        // same store, because getLast was queried with it.
        boolean isPathTaken = localReaderService.isPathTaken(remoteFileMetaInfo.fileStore, relativePath);
        if (isPathTaken) {
            LOG.info("Do not delete a file on server that exists on disk: {}", remoteFileMetaInfo);
            return true;
        }
        if (remoteFileMetaInfo.isDirectory()) {
            // Only emptiness and the first five entries are used here, so the path-length ordering
            // matters just for which children appear in the log line.
            List<FileMetaInfo> allFilesUnderRelativePath = remoteKnownState.getAllActiveChildrenOrderedByPathLength(remoteFileMetaInfo.fileStore, remoteFileMetaInfo.relativePath);
            boolean isDirectoryEmpty = allFilesUnderRelativePath.isEmpty();
            if (!isDirectoryEmpty) {
                // limit(5) keeps the log line short for large directories while still reporting
                // the full child count.
                LOG.warn("Skip deletion of a non empty directory: {}, number of children: {}, some of them: {}", remoteFileMetaInfo, allFilesUnderRelativePath.size(), allFilesUnderRelativePath.stream().limit(5).collect(Collectors.toList()));
                return true;
            }
        }
        // A start event is published before the request. Every status branch below except the
        // unhandled-status exception publishes a matching finished or failed event, so listeners
        // see each started delete close out.
        applicationEventPublisher.publishDeleteStarted(remoteFileMetaInfo);
        // The request uses the converted path from convertIfBackup, while every record stored
        // afterwards keeps the original relative path, so later getLast calls for the unconverted
        // path find them.
        DeleteFileResponse deleteFileResponse = remoteRestCommandService.deleteFile(convertIfBackup(remoteFileMetaInfo));
        DeleteFileResponse.Status status = deleteFileResponse.status;
        boolean ok = DeleteFileResponse.Status.OK == status;
        if (ok) {
            // The server's reply is wrapped with the file store and published as is; only the
            // record stored below is remapped.
            FileMetaInfo deletedFileMetaInfo = new FileMetaInfo(remoteFileMetaInfo.fileStore, deleteFileResponse.fileMetaInfo);
            applicationEventPublisher.publishDeleteFinished(deletedFileMetaInfo);
            // The stored record takes its identity (file store, user, original relative path,
            // previous ETag) from the last known record, and its size, times and active/deleted
            // flags from the server's reply.
            FileMetaInfo convertedDeletedFileMetaInfo = new FileMetaInfo(
                   remoteFileMetaInfo.fileStore, remoteFileMetaInfo.userid, remoteFileMetaInfo.relativePath,
                   deletedFileMetaInfo.size, deletedFileMetaInfo.modificationDateTime, deletedFileMetaInfo.lastUploadDateTime,
                   deletedFileMetaInfo.active, deletedFileMetaInfo.deleted, remoteFileMetaInfo.ETag);
            remoteKnownState.add(convertedDeletedFileMetaInfo);
            return true;
        } else {
            // The server no longer has the file. A tombstone built from the last known record
            // (active false, deleted true) is stored so the local record matches the server, and
            // the event counts as done.
            boolean notFound = DeleteFileResponse.Status.NOT_FOUND == status;
            if (notFound) {
                FileMetaInfo fakeDeletedFileMetaInfo = new FileMetaInfo(remoteFileMetaInfo.fileStore, remoteFileMetaInfo.userid, remoteFileMetaInfo.relativePath, remoteFileMetaInfo.size,
                        remoteFileMetaInfo.modificationDateTime, remoteFileMetaInfo.lastUploadDateTime, false, true, remoteFileMetaInfo.ETag);
                applicationEventPublisher.publishDeleteFinished(fakeDeletedFileMetaInfo);
                remoteKnownState.add(fakeDeletedFileMetaInfo);
                return true;
            } else {
                // The server copy differs from the last known one; this is handled like NOT_FOUND,
                // with a tombstone recorded and true returned, but logged at error level.
                boolean outdated = DeleteFileResponse.Status.OUTDATED == status;
                if (outdated) {
                    FileMetaInfo fakeDeletedFileMetaInfo = new FileMetaInfo(remoteFileMetaInfo.fileStore, remoteFileMetaInfo.userid, remoteFileMetaInfo.relativePath, remoteFileMetaInfo.size,
                            remoteFileMetaInfo.modificationDateTime, remoteFileMetaInfo.lastUploadDateTime, false, true, remoteFileMetaInfo.ETag);
                    applicationEventPublisher.publishDeleteFinished(fakeDeletedFileMetaInfo);
                    remoteKnownState.add(fakeDeletedFileMetaInfo);
                    LOG.error("added outdated message to oplog file: {}", fakeDeletedFileMetaInfo);
                    return true;
                } else {
                    // Nothing is recorded, so the last known record stays active and a retry
                    // through false resends the delete.
                    boolean transferFailed = DeleteFileResponse.Status.TRANSFER_FAILED == status;
                    if (transferFailed) {
                        applicationEventPublisher.publishDeleteFailed(remoteFileMetaInfo);
                        return false;
                    } else {
                        boolean authorizationFailed = DeleteFileResponse.Status.AUTHORIZATION_FAILED == status;
                        // The failed event is published before throwing so the start event is
                        // still closed out; the exception then propagates to the caller.
                        if (authorizationFailed) {
                            applicationEventPublisher.publishDeleteFailed(remoteFileMetaInfo);
                            throw new UnauthorizedUserException("Transfer failed. DeleteFileMetaInfo: " + remoteFileMetaInfo + ", deleteFileResponse: " + deleteFileResponse);
                        } else {
                            throw new IllegalStateException("Unhandled state. DeleteFileMetaInfo: " + remoteFileMetaInfo + ", deleteFileResponse: " + deleteFileResponse);
                        }
                    }
                }
            }
        }
    }

    /**
     * Renames a file on the server from the delete event's path to the create event's path, taking
     * the file store from the delete event for both. It returns a MoveResult instead of a boolean
     * so callers can tell apart a moved file, a missing source, a stale source and a temporary
     * failure.
     */
    public MoveResult move(LocalFileEvent deleteLocalFileEvent, LocalFileEvent createLocalFileEvent) {
        FileStore fileStore = deleteLocalFileEvent.getFileStore();
        RelativeSyncPath sourceRelativePath = deleteLocalFileEvent.getRelativePath();
        RelativeSyncPath targetRelativePath = createLocalFileEvent.getRelativePath();

        // Only the source's known state is checked; the target's state is never looked up here.
        Optional<FileMetaInfo> optionalSourceRemoteFileMetaInfo = remoteKnownState.getLast(fileStore, sourceRelativePath);
        if (optionalSourceRemoteFileMetaInfo.isEmpty() || optionalSourceRemoteFileMetaInfo.get().deleted) {
            LOG.warn("No active FileMetaInfo for the source path so nothing to move on server: {}", sourceRelativePath);
            return MoveResult.SOURCE_NOT_FOUND;
        }
        FileMetaInfo sourceRemoteFileMetaInfo = optionalSourceRemoteFileMetaInfo.get();

        // As in deleteFile, a start event is published first, and every branch except the
        // unhandled-status exception ends with a finished or failed event.
        applicationEventPublisher.publishRenameStarted(sourceRemoteFileMetaInfo, targetRelativePath);
        RenameFileResponse renameFileResponse = remoteRestCommandService.renameFile(convertIfBackup(sourceRemoteFileMetaInfo), targetRelativePath);
        RenameFileResponse.Status status = renameFileResponse.status;
        boolean ok = RenameFileResponse.Status.OK == status;
        if (ok) {
            // On success two records are appended: a tombstone at the source, then an active
            // record at the target. The target record copies the source's size, modification time
            // and ETag, and only lastUploadDateTime comes from the server's reply.
            FileMetaInfo convertedDeletedFileMetaInfo = new FileMetaInfo(
                    sourceRemoteFileMetaInfo.fileStore, sourceRemoteFileMetaInfo.userid, sourceRemoteFileMetaInfo.relativePath,
                    sourceRemoteFileMetaInfo.size, sourceRemoteFileMetaInfo.modificationDateTime, sourceRemoteFileMetaInfo.lastUploadDateTime,
                    false, true, sourceRemoteFileMetaInfo.ETag);
            FileMetaInfo convertedCreatedFileMetaInfoFromRenameResponse = new FileMetaInfo(
                    sourceRemoteFileMetaInfo.fileStore, sourceRemoteFileMetaInfo.userid, targetRelativePath,
                    sourceRemoteFileMetaInfo.size, sourceRemoteFileMetaInfo.modificationDateTime,
                    renameFileResponse.fileMetaInfo.lastUploadDateTime, true, false, sourceRemoteFileMetaInfo.ETag);
            // The tombstone is added before the target record, so the source path reads as deleted
            // once the target exists.
            remoteKnownState.add(convertedDeletedFileMetaInfo);
            remoteKnownState.add(convertedCreatedFileMetaInfoFromRenameResponse);
            applicationEventPublisher.publishRenameFinished(sourceRemoteFileMetaInfo, targetRelativePath);
            return MoveResult.MOVED;
        } else {
            // The server has no source file. The source is tombstoned locally and SOURCE_NOT_FOUND
            // is returned, so the caller decides what to do with the target.
            boolean notFound = RenameFileResponse.Status.NOT_FOUND == status;
            if (notFound) {
                FileMetaInfo convertedDeletedFileMetaInfo = new FileMetaInfo(
                        sourceRemoteFileMetaInfo.fileStore, sourceRemoteFileMetaInfo.userid, sourceRemoteFileMetaInfo.relativePath,
                        sourceRemoteFileMetaInfo.size, sourceRemoteFileMetaInfo.modificationDateTime, sourceRemoteFileMetaInfo.lastUploadDateTime,
                        false, true, sourceRemoteFileMetaInfo.ETag);
                applicationEventPublisher.publishRenameFailed(sourceRemoteFileMetaInfo, targetRelativePath);
                remoteKnownState.add(convertedDeletedFileMetaInfo);
                return MoveResult.SOURCE_NOT_FOUND;
            } else {
                // Same local tombstone as NOT_FOUND, but reported as SOURCE_OUTDATED so the caller
                // can tell a changed source apart from a missing one.
                boolean outDated = RenameFileResponse.Status.OUTDATED == status;
                if (outDated) {
                    FileMetaInfo convertedDeletedFileMetaInfo = new FileMetaInfo(
                            sourceRemoteFileMetaInfo.fileStore, sourceRemoteFileMetaInfo.userid, sourceRemoteFileMetaInfo.relativePath,
                            sourceRemoteFileMetaInfo.size, sourceRemoteFileMetaInfo.modificationDateTime, sourceRemoteFileMetaInfo.lastUploadDateTime,
                            false, true, sourceRemoteFileMetaInfo.ETag);
                    applicationEventPublisher.publishRenameFailed(sourceRemoteFileMetaInfo, targetRelativePath);
                    remoteKnownState.add(convertedDeletedFileMetaInfo);
                    return MoveResult.SOURCE_OUTDATED;
                } else {
                    // No record is changed, so the source stays active and the move can be
                    // attempted again.
                    boolean transferFailed = RenameFileResponse.Status.TRANSFER_FAILED == status;
                    if (transferFailed) {
                        applicationEventPublisher.publishRenameFailed(sourceRemoteFileMetaInfo, targetRelativePath);
                        return MoveResult.TEMPORARY_FAILURE;
                    } else {
                        boolean authorizationFailed = RenameFileResponse.Status.AUTHORIZATION_FAILED == status;
                        if (authorizationFailed) {
                            applicationEventPublisher.publishRenameFailed(sourceRemoteFileMetaInfo, targetRelativePath);
                            throw new UnauthorizedUserException("Transfer failed. SourceRemoteFileMetaInfo: " + sourceRemoteFileMetaInfo + ", targetRelativePath: " + targetRelativePath
                                    + ", renameFileResponse: " + renameFileResponse);
                        } else {
                            throw new IllegalStateException("Unhandled state. SourceRemoteFileMetaInfo: " + sourceRemoteFileMetaInfo + ", targetRelativePath: " + targetRelativePath
                                    + ", renameFileResponse: " + renameFileResponse);
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: a 20,000,000-byte regular file returns true; a directory returns false whatever its
     * size field holds.
     */
    private boolean useLargeFileUpload(FileMetaInfo fileMetaInfo) {
        return !fileMetaInfo.isDirectory() && fileMetaInfo.size >= LARGE_FILE_UPLOAD_THRESHOLD;
    }

    /**
     * Sends a single-request create for a small file or a directory and records the server's
     * reply. It is also the fallback when a modify finds nothing on the server. The early exit
     * skips the request when the last known record is active and equal to the local one, by
     * FileMetaInfo's equals.
     */
    private boolean createFile(FileMetaInfo localFileMetaInfo) {
        FileStore fileStore = localFileMetaInfo.fileStore;
        RelativeSyncPath relativePath = localFileMetaInfo.relativePath;
        AbsoluteSyncPath absoluteSyncPath = SyncPathConverter.absolutePath(fileStore.getRootDirectory(), relativePath);
        Optional<FileMetaInfo> optionalRemoteFileMetaInfo = remoteKnownState.getLast(fileStore, relativePath);
        if (optionalRemoteFileMetaInfo.isPresent() && optionalRemoteFileMetaInfo.get().active && Objects.equals(optionalRemoteFileMetaInfo.get(), localFileMetaInfo)) {
            LOG.debug("File is already known by server: {}", localFileMetaInfo);
            return true;
        }

        // The metadata is sent with the converted path, and the on-disk location is passed
        // alongside it.
        CreateFileResponse createFileResponse = remoteRestCommandService.createFile(convertIfBackup(localFileMetaInfo), absoluteSyncPath);
        CreateFileResponse.Status status = createFileResponse.status;
        boolean ok = CreateFileResponse.Status.OK == status;
        if (ok) {
            // A CREATED local event carrying the file size is published before the record is
            // stored.
            applicationEventPublisher.publishLocalEvent(LocalFileEventType.CREATED, relativePath, localFileMetaInfo.size);
            // Identity and ETag come from the local record; size, times and active/deleted flags
            // come from the server's reply.
            FileMetaInfo convertedCreatedFileMetaInfo = new FileMetaInfo(
                    localFileMetaInfo.fileStore, localFileMetaInfo.userid, localFileMetaInfo.relativePath, createFileResponse.fileMetaInfo.size,
                    createFileResponse.fileMetaInfo.modificationDateTime, createFileResponse.fileMetaInfo.lastUploadDateTime, createFileResponse.fileMetaInfo.active,
                    createFileResponse.fileMetaInfo.deleted, localFileMetaInfo.ETag);

            // Compute the ETag when ETags are enabled and none is known yet.
            if (settingsProvider != null && settingsProvider.get() != null && settingsProvider.get().isEtagEnabled() && StringUtils.isEmpty(convertedCreatedFileMetaInfo.ETag)) {
                // The ETag field is set on the new record before add, so the stored entry carries
                // the computed value.
                convertedCreatedFileMetaInfo.ETag = ETagUtils.getETag("LocalWriterService", localFileMetaInfo.fileStore, convertedCreatedFileMetaInfo);
            }
            remoteKnownState.add(convertedCreatedFileMetaInfo);
            return true;
        } else {
            // For a regular file, the server already has a different file at this path, so the
            // disk writer resolves the conflict and the event counts as done. For a directory
            // nothing is sent or changed; both sub-branches return true and differ only in their
            // log message.
            boolean alreadyExist = CreateFileResponse.Status.ALREADY_EXIST == status;
            if (alreadyExist) {
                if (localFileMetaInfo.isFile()) {
                    LOG.warn("Conflict! Already exist! Cannot create file on server, localFileMetaInfo: {}", localFileMetaInfo);
                    diskWriterService.handleConflictOfFile(absoluteSyncPath);
                    return true;
                } else {
                    if (optionalRemoteFileMetaInfo.isPresent()) {
                        LOG.info("Directory already is on disk. Attributes are different but wont update: {}", optionalRemoteFileMetaInfo.get());
                        return true;
                    } else {
                        LOG.info("RemoteFileMetaInfo does not exist but then how do we have a notFound for localFileMetaInfo: {}", localFileMetaInfo);
                        return true;
                    }
                }
            } else {
                // The path is reported as ignored for remote quota and a user pause is requested;
                // false keeps the event pending.
                boolean outOfQuota = CreateFileResponse.Status.OUT_OF_QUOTA == status;
                if (outOfQuota) {
                    LOG.warn("Out of quota. LocalFileMetaInfo: {}, createFileResponse: {}", localFileMetaInfo, createFileResponse);
                    applicationEventPublisher.publishIgnoredFile(localFileMetaInfo.relativePath, localFileMetaInfo.fileStore, OUT_OF_REMOTE_QUOTA);
                    applicationEventPublisher.publishUserPauseRequest();
                    return false;
                } else {
                    boolean transferFailed = CreateFileResponse.Status.TRANSFER_FAILED == status;
                    if (transferFailed) {
                        LOG.warn("Transfer failed. LocalFileMetaInfo: {}, createFileResponse: {}", localFileMetaInfo, createFileResponse);
                        return false;
                    } else {
                        // BAD_REQUEST returns false like a transfer failure, so the same request
                        // will be sent again on retry.
                        boolean badRequest = CreateFileResponse.Status.BAD_REQUEST == status;
                        if (badRequest) {
                            LOG.warn("Bad Request, maybe path too long? LocalFileMetaInfo: {}, createFileResponse: {}", localFileMetaInfo, createFileResponse);
                            return false;
                        } else {
                            boolean authorizationFailed = CreateFileResponse.Status.AUTHORIZATION_FAILED == status;
                            if (authorizationFailed) {
                                // Authorization failures are not retried here; the exception
                                // propagates to the caller.
                                throw new UnauthorizedUserException("Transfer failed. LocalFileMetaInfo: " + localFileMetaInfo + ", createFileResponse: " + createFileResponse);
                            } else {
                                throw new IllegalStateException("Unhandled state. LocalFileMetaInfo: " + localFileMetaInfo + ", createFileResponse: " + createFileResponse);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a single-request content update for a small file, with the last known remote record as
     * the base. Equal records need no request. When both old and new are directories nothing is
     * sent, since a directory has no content; a file replacing a directory, or the reverse, still
     * goes to the server.
     */
    private boolean modifyFile(FileMetaInfo oldRemoteFileMetaInfo, FileMetaInfo newLocalFileMetaInfo) {
        if (Objects.equals(oldRemoteFileMetaInfo, newLocalFileMetaInfo)) {
            LOG.debug("File is already known by server: {}", newLocalFileMetaInfo);
            return true;
        }
        if (newLocalFileMetaInfo.isDirectory()
                && oldRemoteFileMetaInfo.isDirectory()) {
            LOG.info("Directory already created. Skip unnecessary synchronization: {}", newLocalFileMetaInfo);
            return true;
        }
        FileStore fileStore = newLocalFileMetaInfo.fileStore;
        RelativeSyncPath relativePath = newLocalFileMetaInfo.relativePath;
        AbsoluteSyncPath absoluteSyncPath = SyncPathConverter.absolutePath(fileStore.getRootDirectory(), relativePath);

        // Both the old and the new record are converted, so the server sees both on the converted
        // path.
        ModifyFileResponse modifyFileResponse = remoteRestCommandService.modifyFile(convertIfBackup(oldRemoteFileMetaInfo), convertIfBackup(newLocalFileMetaInfo), absoluteSyncPath);
        ModifyFileResponse.Status status = modifyFileResponse.status;
        boolean ok = ModifyFileResponse.Status.OK == status;
        if (ok) {
            // The published event type is CREATED, the same as for a new file.
            applicationEventPublisher.publishLocalEvent(LocalFileEventType.CREATED, relativePath, newLocalFileMetaInfo.size);
            // Unlike createFile, the stored ETag comes from the server's reply, not from the local
            // record.
            FileMetaInfo convertedModifiedFileMetaInfo = new FileMetaInfo(
                    newLocalFileMetaInfo.fileStore, newLocalFileMetaInfo.userid, newLocalFileMetaInfo.relativePath, modifyFileResponse.fileMetaInfo.size,
                    modifyFileResponse.fileMetaInfo.modificationDateTime, modifyFileResponse.fileMetaInfo.lastUploadDateTime, modifyFileResponse.fileMetaInfo.active,
                    modifyFileResponse.fileMetaInfo.deleted, modifyFileResponse.fileMetaInfo.ETag);

            remoteKnownState.add(convertedModifiedFileMetaInfo);
            return true;
        } else {
            // NOT_FOUND falls back to createFile. Its early-exit check fails here, because the
            // last record is active but not equal to the new one (equal records returned above),
            // so the create request is actually sent.
            boolean notFound = ModifyFileResponse.Status.NOT_FOUND == status;
            if (notFound) {
                LOG.info("Updating file's content on server failed since its not there. Create now file on server: {}", relativePath);
                return createFile(newLocalFileMetaInfo);
            } else {
                boolean outdated = ModifyFileResponse.Status.OUTDATED == status;
                // The server's copy changed since the last known record; the disk writer resolves
                // the conflict, and true stops the modify from being retried.
                if (outdated) {
                    LOG.warn("Conflict! Outdated! Cannot modify file on server, oldRemoteFileMetaInfo: {}, newLocalFileMetaInfo: {}", oldRemoteFileMetaInfo, newLocalFileMetaInfo);
                    diskWriterService.handleConflictOfFile(absoluteSyncPath);
                    return true;
                } else {
                    // Same quota handling as createFile: the path is marked ignored, a pause is
                    // requested, and false is returned.
                    boolean outOfQuota = ModifyFileResponse.Status.OUT_OF_QUOTA == status;
                    if (outOfQuota) {
                        LOG.warn("Out of quota. NewLocalFileMetaInfo: {}, modifyFileResponse: {}", newLocalFileMetaInfo, modifyFileResponse);
                        applicationEventPublisher.publishIgnoredFile(newLocalFileMetaInfo.relativePath, newLocalFileMetaInfo.fileStore, OUT_OF_REMOTE_QUOTA);
                        applicationEventPublisher.publishUserPauseRequest();
                        return false;
                    } else {

                        // A transfer failure returns false with no record changed, so a retry
                        // resends the modify against the same base record.
                        boolean transferFailed = ModifyFileResponse.Status.TRANSFER_FAILED == status;
                        if (transferFailed) {
                            LOG.warn("Transfer failed. NewLocalFileMetaInfo: {}, modifyFileResponse: {}", newLocalFileMetaInfo, modifyFileResponse);
                            return false;
                        } else {
                            boolean authorizationFailed = ModifyFileResponse.Status.AUTHORIZATION_FAILED == status;
                            if (authorizationFailed) {
                                throw new UnauthorizedUserException("Transfer failed. NewLocalFileMetaInfo: " + newLocalFileMetaInfo + ", modifyFileResponse: " + modifyFileResponse);
                            } else {
                                throw new IllegalStateException("Unhandled state. NewLocalFileMetaInfo: " + newLocalFileMetaInfo + ", modifyFileResponse: " + modifyFileResponse);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one step of a segmented upload per call: stop if the server already matches; init if no
     * matching LFU state exists; upload one segment if some remain; otherwise finalize. The next
     * call comes from the event each step re-queues. Example: the first event runs initLFU, which
     * stores state and re-adds the event. Each following event uploads segment 0, 1 and so on. The
     * event after the last segment finalizes the upload and removes the state.
     */
    private boolean createLargeFile(LocalFileEvent localFileEvent, FileMetaInfo localFileMetaInfo, String eTag) {
        boolean fileAlreadyKnownByServer = isFileAlreadyKnownByServer(localFileMetaInfo);
        if (fileAlreadyKnownByServer) {
            return true;
        }

        Optional<LFUStateService.LFUUploadState> optionalLFUUploadState = lfuStateService.get(localFileEvent, false);

        // isLFUInitDone also deletes stale state whose size or modification time no longer match,
        // so a file that changed since init starts again from initLFU.
        boolean initDone = isLFUInitDone(localFileMetaInfo, optionalLFUUploadState);
        if (!initDone) {
            return initLFU(localFileEvent, localFileMetaInfo, eTag);
        }
        LFUStateService.LFUUploadState lfuUploadState = optionalLFUUploadState.get();

        boolean fullyUploaded = lfuUploadState.isFullyUploaded();
        if (!fullyUploaded) {
            return uploadLFU(localFileEvent, lfuUploadState, localFileMetaInfo);
        }

        FileStore fileStore = localFileMetaInfo.fileStore;
        AbsoluteSyncPath absoluteSyncPath = SyncPathConverter.absolutePath(fileStore.getRootDirectory(), localFileMetaInfo.relativePath);
        // A VideoFacet built with its no-argument constructor is sent unchanged with the finalize
        // request.
        VideoFacet videoFacet = new VideoFacet();
        FinalizeCreateLFUResponse finalizeCreateLFUCResponse = remoteRestCommandService.finalizeLargeFileCreate(convertIfBackup(localFileMetaInfo), lfuUploadState, videoFacet);
        FinalizeCreateLFUResponse.Status status = finalizeCreateLFUCResponse.getStatus();
        boolean ok = (status == FinalizeCreateLFUResponse.Status.OK);
        if (ok) {
            applicationEventPublisher.publishLocalEvent(LocalFileEventType.CREATED, localFileMetaInfo.relativePath, localFileMetaInfo.size);
            FinalizeCreateLFUResponse.FileMetaInfo lfuResponseFileMetaInfo = finalizeCreateLFUCResponse.getFileMetaInfo();
            // Active and deleted are set to true and false directly rather than read from the
            // reply; the ETag comes from the local record.
            FileMetaInfo convertedCreatedFileMetaInfo = new FileMetaInfo(
                    localFileMetaInfo.fileStore, localFileMetaInfo.userid, localFileMetaInfo.relativePath, lfuResponseFileMetaInfo.getSize(),
                    lfuResponseFileMetaInfo.getModificationDateTime(), lfuResponseFileMetaInfo.getLastUploadDateTime(), true,
                    false, localFileMetaInfo.ETag);
            remoteKnownState.add(convertedCreatedFileMetaInfo);
            // The LFU state is removed only after the record is stored, so a later event for the
            // same path begins a fresh init.
            lfuStateService.remove(localFileMetaInfo.fileStore, SyncPathConverter.toRemotePath(localFileMetaInfo.relativePath));
            return true;
        } else {
            boolean outOfQuota = FinalizeCreateLFUResponse.Status.OUT_OF_QUOTA == status;
            if (outOfQuota) {
                LOG.warn("Out of quota. LocalFileMetaInfo: {}, finalizeCreateLFUCResponse: {}", localFileMetaInfo, finalizeCreateLFUCResponse);
                applicationEventPublisher.publishIgnoredFile(localFileMetaInfo.relativePath, localFileMetaInfo.fileStore, OUT_OF_REMOTE_QUOTA);
                applicationEventPublisher.publishUserPauseRequest();
                return false;
            } else {
                // For a regular file, the conflict goes to the disk writer and the LFU state is
                // dropped. For anything else the case is only logged, true is returned, and the
                // LFU state is left in place.
                boolean alreadyExist = FinalizeCreateLFUResponse.Status.ALREADY_EXIST == status;
                if (alreadyExist) {
                    if (localFileMetaInfo.isFile()) {
                        LOG.warn("Conflict! Already exist! Cannot create file on server, localFileMetaInfo: {}", localFileMetaInfo);
                        diskWriterService.handleConflictOfFile(absoluteSyncPath);
                        lfuStateService.remove(localFileMetaInfo.fileStore, SyncPathConverter.toRemotePath(localFileMetaInfo.relativePath));
                        return true;
                    }
                    LOG.error("File exists as directory on disk: {}", localFileMetaInfo);
                    return true;
                }
                // The server gave up on the transfer, so the state is dropped and a new trigger
                // event is queued, restarting from init. True is returned because that queued
                // event carries the retry.
                boolean expiredTransfer = FinalizeCreateLFUResponse.Status.EXPIRED_TRANSFER == status;
                if (expiredTransfer) {
                    lfuStateService.remove(localFileMetaInfo.fileStore, SyncPathConverter.toRemotePath(localFileMetaInfo.relativePath));
                    restartExpiredLargeFileTransfer(localFileEvent);
                    return true;
                } else {
                    boolean brokenTransfer = FinalizeCreateLFUResponse.Status.BROKEN_TRANSFER == status;
                    if (brokenTransfer) {
                        lfuStateService.remove(localFileMetaInfo.fileStore, SyncPathConverter.toRemotePath(localFileMetaInfo.relativePath));
                        restartBrokenLargeFileTransfer(localFileEvent);
                        return true;
                    } else {
                        // The LFU state is kept, so the retry enabled by false finds the upload
                        // fully sent and only repeats the finalize request.
                        boolean transferFailed = FinalizeCreateLFUResponse.Status.TRANSFER_FAILED == status;
                        if (transferFailed) {
                            LOG.warn("Transfer failed. LocalFileMetaInfo: {}, finalizeCreateLFUCResponse: {}", localFileMetaInfo, finalizeCreateLFUCResponse);
                            return false;
                        } else {
                            boolean authorizationFailed = FinalizeCreateLFUResponse.Status.AUTHORIZATION_FAILED == status;
                            if (authorizationFailed) {
                                throw new UnauthorizedUserException("Transfer failed. LocalFileMetaInfo: " + localFileMetaInfo + ", finalizeCreateLFUCResponse: " + finalizeCreateLFUCResponse);
                            } else {
                                throw new IllegalStateException("Unhandled state. LocalFileMetaInfo: " + localFileMetaInfo + ", finalizeCreateLFUCResponse: " + finalizeCreateLFUCResponse);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same step sequence as createLargeFile, but the finalize request carries both the last known
     * remote record and the new local one, and reply statuses that only apply to an update are
     * handled.
     */
    private boolean modifyLargeFile(LocalFileEvent localFileEvent, FileMetaInfo oldRemoteFileMetaInfo, FileMetaInfo newLocalFileMetaInfo, String eTag) {
        boolean fileAlreadyKnownByServer = isFileAlreadyKnownByServer(newLocalFileMetaInfo);
        if (fileAlreadyKnownByServer) {
            return true;
        }

        Optional<LFUStateService.LFUUploadState> optionalLFUUploadState = lfuStateService.get(localFileEvent, false);

        boolean initDone = isLFUInitDone(newLocalFileMetaInfo, optionalLFUUploadState);
        if (!initDone) {
            return initLFU(localFileEvent, newLocalFileMetaInfo, eTag);
        }
        LFUStateService.LFUUploadState lfuUploadState = optionalLFUUploadState.get();

        boolean fullyUploaded = lfuUploadState.isFullyUploaded();
        if (!fullyUploaded) {
            return uploadLFU(localFileEvent, lfuUploadState, newLocalFileMetaInfo);
        }

        FileStore fileStore = newLocalFileMetaInfo.fileStore;
        AbsoluteSyncPath absoluteSyncPath = SyncPathConverter.absolutePath(fileStore.getRootDirectory(), newLocalFileMetaInfo.relativePath);
        VideoFacet videoFacet = new VideoFacet();
        // Both records are converted to the server-side path before finalize.
        FinalizeModifyLFUResponse finalizeModifyLFUResponse = remoteRestCommandService.finalizeLargeFileModify(convertIfBackup(oldRemoteFileMetaInfo), convertIfBackup(newLocalFileMetaInfo), lfuUploadState, videoFacet);
        FinalizeModifyLFUResponse.Status status = finalizeModifyLFUResponse.getStatus();
        boolean ok = (status == FinalizeModifyLFUResponse.Status.OK);
        if (ok) {
            applicationEventPublisher.publishLocalEvent(LocalFileEventType.CREATED, newLocalFileMetaInfo.relativePath, newLocalFileMetaInfo.size);
            FinalizeModifyLFUResponse.FileMetaInfo lfuResponseFileMetaInfo = finalizeModifyLFUResponse.getFileMetaInfo();
            // As in createLargeFile, the flags are fixed to active and the ETag is taken from the
            // local record; in the small-file modifyFile it comes from the server's reply.
            FileMetaInfo convertedModifiedFileMetaInfo = new FileMetaInfo(
                    newLocalFileMetaInfo.fileStore, newLocalFileMetaInfo.userid, newLocalFileMetaInfo.relativePath, lfuResponseFileMetaInfo.getSize(),
                    lfuResponseFileMetaInfo.getModificationDateTime(), lfuResponseFileMetaInfo.getLastUploadDateTime(), true,
                    false, newLocalFileMetaInfo.ETag);

            remoteKnownState.add(convertedModifiedFileMetaInfo);
            lfuStateService.remove(newLocalFileMetaInfo.fileStore, SyncPathConverter.toRemotePath(newLocalFileMetaInfo.relativePath));
            return true;
        } else {
            boolean outOfQuota = FinalizeModifyLFUResponse.Status.OUT_OF_QUOTA == status;
            if (outOfQuota) {
                LOG.warn("Out of quota. NewLocalFileMetaInfo: {}, finalizeModifyLFUResponse: {}", newLocalFileMetaInfo, finalizeModifyLFUResponse);
                applicationEventPublisher.publishIgnoredFile(newLocalFileMetaInfo.relativePath, newLocalFileMetaInfo.fileStore, OUT_OF_REMOTE_QUOTA);
                applicationEventPublisher.publishUserPauseRequest();
                return false;
            } else {
                // NOT_FOUND falls back to createFile, the single-request create, and returns its
                // result.
                boolean notFound = FinalizeModifyLFUResponse.Status.NOT_FOUND == status;
                if (notFound) {
                    LOG.info("Updating file's content on server failed since its not there. Create now file on server: {}", newLocalFileMetaInfo.relativePath);
                    return createFile(newLocalFileMetaInfo);
                } else {
                    boolean outdated = FinalizeModifyLFUResponse.Status.OUTDATED == status;
                    // A conflict at finalize: the disk writer resolves it and the LFU state is
                    // dropped, so a later event starts a new upload.
                    if (outdated) {
                        LOG.warn("Conflict! Outdated! Cannot modify file on server, oldFileMetaInfo: {}, newFileMetaInfo {}", oldRemoteFileMetaInfo, newLocalFileMetaInfo);
                        diskWriterService.handleConflictOfFile(absoluteSyncPath);
                        lfuStateService.remove(newLocalFileMetaInfo.fileStore, SyncPathConverter.toRemotePath(newLocalFileMetaInfo.relativePath));
                        return true;
                    } else {
                        // Expired and broken transfers both drop the state and queue a fresh
                        // trigger event; they differ only in the restart helper's log message.
                        boolean expiredTransfer = FinalizeModifyLFUResponse.Status.EXPIRED_TRANSFER == status;
                        if (expiredTransfer) {
                            lfuStateService.remove(newLocalFileMetaInfo.fileStore, SyncPathConverter.toRemotePath(newLocalFileMetaInfo.relativePath));
                            restartExpiredLargeFileTransfer(localFileEvent);
                            return true;
                        } else {
                            boolean brokenTransfer = FinalizeModifyLFUResponse.Status.BROKEN_TRANSFER == status;
                            if (brokenTransfer) {
                                lfuStateService.remove(newLocalFileMetaInfo.fileStore, SyncPathConverter.toRemotePath(newLocalFileMetaInfo.relativePath));
                                restartBrokenLargeFileTransfer(localFileEvent);
                                return true;
                            } else {
                                // The LFU state is kept, so a retry only repeats the finalize
                                // request.
                                boolean transferFailed = FinalizeModifyLFUResponse.Status.TRANSFER_FAILED == status;
                                if (transferFailed) {
                                    LOG.warn("Transfer failed. OldRemoteFileMetaInfo: {}, newLocalFileMetaInfo: {} finalizeModifyLFUCResponse: {}", oldRemoteFileMetaInfo, newLocalFileMetaInfo, finalizeModifyLFUResponse);
                                    return false;
                                } else {
                                    boolean authorizationFailed = FinalizeModifyLFUResponse.Status.AUTHORIZATION_FAILED == status;
                                    if (authorizationFailed) {
                                        throw new UnauthorizedUserException("Transfer failed. OldRemoteFileMetaInfo: " + oldRemoteFileMetaInfo + ", newLocalFileMetaInfo: " + newLocalFileMetaInfo + ", finalizeModifyLFUCResponse: " + finalizeModifyLFUResponse);
                                    } else {
                                        throw new IllegalStateException("Unhandled state. OldRemoteFileMetaInfo: " + oldRemoteFileMetaInfo + ", newLocalFileMetaInfo: " + newLocalFileMetaInfo + ", finalizeModifyLFUCResponse: " + finalizeModifyLFUResponse);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same equality test as the start of createFile, so large files are skipped under
     * exactly the same condition as small ones.
     */
    private boolean isFileAlreadyKnownByServer(FileMetaInfo localFileMetaInfo) {
        FileStore fileStore = localFileMetaInfo.fileStore;
        RelativeSyncPath relativePath = localFileMetaInfo.relativePath;
        Optional<FileMetaInfo> optionalRemoteFileMetaInfo = remoteKnownState.getLast(fileStore, relativePath);
        if (optionalRemoteFileMetaInfo.isPresent() && optionalRemoteFileMetaInfo.get().active && Objects.equals(optionalRemoteFileMetaInfo.get(), localFileMetaInfo)) {
            LOG.debug("File is already known by server: {}", localFileMetaInfo);
            return true;
        }
        return false;
    }

    /**
     * Reports whether stored LFU state exists and still describes this file, comparing size and
     * modification time. As a side effect it removes a mismatched entry. Example: state recorded
     * 20,000,000 bytes, but the file now has 20,000,100; the entry is removed and false makes the
     * caller run initLFU again.
     */
    private boolean isLFUInitDone(FileMetaInfo fileMetaInfo, Optional<LFUStateService.LFUUploadState> optionalLFUUploadState) {
        if (optionalLFUUploadState.isEmpty()) {
            return false;
        }
        LFUStateService.LFUUploadState lfuUploadState = optionalLFUUploadState.get();
        boolean sizeMatches = (fileMetaInfo.size == lfuUploadState.getSize());
        boolean lastModifiedTimeMatches = (fileMetaInfo.modificationDateTime == lfuUploadState.getLastModifiedTime());
        if (sizeMatches && lastModifiedTimeMatches) {
            // The state matches so we can proceed, no initLFU needed.
            return true;
        } else {
            lfuStateService.remove(fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(fileMetaInfo.relativePath));
            return false;
        }
    }

    /**
     * Asks the server to open a new segmented transfer. On OK it re-queues the event and stores
     * state keyed by the returned identifier together with the local metadata, whose size and time
     * later checks compare against. It returns true even though no bytes were sent yet, because
     * the re-queued event continues the upload.
     */
    private boolean initLFU(LocalFileEvent localFileEvent, FileMetaInfo localFileMetaInfo, String eTag) {
        InitLFUResponse initLFUResponse = remoteRestCommandService.initLargeFile(convertIfBackup(localFileMetaInfo));
        InitLFUResponse.Status status = initLFUResponse.getStatus();
        boolean ok = (InitLFUResponse.Status.OK == status);
        if (ok) {
            String transferIdentifier = initLFUResponse.getIdentifier();
            localReaderService.add(localFileEvent);
            lfuStateService.add(transferIdentifier, localFileMetaInfo);
            return true;
        }
        // Only quota, transfer and authorization failures are handled here; any other non-OK
        // status ends in the IllegalStateException below.
        boolean outOfQuota = InitLFUResponse.Status.OUT_OF_QUOTA == status;

        if (outOfQuota) {
            LOG.warn("Out of quota. LocalFileMetaInfo: {}, initLFUResponse: {}", localFileMetaInfo, initLFUResponse);
            applicationEventPublisher.publishIgnoredFile(localFileMetaInfo.relativePath, localFileMetaInfo.fileStore, OUT_OF_REMOTE_QUOTA);
            applicationEventPublisher.publishUserPauseRequest();
            return false;
        } else {
            boolean transferFailed = InitLFUResponse.Status.TRANSFER_FAILED == status;

            if (transferFailed) {
                LOG.warn("Transfer failed. LocalFileMetaInfo: {}, initLFUResponse: {}", localFileMetaInfo, initLFUResponse);
                return false;
            } else {
                boolean authorizationFailed = InitLFUResponse.Status.AUTHORIZATION_FAILED == status;
                if (authorizationFailed) {
                    throw new UnauthorizedUserException("Transfer failed. LocalFileMetaInfo: " + localFileMetaInfo + ", initLFUResponse: " + initLFUResponse);
                } else {
                    throw new IllegalStateException("Unhandled state. LocalFileMetaInfo: " + localFileMetaInfo + ", initLFUResponse: " + initLFUResponse);
                }
            }
        }
    }

    /**
     * Uploads exactly one segment per call, then re-queues an event for the next step. Three
     * checks guard consistency: the attributes stored at init against the attributes read before
     * upload; whether the file still exists afterwards; and whether its attributes changed during
     * upload. A failed check publishes an upload-failed event, drops the state and re-queues the
     * original event, which then finds no state and starts again from init.
     */
    private boolean uploadLFU(LocalFileEvent localFileEvent, LFUStateService.LFUUploadState lfuUploadState, FileMetaInfo localFileMetaInfoBeforeUpload) {
        Optional<LFUStateService.LFUUploadState.LFUSegmentState> optionalNextLFUSegmentState = lfuUploadState.getNextUnprocessedSegment();
        // The caller only reaches this method when isFullyUploaded is false, so an unprocessed
        // segment is expected here; its absence raises an IllegalStateException.
        LFUStateService.LFUUploadState.LFUSegmentState nextSegmentToUpload = optionalNextLFUSegmentState.orElseThrow(()
                -> new IllegalStateException("Must not happen"));
        // Built from the size and modification time stored at init, for comparison with the file
        // as it was read for this event.
        FileAttributes initLFUFileAttributes = new FileAttributes(lfuUploadState.getSize(), lfuUploadState.getLastModifiedTime());
        FileAttributes localFileAttributesBeforeUpload = localFileMetaInfoBeforeUpload.getFileAttributes();
        boolean initAndBeforeUploadFileMetaInfoMatches = initLFUFileAttributes.isSameAs(localFileAttributesBeforeUpload);
        if (!initAndBeforeUploadFileMetaInfoMatches) {
            applicationEventPublisher.publishLFUUploadFailed(localFileMetaInfoBeforeUpload, lfuUploadState.getTransferIdentifier(), nextSegmentToUpload.getIndex(), lfuUploadState.getAlreadyTransferredByteCount());
            LOG.warn("File was changed, initLFUFileAttributes: {}, localFileAttributesBeforeUpload: {}", initLFUFileAttributes, localFileAttributesBeforeUpload);
            removeLargeFileTransfer(localFileEvent);
            return true;
        }

        // The request runs only after the first check passes, so no segment of a file known to
        // have changed is sent.
        UploadLFUResponse uploadLFUResponse = remoteRestCommandService.uploadLargeFile(convertIfBackup(localFileMetaInfoBeforeUpload), lfuUploadState, nextSegmentToUpload);
        UploadLFUResponse.Status status = uploadLFUResponse.getStatus();
        boolean ok = status == UploadLFUResponse.Status.OK;
        if (ok) {
            // The file is read again from disk after the segment was sent, to catch a deletion or
            // modification made during the transfer.
            Optional<FileMetaInfo> optionalLocalFileMetaInfoAfterUpload = localReaderService.getFileMetaInfo(localFileMetaInfoBeforeUpload.fileStore, localFileMetaInfoBeforeUpload.relativePath);
            boolean fileIsStillOnDisk = optionalLocalFileMetaInfoAfterUpload.isPresent();
            if (!fileIsStillOnDisk) {
                applicationEventPublisher.publishLFUUploadFailed(localFileMetaInfoBeforeUpload, lfuUploadState.getTransferIdentifier(), nextSegmentToUpload.getIndex(), lfuUploadState.getAlreadyTransferredByteCount());
                LOG.warn("File was deleted during transfer, initLFUFileAttributes: {}, localFileAttributesBeforeUpload: {}", initLFUFileAttributes, localFileAttributesBeforeUpload);
                removeLargeFileTransfer(localFileEvent);
                return true;
            }
            FileMetaInfo localFileMetaInfoAfterUpload = optionalLocalFileMetaInfoAfterUpload.get();

            FileAttributes localFileAttributesAfterUpload = localFileMetaInfoAfterUpload.getFileAttributes();
            boolean fileAttributesChangedDuringUpload = !localFileAttributesAfterUpload.isSameAs(localFileAttributesBeforeUpload);
            if (fileAttributesChangedDuringUpload) {
                applicationEventPublisher.publishLFUUploadFailed(localFileMetaInfoBeforeUpload, lfuUploadState.getTransferIdentifier(), nextSegmentToUpload.getIndex(), lfuUploadState.getAlreadyTransferredByteCount());
                LOG.warn("File was changed during transfer, initLFUFileAttributes: {}, localFileAttributesBeforeUpload: {}, localFileAttributesAfterUpload: {}", initLFUFileAttributes, localFileAttributesBeforeUpload, localFileAttributesAfterUpload);
                removeLargeFileTransfer(localFileEvent);
                return true;
            }
            // A created event with the original event's size and time is queued, then the upload
            // state that was passed to the REST call is saved, so the next pass uploads the
            // following segment or finalizes.
            localReaderService.add(LocalFileEvent.localFileCreatedEventNoWait(localFileEvent.getFileStore(), localFileEvent.getRelativePath(), localFileEvent.getSize(), localFileEvent.getLastModifiedTime()));
            lfuStateService.update(lfuUploadState);
            return true;
        } else {
            // Expired, broken and segment-changed replies all drop the state and queue a fresh
            // trigger event that restarts from init; true is returned because that event carries
            // the retry.
            boolean expiredTransfer = UploadLFUResponse.Status.EXPIRED_TRANSFER == status;
            if (expiredTransfer) {
                lfuStateService.remove(localFileMetaInfoBeforeUpload.fileStore, SyncPathConverter.toRemotePath(localFileMetaInfoBeforeUpload.relativePath));
                restartExpiredLargeFileTransfer(localFileEvent);
                return true;
            } else {
                boolean brokenTransfer = UploadLFUResponse.Status.BROKEN_TRANSFER == status;
                if (brokenTransfer) {
                    lfuStateService.remove(localFileMetaInfoBeforeUpload.fileStore, SyncPathConverter.toRemotePath(localFileMetaInfoBeforeUpload.relativePath));
                    restartBrokenLargeFileTransfer(localFileEvent);
                    return true;
                } else {
                    boolean segmentChangedDuringTransfer = UploadLFUResponse.Status.SEGMENT_CHANGED_DURING_TRANSFER == status;
                    if (segmentChangedDuringTransfer) {
                        lfuStateService.remove(localFileMetaInfoBeforeUpload.fileStore, SyncPathConverter.toRemotePath(localFileMetaInfoBeforeUpload.relativePath));
                        restartSegmentChangedLargeFileTransfer(localFileEvent);
                        return true;
                    } else {
                        // The LFU state is not updated, so a retry through false finds the same
                        // next unprocessed segment and sends it again.
                        boolean transferFailed = UploadLFUResponse.Status.TRANSFER_FAILED == status;
                        if (transferFailed) {
                            LOG.warn("Transfer failed. LocalFileMetaInfoBeforeUpload: {}, segment: {}, uploadLFUResponse: {}", localFileMetaInfoBeforeUpload, nextSegmentToUpload, uploadLFUResponse);
                            return false;
                        } else {
                            boolean authorizationFailed = UploadLFUResponse.Status.AUTHORIZATION_FAILED == status;
                            if (authorizationFailed) {
                                throw new UnauthorizedUserException("Transfer failed. LocalFileMetaInfo: " + localFileMetaInfoBeforeUpload + ", segment: " + nextSegmentToUpload + ", uploadLFUResponse: " + uploadLFUResponse);
                            } else {
                                throw new IllegalStateException("Unhandled state. LocalFileMetaInfo: " + localFileMetaInfoBeforeUpload + ", segment: " + nextSegmentToUpload + ", uploadLFUResponse: " + uploadLFUResponse);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the restart helpers, this re-queues the original event with its own size and time
     * rather than building a new trigger event. Because the state is removed first, that event's
     * next pass goes to initLFU.
     */
    private void removeLargeFileTransfer(LocalFileEvent localFileEvent) {
        RelativeSyncPath relativePath = localFileEvent.getRelativePath();
        lfuStateService.remove(localFileEvent.getFileStore(), SyncPathConverter.toRemotePath(relativePath));
        localReaderService.add(localFileEvent);
    }

    /**
     * The three restart helpers differ only in their log message; each queues a created trigger
     * event built from the file store and path alone.
     */
    private void restartExpiredLargeFileTransfer(LocalFileEvent localFileEvent) {
        LOG.warn("LFU failed since the transfer was not completed within time. Recreating event to restart: {}", localFileEvent);
        LocalFileEvent restartedLocalFileEvent = LocalFileEvent.localFileCreatedTriggerEvent(localFileEvent.getFileStore(), localFileEvent.getRelativePath());
        localReaderService.add(restartedLocalFileEvent);
    }

    private void restartBrokenLargeFileTransfer(LocalFileEvent localFileEvent) {
        LOG.warn("LFU failed since the transfer was not completed somehow. Recreating event to restart: {}", localFileEvent);
        LocalFileEvent restartedLocalFileEvent = LocalFileEvent.localFileCreatedTriggerEvent(localFileEvent.getFileStore(), localFileEvent.getRelativePath());
        localReaderService.add(restartedLocalFileEvent);
    }

    private void restartSegmentChangedLargeFileTransfer(LocalFileEvent localFileEvent) {
        LOG.warn("LFU failed since the content was changed during transfer. Recreating event to restart: {}", localFileEvent);
        LocalFileEvent restartedLocalFileEvent = LocalFileEvent.localFileCreatedTriggerEvent(localFileEvent.getFileStore(), localFileEvent.getRelativePath());
        localReaderService.add(restartedLocalFileEvent);
    }

    /**
     * Returns a new record whose relative path is the one pathFactory derives from the record's
     * absolute location, with every other field copied; the input record is left unchanged. Every
     * outgoing request in this class passes its metadata through here.
     */
    public FileMetaInfo convertIfBackup(FileMetaInfo localFileMetaInfo) {
        AbsoluteSyncPath absolutePath = getAbsolutePath(localFileMetaInfo);
        RelativeSyncPath convertedRelativeSyncPath = pathFactory.getConvertedRelativePath(absolutePath);
        return new FileMetaInfo(localFileMetaInfo.fileStore, localFileMetaInfo.userid, convertedRelativeSyncPath,
                localFileMetaInfo.size, localFileMetaInfo.modificationDateTime, localFileMetaInfo.lastUploadDateTime, localFileMetaInfo.active, localFileMetaInfo.deleted, localFileMetaInfo.ETag);
    }

    /**
     * Builds the absolute location by resolving the relative path's segments one by one from the
     * file store's root. Every segment but the last is resolved as a directory, and the last as a
     * directory or a file according to the record. Example: segments [a, b, c.txt] for a file
     * resolve a and b as directories and c.txt as a file; an empty segment list returns the root
     * itself.
     */
    private AbsoluteSyncPath getAbsolutePath(FileMetaInfo fileMetaInfo) {
        AbsoluteSyncPath absoluteSyncPath = fileMetaInfo.fileStore.getRootDirectory();
        List<String> pathSegments = fileMetaInfo.relativePath.getPathSegments();
        for (int i = 0; i < pathSegments.size(); i++) {
            String segment = pathSegments.get(i);
            if (i < (pathSegments.size() - 1)) {
                absoluteSyncPath = absoluteSyncPath.resolveAsDirectory(segment);
            } else {
                if (fileMetaInfo.isDirectory()) {
                    absoluteSyncPath = absoluteSyncPath.resolveAsDirectory(segment);
                } else {
                    absoluteSyncPath = absoluteSyncPath.resolveAsFile(segment);
                }
            }
        }
        // The result keeps the directory-or-file distinction, which the path factory receives in
        // convertIfBackup.
        return absoluteSyncPath;
    }
}
