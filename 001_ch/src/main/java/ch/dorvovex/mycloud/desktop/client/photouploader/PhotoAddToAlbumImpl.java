/*
 * Adds a set of already uploaded files, identified by their ETags, to one album in a single
 * library call. call() turns each ETag into an asset identifier, sends the whole list with the
 * album's identifier, logs the outcome and wraps the client's boolean with the album in an
 * AddMediaToAlbumResult.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoAddToAlbumImpl implements Callable<AddMediaToAlbumResult> {
    private static final Logger LOG = LoggerFactory.getLogger(PhotoAddToAlbumImpl.class);
    private final String PHOTO_ASSET_IDENTIFIER = "Storage::Photos::Asset::";
    private final LibraryClient libraryClient;
    private final MediaAlbum album;
    private final Set<String> fileETags;

    public PhotoAddToAlbumImpl(LibraryClient libraryClient, MediaAlbum album, Set<String> fileETags) {

        this.libraryClient = libraryClient;
        this.album = album;
        this.fileETags = fileETags;
    }

    @Override
    public AddMediaToAlbumResult call() {
        // Each identifier is the fixed prefix plus the Base64 of the ETag's UTF-8 bytes, e.g.
        // "abc" becomes "Storage::Photos::Asset::YWJj"; an empty set gives an empty list.
        List<String> photosToAddWithId = fileETags.stream().map(f -> PHOTO_ASSET_IDENTIFIER + Base64.getEncoder().encodeToString(f.getBytes(StandardCharsets.UTF_8))).collect(Collectors.toList());
        boolean success = libraryClient.addPhotosToAlbum(album.getIdentifier(), photosToAddWithId);
        LOG.info("Media add to album details: result={}, albumIdentifier={}, fileETags={}", success, album.getIdentifier(), String.join(",", fileETags));
        return new AddMediaToAlbumResult(success, album);
    }
}
