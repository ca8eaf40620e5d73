/*
 * Holds path constants for the photo library: albums, photos in albums, verification, thumbnails
 * and large uploads. None of them has an "/api" prefix.
 */
package ch.dorvovex.mycloud.desktop.client.api.endpoints;

public final class LibraryEndpoints {

    /**
     * CREATE_ALBUM and GET_ALL_ALBUMS hold the same value, so code keyed on the path string alone
     * cannot tell them apart.
     */
    public static final String CREATE_ALBUM = "/v2/photos/projects";
    public static final String PHOTO_TO_ALBUM = "/v2/photos/assets/";

    public static final String GET_ALL_ALBUMS = "/v2/photos/projects";

    public static final String VERIFY_PHOTOS = "/photos/assets/verify";
    public static final String GET_PHOTOS_IN_ALBUM = "/v2/album/";
    public static final String ADD_PHOTOS_TO_ALBUM = "/v2/album/assets/";

    public static final String GET_THUMBNAIL = "/thumbnail/";
    public static final String LARGE_FILE_UPLOAD = "/photos/assets/lfu";

    private LibraryEndpoints() {
    }
}
