/*
 * Registers a second computer, "old-pc", for the user in BackupRegistry with three stored folders,
 * each holding one file. It then drives the Restore and Restore-folder screens on the FX thread.
 * The user's choices go into BackupDirectoryStore as the checkboxes would record them: Photos is
 * continued in place, Music is relocated, and Notes is marked for relocation and then unchecked.
 * After Next, the client must take over the old computer's uid and leave one registry entry with
 * this computer's serial. Photos and Music must be active at their local paths and Notes inactive,
 * and only the chosen folders' files come down.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.SerialNumberService;
import ch.dorvovex.mycloud.desktop.client.engine.Syncing;
import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.restore.RestoreComputerBean;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.BackupFolderBean;
import ch.dorvovex.mycloud.desktop.client.ui.screen.restore.RestoreComputerList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.restore.RestoreController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.restorefolder.RestoreFolderController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.restorefolder.RestoreFolderService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.BackupDirectoryStore;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.ContinueBackupDirectoryStore;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.RelocateBackupDirectoryStore;
import ch.dorvovex.mycloud.standin.BackupRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job: restore. Another computer's backup is stored for the user; "import previous backups" (the
 * Restore screen) lists it, and the Restore-folder screen's Next takes it over with the user's
 * choices: one folder continued in place, one relocated, one left. The started client's user has
 * the BackupClient feature (granted by this test).
 */
class RestoreJobTest {

