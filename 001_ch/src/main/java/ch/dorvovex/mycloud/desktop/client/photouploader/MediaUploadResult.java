/*
 * Holds a MediaFile and the MediaAlbum it was sent to, as returned by PhotoUploadImpl; both are
 * null when the server answers 303.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

public class MediaUploadResult {
    private final MediaFile mediaFile;
    private final MediaAlbum album;

    public MediaUploadResult(MediaFile mediaFile, MediaAlbum album) {
        this.mediaFile = mediaFile;
        this.album = album;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public MediaAlbum getAlbum() {
        return album;
    }
}
