/*
 * Drives the settings data-export tab end to end against a cloud that ClientAndCloud runs
 * in-process, with a new client, cloud and temp home for each test, closed by try-with-resources.
 * Each test seeds remote backup files or photos, grants the export feature and opens settings. It
 * then starts a run by setting the export folder and calling the same private handler that the
 * folder chooser's callback calls. Results are read by polling DataExportEngine's status and the
 * files that appear under the run's timestamped folder. Every wait is bounded by WAIT, and UI
 * reads go through fx onto the JavaFX thread.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.click;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.ClientAndCloud.HostFileManager;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.dataexport.DataExportEngine.Status;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.ExportFileFailureType;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.ExportType;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.dataexport.failedfiles.ExportFailedFileList;
import ch.dorvovex.mycloud.desktop.client.dataexport.helper.ExportRemoteReaderHelper;
import ch.dorvovex.mycloud.desktop.client.setting.ExportSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.exportincomplete.ExportIncompleteFilesList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.SettingsController;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;
import ch.dorvovex.mycloud.standin.FileStore;
import ch.dorvovex.mycloud.standin.PhotoLibrary;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings' data export tab against the stand-in: the tab, its checks, DataExportService and the
 * engine. The edition feature is granted by the test's own in-process call only. The folder
 * chooser is the host's native dialog; the test does what its callback does with a chosen folder.
 */
class DataExportJobTest {

    /**
     * Feature flag granted to the account so the export tab appears; before the grant the first
     * test asserts the tab is absent from the tab pane.
     */
    private static final String FEATURE = "Dorvovex::myCloud::Feature::dataExportEnabled";
    /**
     * Bound for every await in this class; it has to cover the 50 MiB transfer and the 500-file
     * queue.
     */
    private static final Duration WAIT = Duration.ofSeconds(30);
    /**
     * Remote backup folder every seeded backup file goes under; the run writes it as
     * backups/Docs_1/, so ROOT + "sub/notes.txt" lands at backups/Docs_1/sub/notes.txt.
     */
    private static final String ROOT = "/Backup/0f3c-client/j15user/Docs_1/";
    /** 2023-11-14T22:13:20Z: whole seconds, as the backup metadata carries them. */
    private static final long MTIME = 1_700_000_000_000L;

