/*
 * Signs a signed-in client out through its main window menu, then checks the settings and the disk
 * to see what was cleared and what was kept. Before signing out, it writes a file into the sync
 * folder. It then waits until the cloud's file store holds that file and the v34.oplog file is
 * non-empty, so there is real synced state to drop. It also sets language, last upload time and a
 * backup directory, so that each reset below can be seen. After the click it waits for the login
 * button and for the engine to stop before reading settings, because both happen off the test
 * thread.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitShown;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.click;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.engine.Engine;
import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.standin.FileStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sign-out from the main window's menu, and the rule of what it resets: everything of the
 * account and its sync goes; the files and this computer's id stay.
 */
class SignOutJobTest {

    /**
     * Upper bound for each await in the test; upload, engine stop and screen changes all finish
     * asynchronously.
     */
    private static final Duration WAIT = Duration.ofSeconds(20);

    @Test
    void signOutFromMenuEndsSessionResetsAccountAndSyncStateKeepsFilesAndClientId(@TempDir Path home) throws Exception {
        // Try-with-resources closes client and cloud even when an assertion fails.
        try (ClientAndCloud app = ClientAndCloud.start(home, "otto").startClient()) {
            // The account's identifier, not the user name "otto", is the key the cloud file store
            // is looked up by below.
            String userId = app.accounts().account("otto").identifier;
            Files.writeString(home.resolve("myCloud").resolve("known.txt"), "known");
            // Both conditions must hold before signing out; if the oplog were still empty, the
            // zero-size check at the end would pass without proving anything was dropped.
            await().atMost(WAIT).until(() -> app.cloud.getBean(FileStore.class).get(userId, "/Drive/known.txt") != null
                && Files.size(oplog(home)) > 0);
            SettingsProvider settingsProvider = app.bean(SettingsProvider.class);
            // Read before sign-out so the cloud can be asked about this exact token afterwards.
            String token = settingsProvider.get().getBearerToken();
            // Non-default values (EN, upload time 1234, one backup entry), so the null, 0 and
            // false checks below show a real reset.
            settingsProvider.update(settings -> {
                settings.setUserLanguage(UserLanguage.EN);
                settings.setLastFullySyncedUploadDateTime(1234L);
                settings.setBackupDirectories4(List.of(new BackupDirectory("Docs", home.toString(), "\\Backup\\c\\Docs\\.", false)));
            });

            // Brings the main window forward so its settings icon can be clicked.
            app.bean(ApplicationEventPublisher.class).publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND);
            click(awaitShown("#menuSettingsIcon"));
            // The entry is matched by its English text, which fits the EN language set just above.
            click(awaitText("Sign out"));

            awaitShown("#loginNowButton");
            // A null lookup shows the cloud side ended the session, not just the client.
            assertNull(app.accounts().byToken(token), "the stand-in's logout ended the token");
            // Settings are read only once the engine has reached STOPPED, so a still-running sync
            // cannot write them again.
            await().atMost(WAIT).until(() -> app.bean(Engine.class).getStatus() == Engine.Status.STOPPED);
            Settings settings = settingsProvider.get();
            assertNull(settings.getUserid());
            assertNull(settings.getBearerToken());
            assertNull(settings.getSyncDirectory());
            assertNull(settings.getUserDetails());
            assertNull(settings.getBackupDirectories4());
            assertNull(settings.getUserLanguage());
            assertEquals(0L, settings.getLastFullySyncedUploadDateTime());
            assertFalse(settings.isFirstStartupDone());
            assertFalse(settings.getBackupSettings().isEnabled());
            // The client id keeps the value the harness started with.
            assertEquals("test-client", settings.getClientid());
            // Files.size throws if the file is missing, so this checks the oplog was emptied, not
            // deleted.
            assertEquals(0, Files.size(oplog(home)), "the known remote state is dropped");
            assertTrue(Files.exists(home.resolve("myCloud").resolve("known.txt")));
            assertFalse(app.bean(MainController.class).getMainStageIsShowing());
        }
    }

    /**
     * Single place for the oplog path, used by the wait before sign-out and the size check after
     * it.
     */
    private static Path oplog(Path home) {
        return ClientAndCloud.appFolder(home).resolve("settings").resolve("v34.oplog");
    }
}
