package ch.dorvovex.mycloud.desktop.client.photouploader;

import static org.awaitility.Awaitility.await;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ChangedEventState;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MediaUploadStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.WebSocketReaderStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.PhotoUploaderProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.fileselector.DirectoryAndFiles;
import ch.dorvovex.mycloud.standin.PhotoLibrary;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/** Test support: photo files on disk, the uploader's steps as its screens join them, the stand-in's albums. */
final class PhotoFiles {

    static final String MEDIA_UPLOAD = "Dorvovex::myCloud::Feature::MediaUpload2";
    static final Duration WAIT = Duration.ofSeconds(30);
    /**
     * Keyed by client context so that two clients started one after another in the same test never
     * see each other's state.
     */
    private static final Map<ApplicationContext, ChangedEventState> LAST_STATE = new ConcurrentHashMap<>();
    private static final Set<ApplicationContext> CONNECTED = ConcurrentHashMap.newKeySet();

    private PhotoFiles() {
    }

    /** A JPEG (or, for a .bmp name, an uncompressed BMP) of random pixels. */
    static Path image(Path file, int width, int height, long seed) throws IOException {
        // A fixed seed gives the same pixels for the same seed, so equal seeds make equal content
        // and different seeds make different content.
        Random random = new Random(seed);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // 0x1000000 is 2^24, so every 24-bit RGB colour can come out.
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        Files.createDirectories(file.getParent());
        ImageIO.write(image, file.toString().endsWith(".bmp") ? "bmp" : "jpg", file.toFile());
        return file;
    }

    static Path bytes(Path file, long size, long seed) throws IOException {
        // The size is cast to int, so it must stay below 2 GiB.
        byte[] content = new byte[(int) size];
        new Random(seed).nextBytes(content);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    /** The folder as the file selector counts it (FileSelectorController.countFilesAndFolders). */
    static DirectoryAndFiles folder(Path dir) throws IOException {
        DirectoryAndFiles selection = new DirectoryAndFiles(dir.toFile());
        try (Stream<Path> all = Files.walk(dir)) {
            // The walk includes the folder itself and its subfolders. Sorting fixes the order in
            // which entries are added.
            all.sorted().forEach(p -> selection.addFile(p.toFile()));
        }
        return selection;
    }

    /** The album screen's Upload on a new album (PhotoAlbumController.startUploadPhotos). */
    static String uploadToNewAlbum(ClientAndCloud app, String albumName, DirectoryAndFiles selection) {
        PhotoUploaderProvider provider = app.bean(PhotoUploaderProvider.class);
        // The existing albums are read before the new one is created, in the order the album
        // screen uses.
        provider.getExistingAlbums();
        String albumIdentifier = provider.createNewAlbum(albumName);
        upload(app, albumIdentifier, albumName, selection);
        return albumIdentifier;
    }

    static void upload(ClientAndCloud app, String albumIdentifier, String albumName, DirectoryAndFiles selection) {
        PhotoManager photoManager = app.bean(PhotoManager.class);
        CompletableFuture<Boolean> added = photoManager.addUpload(albumIdentifier, albumName, selection);
        // whenCompleteAsync runs the manager whether addUpload succeeded or failed.
        added.whenCompleteAsync((a, t) -> photoManager.runManager());
    }

    /** Keeps the last media upload state the client publishes; call once per client. */
    static void watch(ClientAndCloud app) {
        app.client.addApplicationListener((ApplicationListener<ApplicationEvent>) event -> {
            if (event instanceof MediaUploadStateChangedEvent state) {
                // Only the latest state is kept, so awaitUploadEnd sees what came last.
                LAST_STATE.put(app.client, state.getState());
            }
            if (event instanceof WebSocketReaderStateChangedEvent socket
                && socket.getState() == WebSocketReaderStateChangedEvent.State.CONNECTED) {
                CONNECTED.add(app.client);
            }
        });
    }

    /** The client's own WebSocket has connected (so a state the test publishes afterwards stays). */
    static void awaitConnected(ClientAndCloud app) {
        await().atMost(WAIT).until(() -> CONNECTED.contains(app.client));
    }

    /** After a run has begun: it is over when nothing is in progress and the idle state came last. */
    static void awaitUploadEnd(ClientAndCloud app) {
        PhotoManager photoManager = app.bean(PhotoManager.class);
        // Both conditions are needed. IDLE alone may be left over from an earlier run, so this
        // must be called only after a run has begun.
        await().atMost(WAIT).until(() -> !photoManager.hasUploadInProgress() && LAST_STATE.get(app.client) == ChangedEventState.IDLE);
    }

    /** Names of the photos in the user's album of that name on the stand-in (empty if none). */
    static List<String> albumPhotos(ClientAndCloud app, String userName, String albumName) {
        PhotoLibrary library = app.cloud.getBean(PhotoLibrary.class);
        String userId = app.accounts().account(userName).identifier;
        // Only the first album with that name counts. Names are sorted so tests can compare whole
        // lists.
        return library.albums(userId).stream().filter(a -> a.name.equals(albumName)).findFirst()
            .map(a -> library.albumAssets(userId, a).stream().map(asset -> asset.name).sorted().collect(Collectors.toList()))
            .orElse(List.of());
    }
}
