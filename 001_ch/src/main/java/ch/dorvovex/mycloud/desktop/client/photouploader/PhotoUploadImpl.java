/*
 * Uploads one media file to an album, reports each outcome through application events and returns
 * a MediaUploadResult. call() picks either a single-request upload or a chunked large-file
 * transfer. The chunked transfer keeps per-segment state in LFUStateService, so a run can resume
 * segments sent earlier. uploadLFU sends each unprocessed segment and re-checks the local file
 * after every accepted chunk. It stops early when the shared terminator reports cancellation or
 * termination, and otherwise asks the server to assemble the chunks. Any exception inside call(),
 * including from uploadLFU, is caught there and ends in a failure event.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestLFUFinalizeUploadDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestLFUUploadChunkResponseDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.LFUInitiateResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.LFUUploadChunkResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.LFUUploadFinalizeResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.PhotoManagerExecutorServiceTerminator;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.RestResponse;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.file.FileAttributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoUploadImpl implements Callable<MediaUploadResult> {
    /**
     * Non-directory files of at least 8388608 bytes (8 × 1024 × 1024) are chunked: a size of
     * 8388607 goes as one request, while 8388608 is chunked.
     */
    private static final long LARGE_FILE_UPLOAD_THRESHOLD = 8388608L;
    /**
     * Limits retries after null chunk responses; the check is counter > 20, so one segment gets 21
     * attempts before the upload is abandoned.
     */
    private static final long LARGE_FILE_UPLOAD_MAX_RETRY = 20L;

    private static final Logger LOG = LoggerFactory.getLogger(PhotoManagerImpl.class);

    private final LibraryClient libraryClient;
    private final MediaAlbum album;
    private final MediaFile mediaFile;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final LFUStateService lfuStateService;
    private final LocalReaderService localReaderService;
    /**
     * Stop signal read between segments: cancellation discards the stored transfer state, while
     * termination keeps it.
     */
    private final PhotoManagerExecutorServiceTerminator photoManagerExecutorServiceTerminator;

    public PhotoUploadImpl(ApplicationEventPublisher applicationEventPublisher,
                           LibraryClient libraryClient, MediaAlbum album, MediaFile mediaFile,
                           LFUStateService lfuStateService, LocalReaderService localReaderService,
                           PhotoManagerExecutorServiceTerminator photoManagerExecutorServiceTerminator) {
        this.libraryClient = libraryClient;
        this.album = album;
        this.mediaFile = mediaFile;
        this.applicationEventPublisher = applicationEventPublisher;
        this.lfuStateService = lfuStateService;
        this.localReaderService = localReaderService;
        this.photoManagerExecutorServiceTerminator = photoManagerExecutorServiceTerminator;
    }

    /**
     * Returns the file and album after success and after reported failures. Returns a result with
     * both fields null on a 303. Returns null when no large-file state exists even after
     * initiation.
     */
    @Override
    public MediaUploadResult call() {
        try {

            FileMetaInfo fileMetaInfo = mediaFile.getFileMetaInfo();

            // Published before any branch, so every later outcome event, including the one from
            // the exception path, follows it.
            applicationEventPublisher.publishMediaUploadStarted(mediaFile.getFileMetaInfo());

            boolean useLargeFileUpload = useLargeFileUpload(fileMetaInfo);

            if (useLargeFileUpload) {
                ArrayList<RequestLFUUploadChunkResponseDTO> lfuUploadChunkResponseDTOList = new ArrayList<>();
                // A state already stored for this path and file store means an earlier chunked
                // transfer is resumed instead of initiated again.
                Optional<LFUStateService.LFUUploadState> optionalLfuState = lfuStateService.get(fileMetaInfo.relativePath, fileMetaInfo.fileStore, true);

                if (optionalLfuState.isPresent()) {
                    List<LFUStateService.LFUUploadState.LFUSegmentState> uploadedSegments = optionalLfuState.get().getSegments();
                    // Rebuilds chunk records for segments already marked uploaded, in getSegments
                    // order, so the finalize request also lists chunks sent in earlier runs.
                    uploadedSegments
                            .stream()
                            .filter(s -> s.isUploaded())
                            .forEach(s -> lfuUploadChunkResponseDTOList
                                    .add(new RequestLFUUploadChunkResponseDTO(
                                            s.getIndex(),
                                            s.getSize(),
                                            s.getMd5())));
                } else {
                    // No stored state, so the server is asked to open a transfer; its status code
                    // decides whether to go on.
                    RestResponse<LFUInitiateResponse> initiateLFUResponse = libraryClient.initializeLFU(fileMetaInfo);
                    int httpResultCode = initiateLFUResponse.statusCode;
                    // 507 (insufficient storage) and 413 (payload too large) mark the file not
                    // uploaded and publish a specific event. 303 returns an empty result without
                    // any event.
                    if (httpResultCode == 507) {
                        // set mediaFile state to not synced
                        mediaFile.setUploaded(false);
                        // notify the subscribers that there is a quota exceeded
                        applicationEventPublisher.publishMediaUploadOutOfQuota(mediaFile);
                        applicationEventPublisher.publishMediaUploadWarningEvent();
                        return new MediaUploadResult(mediaFile, album);
                    } else if (httpResultCode == 413) {
                        // report upload failure
                        mediaFile.setUploaded(false);
                        applicationEventPublisher.publishMediaUploadPayloadTooLarge(mediaFile);
                        return new MediaUploadResult(mediaFile, album);
                    } else if (httpResultCode == 303) {
                        // Stop processing
                        return new MediaUploadResult(null, null);
                    }

                    // Stores the server's transfer identifier with the file metadata, then reads
                    // the state back so the loop works on what the state service holds.
                    lfuStateService.addMediaSettings(initiateLFUResponse.response.getRequestLFUIdentifierDTO()
                            .getIdentifier(), fileMetaInfo);

                    optionalLfuState = lfuStateService.get(fileMetaInfo.relativePath, fileMetaInfo.fileStore, true);
                }

                if (optionalLfuState.isPresent()) {
                    if (uploadLFU(optionalLfuState.get(), fileMetaInfo, lfuUploadChunkResponseDTOList)) {
                        mediaFile.setUploaded(true);
                        applicationEventPublisher.publishMediaUploadFinished(mediaFile);
                        return new MediaUploadResult(mediaFile, album);
                    } else {
                        return new MediaUploadResult(mediaFile, album);
                    }
                }
                // Reached only when the state service still has no entry after a successful
                // initiation.
                return null;
            } else {

                // Streams the whole file in one request, named by the last path segment. Its size
                // and modification time are read from disk now, not taken from fileMetaInfo.
                String pathToPhoto = mediaFile.getFilePath();
                File file = new File(pathToPhoto);
                long fileSize = file.length();
                InputStream is = new FileInputStream(pathToPhoto);
                int httpResultCode = libraryClient.uploadPhotoToAlbum(fileMetaInfo, album.getIdentifier(),
                        getLastSegment(pathToPhoto), file.lastModified(),
                        fileSize, is);

                // Unlike initiation on the chunked path, any status other than 200, 507 or 303
                // (413 included) counts as a generic failure here.
                if (httpResultCode == 200) {
                    LOG.info("Media successfully uploaded: albumIdentifier={}, pathToPhoto={}", album.getIdentifier(), pathToPhoto);
                    mediaFile.setUploaded(true);
                    applicationEventPublisher.publishMediaUploadFinished(mediaFile);
                    return new MediaUploadResult(mediaFile, album);
                } else if (httpResultCode == 507) {
                    LOG.warn("Unable to upload Media {}: insufficint storage", pathToPhoto);
                    // set mediaFile state to not synced
                    mediaFile.setUploaded(false);
                    // notify the subscribers that there is a quota exceeded
                    applicationEventPublisher.publishMediaUploadOutOfQuota(mediaFile);
                    applicationEventPublisher.publishMediaUploadWarningEvent();
                    return new MediaUploadResult(mediaFile, album);
                } else if (httpResultCode == 303) {
                    LOG.warn("Upload cancelled be user");
                    return new MediaUploadResult(null, null);
                } else { // Other errors
                    LOG.warn("Couldn't upload media: '{}', reason unknown ", mediaFile);
                    mediaFile.setUploaded(false);
                    applicationEventPublisher.publishMediaUploadFailed(mediaFile);
                    return new MediaUploadResult(mediaFile, album);
                }
            }
        } catch (Exception e) {
            // Catches, for example, a missing file thrown by FileInputStream and client errors. It
            // also catches InterruptedException and IndexOutOfBoundsException thrown out of
            // uploadLFU.
            LOG.warn("Couldn't upload media: {} ", mediaFile, e);
            mediaFile.setUploaded(false);
            applicationEventPublisher.publishMediaUploadFailed(mediaFile);
            return new MediaUploadResult(mediaFile, album);
        }
    }

    /**
     * Uploads a large file and handles the responses of the server accordingly.
     *
     * @param lfuUploadState the upload state of the large file
     * @param fileMetaInfo   the file meta info to upload
     * @param lfuUploadChunkResponseDTOList the responses of the already uploaded chunks
     * @return true if the upload was successfull, otherwise false
     * @throws InterruptedException if interrupted while waiting to retry a segment
     */
    public boolean uploadLFU(LFUStateService.LFUUploadState lfuUploadState, FileMetaInfo fileMetaInfo,
                             ArrayList<RequestLFUUploadChunkResponseDTO> lfuUploadChunkResponseDTOList) throws InterruptedException {

        // The retry counter belongs to the segment index held in currentSegmentIndex and restarts
        // whenever the next unprocessed segment has another index.
        int lfuSegmentRetryCounter = 0;
        int currentSegmentIndex = -1; // -1 indicates new segment upload
        Optional<LFUStateService.LFUUploadState.LFUSegmentState> optionalNextLFUSegmentState = lfuUploadState.getNextUnprocessedSegment();

        while (optionalNextLFUSegmentState.isPresent()) {
            LFUStateService.LFUUploadState.LFUSegmentState nextSegmentToUpload = optionalNextLFUSegmentState.orElseThrow(() -> new IllegalStateException("Must not happen"));

            // Example: segment 3 fails twice (counter 2); if segment 3 comes back again the
            // counter keeps growing, and once segment 4 comes it restarts at 0.
            if (currentSegmentIndex == -1 || currentSegmentIndex != nextSegmentToUpload.getIndex()) {
                // new segment
                currentSegmentIndex = nextSegmentToUpload.getIndex();
                lfuSegmentRetryCounter = 0;
            }

            if (lfuSegmentRetryCounter > LARGE_FILE_UPLOAD_MAX_RETRY) {
                applicationEventPublisher.publishMediaUploadFailed(mediaFile);
                return false;
            }

            // check if file attributes still the same as after upload Initialization
            FileAttributes initLFUFileAttributes = new FileAttributes(lfuUploadState.getSize(), lfuUploadState.getLastModifiedTime());
            // fileMetaInfo is never re-read inside the loop, so this compares the attributes saved
            // at initiation with those captured before the upload. A mismatch drops the stored
            // transfer.
            FileAttributes localFileAttributesBeforeUpload = fileMetaInfo.getFileAttributes();
            boolean initAndBeforeUploadFileMetaInfoMatches = initLFUFileAttributes.isSameAs(localFileAttributesBeforeUpload);
            if (!initAndBeforeUploadFileMetaInfoMatches) {
                applicationEventPublisher.publishMediaUploadFailed(mediaFile);
                LOG.warn("File was changed, initLFUFileAttributes: {}, localFileAttributesBeforeUpload: {}",
                        initLFUFileAttributes, localFileAttributesBeforeUpload);
                removeLargeFileTransfer(fileMetaInfo);
                return false;
            }

            // A null response counts toward the retry limit, while status -1 retries after the
            // same pause without counting. Both skip the cancellation check below through
            // continue.
            RestResponse<LFUUploadChunkResponse> lfuUploadChunkRestResponse = libraryClient.uploadLFUChunk(mediaFile, lfuUploadState, nextSegmentToUpload);

            // check upload result
            if (lfuUploadChunkRestResponse == null) {
                //something went wrong, retry
                LOG.error("LFU: upload of segment {} failed - re-trying ({})", currentSegmentIndex, fileMetaInfo.getFileName());
                lfuSegmentRetryCounter++;

                Thread.sleep(500);
                continue;
            }

            // status -1: retry the segment
            if (lfuUploadChunkRestResponse.statusCode == -1) {
                Thread.sleep(500);
                continue;
            }

            LFUUploadChunkResponse lfuUploadChunkResponse = lfuUploadChunkRestResponse.response;

            // A status other than 200 or -1 is not recorded, and the loop moves on without
            // re-checking the file.
            boolean ok = lfuUploadChunkRestResponse.statusCode == 200;
            if (ok) {
                RequestLFUUploadChunkResponseDTO chunkResponseDTO = lfuUploadChunkResponse.getRequestLFUUploadChunkResponseDTO();
                // Removes any earlier record for this index, such as one restored from a previous
                // run, so each index appears once in the finalize request.
                lfuUploadChunkResponseDTOList.removeIf(d -> Objects.equals(d.getIndex(), chunkResponseDTO.getIndex()));
                // Inserts at the position equal to the chunk index. ArrayList throws
                // IndexOutOfBoundsException if that index exceeds the list size (e.g. index 5 into
                // a list of 3), and the exception reaches the catch in call().
                lfuUploadChunkResponseDTOList.add(
                        chunkResponseDTO.getIndex(), chunkResponseDTO);
                // Re-reads the file from disk after each accepted chunk. If the file was deleted,
                // or its size or modification time changed, the transfer aborts and its stored
                // state is removed, so it cannot be resumed.
                Optional<FileMetaInfo> optionalLocalFileMetaInfoAfterUpload = localReaderService.getFileMetaInfo(
                        fileMetaInfo.fileStore, fileMetaInfo.relativePath);

                boolean fileIsStillOnDisk = optionalLocalFileMetaInfoAfterUpload.isPresent();

                if (!fileIsStillOnDisk) {
                    applicationEventPublisher.publishMediaUploadFailed(mediaFile);
                    LOG.warn("File was deleted during transfer, initLFUFileAttributes: {}, localFileAttributesBeforeUpload: {}",
                            initLFUFileAttributes, localFileAttributesBeforeUpload);
                    removeLargeFileTransfer(fileMetaInfo);
                    return false;
                }

                FileMetaInfo localFileMetaInfoAfterUpload = optionalLocalFileMetaInfoAfterUpload.get();

                FileAttributes localFileAttributesAfterUpload = localFileMetaInfoAfterUpload.getFileAttributes();
                boolean fileAttributesChangedDuringUpload = !localFileAttributesAfterUpload.isSameAs(localFileAttributesBeforeUpload);

                if (fileAttributesChangedDuringUpload) {
                    applicationEventPublisher.publishMediaUploadFailed(mediaFile);
                    LOG.warn("File was changed during transfer, initLFUFileAttributes: {}, localFileAttributesBeforeUpload: {}, localFileAttributesAfterUpload: {}",
                            initLFUFileAttributes, localFileAttributesBeforeUpload, localFileAttributesAfterUpload);
                    removeLargeFileTransfer(fileMetaInfo);
                    return false;
                }
                // Saves the transfer state through the state service only after both file checks
                // have passed.
                lfuStateService.updateMediaSettings(lfuUploadState);
            }
            if (photoManagerExecutorServiceTerminator.isCancelled()
                    || photoManagerExecutorServiceTerminator.isTerminated()) {
                // stop uploading further segments
                break;
            }


            // The loop ends once the state reports no unprocessed segment; whether a segment
            // counts as processed is decided by LFUUploadState.
            optionalNextLFUSegmentState = lfuUploadState.getNextUnprocessedSegment();
        }

        // Termination leaves the stored state in place, which call() would resume on a later run.
        // No event is published, and call() returns without touching the uploaded flag.
        if (photoManagerExecutorServiceTerminator.isTerminated()) {
            return false;
        }

        // Cancellation discards the stored state instead, so the next attempt starts a fresh
        // transfer; again no failure event is sent.
        if (photoManagerExecutorServiceTerminator.isCancelled()) {
            removeLargeFileTransfer(fileMetaInfo);
            return false;
        }

        // finalize
        ArrayList<String> albumId = new ArrayList<>(Arrays.asList(mediaFile.getMediaAlbum().getDecodedIdentifier()));
        RequestLFUFinalizeUploadDTO requestLFUFinalizeUploadDTO = new RequestLFUFinalizeUploadDTO(
                fileMetaInfo.getFileName(),
                albumId,
                mediaFile.getETag(),
                lfuUploadChunkResponseDTOList);

        // The finalize request carries every chunk record gathered, both restored and newly
        // uploaded.
        RestResponse<LFUUploadFinalizeResponse> lfuUploadFinalizeResponse = libraryClient.finalizeLFUUpload(lfuUploadState.getTransferIdentifier(), requestLFUFinalizeUploadDTO);

        // check finalize result
        boolean ok = lfuUploadFinalizeResponse.statusCode == 200;
        // A failed finalize keeps the stored state. Only success and the abort paths above remove
        // it.
        if (!ok) {
            applicationEventPublisher.publishMediaUploadFailed(mediaFile);
            return false;
        }

        removeLargeFileTransfer(fileMetaInfo);

        return true;
    }

    /**
     * Removes the state by file store and the remote form of the relative path, while call() looks
     * it up with the relative path directly.
     */
    private void removeLargeFileTransfer(FileMetaInfo fileMetaInfo) {
        RelativeSyncPath relativePath = fileMetaInfo.relativePath;
        lfuStateService.removeMediaSettings(fileMetaInfo.fileStore, SyncPathConverter.toRemotePath(relativePath));
    }

    /**
     * Directories are never chunked, whatever size they report.
     */
    private boolean useLargeFileUpload(FileMetaInfo fileMetaInfo) {
        return !fileMetaInfo.isDirectory() && fileMetaInfo.size >= LARGE_FILE_UPLOAD_THRESHOLD;
    }

    /**
     * Trims trailing separators, then returns the text after the last separator. With '/', "/a/b/"
     * backs i up to 3 and then sets it to 4; the last '/' in "/a/b" is at 2, which gives "b". A
     * path without separators comes back whole, and "/" gives an empty string.
     */
    private String getLastSegment(String path) {
        int i = path.length() - 1;
        while (i > 0 && path.charAt(i) == File.separatorChar) {
            i--;
        }
        i++;

        final int idx = path.substring(0, i).lastIndexOf(File.separatorChar);
        return path.substring(idx + 1, i);
    }

    public MediaAlbum getAlbum() {
        return album;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }
}
