package ch.dorvovex.mycloud.desktop.client.ui.screen.main.note;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.click;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.standin.CloudStandinApp;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The update check behind the newUpdateFlowEnabled feature, granted here only by the test's
 * own in-process call. The descriptor is read through the install4j stand-in from the URL the
 * launcher would compile in (-Dsys.updatesUrl); the check runs as its 30-minute schedule runs it.
 * Then the project's own rule for the note.
 */
class UpdateCheckJobTest {

    private static final Duration WAIT = Duration.ofSeconds(20);
    /**
     * The feature name the account is granted; the update check runs only for accounts holding it.
     */
    private static final String FEATURE = "Dorvovex::myCloud::Feature::newUpdateFlowEnabled";

    @AfterEach
    void cleanUp() {
        System.clearProperty("sys.updatesUrl");
        System.clearProperty("cloud.update.version");
    }

    @Test
    void newerVersionFromCloudRaisesNoteWhoseUpdateReachesTheLauncher(@TempDir Path home) throws Exception {
        // The version the cloud offers. It is set before the cloud starts, so it is in place when
        // the cloud comes up.
        System.setProperty("cloud.update.version", "1.0.1");
        try (ClientAndCloud app = ClientAndCloud.start(home, "una")) {
            // The URL depends on the running cloud's base URL, so it can only be set after start
            // and before the client starts.
            System.setProperty("sys.updatesUrl", CloudStandinApp.baseUrl(app.cloud) + "/updates/updates.xml");
            // Granted before startClient, so the client's first read of the edition already has
            // the feature.
            app.accounts().grantFeature("una", FEATURE);
            app.startClient();
            MainController mainController = ready(app);

            // Runs the check directly instead of waiting for its 30-minute schedule.
            ReflectionTestUtils.invokeMethod(mainController, "checkForInstallUpdate");
            await().atMost(WAIT).until(() -> releaseNotes(app).equals(List.of("Version 1.0.1 is ready to install.")));

            List<LogRecord> launches = new CopyOnWriteArrayList<>();
            // The launcher call is observed through its logger. The handler is removed in finally
            // so it does not outlive this test.
            Logger launcher = Logger.getLogger("com.install4j.api.launcher.ApplicationLauncher");
            Handler handler = recordingInto(launches);
            launcher.addHandler(handler);
            try {
                app.bean(ApplicationEventPublisher.class).publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND);
                await().atMost(WAIT).until(mainController::getMainStageIsShowing);
                fx(() -> {
                    mainController.mainTabPane.getSelectionModel().select(mainController.notesTab);
                    return null;
                });
                click(awaitText("Update now"));
                await().atMost(WAIT).until(() -> !launches.isEmpty());
                // The launch's first log parameter is this identifier.
                assertEquals("UpdOnDemand17", launches.get(0).getParameters()[0]);
            } finally {
                launcher.removeHandler(handler);
            }
        }
    }

    /**
     * Rule: only the descriptor's first entry counts, only a version above this build's (1.0.0)
     * makes a note, one note is kept and a newer release replaces it; without the feature nothing
     * is shown.
     */
    @Test
    void noteOnlyForNewerFirstEntryOneAtATimeAndOnlyWithTheFeature(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home, "udo")) {
            Path descriptor = home.resolve("updates.xml");
            // A local file that check rewrites before each run.
            System.setProperty("sys.updatesUrl", descriptor.toUri().toString());
            app.startClient();
            MainController mainController = ready(app);
            // The feature flag is static and sticky; a client of an earlier test may have set it.
            ReflectionTestUtils.setField(MainController.class, "isFeatureNewUpdateFlowEnabled", false);

            // 2.0.0 is above this build, but without the feature it makes no note.
            check(mainController, descriptor, "2.0.0");
            assertEquals(List.of(), releaseNotes(app), "no note without the feature");

            app.accounts().grantFeature("udo", FEATURE);
            // The edition is read again as when Settings opens (the push's check waits at random).
            app.bean(ApplicationLifeCycleManager.class).checkBackupFeatureNow();
            // An equal version makes no note. With 0.9.9 first, the 2.0.0 behind it is not looked
            // at.
            check(mainController, descriptor, "1.0.0");
            check(mainController, descriptor, "0.9.9", "2.0.0");
            assertEquals(List.of(), releaseNotes(app));

            // Checking 1.0.1 twice leaves one note. The later 1.1.0 replaces it rather than adding
            // a second.
            check(mainController, descriptor, "1.0.1", "0.1");
            check(mainController, descriptor, "1.0.1");
            await().atMost(WAIT).until(() -> releaseNotes(app).equals(List.of("Version 1.0.1 is ready to install.")));
            check(mainController, descriptor, "1.1.0");
            await().atMost(WAIT).until(() -> releaseNotes(app).equals(List.of("Version 1.1.0 is ready to install.")));
        }
    }

    /**
     * The check depends on both the controller's setup and the edition list, so each test waits
     * for both first.
     */
    private static MainController ready(ClientAndCloud app) {
        MainController mainController = app.bean(MainController.class);
        await().atMost(WAIT).until(() -> mainController.alreadyInitialized
            && app.bean(EditionChecker.class).getEditionList().isPresent());
        return mainController;
    }

    /** Writes the descriptor with these entries and runs the scheduled check once. */
    private static void check(MainController mainController, Path descriptor, String... versions) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<updateDescriptor baseUrl=\"\">\n");
        for (String version : versions) {
            xml.append("  <entry newVersion=\"").append(version).append("\" fileName=\"\" fileSize=\"0\"/>\n");
        }
        Files.writeString(descriptor, xml.append("</updateDescriptor>\n"));
        ReflectionTestUtils.invokeMethod(mainController, "checkForInstallUpdate");
        // An empty FX call returns only after FX work queued before it.
        fx(() -> null); // the note is added on the JavaFX thread
    }

    /**
     * Only the new-release note counts here; the list is read on the FX thread, where it is
     * updated.
     */
    private static List<String> releaseNotes(ClientAndCloud app) throws Exception {
        return fx(() -> app.bean(NotesList.class).listProperty().stream()
            .filter(note -> NotesList.NEW_RELEASE_AVAILABLE_UID.equals(note.getUUID()))
            .map(note -> note.detailsTextProperty().get())
            .toList());
    }

    private static Handler recordingInto(List<LogRecord> records) {
        // Records every log record; flush and close have nothing to release.
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }
}
