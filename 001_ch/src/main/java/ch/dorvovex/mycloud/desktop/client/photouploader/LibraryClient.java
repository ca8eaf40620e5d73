/*
 * Wraps LibraryRestClient calls for albums, media uploads, large-file uploads (LFU), verification
 * and thumbnails, and turns the replies into plain results: DTOs, sets, booleans, status codes or
 * null. The album, upload and verification calls retry failed attempts with a delay from
 * sleepIncreasingTime that grows by 500 ms per attempt; thumbnails get two attempts, and the three
 * LFU methods make one. Failures are logged and mapped to null, false or -1 rather than thrown,
 * except for an album name conflict. The currentActionCancelled flag is shared: the cancel methods
 * set it, getExistingAlbums clears it, and uploadPhotoToAlbum reads it.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

import ch.dorvovex.mycloud.desktop.client.exception.BufferFileException;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestAlbumDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestLFUFinalizeUploadDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestPhotosInAlbumDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.exception.PhotoUploaderAlbumCreateConflictException;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.AvailableAlbumsResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.CreateAlbumResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.LFUInitiateResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.LFUUploadChunkResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.LFUUploadFinalizeResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.PhotosInAlbumResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.RestResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.UploadPictureToAlbumResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.VerifyPhotosResponse;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Client with logic to upload, verify and retrieve medias.
 * Client for the library API, which retries failed requests with an increasing delay
 */
@Component
public class LibraryClient {
    private static final Logger LOG = LoggerFactory.getLogger(LibraryClient.class);

    /**
     * Attempts per retried call; with delays of 0, 500, ..., 4500 ms after each failed attempt,
     * ten failures wait 22500 ms in total.
     */
    private static final int RETRY_COUNTER = 10;
    /**
     * Thumbnails give up sooner: two attempts with delays of 0 and 500 ms.
     */
    private static final int RETRY_COUNTER_THUMBNAIL = 2;

    private final LibraryRestClient restClient;
    /**
     * Set by both cancel methods; getExistingAlbums clears it at its start and when it ends
     * through cancellation, and uploadPhotoToAlbum only reads it and never resets it.
     */
    private Boolean currentActionCancelled = false;

    @Autowired
    public LibraryClient(LibraryRestClient restClient) {
        this.restClient = restClient;
    }

    public void cancelCurrentAction() {
        currentActionCancelled = true;
    }

    /**
     * The flag is set before the REST uploads are cancelled, so uploadPhotoToAlbum, on getting a
     * null response, reports 303 (cancelled) rather than 400.
     */
    void cancelCurrentUploads() {
        currentActionCancelled = true;
        restClient.cancelCurrentUploads();
    }

    /**
     *
     * @param albumName name of the album to create
     * @return requestAlbumDTO if requestAlbumDTO was created, null if not
     * @throws PhotoUploaderAlbumCreateConflictException (statusCode 409) if albumName already exists
     */
    public RequestAlbumDTO createAlbum(String albumName) throws PhotoUploaderAlbumCreateConflictException {
        // An empty name returns null without a request; a null name throws a NullPointerException
        // here.
        if (albumName.isEmpty()) {
            return null;
        }

        int retryCounter = 0;
        do {
            try {
                RestResponse<CreateAlbumResponse> album = restClient.createAlbum(albumName);
                // Either 200 or 201 counts as created; other codes except 409 are logged and
                // retried.
                if (200 == album.statusCode || 201 == album.statusCode) {
                    return album.response.getAlbumDTO();
                } else if (409 == album.statusCode) {
                    throw new PhotoUploaderAlbumCreateConflictException("Album already exisis");
                }
                LOG.warn("Create album failed, statusCode: {}, albumName: {} ", album.statusCode, albumName);
            } catch (PhotoUploaderAlbumCreateConflictException e) {
                throw e;
            } catch (Exception e) {
                LOG.error("Create album failed", e);
            }
            sleepIncreasingTime(retryCounter++);
        } while (retryCounter < RETRY_COUNTER);
        return null;
    }

    public List<RequestAlbumDTO> getExistingAlbums() {
        int retryCounter = 0;
        // Clears any earlier cancellation so that it does not end this request at once.
        currentActionCancelled = false;
        while (!currentActionCancelled) {
            try {
                RestResponse<AvailableAlbumsResponse> existingAlbums = restClient.getExistingAlbums();
                if (200 == existingAlbums.statusCode) {
                    return existingAlbums.response.getRequestAlbumDTOList();
                }
                LOG.warn("Request to get existing albums failed, statusCode: {}", existingAlbums.statusCode);
            } catch (Exception e) {
                LOG.error("Request to get existing albums failed", e);
            }
            sleepIncreasingTime(retryCounter++);
            // Checked after the delay, so the tenth failure still waits 4500 ms before null is
            // returned.
            if (retryCounter >= RETRY_COUNTER) {
                return null;
            }
        }
        // Reached only when a cancel method set the flag; clearing it consumes that cancellation
        // here.
        currentActionCancelled = false;
        return null;
    }

