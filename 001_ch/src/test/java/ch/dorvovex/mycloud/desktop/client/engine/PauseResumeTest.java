/*
 * Covers three ways sync stops and starts again: a pause and resume from the main menu, an
 * automatic stop while the cloud server is gone and a restart when it returns, and a pause when
 * the account runs out of storage. Each test starts its own client and cloud in a fresh temporary
 * home for its own user. It writes a file while sync is stopped and checks in the cloud's file
 * store whether that file was uploaded. Every wait polls through Syncing.await, so a condition
 * that never holds fails at the deadline instead of hanging.
 */
package ch.dorvovex.mycloud.desktop.client.engine;

import static ch.dorvovex.mycloud.desktop.client.engine.Syncing.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.AutoStopStartEngineService;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.unsynced.UnsyncedFileFinder;
import ch.dorvovex.mycloud.standin.CloudStandinApp;
import ch.dorvovex.mycloud.standin.FileStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/** Pause and resume from the main menu, automatically with the cloud's WebSocket, and when out of quota. */
class PauseResumeTest {

    @Test
    void pauseFromTheMenuHoldsChangesUntilResume(@TempDir Path home) throws Exception {
        try (Syncing s = Syncing.start(ClientAndCloud.start(home, "olga"), "olga")) {
            s.pauseFromMenu();
            Files.writeString(s.local("while-paused.txt"), "held");
            // A fixed sleep rather than a poll, because the assertion proves something did not
            // happen. The 1.5 s are the window in which an engine that kept running could have
            // uploaded the file.
            Thread.sleep(1500);
            assertNull(s.remote("while-paused.txt"));

            s.resumeFromMenu();
            await("uploaded after resume", () -> s.remote("while-paused.txt") != null);
        }
    }

    @Test
    void pausesWhenTheCloudsWebSocketGoesAwayAndResumesWhenItIsBack(@TempDir Path home) throws Exception {
        try (Syncing s = Syncing.start(ClientAndCloud.start(home, "pia"), "pia")) {
            String port = CloudStandinApp.baseUrl(s.app.cloud).replaceAll(".*:", "");
            AutoStopStartEngineService autoStopStart = s.app.bean(AutoStopStartEngineService.class);

            // Shuts the cloud down, so the client loses both its server and its WebSocket.
            s.app.cloud.close();
            // The scheduler runs this check every 10 s; calling it here only saves the wait.
            await("auto paused", () -> {
                autoStopStart.checkIfNecessary();
                return s.app.bean(Engine.class).getStatus() == Engine.Status.STOPPED;
            });
            // isPaused needs both the stored flag and a stopped engine, so this state is told
            // apart from a user pause only by the flag staying false.
            assertFalse(s.app.bean(SettingsProvider.class).get().isStatusPaused(), "an automatic pause is not stored");
            Files.writeString(s.local("while-offline.txt"), "held");

            // The new cloud starts on the old port with home's cloud-data directory, and the check
            // below looks up the same userId there. Try-with-resources closes it before the
            // Syncing closes the app.
            try (ConfigurableApplicationContext cloudAgain = CloudStandinApp.start("--cloud.port=" + port,
                "--cloud.data=" + home.resolve("cloud-data"))) {
                // The new context has its own FileStore bean, and s.cloudFiles still belongs to
                // the closed one, so the upload has to be looked up through this one.
                FileStore files = cloudAgain.getBean(FileStore.class);
                await("auto resumed and uploaded", () -> {
                    autoStopStart.checkIfNecessary();
                    return files.get(s.userId, "/Drive/while-offline.txt") != null;
                });
            }
        }
    }

    @Test
    void outOfQuotaPausesSyncWithItsNote(@TempDir Path home) throws Exception {
        try (Syncing s = Syncing.start(ClientAndCloud.start(home, "quinn"), "quinn")) {
            // The limit is 10 bytes, and the text written below, "more than ten bytes", is 19
            // bytes long.
            s.app.accounts().setStorageLimit("quinn", 10);
            Files.writeString(s.local("too-much.txt"), "more than ten bytes");

            // Waits on the pause the user sees, with the flag stored and the engine stopped,
            // unlike the automatic pause above, which keeps the flag false.
            await("paused", s::isPaused);
            assertNull(s.remote("too-much.txt"));
            // The note is matched by its localized text, so the check holds for whatever language
            // the client loaded. notes() joins text, path and details, hence contains rather than
            // equals.
            String storageFull = s.app.bean(LocalizationService.class).getString("notes_out_of_remote_quota");
            await("storage-full note", () -> s.notes().stream().anyMatch(note -> note.contains(storageFull)));
            // The unsynced map is keyed by a path string, matched by its ending so the test does
            // not depend on the absolute form of the sync folder.
            assertTrue(s.app.bean(UnsyncedFileFinder.class).getUnsyncedFiles().entrySet().stream()
                .anyMatch(e -> e.getKey().endsWith("too-much.txt")
                    && e.getValue().getFileFilterResult() == FileFilterResult.OUT_OF_REMOTE_QUOTA));
        }
    }
}
