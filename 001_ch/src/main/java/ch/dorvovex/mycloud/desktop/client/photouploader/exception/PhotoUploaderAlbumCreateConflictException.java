package ch.dorvovex.mycloud.desktop.client.photouploader.exception;

/**
 * If an album can not be created, because of album with the same name already exists on Mycloud.
 */
public class PhotoUploaderAlbumCreateConflictException extends Exception{

    /**
     * Fixed serialVersionUID so serialized instances stay compatible as long as the fields do not
     * change.
     */
    private static final long serialVersionUID = 1L;

    public PhotoUploaderAlbumCreateConflictException(String message) {
             super(message);
        }
}
