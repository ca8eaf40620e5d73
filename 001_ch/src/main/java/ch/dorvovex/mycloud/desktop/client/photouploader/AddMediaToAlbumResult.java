package ch.dorvovex.mycloud.desktop.client.photouploader;

/**
 * Result of adding media to an album: holds the mediaAlbum and the success flag (true - media could be added to album,
 * false - media could not be added to album).
 * Provides getters for success and mediaAlbum
 */
public class AddMediaToAlbumResult {

    /**
     * True when the media could be added to the album.
     */
    private final boolean success;
    private final MediaAlbum mediaAlbum;

    public AddMediaToAlbumResult(boolean success, MediaAlbum mediaAlbum) {
        this.success = success;
        this.mediaAlbum = mediaAlbum;
    }

    public boolean isSuccess() {
        return success;
    }

    public MediaAlbum getMediaAlbum() {
        return mediaAlbum;
    }

}