    /**
     * Returns 200 on success, 507 when the server has no space, 303 when cancelled, 400 when no
     * response arrived, and -1 for a bad identifier, an empty name, a BufferFileException or
     * exhausted retries.
     */
    int uploadPhotoToAlbum(FileMetaInfo fileMetaInfo, String albumIdentifier, String photoName, long modificationTimestamp, long fileSize, InputStream inputStream) {
        // Identifiers must carry the album prefix; otherwise no request is made.
        if (!albumIdentifier.startsWith(MediaUploadConstants.ALBUM_IDENTIFIER)) {
            LOG.warn("AlbumIdentifier wrong format! identifier: {}", albumIdentifier);
            return -1;
        }

        if (photoName.isEmpty()) {
            LOG.warn("No photoName available, photoName {}", photoName);
            return -1;
        }

        int retryCounter = 0;
        do {
            try {
                RestResponse<UploadPictureToAlbumResponse> uploadPictureToAlbumResponseRestResponse = restClient.uploadPictureToAlbum(fileMetaInfo, albumIdentifier, photoName, modificationTimestamp, fileSize, inputStream);

                // Cancellation is recognised only together with a null response; a non-null
                // response is judged by its status even after a cancel.
                if(currentActionCancelled && uploadPictureToAlbumResponseRestResponse == null) {
                    return 303; // Cancelled response code (used for logic constraints)
                }

                // No response from the REST call
                if (uploadPictureToAlbumResponseRestResponse == null) {
                    // A null response without cancellation ends the upload at once, with no retry.
                    return 400;
                }

                // success
                if (200 == uploadPictureToAlbumResponseRestResponse.statusCode) {
                    return 200;
                }

                // Not enough space on the server for the upload
                if (507 == uploadPictureToAlbumResponseRestResponse.statusCode) {
                    return 507;
                }
                // Any other status falls through to the delay and another attempt.
                LOG.warn("Media upload failed, statusCode: {}", uploadPictureToAlbumResponseRestResponse.statusCode);
            } catch (Exception ex) {
                LOG.error("Media upload failed", ex);
                // no retry in case of a BufferFileException
                if (ex instanceof BufferFileException) {
                    return -1;
                }
            }
            sleepIncreasingTime(retryCounter++);
        } while (retryCounter < RETRY_COUNTER);
        return -1;
    }

    /**
     * One attempt only; the response is returned whatever its status, and an exception yields
     * null.
     */
    RestResponse<LFUInitiateResponse> initializeLFU(FileMetaInfo fileMetaInfo) {
        try {
            return restClient.initiateLargeFileUpload(fileMetaInfo);
        } catch (Exception e) {
            LOG.error("initializeLFU failed, exception: {}", e.getMessage());
        }
        return null;
    }

    /**
     * One attempt only; a 200 response and the -1 connection-lost response are both returned, so
     * the caller can tell a lost connection apart from other failures, which give null.
     */
    RestResponse<LFUUploadChunkResponse> uploadLFUChunk(MediaFile mediaFile, LFUStateService.LFUUploadState lfuUploadState, LFUStateService.LFUUploadState.LFUSegmentState lfuSegmentState) {
        try {
            RestResponse<LFUUploadChunkResponse> response = restClient.uploadLFUChunk(mediaFile, lfuUploadState, lfuSegmentState);

            if (response == null) {
                return null;
            }

            if (response.statusCode == 200) {
                return response;
            }
            // In case the REST Action was not executed because of connection lost
            else if(response.statusCode == -1) {
                LOG.warn("LFU: Connection lost");
                return response;
            }

            LOG.warn("uploadLFUChunk failed, statusCode={}", response.statusCode);
        } catch (Exception e) {
            LOG.error("uploadLFUChunk failed, exception: {}", e.getMessage());
        }
        return null;
    }

