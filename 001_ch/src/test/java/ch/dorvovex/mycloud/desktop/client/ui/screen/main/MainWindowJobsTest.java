/*
 * Exercises the main window's jobs against one signed-in client shared by all tests. A PER_CLASS
 * lifecycle lets @BeforeAll fill instance fields, and @Order runs the tests in sequence because
 * later ones rely on what earlier ones leave. The quota sum counts plan.txt and big.bin, and the
 * tray's ALERT comes from the unsynced files. HostBrowser and HostFileManager record every URI and
 * path the client asks the host to open, and assertions read them back. UI state is read through
 * fx and awaited within WAIT, and the local REST API is called with a shared HttpClient.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.click;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.withText;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.SystemTray;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.ClientAndCloud.HostBrowser;
import ch.dorvovex.mycloud.desktop.client.ClientAndCloud.HostFileManager;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEventType;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.SizeFileFilter;
import ch.dorvovex.mycloud.desktop.client.os.systemtray.SystemTrayIconService;
import ch.dorvovex.mycloud.desktop.client.os.systemtray.SystemTrayIconState;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.quota.RealQuotaV2Service;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity.ActivityBean;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity.FilesActivitiesList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.note.NoteBean;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.note.NotesList;
import ch.dorvovex.mycloud.desktop.client.util.file.Activity;
import javafx.geometry.Rectangle2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window's jobs, one signed-in client for all: activities and share links, notes, quota,
 * unsynced files, tray, web client and sync folder, the local REST API. The host's browser and file
 * manager are stood in for, so the client's part runs up to them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowJobsTest {

    private static final Duration WAIT = Duration.ofSeconds(30);
    private static final String USER = "mia";

    /**
     * Records URIs the client asks the host browser to open; tests check its opened list.
     */
    private final HostBrowser browser = new HostBrowser();
    private final HostFileManager fileManager = new HostFileManager();
    /**
     * One HttpClient serves every REST and web call in the class.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    private ClientAndCloud app;
    private Path sync;
    private MainController main;
    private ApplicationEventPublisher publisher;

    @BeforeAll
    void start(@TempDir Path home) throws Exception {
        // The stand-in's edition then allows files up to 64 bytes (its /me MaxFileSize).
        System.setProperty("cloud.max-file-size", "64");
        try {
            // The property only has to be set while the cloud starts; finally clears it even if
            // starting fails.
            app = ClientAndCloud.startWithHost(home, USER, browser, fileManager);
        } finally {
            System.clearProperty("cloud.max-file-size");
        }
        sync = home.resolve("myCloud");
        // Files are written before startClient, so the first sync uploads report.pdf and the
        // filters meet cache.tmp.
        Files.createDirectories(sync.resolve("Docs"));
        Files.writeString(sync.resolve("Docs/report.pdf"), "%PDF-1.4 report");
        Files.writeString(sync.resolve("Docs/cache.tmp"), "cache");
        app.startClient();
        main = app.bean(MainController.class);
        publisher = app.bean(ApplicationEventPublisher.class);
    }

    @AfterAll
    void stop() {
        // Stops client and cloud once, after the last test.
        app.close();
    }

    /** Upload and download rows with their file-type icon; the row's share icon puts <web>/s/<id> on the clipboard. */
    @Test
    @Order(1)
    void activityRowsShowTransfersAndShareIconCopiesLink() throws Exception {
        // Waits for the upload row to finish (getFinished not 0) before using it.
        ActivityBean upload = awaitActivity(Activity.Type.UPLOAD, "report.pdf");
        // Lands under /Drive/Docs, so the client downloads it into the sync folder's Docs.
        createRemoteFile("Docs/remote.xlsx", "sheet");
        ActivityBean download = awaitActivity(Activity.Type.DOWNLOAD, "remote.xlsx");
        assertInstanceOf(Canvas.class, upload.iconProperty().get());
        assertInstanceOf(Canvas.class, download.iconProperty().get());

        ListCell<ActivityBean> cell = cellOf(main.filesActivitiesListView, upload);
        // The graphic is a VBox whose first child is an HBox; its third child is the share icon.
        click(((HBox) ((VBox) cell.getGraphic()).getChildren().get(0)).getChildren().get(2));
        String web = app.bean(RuntimeClientSettings.class).getBaseWebURI();
        // The clipboard is read on the FX thread and polled until it holds a share link.
        String link = await().atMost(WAIT).until(() -> fx(() -> Clipboard.getSystemClipboard().getString()),
            text -> text != null && text.startsWith(web + "/s/"));
        // The link must serve the uploaded bytes unchanged.
        HttpResponse<String> shared = get(URI.create(link));
        assertEquals(200, shared.statusCode());
        assertEquals("%PDF-1.4 report", shared.body());

        // A last activity replayed at start names the file under the sync folder (remote path "Docs\report.pdf").
        RemoteKnownState known = app.bean(RemoteKnownState.class);
        // getLast returns an Optional; get() throws if the client has no last state for that path.
        publisher.publishRemoteHistoricEvent(RemoteFileEventType.CREATED, known.getLast(
            app.bean(FileStoreFactory.class).getFileStores().get(0), SyncPathConverter.fromRemotePath("Docs\\report.pdf")).get(), 1L);
        // The replayed event must show as a DOWNLOAD row pointing at the local file.
        await().atMost(WAIT).until(() -> fx(() -> app.bean(FilesActivitiesList.class).stream().anyMatch(a -> a.getType() == Activity.Type.DOWNLOAD
            && sync.resolve("Docs/report.pdf").toString().equals(a.absolutePathProperty().get()))));
    }

    /** A conflict and a remote file over the size limit become notes; a note's Show folder and Help reach the host. */
    @Test
    @Order(2)
    void notesListConflictAndTooBigFileWithTheirActions() throws Exception {
        SystemTrayIconService tray = app.bean(SystemTrayIconService.class);
        // Paused, so both sides change plan.txt before either syncs, and resuming then meets a
        // conflict.
        publisher.publishUserPauseRequest();
        await().atMost(WAIT).until(() -> tray.getSystemTrayIconState() == SystemTrayIconState.PAUSED);
        Files.writeString(sync.resolve("Docs/plan.txt"), "local plan");
        createRemoteFile("Docs/plan.txt", "remote plan!");
        publisher.publishUserResumeRequest();
        // Waits until the 64-byte limit is applied, so the 100-byte files below are filtered
        // rather than synced.
        await().atMost(WAIT).until(() -> app.bean(SizeFileFilter.class).getFileSizeLimit() == 64);
        // 100 bytes exceed the 64-byte limit on both sides: big.bin stays remote and video.bin
        // stays local.
        createRemoteFile("big.bin", "x".repeat(100));
        Files.writeString(sync.resolve("Docs/video.bin"), "x".repeat(100));

        NoteBean conflict = awaitNote(note -> note.notificationTextProperty().get().startsWith("plan(conflict"));
        NoteBean tooBig = awaitNote(note -> "big.bin".equals(note.notificationTextProperty().get()));
        assertTrue(tooBig.detailsTextProperty().get().contains(" - Not synchronised: files larger than"), tooBig.detailsTextProperty().get());
        // Its row shows, though it carries no link.
        assertEquals("big.bin", withText(cellOf(main.notesListView, tooBig).getGraphic(), "big.bin").getText());

        ListCell<NoteBean> cell = cellOf(main.notesListView, conflict);
        // Both actions are clicked first; each is then awaited on its host recorder.
        click(withText(cell.getGraphic(), "Show folder"));
        click(withText(cell.getGraphic(), "Help"));
        await().atMost(WAIT).until(() -> fileManager.opened.contains(Path.of(conflict.pathProperty().get())));
        await().atMost(WAIT).until(() -> browser.opened.contains(URI.create(conflict.linkProperty().get())));
    }

    /** The pane shows used of limit; the storage-almost-full alert waits for upsellingEnabled, granted only here. */
    @Test
    @Order(3)
    void hamburgerPaneShowsQuotaAndStorageAlertFollowsUpselling() throws Exception {
        // Once every file the filters let through is stored: its bytes are what the stand-in counts.
        long synced;
        try (var files = Files.walk(sync)) {
            // Sums the regular files that sync, leaving out the .temp folder and the two filtered
            // files; Path.endsWith compares whole name elements.
            synced = files.filter(Files::isRegularFile).filter(file -> !file.startsWith(sync.resolve(".temp")))
                .filter(file -> !file.endsWith("cache.tmp") && !file.endsWith("video.bin")).mapToLong(file -> file.toFile().length()).sum();
        }
        long stored = synced + 100; // and big.bin, which stays remote
        // Waits until the cloud's reported total equals that sum, so usage is final before the
        // limit is set.
        long used = await().atMost(WAIT).until(() -> app.bean(RealQuotaV2Service.class).getUsageV2().response
            .getQuotaUsageV2DTO().getTotalBytes(), total -> total == stored);
        // Sets usage at about 90% of the limit; integer division rounds the limit down, so 900
        // used gives a limit of 1000.
        long limit = used * 10 / 9;
        app.accounts().setStorageLimit(USER, limit);
        try {
            // Usage text as the pane shows it, with two spaces before each B.
            openPaneAndAwait(used + "  B / " + limit + "  B used");
            assertFalse(fx(() -> main.quotaMenuSectionStorageFull.isVisible()));

            app.accounts().grantFeature(USER, "Dorvovex::myCloud::Feature::upsellingEnabled");
            // Rechecks the edition so the granted feature takes effect without a restart.
            app.bean(EditionChecker.class).checkBackupFeatureNow();
            openPaneAndAwait(used + "  B / " + limit + "  B used");
            await().atMost(WAIT).until(() -> fx(() -> main.quotaMenuSectionStorageFull.isVisible()));

            // Showing the window brings the alert status bar up.
            publisher.publishShowApplicationWindowUserRequestEvent();
            await().atMost(WAIT).until(() -> main.alertStatusBar.isVisible());
            awaitNote(note -> "Your myCloud storage is almost full.".equals(note.notificationTextProperty().get()));
            await().atMost(WAIT).until(() -> app.bean(SystemTrayIconService.class).getSystemTrayIconState() == SystemTrayIconState.ALERT);
        } finally {
            // Restores the feature and a 10 GiB limit, computed in long as 10,737,418,240 bytes,
            // so later tests see the normal quota.
            app.accounts().revokeFeature(USER, "Dorvovex::myCloud::Feature::upsellingEnabled");
            app.accounts().setStorageLimit(USER, 10L * 1024 * 1024 * 1024);
        }
    }

    /** Show details opens the list of files the filters keep local, each with its file or folder reason, with help and open-folder. */
    @Test
    @Order(4)
    void unsyncedViewListsFilteredFilesWithHelpAndOpenFolder() throws Exception {
        // A folder the file manager asks about after the files: its name is not allowed either.
        Path drafts = Files.createDirectories(sync.resolve("Docs/drafts.tmp"));
        // Asks the local API about the folder; its name is filtered like cache.tmp.
        assertEquals("\"IGNORED\"", get(fileStatus(app.localServer(), drafts)).body());
        fx(() -> {
            main.openUnSyncedFilesOverview();
            return null;
        });
        awaitText("The folder name is not allowed.");
        awaitText("The file name is not allowed.");
        // Selecting the cache.tmp row is what makes Help and open-folder act on it.
        click(awaitText("cache.tmp"));
        click(awaitText("Help"));
        await().atMost(WAIT).until(() -> fileManager.opened.contains(sync.resolve("Docs")));
        await().atMost(WAIT).until(() -> browser.opened.stream().anyMatch(uri -> uri.toString().contains("unsynced")));
        Window view = awaitText("video.bin").getScene().getWindow();
        // Closed as the user closes it: back to the main window.
        fx(() -> {
            // Fires the close request so the client's handlers run; hide() then closes the window,
            // which the event by itself does not.
            view.fireEvent(new WindowEvent(view, WindowEvent.WINDOW_CLOSE_REQUEST));
            view.hide();
            return null;
        });
    }

    /** The tray state follows pause and resume; without a tray on the host, no icon and no failure. */
    @Test
    @Order(5)
    void trayFollowsEngineStatesOrTakesTheNoTrayPath() {
        SystemTrayIconService tray = app.bean(SystemTrayIconService.class);
        // An icon exists exactly when AWT reports tray support.
        assertEquals(SystemTray.isSupported(), tray.getSystemTrayIcon().isPresent());
        publisher.publishUserPauseRequest();
        await().atMost(WAIT).until(() -> tray.getSystemTrayIconState() == SystemTrayIconState.PAUSED);
        publisher.publishUserResumeRequest();
        // Idle again, with the unsynced files alert on.
        await().atMost(WAIT).until(() -> tray.getSystemTrayIconState() == SystemTrayIconState.ALERT);
    }

    /** The web client opens with a code from the stand-in; the sync folder goes to the file manager. */
    @Test
    @Order(6)
    void webClientOpensWithCodeAndSyncFolderInFileManager() throws Exception {
        fx(() -> {
            main.openBrowserMainController();
            main.openSyncDirectory();
            return null;
        });
        // The web client is opened first, so it is the second-to-last action; the last URI the
        // browser recorded is the web client's.
        URI web = browser.opened.get(browser.opened.size() - 1);
        assertTrue(web.toString().startsWith(app.bean(RuntimeClientSettings.class).getBaseWebURI() + "/sso?code="), web.toString());
        HttpResponse<String> page = get(web);
        assertEquals(200, page.statusCode());
        // The page reached through the code names the signed-in user.
        assertTrue(page.body().contains(">" + USER + "<"), page.body());
        assertEquals(sync, fileManager.opened.get(fileManager.opened.size() - 1));
    }

    /** The local REST API on 127.0.0.1. */
    @Test
    @Order(7)
    void localRestApiAnswersFocusStatusAndUnsyncedFiles() throws Exception {
        // Hides every window, so /focus has to show the main window again.
        OnScreen.hideAll();
        Window window = fx(() -> main.mainTabPane.getScene().getWindow());
        CompletableFuture<Boolean> shown = new CompletableFuture<>();
        fx(() -> {
            // Added before the request, so the change to showing is not missed; the future
            // completes with the new value.
            window.showingProperty().addListener((property, was, is) -> shown.complete(is));
            return null;
        });
        String local = app.localServer();

        // The focus call answers at once; the showing change is awaited separately below.
        assertEquals("ok", get(URI.create(local + "/focus")).body());
        assertTrue(shown.get(WAIT.toSeconds(), TimeUnit.SECONDS));
        // At the top right of the screen, as on macOS.
        Rectangle2D screen = fx(() -> javafx.stage.Screen.getPrimary().getVisualBounds());
        // The window is placed at the top of the visual bounds and at a fixed offset from the
        // right edge.
        assertEquals(screen.getMinY(), fx(window::getY));
        assertEquals(screen.getMaxX() - 365, fx(window::getX));
        assertEquals("\"SYNCED\"", get(fileStatus(local, sync.resolve("Docs/report.pdf"))).body());
        assertEquals("\"IGNORED\"", get(fileStatus(local, sync.resolve("Docs/cache.tmp"))).body());
        assertEquals(sync.toString(), get(URI.create(local + "/sync-directory-status")).body());
        assertEquals("ok", get(URI.create(local + "/unsynced-files/search-files")).body());
        String files = get(URI.create(local + "/unsynced-files/get-files")).body();
        // The filter result for cache.tmp is reported as IGNORED_NAME.
        assertTrue(files.contains("\"" + sync.resolve("Docs/cache.tmp") + "\":{\"fileFilterResult\":\"IGNORED_NAME\""), files);
    }

    private ActivityBean awaitActivity(Activity.Type type, String name) {
        // Returns the first finished row of that type and name; until keeps polling while it is
        // null.
        return await().atMost(WAIT).until(() -> fx(() -> app.bean(FilesActivitiesList.class).stream()
            .filter(a -> a.getType() == type && name.equals(a.fileNameProperty().get()) && a.getFinished() != 0L)
            .findFirst().orElse(null)), a -> a != null);
    }

    private NoteBean awaitNote(Predicate<NoteBean> which) {
        return await().atMost(WAIT).until(() -> fx(() -> app.bean(NotesList.class).listProperty().stream()
            .filter(which).findFirst().orElse(null)), note -> note != null);
    }

    private void openPaneAndAwait(String usage) throws Exception {
        // Hiding before showing makes the pane reload and refresh the usage text.
        fx(() -> {
            main.hideSettingsMenu();
            main.showSettingsMenu();
            return null;
        });
        await().atMost(WAIT).until(() -> fx(() -> main.quotaMenuSectionUsage.getText()), usage::equals);
    }

    /** A cell of the list as the list builds it, showing item. */
    private static <T> ListCell<T> cellOf(ListView<T> list, T item) throws Exception {
        // Builds a cell with the list's own factory; updateIndex takes the item from the list by
        // index, and an item not in the list gives -1 and an empty cell.
        return fx(() -> {
            ListCell<T> cell = list.getCellFactory().call(list);
            cell.updateListView(list);
            cell.updateIndex(list.getItems().indexOf(item));
            return cell;
        });
    }

    /** Another device's upload, stored at the stand-in under /Drive/. */
    private void createRemoteFile(String drivePath, String content) {
        // Stored without a modification time, unlike the export test's files.
        app.putRemote(USER, "/Drive/" + drivePath, content.getBytes(StandardCharsets.UTF_8));
    }

    private static URI fileStatus(String local, Path file) {
        // The path is URL-encoded, since it holds separators and possibly spaces.
        return URI.create(local + "/file-status?absolutePath=" + java.net.URLEncoder.encode(file.toString(), StandardCharsets.UTF_8));
    }

    private HttpResponse<String> get(URI uri) throws Exception {
        return http.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
    }
}