    /** The tab with the feature only; export all, then photos only, land in <folder>/<yyyyMMdd_HHmmss>/...; View opens the folder. */
    @Test
    void exportAllThenPhotosOnlyIntoChosenFolder(@TempDir Path home) throws Exception {
        // Records every path the client asks the host to open, so the View link can be checked
        // through fileManager.opened.
        HostFileManager fileManager = new HostFileManager();
        try (ClientAndCloud app = ClientAndCloud.startWithHost(home, "ada", fileManager).startClient()) {
            putBackupFile(app, "ada", ROOT + "report.txt", "quarterly report");
            putBackupFile(app, "ada", ROOT + "sub/notes.txt", "notes");
            putPhoto(app, "ada", "beach.jpg", "not really a jpeg");
            // Above the 50 MiB threshold: fetched in ranged segments (206 from the stand-in).
            byte[] video = new byte[(50 << 20) + 7];
            // Fills the bytes with a repeating 0..250 pattern rather than zeros, so the
            // byte-for-byte comparison below catches a segment written at the wrong offset; the
            // extra 7 bytes keep the length off a whole MiB (52,428,807 bytes).
            for (int i = 0; i < video.length; i++) {
                video[i] = (byte) (i % 251);
            }
            putBackupFile(app, "ada", ROOT + "video.bin", video);
            // Opened before the grant, so the first check sees the tab missing.
            SettingsController settings = openSettings(app);
            assertFalse(fx(() -> settings.tabPane.getTabs().contains(settings.settingsExportTab)));

            // openSettings reruns the edition check before init, so the grant reaches the same
            // controller and the tab is added.
            app.accounts().grantFeature("ada", FEATURE);
            openSettings(app);
            assertTrue(fx(() -> settings.tabPane.getTabs().contains(settings.settingsExportTab)));
            // Photos and Backup from the quota: both sizes above 0 enable both buttons.
            await().atMost(WAIT).until(() -> fx(() -> !settings.startDataDownloadButton.isDisabled()
                && !settings.startDataDownloadPhotoButton.isDisabled()));

            Path folder = Files.createDirectories(home.resolve("export"));
            // Returns before the run starts; awaitStatus polls the engine until the run ends.
            chooseFolderAndStart(app, folder, ExportType.Type.ALL);
            awaitStatus(app, Status.COMPLETED);
            DataExportService export = app.bean(DataExportService.class);
            // The service reports the run folder as a string; it must sit directly in the chosen
            // folder.
            Path all = Path.of(export.getLatestExportDirectory());
            assertEquals(folder, all.getParent());
            // yyyyMMdd_HHmmss gives eight digits, an underscore, then six digits.
            assertTrue(all.getFileName().toString().matches("\\d{8}_\\d{6}"), all.toString());
            // Sorted as exported() sorts. The photo gets its timestamp before the extension, so
            // beach.jpg becomes beach_1700000000000.jpg, and the metadata files are written
            // alongside.
            assertEquals(List.of("backups/Docs_1/report.txt", "backups/Docs_1/sub/notes.txt", "backups/Docs_1/video.bin",
                "metadata/albums.json", "metadata/comments.json", "metadata/icloud_mapping.json", "metadata/tag_mapping.json",
                "metadata/timeline.json", "photos_videos/beach_" + MTIME + ".jpg"), exported(all));
            assertEquals("quarterly report", Files.readString(all.resolve("backups/Docs_1/report.txt")));
            // The remote modification time is carried over to the local file.
            assertEquals(MTIME, Files.getLastModifiedTime(all.resolve("backups/Docs_1/report.txt")).toMillis());
            // Compares the whole array, so one misplaced range fails.
            assertTrue(Arrays.equals(video, Files.readAllBytes(all.resolve("backups/Docs_1/video.bin"))));
            assertEquals("not really a jpeg", Files.readString(all.resolve("photos_videos/beach_" + MTIME + ".jpg")));
            assertTrue(Files.readString(all.resolve("metadata/timeline.json")).contains("beach.jpg"));
            // A completed full run is recorded in the export settings, which the View link relies
            // on.
            ExportSettings done = app.bean(SettingsProvider.class).get().getExportSettings();
            assertEquals(all.toString(), done.getLastCompleteExportDirectory());

            // The link only becomes visible once the settings hold a completed run; opening the
            // folder happens asynchronously, so its arrival at the file manager is awaited too.
            await().atMost(WAIT).until(() -> fx(() -> settings.exportAllLastDownloadViewLink.isVisible()));
            click(settings.exportAllLastDownloadViewLink);
            await().atMost(WAIT).until(() -> fileManager.opened.contains(all));

            // A run in a later second gets its own folder.
            await().atMost(WAIT).until(() -> !DataExportEngine.getIsoTimestamp().equals(all.getFileName().toString()));
            chooseFolderAndStart(app, folder, ExportType.Type.PHOTO);
            // Waits for the new folder first; otherwise the COMPLETED status left over from the
            // first run would satisfy awaitStatus at once.
            await().atMost(WAIT).until(() -> !all.toString().equals(export.getLatestExportDirectory()));
            awaitStatus(app, Status.COMPLETED);
            Path photos = Path.of(export.getLatestExportDirectory());
            // A photo-only run writes photos_videos only, with no backups or metadata.
            assertEquals(List.of("photos_videos/beach_" + MTIME + ".jpg"), exported(photos));
            // Photo runs are recorded in their own setting, separate from the last complete
            // export.
            assertEquals(photos.toString(), app.bean(SettingsProvider.class).get().getExportSettings().getLastPhotoExportDirectory());
        }
    }

