/*
 * Starts a signed-in client without a sync folder, checks that the screen offers home/myCloud, and
 * accepts it with Next. It then checks that the folder was stored in settings and created on disk.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.syncdirectory;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitShown;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.click;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import javafx.scene.control.Label;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncFolderJobTest {

    /** Signed in without a folder, the screen offers home/myCloud; Next persists it and, with no remote folders, goes to Enjoy. */
    @Test
    void defaultFolderIsOfferedAndNextPersistsIt(@TempDir Path home) throws Exception {
        // withoutSyncFolder leaves the folder unset, so the client opens on the folder screen
        // instead of the main view.
        try (ClientAndCloud app = ClientAndCloud.start(home, "sam").withoutSyncFolder().startClient()) {
            Path defaultFolder = home.resolve("myCloud");
            Label location = (Label) awaitShown("#syncDirectoryLocationText");
            // Contains rather than equals, because the label may hold more than the bare path.
            assertTrue(fx(location::getText).contains(defaultFolder.toString()));

            click(awaitText(app.bean(LocalizationService.class).getString("next_button")));

            // Reaching Enjoy means Next was accepted and no remote-folder step came between.
            awaitShown("#enjoyImage");
            assertEquals(defaultFolder.toString(), app.bean(SettingsProvider.class).get().getSyncDirectory());
            // The folder must exist on disk, not only be recorded in settings.
            assertTrue(Files.isDirectory(defaultFolder));
        }
    }
}
