/*
 * Runs the photo uploader of a signed-in client end to end against the test cloud. Three ordered
 * tests share one client per class. start runs a first client only until it learns the granted
 * edition, closes it, and starts a second on the same home whose main window shows the media
 * upload icon and tab. Test 1 drives the screens to upload a folder and checks the album, the
 * activity rows, notes, status texts and the thumbnail. Test 2 hits the storage limit and the size
 * limit, and test 3 has the album name taken behind the screen's back. Each screen-driving test
 * closes its window afterwards, so the next one begins from the main activity.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

import static ch.dorvovex.mycloud.desktop.client.photouploader.PhotoFiles.WAIT;
import static ch.dorvovex.mycloud.desktop.client.photouploader.PhotoFiles.albumPhotos;
import static ch.dorvovex.mycloud.desktop.client.photouploader.PhotoFiles.awaitUploadEnd;
import static ch.dorvovex.mycloud.desktop.client.photouploader.PhotoFiles.folder;
import static ch.dorvovex.mycloud.desktop.client.photouploader.PhotoFiles.image;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.click;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity.ActivityBean;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.mediaupload.MediaUploadActivitiesList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.note.NoteBean;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.note.NotesList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.PhotoUploaderProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photoalbum.PhotoAlbumBean;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photoalbum.PhotoAlbumController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photoalbum.PhotoAlbumList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photouploader.PhotoUploaderController;
import ch.dorvovex.mycloud.standin.PhotoLibrary;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The photo uploader of a started, signed-in client whose edition the test grants MediaUpload2
 * (the stand-in answers unpaid). The host's folder dialog is not driven: the selection it hands
 * on is set as FileSelectorController.next sets it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhotoUploadJobTest {

    /**
     * Account signed in at the first start and granted the feature at each start.
     */
    private static final String USER = "lea";

    /**
     * Shared by all tests through the per-class lifecycle; set in start and closed in stop.
     */
    private ClientAndCloud app;
    private MainController main;
    /**
     * The temp folder given to start; the tests put their photo folders in it.
     */
    private Path home;

    @BeforeAll
    void start(@TempDir Path home) throws Exception {
        this.home = home;
        // The first start learns the granted edition from /me after the main window has opened;
        // the icon and the media tab are decided when it opens, so they show from the next start.
        try (ClientAndCloud first = startCloudAndClient(home, USER)) {
            first.startClient();
            // Waits until the first client knows media upload is enabled, so the second start,
            // which opens the main window anew, can show the icon and tab.
            await().atMost(WAIT).until(() -> first.bean(EditionChecker.class).isMediaUploadEnabled());
        }
        // null signs no one in: the second client uses the sign-in the first one left in home.
        app = startCloudAndClient(home, null);
        // watch comes before startClient, so no state event or connection is missed.
        PhotoFiles.watch(app);
        app.startClient();
        main = app.bean(MainController.class);
    }

    /** Photos over 10 MiB are too large for this account; MediaUpload2 granted by the test. */
    private static ClientAndCloud startCloudAndClient(Path home, String signIn) {
        // Set only around ClientAndCloud.start and cleared in finally, so it does not leak into
        // later starts or other tests; 10L << 20 is 10 MiB (10,485,760 bytes).
        System.setProperty("cloud.max-file-size", Long.toString(10L << 20));
        try {
            ClientAndCloud started = ClientAndCloud.start(home, signIn);
            // Both starts run through here, so the grant is made at each.
            started.accounts().grantFeature(USER, PhotoFiles.MEDIA_UPLOAD);
            return started;
        } finally {
            System.clearProperty("cloud.max-file-size");
        }
    }

    @AfterAll
    void stop() throws Exception {
        // Hides any open windows before closing the client, so none are left for other test
        // classes.
        OnScreen.hideAll();
        app.close();
    }

    /** Icon, album screen (new album, then its thumbnail), upload in one request and in parts, progress, notes. */
    @Test
    @Order(1)
    void iconAlbumScreenUploadProgressAndNotes() throws Exception {
        // JavaFX nodes are read only through fx, on the FX thread, and Awaitility repeats the read
        // until both show.
        await().atMost(WAIT).until(() -> fx(() -> main.mediaUploadIcon.isVisible()
            && main.mainTabPane.getTabs().contains(main.mediaUploadTab)));
        // What the icon's selectPhotosForUpload publishes; on one screen its data is null, which
        // ApplicationLifeCycleManager asserts against under -ea, so an empty map stands for it.
        app.bean(ApplicationEventPublisher.class).publishChangeScreenUserRequestEvent(Screen.PHOTO_UPLOADER, Map.of());
        awaitText("Choose folder");
        // Closes the uploader opened just above before the album screen is driven directly.
        fx(() -> {
            app.bean(PhotoUploaderController.class).cancelUpload();
            return null;
        });

        Path camera = home.resolve("camera");
        image(camera.resolve("small.jpg"), 200, 150, 1);
        // Pixel data alone is 1700 × 1700 × 3 = 8,670,000 bytes; 5100-byte rows are a multiple of
        // 4 and need no padding.
        image(camera.resolve("trip/large.bmp"), 1700, 1700, 2); // 8.3 MB: at least 8 MiB
        // A byte-for-byte copy of small.jpg: of three files only two reach the album, and the copy
        // gives the "1 photos skipped" note.
        Files.copy(camera.resolve("small.jpg"), camera.resolve("trip/same.jpg"));
        List<String> statusTexts = new CopyOnWriteArrayList<>();
        fx(() -> {
            // Every value the status text takes is recorded, so the test can see "Uploading
            // photos" was shown at some point and "All uploads finished" came last.
            main.mediaUploadStatusText.textProperty().addListener((property, was, is) -> statusTexts.add(is));
            return null;
        });
        PhotoUploaderProvider provider = app.bean(PhotoUploaderProvider.class);
        provider.setWindowPosition(new Point(100, 100));
        // The selection the folder dialog would hand on; folder walks the tree in sorted order,
        // directories included.
        provider.setSelectedDirectoryAndFiles(folder(camera));
        app.bean(ApplicationEventPublisher.class).publishChangeScreenUserRequestEvent(Screen.PHOTO_UPLOADER_ALBUM);
        // Choosing the folder name as the album name comes first; Upload is only awaited as
        // enabled afterwards.
        click(awaitText("Use folder name: camera"));
        Button upload = (Button) awaitText("Upload");
        await().atMost(WAIT).until(() -> fx(() -> !upload.isDisabled()));
        fx(() -> {
            upload.fire();
            return null;
        });

        // Two entries rather than three, since the duplicate is not uploaded.
        await().atMost(WAIT).until(() -> albumPhotos(app, USER, "camera").size() == 2);
        awaitUploadEnd(app);
        assertTrue(albumPhotos(app, USER, "camera").contains("large.bmp"));
        for (String name : List.of("large.bmp", "small.jpg")) {
            // For each uploaded name, waits for a finished activity row whose relative path, in
            // remote form, is that name; large.bmp lives under trip on disk.
            ActivityBean row = await().atMost(WAIT).until(() -> fx(() -> app.bean(MediaUploadActivitiesList.class).stream()
                .filter(a -> name.equals(SyncPathConverter.toRemotePath(a.getRelativePath())) && a.getFinished() != 0L)
                .findFirst().orElse(null)), a -> a != null);
            assertEquals(Files.size(camera.resolve(name.equals("large.bmp") ? "trip/large.bmp" : name)), row.getSize());
        }
        awaitNote(n -> "2 photos uploaded".equals(n.notificationTextProperty().get()));
        awaitNote(n -> "1 photos skipped".equals(n.notificationTextProperty().get())
            && "These photos have the same content as other selected photos.".equals(n.detailsTextProperty().get()));
        await().atMost(WAIT).until(() -> statusTexts.contains("Uploading photos")
            && "All uploads finished".equals(statusTexts.get(statusTexts.size() - 1)));
        // A completed run leaves nothing in the stored upload list.
        assertTrue(app.bean(SettingsProvider.class).getMediaSettings().getMediaUploadList().isEmpty());

        // The album is listed again, with a thumbnail of its newest photo.
        app.bean(ApplicationEventPublisher.class).publishChangeScreenUserRequestEvent(Screen.PHOTO_UPLOADER_ALBUM);
        PhotoAlbumBean listed = await().atMost(WAIT).until(() -> fx(() -> app.bean(PhotoAlbumList.class).listProperty().stream()
            .filter(a -> "camera".equals(a.displayNameProperty().get()) && a.isThumbNailLoadedProperty().get())
            .findFirst().orElse(null)), a -> a != null);
        assertEquals("2 items", listed.albumStatusProperty().get());
        Image thumbnail = listed.getAlbumThumbNail();
        // The thumbnail is 56 by 56 pixels although the photos were 200 × 150 and 1700 × 1700.
        assertEquals(56, thumbnail.getWidth());
        assertEquals(56, thumbnail.getHeight());
        fx(() -> {
            // Closes the album window so the next test starts from the main activity.
            app.bean(PhotoAlbumController.class).closeAlbumUploadWindowAndShowMainActivity();
            return null;
        });
    }

    /** Out of quota and too large end with their notes. */
    @Test
    @Order(2)
    void outOfQuotaAndTooLargeEndWithTheirNotes() throws Exception {
        // A 1-byte storage limit leaves no room for any photo.
        app.accounts().setStorageLimit(USER, 1);
        try {
            PhotoFiles.uploadToNewAlbum(app, "full", folder(image(home.resolve("full/new.jpg"), 120, 90, 3).getParent()));
            awaitNote(n -> "Your myCloud storage is full.".equals(n.notificationTextProperty().get()));
            awaitUploadEnd(app);
        } finally {
            // Restored to 10 GiB in finally, so the tests after this one can upload even if it
            // fails.
            app.accounts().setStorageLimit(USER, 10L * 1024 * 1024 * 1024);
        }
        // 11L << 20 is 11 MiB, above the 10 MiB maximum file size set around each start.
        PhotoFiles.uploadToNewAlbum(app, "huge", folder(PhotoFiles.bytes(home.resolve("huge/video.mov"), 11L << 20, 4).getParent()));
        awaitNote(n -> "A file is too large to upload.".equals(n.notificationTextProperty().get()));
        awaitUploadEnd(app);
        // Neither failed run put anything into its album.
        assertEquals(List.of(), albumPhotos(app, USER, "full"));
        assertEquals(List.of(), albumPhotos(app, USER, "huge"));
    }

    /** A new album's name taken by another device after the list was read: the album screen shows the name error. */
    @Test
    @Order(3)
    void anAlbumNameTakenMeanwhileShowsTheNameError() throws Exception {
        PhotoUploaderProvider provider = app.bean(PhotoUploaderProvider.class);
        provider.setSelectedDirectoryAndFiles(folder(image(home.resolve("taken/one.jpg"), 120, 90, 5).getParent()));
        app.bean(ApplicationEventPublisher.class).publishChangeScreenUserRequestEvent(Screen.PHOTO_UPLOADER_ALBUM);
        click(awaitText("Use folder name: taken"));
        Button upload = (Button) awaitText("Upload");
        await().atMost(WAIT).until(() -> fx(() -> !upload.isDisabled()));
        // Created on the cloud after the screen has read the album list and enabled Upload, so the
        // client still thinks the name is free.
        app.cloud.getBean(PhotoLibrary.class).createAlbum(app.accounts().account(USER).identifier, "taken");

        fx(() -> {
            upload.fire();
            return null;
        });
        // The name error shows on the album screen, and nothing is uploaded to the existing album.
        awaitText("An album with this name already exists.");
        assertEquals(List.of(), albumPhotos(app, USER, "taken"));
        fx(() -> {
            app.bean(PhotoAlbumController.class).closeAlbumUploadWindowAndShowMainActivity();
            return null;
        });
    }

    /**
     * Polls the notes list on the FX thread until a note matches and returns it; fails after WAIT.
     */
    private NoteBean awaitNote(Predicate<NoteBean> which) {
        return await().atMost(WAIT).until(() -> fx(() -> app.bean(NotesList.class).listProperty().stream()
            .filter(which).findFirst().orElse(null)), note -> note != null);
    }
}
