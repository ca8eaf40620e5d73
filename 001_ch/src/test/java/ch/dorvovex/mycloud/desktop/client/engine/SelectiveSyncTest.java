/*
 * Tests selective sync by setting exclusions through the client's own services and then watching
 * the sync folder and the stored settings. The first test excludes one of two downloaded folders.
 * Its local copy must go while the cloud keeps it, and later additions to it must not arrive;
 * clearing the exclusion brings both files back. The second test stores two exclusions, one for a
 * folder that never existed, opens Settings on the JavaFX thread, confirms the clean-up button and
 * expects only the existing folder's exclusion to remain.
 */
package ch.dorvovex.mycloud.desktop.client.engine;

import static ch.dorvovex.mycloud.desktop.client.engine.Syncing.await;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.selectivesync.SelectiveSyncService;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.SettingsController;
import javafx.scene.control.Button;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Excluding a folder (as Settings' myCloud-folder tab applies it) removes the local copy and
 * stops its downloads; including it again brings it back. The cloud keeps the folder throughout.
 */
class SelectiveSyncTest {

    @Test
    void excludingRemovesTheLocalCopyAndIncludingBringsItBack(@TempDir Path home) throws Exception {
        try (Syncing s = Syncing.start(ClientAndCloud.start(home, "sven"), "sven")) {
            s.putRemote("sel/s1.txt", "one".getBytes());
            s.putRemote("keep/k1.txt", "one".getBytes());
            await("both folders downloaded", () -> Files.exists(s.local("sel/s1.txt")) && Files.exists(s.local("keep/k1.txt")));

            SelectiveSyncService selectiveSync = s.app.bean(SelectiveSyncService.class);
            // Paths given to fromRemotePath use backslashes and end in "\." for a folder, as
            // "sel\." here. A new list replaces the old exclusions, which the empty list further
            // down relies on to include the folder again.
            selectiveSync.updateExcludedFolders(List.of(s.app.bean(PathFactory.class).fromRemotePath("sel\\.")));
            await("excluded folder removed locally", () -> !Files.exists(s.local("sel")));
            // Waiting for idle lets pending work finish before the cloud is checked, so the
            // removal of the local copy was not passed on as a remote delete.
            s.awaitIdle();
            assertNotNull(s.remote("sel/s1.txt"));

            s.putRemote("sel/s2.txt", "two".getBytes());
            s.putRemote("keep/k2.txt", "two".getBytes());
            await("keep/k2.txt downloaded", () -> Files.exists(s.local("keep/k2.txt")));
            s.awaitIdle();
            assertFalse(Files.exists(s.local("sel")));

            selectiveSync.updateExcludedFolders(List.of());
            // Clearing the exclusions must restore both the file from before the exclusion and the
            // one added while the folder was excluded.
            await("included folder back", () -> Files.exists(s.local("sel/s1.txt")) && Files.exists(s.local("sel/s2.txt")));
        }
    }

    /** Settings' myCloud-folder tab drops an exclusion whose folder is gone everywhere, and keeps its sibling's. */
    @Test
    void confirmingTheCleanUpDropsOnlyTheVanishedExclusion(@TempDir Path home) throws Exception {
        try (Syncing s = Syncing.start(ClientAndCloud.start(home, "vera"), "vera")) {
            s.putRemote("sel/Private/p.txt", "one".getBytes());
            await("downloaded", () -> Files.exists(s.local("sel/Private/p.txt")));
            PathFactory paths = s.app.bean(PathFactory.class);
            s.app.bean(SelectiveSyncService.class).updateExcludedFolders(
                List.of(paths.fromRemotePath("sel\\Private\\."), paths.fromRemotePath("sel\\Old\\.")));
            s.awaitIdle();

            SettingsController settings = s.app.bean(SettingsController.class);
            fx(() -> {
                // All of this runs inside fx on the JavaFX thread. Selecting another tab first
                // makes the later selection of the sync tab a real change, even if that tab was
                // already selected.
                settings.init(false, null, Map.of());
                settings.tabPane.getSelectionModel().select(settings.settingsInformationTab);
                settings.tabPane.getSelectionModel().select(settings.settingsSyncTab);
                return null;
            });
            // The button is found by its localized label, and awaitText waits until it is on
            // screen.
            Button confirm = (Button) awaitText(s.app.bean(LocalizationService.class).getString("selective_sync_dialog_view_update_button_confirm"));
            fx(() -> {
                // fire() acts as a click on the control, so it also runs on the JavaFX thread.
                confirm.fire();
                return null;
            });
            SettingsProvider settingsProvider = s.app.bean(SettingsProvider.class);
            // Exclusions are stored as strings in remote form. Exact list equality also rules out
            // the kept entry being duplicated.
            await("vanished exclusion dropped", () -> settingsProvider.get().getSelectiveSyncSettings().getExcludedDirectories()
                .equals(List.of("sel\\Private\\.")));
        }
    }
}