    /** The tab's pause icon holds the queue and continues it; its cancel icon stops the queue (STOPPED, not COMPLETED); a later export runs in full. */
    @Test
    void pauseContinueAndCancelFromTheTab(@TempDir Path home) throws Exception {
        // No host objects are needed here, so the plain start is used.
        try (ClientAndCloud app = ClientAndCloud.start(home, "bo").startClient()) {
            // Enough files that the queue is still running when pause and cancel are clicked.
            int count = 500;
            for (int i = 0; i < count; i++) {
                putBackupFile(app, "bo", ROOT + "f" + i + ".txt", "file " + i);
            }
            app.accounts().grantFeature("bo", FEATURE);
            SettingsController settings = openSettings(app);
            Path folder = Files.createDirectories(home.resolve("export"));
            DataExportService export = app.bean(DataExportService.class);

            chooseFolderAndStart(app, folder, ExportType.Type.ALL);
            // Waits for the first backup file, so pause hits a queue that has begun.
            awaitBackups(export, n -> n > 0);
            // The same icon pauses and, on the second click below, continues.
            click(settings.exportAllPauseContinueImageBtm);
            awaitStatus(app, Status.PAUSED);
            // Downloads already running finish; no new one starts.
            Thread.sleep(500);
            // Two counts 300 ms apart must match, which fails if a new download started while
            // paused.
            long paused = backups(export);
            Thread.sleep(300);
            assertEquals(paused, backups(export));
            // Below 500 proves the pause came before the queue drained.
            assertTrue(paused < count, "paused after " + paused);
            click(settings.exportAllPauseContinueImageBtm);
            awaitStatus(app, Status.COMPLETED);
            // After continuing, every one of the 500 files is written.
            assertEquals(count, backups(export));

            String first = export.getLatestExportDirectory();
            await().atMost(WAIT).until(() -> !DataExportEngine.getIsoTimestamp().equals(Path.of(first).getFileName().toString()));
            chooseFolderAndStart(app, folder, ExportType.Type.ALL);
            // The new folder is awaited before counting, because backups() would otherwise still
            // count the first run's 500 files.
            await().atMost(WAIT).until(() -> !first.equals(export.getLatestExportDirectory()));
            awaitBackups(export, n -> n > 0);
            // Waits until the cancel icon is shown before clicking it.
            await().atMost(WAIT).until(() -> fx(() -> settings.exportAllCancelRetryImageBtm.isVisible()));
            click(settings.exportAllCancelRetryImageBtm);
            // Not the whole queue downloaded to COMPLETED: the interrupt ends the run as STOPPED.
            DataExportEngine engine = app.bean(DataExportEngine.class);
            // until returns the status that matched; accepting COMPLETED too makes a run that
            // finished before the cancel fail the assertion at once instead of timing out.
            assertEquals(Status.STOPPED, await().atMost(WAIT).until(engine::getStatus, s -> s == Status.STOPPED || s == Status.COMPLETED));
            Thread.sleep(300);
            // Same stability check as after pause: no file is added after the stop.
            long cancelled = backups(export);
            Thread.sleep(300);
            assertEquals(cancelled, backups(export));
            assertTrue(cancelled < count, "cancelled after " + cancelled);

            String second = export.getLatestExportDirectory();
            await().atMost(WAIT).until(() -> !DataExportEngine.getIsoTimestamp().equals(Path.of(second).getFileName().toString()));
            // A third run after the cancel must still complete and write every file, so the cancel
            // leaves the engine able to start again.
            chooseFolderAndStart(app, folder, ExportType.Type.ALL);
            await().atMost(WAIT).until(() -> !second.equals(export.getLatestExportDirectory()));
            awaitStatus(app, Status.COMPLETED);
            assertEquals(count, backups(export));
        }
    }

