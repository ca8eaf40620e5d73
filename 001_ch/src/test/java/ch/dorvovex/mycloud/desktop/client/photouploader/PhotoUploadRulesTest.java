/*
 * Runs a full client against an in-process cloud that is started once for the class, and checks
 * how photo uploads are split, deduplicated and resumed. All three tests share one application
 * context, one home folder and one recorded event list. They run in @Order sequence 1, 2, 3, not
 * in source order. Each test writes files with the PhotoFiles helpers, uploads a folder into an
 * album, and waits until the library lists the expected names and the upload has ended. It then
 * checks the published UI events, the stored assets or the persisted media settings.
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
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.WebSocketReaderStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.MediaUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.MediaUploadTransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.TransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.exception.SegmentChangedDuringUploadException;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.setting.MediaItem;
import ch.dorvovex.mycloud.desktop.client.setting.MediaUpload;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.standin.PhotoLibrary;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * The rules the photo upload rests on, against the stand-in in-process. Where a test needs it, it
 * sets the WebSocket state that LibraryRestClient follows for large photos.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhotoUploadRulesTest {

    private static final String USER = "ole";
    /**
     * One mebibyte, 1,048,576 bytes; the 8 MiB threshold and the 32 MiB part size below are
     * multiples of it.
     */
    private static final int MIB = 1 << 20;

    /**
     * Listeners add to this from client threads while the test streams over it, hence a
     * copy-on-write list; each test clears it just before the step it measures.
     */
    private final List<ApplicationEvent> events = new CopyOnWriteArrayList<>();
    private ClientAndCloud app;
    private Path home;

    /**
     * PER_CLASS lifecycle lets this non-static method fill the instance fields. The media-upload
     * feature is granted and the backup feature check run before startClient, and the event
     * listener is attached after it.
     */
    @BeforeAll
    void start(@TempDir Path home) throws Exception {
        this.home = home;
        app = ClientAndCloud.start(home, USER);
        app.accounts().grantFeature(USER, PhotoFiles.MEDIA_UPLOAD);
        app.bean(EditionChecker.class).checkBackupFeatureNow();
        PhotoFiles.watch(app);
        app.startClient();
        app.client.addApplicationListener((ApplicationListener<ApplicationEvent>) events::add);
    }

    @AfterAll
    void stop() {
        app.close();
    }

    /** Under 8 MiB in one request; from 8 MiB in parts of 32 MiB, each part's ETag being its hex MD5. */
    @Test
    @Order(3)
    void partSizesAndETags() throws Exception {
        // Large photos follow the WebSocket state, so the state is set to connected first;
        // otherwise the 8 MiB and 70 MiB files could be held back.
        app.client.publishEvent(WebSocketReaderStateChangedEvent.connected());
        Path dir = home.resolve("sizes");
        // Sizes straddle the threshold: 8,388,607 bytes, exactly 8,388,608 bytes, and 73,400,320
        // bytes.
        bytes(dir.resolve("below.mov"), 8L * MIB - 1, 1);
        bytes(dir.resolve("at.mov"), 8L * MIB, 2);
        bytes(dir.resolve("big.mov"), 70L * MIB, 3);
        // Cleared here so partStarts sees only this upload's transfer events.
        events.clear();
        PhotoFiles.uploadToNewAlbum(app, "sizes", folder(dir));
        await().atMost(WAIT).until(() -> albumPhotos(app, USER, "sizes").equals(List.of("at.mov", "below.mov", "big.mov")));
        awaitUploadEnd(app);

        // Worked case: below.mov goes in one request and yields no part starts; at.mov yields one
        // part at 0; big.mov yields parts at 0, 33,554,432 and 67,108,864.
        assertEquals(List.of(), partStarts("below.mov"));
        assertEquals(List.of(0L), partStarts("at.mov"));
        assertEquals(List.of(0L, 32L * MIB, 64L * MIB), partStarts("big.mov"));
        PhotoLibrary library = app.cloud.getBean(PhotoLibrary.class);
        String userId = app.accounts().account(USER).identifier;
        for (PhotoLibrary.Asset asset : library.assets(userId).stream().filter(a -> List.of("at.mov", "below.mov", "big.mov").contains(a.name)).toList()) {
            assertEquals(Files.size(dir.resolve(asset.name)), asset.length);
            // The whole asset's ETag is Base64 of the file's MD5, whereas the part ETags checked
            // below are hex.
            assertEquals(java.util.Base64.getEncoder().encodeToString(md5(Files.readAllBytes(dir.resolve(asset.name)))), asset.etag);
        }

        // A part counts as sent only when the answered ETag is its MD5 (plain or quoted hex).
        LFUStateService lfu = app.bean(LFUStateService.class);
        // Builds an upload state outside the upload flow. The settings entry is removed right
        // after get, while the returned state object is still used below.
        MediaFile big = new MediaFile(dir.resolve("big.mov").toString(), dir.toString(), new MediaAlbum("x"));
        lfu.addMediaSettings("t-1", big.getFileMetaInfo());
        LFUStateService.LFUUploadState state = lfu.get(big.getFileMetaInfo().relativePath, big.getFileMetaInfo().fileStore, true).orElseThrow();
        lfu.removeMediaSettings(big.getFileMetaInfo().fileStore, "big.mov");
        List<Integer> sizes = new ArrayList<>();
        state.getSegments().forEach(s -> sizes.add(s.getSize()));
        // 70 MiB split into 32 + 32 + 6 MiB.
        assertEquals(List.of(32 * MIB, 32 * MIB, 6 * MIB), sizes);
        // Copies bytes 0 to 33,554,431 of the file, the content of segment 0.
        byte[] first = new byte[32 * MIB];
        System.arraycopy(Files.readAllBytes(dir.resolve("big.mov")), 0, first, 0, first.length);
        var part0 = state.getSegments().get(0);
        // Thirty-two zeros have the length of an MD5 hex but do not match it, so the segment is
        // rejected and stays the next one to process.
        assertThrows(SegmentChangedDuringUploadException.class, () -> state.uploaded(part0, first, "0".repeat(32)));
        assertEquals(0, state.getNextUnprocessedSegment().orElseThrow().getIndex());
        // The quoted hex form is accepted; the next segment becomes index 1 and 33,554,432 bytes
        // count as transferred.
        state.uploaded(part0, first, "\"" + HexFormat.of().formatHex(md5(first)) + "\"");
        assertEquals(1, state.getNextUnprocessedSegment().orElseThrow().getIndex());
        assertEquals(32L * MIB, state.getAlreadyTransferredByteCount());
    }

    /** Photos the library has are not sent again: in the album they are skipped, elsewhere added; same content goes once. */
    @Test
    @Order(2)
    void storedPhotosAreSkippedOrAddedAndSameContentGoesOnce() throws Exception {
        // a.jpg and b.jpg first go to album "other"; then only a.jpg goes to "target", because
        // b.jpg is deleted before that upload.
        Path dir = home.resolve("dups");
        image(dir.resolve("a.jpg"), 60, 40, 11);
        image(dir.resolve("b.jpg"), 60, 40, 12);
        PhotoFiles.uploadToNewAlbum(app, "other", folder(dir));
        await().atMost(WAIT).until(() -> albumPhotos(app, USER, "other").size() == 2);
        awaitUploadEnd(app);
        Files.delete(dir.resolve("b.jpg"));
        String album = PhotoFiles.uploadToNewAlbum(app, "target", folder(dir));
        await().atMost(WAIT).until(() -> albumPhotos(app, USER, "target").equals(List.of("a.jpg")));
        awaitUploadEnd(app);

        // b.jpg is recreated with the same arguments as before, and c-copy.jpg duplicates c.jpg.
        image(dir.resolve("b.jpg"), 60, 40, 12);
        image(dir.resolve("c.jpg"), 60, 40, 13);
        Files.copy(dir.resolve("c.jpg"), dir.resolve("c-copy.jpg"));
        events.clear();
        PhotoFiles.upload(app, album, "target", folder(dir));
        await().atMost(WAIT).until(() -> albumPhotos(app, USER, "target").size() == 3);
        awaitUploadEnd(app);

        // containsAll rather than equals, since the third name depends on which c file was sent.
        assertTrue(albumPhotos(app, USER, "target").containsAll(List.of("a.jpg", "b.jpg")));
        List<String> sent = events.stream().filter(e -> e instanceof MediaUploadTransferUIEvent m
                && m.getEventType() == MediaUploadTransferUIEvent.EventType.MEDIA_UPLOAD_STARTED)
            .map(e -> SyncPathConverter.toRemotePath(((MediaUploadTransferUIEvent) e).getRelativePath())).toList();
        assertEquals(1, sent.size());
        // Exactly one transfer started, and its name begins with "c", which accepts either c.jpg
        // or c-copy.jpg.
        assertTrue(sent.get(0).startsWith("c"), sent.toString());
        // getAmountFiles is summed over every event of the type, so these counts hold however many
        // events report them.
        assertEquals(2L, amount(MediaUIEvent.EventType.MEDIA_UPLOAD_SKIPPED));
        assertEquals(1L, amount(MediaUIEvent.EventType.MEDIA_UPLOAD_DOUBLES_SKIPPED));
    }

    /** At the first start an entry whose album is gone is dropped with its files failed; mediaUploadSettings.json holds what is left. */
    @Test
    @Order(1)
    void theResumeListIsDroppedWhenTheAlbumIsGoneAndHoldsWhatIsLeft() throws Exception {
        SettingsProvider settings = app.bean(SettingsProvider.class);
        Path dir = home.resolve("left");
        image(dir.resolve("one.jpg"), 60, 40, 21);
        // Seeds the resume list with one entry for a single file. A fresh LFU state object is also
        // set, so the null check below shows it was dropped.
        settings.updateMediaSettings(s -> {
            s.setMediaUploadList(new ArrayList<>(List.of(new MediaUpload("Storage::Photos::Project::Z29uZQ",
                new ArrayList<>(List.of(new MediaItem(dir.resolve("one.jpg").toString(), "e1")))))));
            s.setLFUStateSettings2(new LFUStateService.LFUStateSettings());
        });
        events.clear();
        // Called directly, in place of the startup event.
        app.bean(PhotoManagerImpl.class).onResumeMediaUploadEvent(); // at StartupDone
        await().atMost(WAIT).until(() -> failed(dir.resolve("one.jpg")) == 1L);
        assertEquals(List.of(), pendingPaths(settings));
        // The LFU state settings are cleared together with the dropped entry.
        assertNull(settings.getMediaSettings().getLFUStateSettings2());

        PhotoFiles.awaitConnected(app);
        // Disconnected after the connection is confirmed, so the 9 MiB file, above the 8 MiB
        // threshold, has to wait.
        app.client.publishEvent(WebSocketReaderStateChangedEvent.disconnectedNoServer());
        image(dir.resolve("two.jpg"), 60, 40, 22);
        Files.copy(dir.resolve("two.jpg"), dir.resolve("two-again.jpg"));
        bytes(dir.resolve("long.mov"), 9L * MIB, 23);
        PhotoFiles.uploadToNewAlbum(app, "left", folder(dir));
        // The large photo waits for the WebSocket; the small ones leave the list once sent.
        await().atMost(WAIT).until(() -> pendingPaths(settings).equals(List.of(dir.resolve("long.mov").toString())));
        // Two photos reach the album: one.jpg is uploaded again, and only one of the two identical
        // "two" files is sent.
        assertEquals(2, albumPhotos(app, USER, "left").size());
        app.client.publishEvent(WebSocketReaderStateChangedEvent.connected());
        await().atMost(WAIT).until(() -> albumPhotos(app, USER, "left").contains("long.mov"));
        awaitUploadEnd(app);
        assertEquals(List.of(), pendingPaths(settings));
    }

    /**
     * Events without a transfer identifier are left out, which is why a one-request upload yields
     * an empty list; each remaining event contributes its already-transferred byte offset.
     */
    private List<Long> partStarts(String name) {
        return events.stream().filter(e -> e instanceof TransferUIEvent t && t.getEventType() == TransferUIEvent.EventType.UPLOAD_STARTED
                && t.getTransferIdentifier() != null && name.equals(SyncPathConverter.toRemotePath(t.getRelativePath())))
            .map(e -> ((TransferUIEvent) e).getAlreadyTransferred()).toList();
    }

    private long amount(MediaUIEvent.EventType type) {
        return events.stream().filter(e -> e instanceof MediaUIEvent m && m.getEventType() == type)
            .mapToLong(e -> ((MediaUIEvent) e).getAmountFiles()).sum();
    }

    /**
     * Matches by exact path string, so the path must be given in the same form the uploader
     * reports.
     */
    private long failed(Path file) {
        return events.stream().filter(e -> e instanceof MediaUIEvent m && m.getEventType() == MediaUIEvent.EventType.MEDIA_UPLOAD_FAILED
            && file.toString().equals(m.getMediaFile().getFilePath())).count();
    }

    /**
     * Reads only the first upload entry; a null or empty list counts as nothing pending.
     */
    private static List<String> pendingPaths(SettingsProvider settings) {
        List<MediaUpload> list = settings.getMediaSettings().getMediaUploadList();
        return list == null || list.isEmpty() ? List.of() : list.get(0).getMediaItemList().stream().map(MediaItem::getPath).toList();
    }

    /**
     * Gets a new digest instance per call, so calls do not share digest state.
     */
    private static byte[] md5(byte[] content) throws Exception {
        return MessageDigest.getInstance("MD5").digest(content);
    }
}
