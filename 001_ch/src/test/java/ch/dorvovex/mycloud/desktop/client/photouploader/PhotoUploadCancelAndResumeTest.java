/*
 * Checks cancelling a photo upload and resuming one left at quit. The first client signs in with
 * the media upload feature and is then told its WebSocket lost the server. A 9 MiB file then
 * stalls at its first part, and its transfer identifier appears in the large-file upload state of
 * the settings. Cancelling must clear the upload list and that state, while stopping must keep
 * both. A second client on the same home finishes the kept upload, after which only the cancelled
 * transfer is still open in the cloud's data.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

import static ch.dorvovex.mycloud.desktop.client.photouploader.PhotoFiles.WAIT;
import static ch.dorvovex.mycloud.desktop.client.photouploader.PhotoFiles.albumPhotos;
import static ch.dorvovex.mycloud.desktop.client.photouploader.PhotoFiles.awaitUploadEnd;
import static ch.dorvovex.mycloud.desktop.client.photouploader.PhotoFiles.bytes;
import static ch.dorvovex.mycloud.desktop.client.photouploader.PhotoFiles.folder;
import static ch.dorvovex.mycloud.desktop.client.photouploader.PhotoFiles.image;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.WebSocketReaderStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.setting.MediaItem;
import ch.dorvovex.mycloud.desktop.client.setting.MediaUploadSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The photo upload's cancel and resume. In the first run the WebSocket state is set to disconnected, so a large
 * photo waits at its first part (LibraryRestClient refuses parts until it is connected).
 */
class PhotoUploadCancelAndResumeTest {

    /**
     * Account signed in at the first start; the second start relies on the sign-in the first one
     * left in home.
     */
    private static final String USER = "noa";

    @Test
    void cancelStopsTheUploadAndAnUploadLeftAtQuitResumesAtTheNextStart(@TempDir Path home) throws Exception {
        // Set inside the first client's block and compared with the cloud's transfers after the
        // second start.
        String cancelled;
        String transfer;
        try (ClientAndCloud app = ClientAndCloud.start(home, USER)) {
            app.accounts().grantFeature(USER, PhotoFiles.MEDIA_UPLOAD);
            // Checks the edition right after the grant, before the client is started.
            app.bean(EditionChecker.class).checkBackupFeatureNow();
            // Registered before startClient, so neither the connection nor any upload state event
            // is missed.
            PhotoFiles.watch(app);
            app.startClient();
            // As the WebSocket reader reports a lost server: large photos wait at their first part.
            PhotoFiles.awaitConnected(app);
            app.client.publishEvent(WebSocketReaderStateChangedEvent.disconnectedNoServer());
            SettingsProvider settings = app.bean(SettingsProvider.class);
            PhotoManager photoManager = app.bean(PhotoManager.class);

            // Cancel (the confirm dialog's "Cancel upload"): nothing is stored, nothing is left to resume.
            PhotoFiles.uploadToNewAlbum(app, "first", folder(bytes(home.resolve("first/one.mov"), 9L << 20, 1).getParent()));
            // The transfer identifier appears in the settings once the stalled file's upload has
            // been opened.
            await().atMost(WAIT).until(() -> transferOf(settings.getMediaSettings()) != null);
            cancelled = transferOf(settings.getMediaSettings());
            photoManager.cancelCurrentUpload(true);
            // Waits until nothing is in progress and idle is the last state published.
            awaitUploadEnd(app);
            assertTrue(settings.getMediaSettings().getMediaUploadList().isEmpty());
            assertNull(settings.getMediaSettings().getLFUStateSettings2());
            assertEquals(List.of(), albumPhotos(app, USER, "first"));

            // Quit (ApplicationLifeCycleManager stops the photo manager) while a large photo in a
            // subfolder waits: the list and its transfer stay for the next start.
            Path second = home.resolve("second");
            // The small JPEG reaches the album even while disconnected, which is what the wait
            // below relies on.
            image(second.resolve("small.jpg"), 120, 90, 2);
            bytes(second.resolve("deep/two.mov"), 9L << 20, 3);
            PhotoFiles.uploadToNewAlbum(app, "second", folder(second));
            await().atMost(WAIT).until(() -> albumPhotos(app, USER, "second").contains("small.jpg")
                && transferOf(settings.getMediaSettings()) != null);
            transfer = transferOf(settings.getMediaSettings());
            // Stops the photo manager as quitting does, while two.mov still waits.
            photoManager.stop();
            // during(3 s) demands that the condition hold for three seconds, not just once: only
            // the stalled file stays pending and its transfer is unchanged.
            await().during(Duration.ofSeconds(3)).atMost(WAIT).until(() -> pending(settings.getMediaSettings())
                .equals(List.of(second.resolve("deep/two.mov").toString())) && transfer.equals(transferOf(settings.getMediaSettings())));
        }

        // No user name: this client runs on the home the first one left, with its sign-in and
        // settings.
        try (ClientAndCloud app = ClientAndCloud.start(home)) {
            app.accounts().grantFeature(USER, PhotoFiles.MEDIA_UPLOAD);
            PhotoFiles.watch(app);
            app.startClient();
            // albumPhotos sorts names, so both files being listed shows the kept upload resumed
            // and finished.
            await().atMost(WAIT).until(() -> albumPhotos(app, USER, "second").equals(List.of("small.jpg", "two.mov")));
            awaitUploadEnd(app);
            // The stored transfer was the one finished: only the cancelled one is left open on the stand-in.
            Path transfers = home.resolve("cloud-data/users").resolve(app.accounts().account(USER).identifier).resolve("transfers");
            try (Stream<Path> open = Files.list(transfers)) {
                // The resumed transfer was completed and removed, so only the cancelled one's
                // entry is left.
                assertEquals(List.of(cancelled), open.map(p -> p.getFileName().toString()).toList());
            }
            assertTrue(app.bean(SettingsProvider.class).getMediaSettings().getMediaUploadList().isEmpty());
        }
    }

    /**
     * Transfer identifier of the first entry in the large-file upload states, or null when there
     * is no state or its map is empty; each run above has one large file in flight.
     */
    private static String transferOf(MediaUploadSettings settings) {
        LFUStateService.LFUStateSettings lfu = settings.getLFUStateSettings2();
        if (lfu == null || lfu.getLFUUploadStates().isEmpty()) {
            return null;
        }
        Map.Entry<String, LFUStateService.LFUUploadState> entry = lfu.getLFUUploadStates().entrySet().iterator().next();
        return entry.getValue().getTransferIdentifier();
    }

    /**
     * Paths of the first upload's items, or an empty list when the list is missing or empty.
     */
    private static List<String> pending(MediaUploadSettings settings) {
        return settings.getMediaUploadList() == null || settings.getMediaUploadList().isEmpty() ? List.of()
            : settings.getMediaUploadList().get(0).getMediaItemList().stream().map(MediaItem::getPath).toList();
    }
}