    /**
     * One attempt only; any status other than 200, or an exception (including a null response
     * failing on statusCode), yields null.
     */
    RestResponse<LFUUploadFinalizeResponse> finalizeLFUUpload(String transferIdentifier, RequestLFUFinalizeUploadDTO requestLFUFinalizeUploadDTO) {
        try {
            RestResponse<LFUUploadFinalizeResponse> response = restClient.finalizeLFUUpload(transferIdentifier, requestLFUFinalizeUploadDTO);
            if (response.statusCode == 200) {
                return response;
            }
            LOG.warn("finalizeLFUUpload failed, statusCode={}", response.statusCode);
        } catch (Exception e) {
            LOG.error("finalizeLFUUpload failed, exception: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Returns the subset of eTags that the server reports as uploaded, or null for an empty input
     * or after ten failed attempts.
     */
    Set<String> verifyPhotos(Set<String> etags) {
        if (etags.isEmpty()) {
            return null;
        }

        // Each eTag becomes prefix plus Base64 of its UTF-8 bytes, for example "abc" gives
        // "Storage::Photos::Asset::YWJj".
        List<String> assetIdentifierList = etags.stream()
                .map(etag -> MediaUploadConstants.PHOTO_ASSET_IDENTIFIER + Base64.getEncoder().encodeToString(etag.getBytes(StandardCharsets.UTF_8)))
                .collect(Collectors.toList());
        int retryCounter = 0;
        do {
            try {
                RestResponse<VerifyPhotosResponse> response = restClient.verifyUploadedPhotos(assetIdentifierList);
                if (200 == response.statusCode) {
                    List<String> photoDTOList = response.response.getPhotoDTOList();
                    // Reverses the encoding above by removing the first prefix and decoding the
                    // rest; collecting into a set merges duplicates.
                    return photoDTOList.stream().map(photo -> new String(Base64.getDecoder().decode(photo.replaceFirst(MediaUploadConstants.PHOTO_ASSET_IDENTIFIER, "")))).collect(Collectors.toSet());
                }
                LOG.warn("Verify photos/media failed, statusCode={}", response.statusCode);
            } catch (Exception e) {
                LOG.error("Verify photos/media failed", e);
            }
            sleepIncreasingTime(retryCounter++);
        } while (retryCounter < RETRY_COUNTER);
        return null;
    }

    RequestPhotosInAlbumDTO getAllPhotosOfAlbum(String identifier) {
        // Identifiers without the album prefix return null without a request.
        if (!identifier.startsWith(MediaUploadConstants.ALBUM_IDENTIFIER)) {
            return null;
        }
        int retryCounter = 0;
        do {
            try {
                RestResponse<PhotosInAlbumResponse> photosInAlbum = restClient.getPhotosInAlbum(identifier);
                if (200 == photosInAlbum.statusCode) {
                    return photosInAlbum.response.getRequestPhotosInAlbumDTO();
                }
                LOG.warn("Get all photos/media in album failed, statusCode={}", photosInAlbum.statusCode);
            } catch (Exception e) {
                LOG.error("Get all photos/media in album failed", e);
            }
            sleepIncreasingTime(retryCounter++);
        } while (retryCounter < RETRY_COUNTER);
        return null;
    }

    /**
     * Returns true only on a 204 reply; an empty list or a bad identifier returns false without a
     * request.
     */
    boolean addPhotosToAlbum(String identifier, List<String> photosToAdd) {
        if (photosToAdd.isEmpty() || !identifier.startsWith(MediaUploadConstants.ALBUM_IDENTIFIER)) {
            return false;
        }
        int retryCounter = 0;
        do {
            try {
                RestResponse restResponse = restClient.addExistingPhotoToAlbum(identifier, photosToAdd);
                if (restResponse.statusCode == 204) {
                    return true;
                }
                LOG.warn("Add photos/media to album failed, statusCode={}", restResponse.statusCode);
            } catch (Exception e) {
                LOG.error("Add photos/media to album failed", e);
            }
            sleepIncreasingTime(retryCounter++);
        } while (retryCounter < RETRY_COUNTER);
        return false;
    }

    /**
     * Returns null for an empty identifier or after two failed attempts.
     */
    public BufferedImage getThumbnail(String photoIdentifier, int width, int height, int libraryInstance) {
        if (photoIdentifier.isEmpty()) {
            return null;
        }

        int retryCounter = 0;
        do {
            try {
                RestResponse<BufferedImage> imageRestResponse = restClient.requestThumbnail(photoIdentifier, width, height, libraryInstance);
                if (imageRestResponse.statusCode == 200) {
                    return imageRestResponse.response;
                }
                LOG.warn("Get thumbnail failed, statusCode={}", imageRestResponse.statusCode);
            } catch (Exception e) {
                LOG.error("Get thumbnail failed", e);
            }
            sleepIncreasingTime(retryCounter++);
        } while (retryCounter < RETRY_COUNTER_THUMBNAIL);
        return null;
    }

    private void sleepIncreasingTime(int retryCount) {
        // Delay is retryCount × 500 ms, capped at 10000 ms; for example, count 3 sleeps 1500 ms,
        // and the cap is reached only from count 20.
        int sleepTime = retryCount * 500;
        sleepTime = sleepTime > 10000 ? 10000 : sleepTime;
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            // An interruption is logged and the delay ends early; the calling retry loop
            // continues.
            LOG.error("Thread was interrupted", e);
        }
    }
}
