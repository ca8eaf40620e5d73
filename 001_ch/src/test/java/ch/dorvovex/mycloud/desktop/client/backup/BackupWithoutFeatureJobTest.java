/*
 * Grants the backup feature, adds one folder on a case-insensitive mount and waits until that
 * folder runs. It then revokes the feature and runs the edition check directly. After that, the
 * stored backup setting must be disabled, the folder inactive in the registry and stopped in local
 * settings, and the Settings window without its backup tab. The folder itself must still exist on
 * disk. Without a case-insensitive mount the test is skipped.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.backup.results.BackupResultStatus;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.engine.Syncing;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.SettingsController;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job: without the BackupClient feature. A folder runs while the feature is granted (by this
 * test); once the stand-in no longer grants it, the edition check (as opening Settings or the
 * edition push runs it) stops the running folder at the service (update-status) and the
 * Settings window has no backup tab.
 */
class BackupWithoutFeatureJobTest {

    @Test
    void withoutTheFeatureRunningBackupsStopAndTheTabIsHidden(@TempDir Path home, @TempDir Path disk) throws Exception {
        try (CaseInsensitiveFolder ci = CaseInsensitiveFolder.mount(disk)) {
            // mount returns null when the tools or FUSE are missing, which turns the run into a
            // skip instead of a failure.
            assumeTrue(ci != null, "needs a case-insensitive folder (mkfs.vfat and fusefat)");
            ClientAndCloud app = ClientAndCloud.start(home, "dora");
            app.accounts().grantFeature("dora", ComputerBackupJobTest.BACKUP);
            try (Syncing syncing = Syncing.start(app, "dora")) {
                ComputerBackupJobTest.Backups backups = new ComputerBackupJobTest.Backups(app, syncing.userId);
                // Waits until the edition check has seen the feature and registration has stored a
                // uid, before any folder is added.
                backups.awaitRegisteredWithFeature();
                Path docs = Files.createDirectories(ci.root.resolve("Docs"));
                assertEquals(BackupResultStatus.OK, app.bean(BackupProcessService.class).addBackupDirectory(docs).getType());
                // Waits until the local list holds docs as not stopped, that is, running.
                backups.awaitLocal(docs, false);

                app.accounts().revokeFeature("dora", ComputerBackupJobTest.BACKUP);
                // The disabled setting is asserted right after this call, while the stop in the
                // registry and in local settings is awaited, because those happen in the
                // background.
                app.bean(EditionChecker.class).checkBackupFeatureNow();

                assertFalse(app.bean(SettingsProvider.class).get().getBackupSettings().isEnabled());
                backups.awaitFolder(false);
                backups.awaitLocal(docs, true);

                SettingsController settings = app.bean(SettingsController.class);
                // Both init and the tab lookup run on the FX thread through fx, which hands back
                // the lambda's result.
                boolean backupTabShown = fx(() -> {
                    settings.init(false, List.of(), Map.of());
                    return settings.tabPane.getTabs().contains(settings.settingsBackupTab);
                });
                assertFalse(backupTabShown);
                // Stopping changes only the registry and the settings; the local folder stays.
                assertTrue(Files.isDirectory(docs), "stopping leaves the folder");
            }
        }
    }
}
