/*
 * REST operations for the media library: creating and listing albums, uploading one media file,
 * checking uploaded assets, adding assets to an album, fetching thumbnails, and large-file upload
 * through initiate, chunk and finalize calls. Each returns a RestResponse that holds a status code
 * and a body; several use the raw type. The method set mirrors the calls that LibraryClient makes
 * on LibraryRestClient.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestLFUFinalizeUploadDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.AvailableAlbumsResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.CreateAlbumResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.PhotosInAlbumResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.RestResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.VerifyPhotosResponse;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;

public interface LibraryClientService {

    RestResponse<CreateAlbumResponse> createAlbum(String albumName);

    /**
     * The file content comes from inputStream; the name, timestamp and size travel with it as
     * separate arguments.
     */
    RestResponse uploadPictureToAlbum(FileMetaInfo fileMetaInfo, String albumIdentifier, String photoName, long modificationTimestamp, long size, InputStream inputStream);

    RestResponse<AvailableAlbumsResponse> getExistingAlbums();

    /**
     * Expects asset identifiers in the prefixed Base64 form that LibraryClient.verifyPhotos builds
     * from eTags.
     */
    RestResponse<VerifyPhotosResponse> verifyUploadedPhotos(List<String> assetIdentifiers);

    RestResponse<PhotosInAlbumResponse> getPhotosInAlbum(String identifier);

    /**
     * The matching LibraryClient call counts only status 204 as success.
     */
    RestResponse addExistingPhotoToAlbum(String identifier, List<String> photosToAdd);

    /**
     * The width, height and libraryInstance values are passed through unchanged from the
     * LibraryClient caller.
     */
    RestResponse<BufferedImage> requestThumbnail(String photoIdentifier, int width, int height, int libraryInstance);

    RestResponse initiateLargeFileUpload(FileMetaInfo fileMetaInfo);

    /**
     * Takes the overall transfer state and the state of the one segment being sent, both from
     * LFUStateService.
     */
    RestResponse uploadLFUChunk(MediaFile mediaFile, LFUStateService.LFUUploadState lfuUploadState, LFUStateService.LFUUploadState.LFUSegmentState lfuSegmentState);

    /**
     * The transfer identifier names the large-file upload that the finalize DTO completes.
     */
    RestResponse finalizeLFUUpload(String transferIdentifier, RequestLFUFinalizeUploadDTO requestLFUFinalizeUploadDTO);
}
