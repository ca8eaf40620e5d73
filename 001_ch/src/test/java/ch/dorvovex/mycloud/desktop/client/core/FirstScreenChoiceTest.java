package ch.dorvovex.mycloud.desktop.client.core;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.standin.FileStore;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ApplicationLifeCycleManager's choice at start. No user → Welcome, user without folder → sync
 * folder screen and first start → main window in front are asserted by the job tests that start
 * there (WelcomeJobTest, SyncFolderJobTest, ExistingFoldersJobTest); this is the remaining branch.
 */
class FirstScreenChoiceTest {

    @Test
    void onboardedUserStartsWithoutWindowWithWatcherAndEngineRunning(@TempDir Path home) throws Exception {
        // ben is started as an account that is already onboarded, so the choice under test is the
        // branch that shows no window.
        try (ClientAndCloud app = ClientAndCloud.start(home, "ben").startClient()) {
            String userId = app.accounts().account("ben").identifier;
            // The watcher sees the new file and the engine uploads it.
            Files.writeString(home.resolve("myCloud").resolve("note.txt"), "hello");
            await().atMost(Duration.ofSeconds(20))
                .until(() -> app.cloud.getBean(FileStore.class).get(userId, "/Drive/note.txt") != null);

            assertFalse(app.bean(MainController.class).getMainStageIsShowing());
            // Every JavaFX window is checked, not only the main stage, so no other screen can have
            // opened in its place.
            assertFalse(fx(() -> Window.getWindows().stream().anyMatch(Window::isShowing)));
        }
    }
}
