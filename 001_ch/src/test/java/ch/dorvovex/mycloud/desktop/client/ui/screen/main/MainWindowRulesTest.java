/*
 * Shares one client and cloud for user "noa" across three ordered tests. They start in @BeforeAll
 * once two local files of 100 and 250 bytes are synced, and close in @AfterAll. The PER_CLASS
 * lifecycle lets the non-static @BeforeAll keep its state in fields, and order matters. Test 1
 * restores the storage limit and token it changes, test 2 leaves sync resumed, and test 3 adds
 * files to the same Docs folder. Together they check quota figures and bar widths, the status of
 * each path, and the unsynced-file search.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.httpclient.BackgroundHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.os.overlay.FileStatus;
import ch.dorvovex.mycloud.desktop.client.os.overlay.FileStatusService;
import ch.dorvovex.mycloud.desktop.client.os.systemtray.SystemTrayIconService;
import ch.dorvovex.mycloud.desktop.client.os.systemtray.SystemTrayIconState;
import ch.dorvovex.mycloud.desktop.client.quota.QuotaUsageV2DTO;
import ch.dorvovex.mycloud.desktop.client.quota.RealQuotaV2Service;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.unsynced.FilterResultTimestamp;
import ch.dorvovex.mycloud.desktop.client.unsynced.UnsyncedFileFinder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The rules the main window's jobs rest on: quota figures, file status, the unsynced search. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowRulesTest {

    private static final Duration WAIT = Duration.ofSeconds(30);
    private static final String USER = "noa";

    private ClientAndCloud app;
    private Path home;
    private Path sync;

    @BeforeAll
    void start(@TempDir Path home) throws Exception {
        this.home = home;
        app = ClientAndCloud.start(home, USER);
        sync = home.resolve("myCloud");
        // Written before startClient, so the first sync uploads them.
        Files.createDirectories(sync.resolve("Docs"));
        Files.writeString(sync.resolve("Docs/a.txt"), "a".repeat(100));
        Files.writeString(sync.resolve("Docs/b.txt"), "b".repeat(250));
        app.startClient();
        FileStatusService status = app.bean(FileStatusService.class);
        // Both files must be synced before any test runs; quota then counts 100 + 250 = 350 bytes.
        await().atMost(WAIT).until(() -> status.getFileStatus(sync.resolve("Docs/a.txt").toString()) == FileStatus.SYNCED
            && status.getFileStatus(sync.resolve("Docs/b.txt").toString()) == FileStatus.SYNCED);
    }

    @AfterAll
    void stop() {
        app.close();
    }

    /** Used is the stored bytes by area against the account's limit; each area's bar is its share of 210. */
    @Test
    @Order(1)
    void quotaFiguresAreStoredBytesByAreaAgainstLimit() throws Exception {
        RealQuotaV2Service quota = app.bean(RealQuotaV2Service.class);
        // With a limit of 400, the usage is 350 / 400 = 0.875, below full.
        app.accounts().setStorageLimit(USER, 400);
        QuotaUsageV2DTO usage = quota.getUsageV2().response.getQuotaUsageV2DTO();
        assertEquals(350L, usage.getQuotaUsageV2DriveDTO().getTotalBytes());
        assertEquals(0L, usage.getQuotaUsageV2PhotosDTO().getTotalBytes());
        assertEquals(0L, usage.getQuotaUsageV2BackupDTO().getTotalBytes());
        assertEquals(350L, usage.getTotalBytes());
        assertEquals(400L, usage.getStorageLimit());
        assertEquals(0.875, usage.getUsagePercentage());
        assertFalse(usage.isStorageFull());

        MainController main = app.bean(MainController.class);
        // showSettingsMenu touches JavaFX nodes, so it runs on the JavaFX thread.
        fx(() -> {
            main.showSettingsMenu();
            return null;
        });
        // The width is awaited because the menu fills in after it opens. 183.0 fits 210 × 350 /
        // 400 = 183.75 cut down to a whole number; photos and others hold 0 bytes, so their widths
        // are 0.
        await().atMost(WAIT).until(() -> fx(() -> main.quotaMenuSectionGraphFiles.getPrefWidth()), width -> width == 183.0);
        assertEquals(0.0, fx(() -> main.quotaMenuSectionGraphPhotos.getPrefWidth()));
        assertEquals(0.0, fx(() -> main.quotaMenuSectionGraphOthers.getPrefWidth()));

        app.accounts().setStorageLimit(USER, 350);
        // A limit equal to the 350 bytes used already counts as full.
        assertTrue(quota.getUsageV2().response.getQuotaUsageV2DTO().isStorageFull());
        // Raised to 10 × 1024³ bytes, since the same account serves the following tests.
        app.accounts().setStorageLimit(USER, 10L * 1024 * 1024 * 1024);

        // A refused answer gives its connection back: more refusals than the pool holds are all answered.
        BackgroundHttpClientProvider background = app.bean(BackgroundHttpClientProvider.class);
        // With the "refused" token every call gets a 401, here 25 times in a row.
        background.init("refused");
        try {
            for (int i = 0; i < 25; i++) {
                assertEquals(401, quota.getUsageV2().statusCode);
            }
        } finally {
            // The finally restores the stored bearer token even if an assertion fails, so the
            // later tests call with a valid token.
            background.init(app.bean(SettingsProvider.class).get().getBearerToken());
        }
    }

    /** A path's status: the root and a known file synced, a changed or new file unsynced, a filtered one ignored, others skipped. */
    @Test
    @Order(2)
    void fileStatusComesFromKnownStateFiltersAndPlace() throws Exception {
        FileStatusService status = app.bean(FileStatusService.class);
        SystemTrayIconService tray = app.bean(SystemTrayIconService.class);
        ApplicationEventPublisher publisher = app.bean(ApplicationEventPublisher.class);
        Path a = sync.resolve("Docs/a.txt");
        Path c = sync.resolve("Docs/c.txt");
        // The root: synced once nothing is queued or running.
        await().atMost(WAIT).until(() -> status.getFileStatus(sync.toString()) == FileStatus.SYNCED);

        // Pausing first keeps the changes below from syncing before their status is read; the tray
        // state confirms that the pause took effect.
        publisher.publishUserPauseRequest();
        await().atMost(WAIT).until(() -> tray.getSystemTrayIconState() == SystemTrayIconState.PAUSED);
        Files.writeString(a, "changed");
        Files.writeString(c, "new");
        Files.writeString(sync.resolve("Docs/~$lock.docx"), "lock");
        Files.writeString(home.resolve("outside.txt"), "outside");
        // A changed known file and a new file are UNSYNCED, and an Office lock name is IGNORED by
        // the filters. A path outside the sync root and a missing path inside it are both SKIP.
        assertEquals(FileStatus.UNSYNCED, status.getFileStatus(a.toString()));
        assertEquals(FileStatus.UNSYNCED, status.getFileStatus(c.toString()));
        assertEquals(FileStatus.IGNORED, status.getFileStatus(sync.resolve("Docs/~$lock.docx").toString()));
        assertEquals(FileStatus.SKIP, status.getFileStatus(home.resolve("outside.txt").toString()));
        assertEquals(FileStatus.SKIP, status.getFileStatus(sync.resolve("Docs/missing.txt").toString()));

        // Once resumed, the changed file and the new file both become SYNCED.
        publisher.publishUserResumeRequest();
        await().atMost(WAIT).until(() -> status.getFileStatus(a.toString()) == FileStatus.SYNCED
            && status.getFileStatus(c.toString()) == FileStatus.SYNCED);
    }

    /** The search lists what the filters keep local, leaves out Office locks and Finder files, and drops files gone since. */
    @Test
    @Order(3)
    void unsyncedSearchListsFilteredFilesOnly() throws Exception {
        // Of these four names, only x.tmp and mail.eml are expected in the listing.
        for (String name : new String[] {"x.tmp", "mail.eml", "~$y.docx", ".DS_Store"}) {
            Files.writeString(sync.resolve("Docs").resolve(name), name);
        }
        UnsyncedFileFinder finder = app.bean(UnsyncedFileFinder.class);
        finder.search();
        String tmp = sync.resolve("Docs/x.tmp").toString();
        String eml = sync.resolve("Docs/mail.eml").toString();
        // Keys are absolute path strings, and each reason is IGNORED_NAME.
        assertEquals(Set.of(tmp, eml), finder.getUnsyncedFiles().keySet());
        assertTrue(finder.getUnsyncedFiles().values().stream().map(FilterResultTimestamp::getFileFilterResult)
            .allMatch(result -> result == FileFilterResult.IGNORED_NAME));

        Files.delete(Path.of(tmp));
        // No new search runs here, yet the listing already drops the deleted file.
        assertEquals(Set.of(eml), finder.getUnsyncedFiles().keySet());
    }
}
