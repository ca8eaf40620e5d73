/*
 * Runs the first start for user "eva" with no sync folder set and two folders already in her
 * cloud. The test clicks Next, reads both folders with their sizes from the tree, unticks one,
 * applies, and presses Start on the Enjoy screen. It then checks that the main window shows, that
 * the settings hold the exclusion, that only the kept folder is downloaded into home/myCloud, and
 * that first start-up is marked done.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.existingfolder;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitShown;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.click;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExistingFoldersJobTest {

    private static final Duration WAIT = Duration.ofSeconds(20);

    /** Two stored folders listed with sizes; the unticked one is excluded; Enjoy's Start opens the main window and syncs the rest. */
    @Test
    void existingFoldersListedWithSizesUntickedExcludedThenStartSyncs(@TempDir Path home) throws Exception {
        // withoutSyncFolder leaves the client at the first-start screens.
        try (ClientAndCloud app = ClientAndCloud.start(home, "eva").withoutSyncFolder()) {
            // Stored by another computer of the user.
            app.putRemote("eva", "/Drive/Docs/a.txt", new byte[2048]);
            app.putRemote("eva", "/Drive/Music/m.bin", new byte[4096]);
            app.startClient();
            LocalizationService texts = app.bean(LocalizationService.class);
            click(awaitText(texts.getString("next_button")));

            @SuppressWarnings("unchecked")
            TreeView<String> tree = (TreeView<String>) awaitShown("#tree");
            // The children are copied on the JavaFX thread. The root stays null until the tree
            // loads, which gives an empty list, so polling goes on until exactly two folders show.
            List<TreeItem<String>> folders = await().atMost(WAIT)
                .until(() -> fx(() -> tree.getRoot() == null ? List.<TreeItem<String>>of() : List.copyOf(tree.getRoot().getChildren())),
                    items -> items.size() == 2);
            // Label format is name, two spaces, then the size in parentheses: 2048 bytes show as 2
            // KB and 4096 as 4 KB.
            assertEquals(List.of("Docs  (2 KB)", "Music  (4 KB)"), fx(() -> folders.stream().map(TreeItem::getValue).toList()));
            fx(() -> {
                ((CheckBoxTreeItem<String>) folders.get(1)).setSelected(false);
                return null;
            });
            click(awaitShown("#applyButtonAndNextScreen"));

            click(awaitText(texts.getString("enjoy_start_button")));
            MainController main = app.bean(MainController.class);
            await().atMost(WAIT).until(main::getMainStageIsShowing);
            // The Java literal "Music\\." is the stored text Music\. (folder name, backslash,
            // dot).
            assertEquals(List.of("Music\\."), app.bean(SettingsProvider.class).get().getSelectiveSyncSettings().getExcludedDirectories());
            Path sync = home.resolve("myCloud");
            // The presence of Docs/a.txt shows the sync has run, and only then is the absence of
            // Music meaningful.
            await().atMost(WAIT).until(() -> Files.exists(sync.resolve("Docs").resolve("a.txt")));
            assertFalse(Files.exists(sync.resolve("Music")));
            assertTrue(app.bean(SettingsProvider.class).get().isFirstStartupDone());
        }
    }
}