    @Test
    void theOtherComputersBackupIsListedTakenOverFolderByFolderAndItsFilesComeDown(@TempDir Path home, @TempDir Path disk)
        throws Exception {
        try (CaseInsensitiveFolder ci = CaseInsensitiveFolder.mount(disk)) {
            assumeTrue(ci != null, "needs a case-insensitive folder (mkfs.vfat and fusefat)");
            ClientAndCloud app = ClientAndCloud.start(home, "carl");
            app.accounts().grantFeature("carl", ComputerBackupJobTest.BACKUP);
            try (Syncing syncing = Syncing.start(app, "carl")) {
                ComputerBackupJobTest.Backups backups = new ComputerBackupJobTest.Backups(app, syncing.userId);
                backups.awaitRegisteredWithFeature();
                // This computer's uid is kept so its disappearance from the registry can be
                // checked after the takeover.
                String ownUid = app.bean(SettingsProvider.class).get().getClientRegistrationSettings2().getUid();

                BackupRegistry registry = app.cloud.getBean(BackupRegistry.class);
                // The returned uid of the old computer goes into every storage path below and is
                // the uid the takeover is awaited on.
                String old = registry.register(syncing.userId, null, "old-pc", "old-serial", null, "olduser");
                Path photos = ci.root.resolve("Photos");
                // Photos' local path lies on the mount but is not created here; Music's lies
                // outside it under /gone; the suffixes 1, 2 and 3 keep the storage paths apart.
                String photosPath = storedFolder(syncing, old, "Photos", photos.toString(), 1, "p.txt", "photo");
                String musicPath = storedFolder(syncing, old, "Music", "/gone/Music", 2, "m.txt", "song");
                String notesPath = storedFolder(syncing, old, "Notes", ci.root.resolve("Notes").toString(), 3, "n.txt", "note");

                RestoreController restore = app.bean(RestoreController.class);
                // fx needs a result, so actions that return nothing hand back null.
                fx(() -> {
                    restore.init(false, List.of(), Map.of());
                    return null;
                });
                // A copy is taken so later changes to the screen's list cannot affect the
                // assertions.
                List<RestoreComputerBean> listed = List.copyOf(app.bean(RestoreComputerList.class).listProperty());
                // Only the other computer is offered, not this one.
                assertEquals(List.of("old-pc"), listed.stream().map(b -> b.getComputerNameProperty().get()).collect(Collectors.toList()));
                fx(() -> {
                    restore.onComputerIconClicked(listed.get(0));
                    return null;
                });

                // The choices as the Restore-folder screen's checkboxes record them; Notes is left.
                // Relocated into a chosen folder (the chooser gives an existing one), under the folder's name.
                Path newMusic = Files.createDirectories(ci.root.resolve("Here")).resolve("Music");
                // Entries are added straight to the store the screens share, in place of clicks on
                // the Restore-folder screen.
                BackupDirectoryStore choices = app.bean(BackupDirectoryStore.class);
                choices.getContinueBackupDirectoryStoreList().add(new ContinueBackupDirectoryStore(photosPath, true));
                // The arguments are the storage path, old local path, new local path, folder name
                // and a checked flag.
                choices.getRelocateBackupDirectoryStoreList().add(
                    new RelocateBackupDirectoryStore(musicPath, "/gone/Music", newMusic.toString(), "Music", true));
                // Notes was first chosen for relocation, then unchecked on the Restore-folder screen.
                choices.getRelocateBackupDirectoryStoreList().add(new RelocateBackupDirectoryStore(notesPath,
                    ci.root.resolve("Notes").toString(), newMusic.resolveSibling("Notes").toString(), "Notes", true));
                RestoreFolderController restoreFolder = app.bean(RestoreFolderController.class);
                fx(() -> {
                    restoreFolder.init(false, List.of(), Map.of());
                    // The click with an unchecked bean is what moves Notes out of relocation. The
                    // assertion further down shows that it ends up as a continued entry marked
                    // inactive.
                    restoreFolder.onFolderCheckboxClicked(new BackupFolderBean(false, notesPath, "Notes"));
                    // Next is triggered without an event, since the handler is called directly.
                    restoreFolder.nextScreen(null);
                    return null;
                });

                // The takeover counts as done once the stored registration uid is the old
                // computer's.
                Syncing.await("taken over", () -> old.equals(
                    app.bean(SettingsProvider.class).get().getClientRegistrationSettings2().getUid()));
                List<ContinueBackupDirectoryStore> continued =
                    app.bean(RestoreFolderService.class).getPartlyTakeoverBackupDTO().getContinueBackupDirectoryStoreList();
                // Photos is continued as active and Notes as inactive; Music, being relocated, is
                // not in this list.
                assertEquals(Map.of(photosPath, true, notesPath, false),
                    continued.stream().collect(Collectors.toMap(ContinueBackupDirectoryStore::getPath, ContinueBackupDirectoryStore::isActive)));

                List<Map<String, Object>> clients = backups.clients();
                assertEquals(1, clients.size(), "this computer's own entry is folded into the one taken over");
                assertEquals(app.bean(SerialNumberService.class).getSerialNumber(), clients.get(0).get("serialNumber"));
                assertFalse(clients.toString().contains(ownUid + "\""), clients::toString);
                Map<String, Map<String, Object>> remote = backups.clientFolders().stream()
                    .collect(Collectors.toMap(f -> f.get("path").toString(), f -> f));
                assertEquals(true, remote.get(photosPath).get("active"));
                // Continued in place, so the local path is the one stored for the old computer.
                assertEquals(photos.toString(), remote.get(photosPath).get("localClientPath"));
                assertEquals(true, remote.get(musicPath).get("active"));
                // Relocated, so the local path is the newly chosen folder.
                assertEquals(newMusic.toString(), remote.get(musicPath).get("localClientPath"));
                assertEquals(false, remote.get(notesPath).get("active"));

                // Notes stays in local settings at its old path but stopped, while the other two
                // run at their current paths.
                Map<String, Boolean> stoppedLocally = backups.local().stream()
                    .collect(Collectors.toMap(BackupDirectory::getPath, BackupDirectory::isStopped));
                assertEquals(Map.of(photos.toString(), false, newMusic.toString(), false,
                    ci.root.resolve("Notes").toString(), true), stoppedLocally);

                // Downloads land in Photos' original place and in the relocated Music folder.
                Syncing.await("files down", () -> Syncing.readOrEmpty(photos.resolve("p.txt")).equals("photo")
                    && Syncing.readOrEmpty(newMusic.resolve("m.txt")).equals("song"));
                // Notes was left, so its file is not downloaded.
                assertFalse(Files.exists(ci.root.resolve("Notes").resolve("n.txt")));
                assertTrue(Files.isDirectory(photos));
            }
        }
    }

    /** A folder of computer uid with one file, as that computer's backup left it at the stand-in. */
    private static String storedFolder(Syncing syncing, String uid, String name, String localPath, int n, String file,
                                       String content) {
        // For uid u7, name "Music" and n 2, for example, this gives "/Backup/u7/olduser/Music_2/";
        // "olduser" is the user name given when the old computer was registered.
        String path = "/Backup/" + uid + "/olduser/" + name + "_" + n + "/";
        // The folder is recorded in the registry first, and only then is its file put under the
        // storage path.
        syncing.app.cloud.getBean(BackupRegistry.class).addFolder(syncing.userId, uid, name, localPath, path);
        syncing.app.putRemote(syncing.userName, path + file, content.getBytes(StandardCharsets.UTF_8));
        return path;
    }
}