    /** A file the stand-in lost and one it sends short: after the retry pass the incomplete alert, its tooltip, and its view listing both. */
    @Test
    void lostFileEndsInIncompleteAlertWhoseViewListsIt(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home, "cy").startClient()) {
            putBackupFile(app, "cy", ROOT + "kept.txt", "kept");
            putBackupFile(app, "cy", ROOT + "gone.txt", "gone");
            putBackupFile(app, "cy", ROOT + "short.txt", "cut short");
            // Still listed by the store, but its bytes are gone from the stand-in's disk.
            FileStore files = app.cloud.getBean(FileStore.class);
            // Deletes the stored bytes while the store still lists the file with its length.
            Files.delete(files.content(app.accounts().account("cy").identifier, ROOT + "gone.txt"));
            // Listed with its whole length, but fewer bytes are left to send.
            Files.writeString(files.content(app.accounts().account("cy").identifier, ROOT + "short.txt"), "cut");
            app.accounts().grantFeature("cy", FEATURE);
            SettingsController settings = openSettings(app);

            chooseFolderAndStart(app, Files.createDirectories(home.resolve("export")), ExportType.Type.ALL);
            // Failed files end the run in ALERT rather than COMPLETED.
            awaitStatus(app, Status.ALERT);

            DataExportService export = app.bean(DataExportService.class);
            assertTrue(exported(Path.of(export.getLatestExportDirectory())).contains("backups/Docs_1/kept.txt"));
            assertFalse(exported(Path.of(export.getLatestExportDirectory())).contains("backups/Docs_1/gone.txt"));
            // A file received short is not left in the run folder.
            assertFalse(exported(Path.of(export.getLatestExportDirectory())).contains("backups/Docs_1/short.txt"));
            // Collectors.toMap throws on a duplicate key, so a file entered twice in the error
            // list fails the test here.
            Map<String, ExportFileFailureType.Reason> failed = app.bean(ExportFailedFileList.class).getErrorList().stream()
                .collect(Collectors.toMap(RemoteFileInfo::getRemoteCompleteFilePath, RemoteFileInfo::getFileFailureReason));
            assertEquals(Map.of(ROOT + "gone.txt", ExportFileFailureType.Reason.FILE_NOT_FOUND,
                ROOT + "short.txt", ExportFileFailureType.Reason.NETWORK_ERROR), failed);
            // An incomplete run leaves the last complete download date unset.
            assertNull(app.bean(SettingsProvider.class).get().getExportSettings().getLastCompleteDownloadDate());

            // Looked up by key, so the check holds in whatever language the client runs.
            String incomplete = app.bean(LocalizationService.class).getString("settings_export_last_download_incomplete_error");
            await().atMost(WAIT).until(() -> fx(() -> settings.exportDownloadAlertTooltip.isVisible()
                && incomplete.equals(settings.exportDownloadAlertTooltipValue.getText())));
            // Clicking the alert tooltip opens the incomplete-files list.
            click(settings.exportDownloadAlertTooltip);
            ExportIncompleteFilesList rows = app.bean(ExportIncompleteFilesList.class);
            // Rows carry bare file names without ROOT; sorting makes the comparison independent of
            // failure order.
            await().atMost(WAIT).until(() -> fx(() -> rows.listProperty().stream().map(r -> r.fileNameProperty().get())
                .sorted().toList().equals(List.of("gone.txt", "short.txt"))));
            OnScreen.awaitText("gone.txt");
        }
    }

    /** Photos that no longer fit on the disk end the run in the out-of-space alert, not as completed. */
    @Test
    void aFullDiskEndsThePhotoExportInTheOutOfSpaceAlert(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home, "eve").startClient()) {
            // More than run at once, so the queue is not yet drained (which the status check
            // right after the start takes for the end of the run) when the first one fails.
            for (int i = 0; i < 25; i++) {
                // 25 photos, so the queue is still filled when the first one fails (see the
                // comment above).
                putPhoto(app, "eve", "beach" + i + ".jpg", "not really a jpeg " + i);
            }
            app.accounts().grantFeature("eve", FEATURE);
            SettingsController settings = openSettings(app);
            // A reserve this large leaves no room for any photo in the disk-space checks.
            app.bean(FileUtils.class).setReservedSpace(Long.MAX_VALUE / 4);

            chooseFolderAndStart(app, Files.createDirectories(home.resolve("export")), ExportType.Type.PHOTO);
            awaitStatus(app, Status.ALERT);
            // The photo export has its own alert tooltip, separate from the full export's.
            await().atMost(WAIT).until(() -> fx(() -> settings.exportDownloadPhotoAlertTooltip.isVisible()));
        }
    }

    /** A backup file over 2 GiB is listed with its whole length, the size the export's space checks and segments take. */
    @Test
    void aBackupFileOverTwoGigabytesIsListedWithItsWholeLength(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home, "fay").startClient()) {
            FileStore files = app.cloud.getBean(FileStore.class);
            String id = app.accounts().account("fay").identifier;
            // (2L << 30) + 1 is 2,147,483,649, one more than 2 GiB and above Integer.MAX_VALUE
            // (2,147,483,647), so a length passed through an int would show up wrong.
            long length = (2L << 30) + 1;
            Path image = files.tempDir(id).resolve("disk.img");
            try (RandomAccessFile file = new RandomAccessFile(image.toFile(), "rw")) {
                // Sparse: no disk is used.
                file.setLength(length);
            }
            // Registers the sparse image as a remote backup file under ROOT with MTIME.
            files.putFile(id, ROOT + "disk.img", files.describe(image), MTIME);

            // Lists the remote files as the export does; exactly one entry is expected, carrying
            // the full long length.
            List<RemoteFileInfo> listed = app.bean(ExportRemoteReaderHelper.class).getRemoteFileInfoList();
            assertEquals(List.of(length), listed.stream().map(RemoteFileInfo::getSize).toList());
        }
    }

    /** The checks before a start, in their order: disk space (0 expected, as when the quota fails, passes), writable, online. */
    @Test
    void startIsRefusedWithoutSpaceWritableFolderOrConnection(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home, "dan").startClient()) {
            app.accounts().grantFeature("dan", FEATURE);
            SettingsController settings = openSettings(app);
            LocalizationService texts = app.bean(LocalizationService.class);
            DataExportService export = app.bean(DataExportService.class);
            Path folder = Files.createDirectories(home.resolve("export"));
            // The quota (nothing stored) has been read: both buttons are off.
            await().atMost(WAIT).until(() -> fx(() -> settings.startDataDownloadButton.isDisabled()));

            // An expected size far above any free space makes the first check fail and show a
            // dialog with a cancel button.
            export.setTotalExpectedSize(Long.MAX_VALUE / 4, 0);
            chooseFolderAndStart(app, folder, ExportType.Type.ALL);
            Button cancel = (Button) awaitText(texts.getString("settings_export_cancel_download"));
            // fire runs on the FX thread; fx takes a value-returning lambda, hence the null.
            fx(() -> {
                cancel.fire();
                return null;
            });
            // Cancelling the dialog never starts the engine.
            assertEquals(Status.NOT_INITIALIZED, app.bean(DataExportEngine.class).getStatus());

            // Zero expected bytes passes the space check, so the writable-folder check is reached
            // next.
            export.setTotalExpectedSize(0, 0);
            // This folder was never created, so the writable check refuses it.
            chooseFolderAndStart(app, home.resolve("removed"), ExportType.Type.ALL);
            awaitAlert(settings, texts.getString("settings_export_destination_folder_error"));

            // With the cloud closed, the online check is the one that refuses the start.
            app.cloud.close();
            chooseFolderAndStart(app, folder, ExportType.Type.ALL);
            awaitAlert(settings, texts.getString("add_backup_directory_network_issue_text"));
            // None of the three refusals started the engine.
            assertEquals(Status.NOT_INITIALIZED, app.bean(DataExportEngine.class).getStatus());
        }
    }

    /** Settings as the main window opens it, after the edition check that opening runs. */
    private static SettingsController openSettings(ClientAndCloud app) throws Exception {
        // Runs the edition check at once, so a feature granted just before is in effect when the
        // tab list is built.
        app.bean(ApplicationLifeCycleManager.class).checkBackupFeatureNow();
        SettingsController settings = app.bean(SettingsController.class);
        // init builds the tabs on the FX thread; each call rebuilds them from the current
        // features.
        fx(() -> {
            settings.init(false, null, Map.of());
            return null;
        });
        return settings;
    }

    /** What the folder chooser's callback does with the folder picked (SettingsController.selectDataExportDirectory). */
    private static void chooseFolderAndStart(ClientAndCloud app, Path folder, ExportType.Type type) throws Exception {
        SettingsController settings = app.bean(SettingsController.class);
        // The handler is private, so it is reached by reflection.
        Method start = SettingsController.class.getDeclaredMethod("startDataDownloadOnButtonClick",
            MouseEvent.class, ExportType.Type.class, boolean.class);
        start.setAccessible(true);
        // Not waited for: a check may show a dialog and wait for its answer.
        Platform.runLater(() -> {
            // The export folder is written to settings first, because the handler reads it from
            // there.
            app.bean(SettingsProvider.class).update(s -> s.setExportDirectory(folder.toString()));
            try {
                // Passes null for the mouse event, since no click happened.
                start.invoke(settings, null, type, true);
            } catch (ReflectiveOperationException e) {
                // Thrown on the FX thread, so the test sees it only as a timed-out await.
                throw new IllegalStateException(e);
            }
        });
    }

    private static void awaitAlert(SettingsController settings, String text) {
        // The same tooltip serves several alerts, so the text must match as well as visibility.
        await().atMost(WAIT).until(() -> fx(() -> settings.exportDownloadAlertTooltip.isVisible()
            && text.equals(settings.exportDownloadAlertTooltipValue.getText())));
    }

    private static void awaitStatus(ClientAndCloud app, Status status) {
        DataExportEngine engine = app.bean(DataExportEngine.class);
        // Polls the engine until it reports exactly this status, failing after WAIT.
        await().atMost(WAIT).until(engine::getStatus, s -> s == status);
    }

    private static void awaitBackups(DataExportService export, LongPredicate predicate) {
        // A 5 ms poll catches the first written file before many more follow.
        await().atMost(WAIT).pollInterval(Duration.ofMillis(5)).until(() -> predicate.test(backups(export)));
    }

    /** The backup files the latest run has written so far. */
    private static long backups(DataExportService export) throws Exception {
        // No folder yet means the run has written nothing.
        if (export.getLatestExportDirectory() == null) {
            return 0;
        }
        Path backups = Path.of(export.getLatestExportDirectory()).resolve("backups/Docs_1");
        if (!Files.isDirectory(backups)) {
            return 0;
        }
        try (Stream<Path> s = Files.list(backups)) {
            // Counts regular files directly in backups/Docs_1 only, not those in subfolders.
            return s.filter(Files::isRegularFile).count();
        }
    }

    /** Files below a run's folder as relative paths with '/', the work folder .temp left out. */
    private static List<String> exported(Path run) throws Exception {
        try (Stream<Path> s = Files.walk(run)) {
            // Backslashes become '/' so Windows paths match the expected strings; sorting makes
            // the list order fixed.
            return s.filter(Files::isRegularFile).map(p -> run.relativize(p).toString().replace('\\', '/'))
                .filter(p -> !p.startsWith(".temp")).sorted().toList();
        }
    }

    private static void putBackupFile(ClientAndCloud app, String user, String path, String content) {
        putBackupFile(app, user, path, content.getBytes(StandardCharsets.UTF_8));
    }

    private static void putBackupFile(ClientAndCloud app, String user, String path, byte[] content) {
        // Every backup file gets MTIME as its modification time, which the assertions on names and
        // times rely on.
        app.putRemote(user, path, content, MTIME);
    }

    private static void putPhoto(ClientAndCloud app, String user, String name, String content) {
        FileStore files = app.cloud.getBean(FileStore.class);
        String id = app.accounts().account(user).identifier;
        // receive stores the bytes for the account, and the photo library then registers them
        // under the name with MTIME and an empty list.
        app.cloud.getBean(PhotoLibrary.class).store(id,
            files.receive(id, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))), name, MTIME, List.of());
    }
}
