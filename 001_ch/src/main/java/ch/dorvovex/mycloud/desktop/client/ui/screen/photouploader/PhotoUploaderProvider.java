/*
 * Holds state that the photo uploader screens pass between each other: the selected files and the
 * window position. It also forwards album and thumbnail requests to LibraryClient. A screen sets
 * the selection and position before changing screen, and the next screen reads them back.
 * getExistingAlbums must run before albumNameExists, because albumNameExists checks only the list
 * that getExistingAlbums caches.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader;

import ch.dorvovex.mycloud.desktop.client.photouploader.LibraryClient;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestAlbumDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.exception.PhotoUploaderAlbumCreateConflictException;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.fileselector.DirectoryAndFiles;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

import org.springframework.stereotype.Controller;

@Controller
public class PhotoUploaderProvider {

    private final LibraryClient libraryClient;
    private DirectoryAndFiles selectedDirectoryAndFiles;
    private List<RequestAlbumDTO> existingAlbums;
    private Point windowPosition;

    public PhotoUploaderProvider(LibraryClient libraryClient) {
        this.libraryClient = libraryClient;
    }

    public Point getWindowPosition() {
        return windowPosition;
    }

    public void setWindowPosition(Point windowPosition) {
        this.windowPosition = windowPosition;
    }

    public DirectoryAndFiles getSelectedDirectoryAndFiles() {
        return selectedDirectoryAndFiles;
    }

    public void setSelectedDirectoryAndFiles(DirectoryAndFiles selectedDirectoryAndFiles) {
        this.selectedDirectoryAndFiles = selectedDirectoryAndFiles;
    }

    /**
     * Requires setSelectedDirectoryAndFiles to have been called with a non-null value; otherwise
     * this dereferences null.
     */
    public int getNumberOfFiles() {
        return selectedDirectoryAndFiles.getFileCount();
    }

    public List<RequestAlbumDTO> getExistingAlbums() {
        // Each call fetches the list again and replaces the cache, so albumNameExists sees the
        // albums as of the latest fetch.
        this.existingAlbums = libraryClient.getExistingAlbums();
        return existingAlbums;
    }

    public BufferedImage getThumbNail(String eTag, int width, int height, int libInstance) {
        return this.libraryClient.getThumbnail(eTag, width, height, libInstance);
    }
    public boolean albumNameExists(String albumName) {
        // The match is exact and case-sensitive, so "Holiday" does not match "holiday". A null
        // albumName throws here.
        return existingAlbums.stream().filter(a -> albumName.equals(a.getName())).findFirst().orElse(null) != null;
    }

    /**
     * On a name conflict an IllegalStateException is thrown with the conflict exception as its cause.
     */
    public String createNewAlbum(String albumName) {
        RequestAlbumDTO albumDto = null;
        try {
            albumDto = libraryClient.createAlbum(albumName);
        } catch (PhotoUploaderAlbumCreateConflictException e) {
            throw new IllegalStateException("Album already exists: " + albumName, e);
        }
        return albumDto.getIdentifier();
    }
}
