/*
 * Takes one folder through the backup tab's service calls on a case-insensitive mount: add,
 * change, stop, continue, relocate, vanish and remove. Each step is checked in BackupRegistry's
 * entry for this computer, in the client's local settings, and through content stored in
 * FileStore. Uploads and registry updates happen in the background, so every check is a
 * Syncing.await poll. Backups bundles these lookups and waits, and the other backup job tests
 * reuse it together with BACKUP.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.backup.results.BackupResultStatus;
import ch.dorvovex.mycloud.desktop.client.engine.Syncing;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoresBackgroundValidator;
import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.HostNameAndUserUtils;
import ch.dorvovex.mycloud.standin.BackupRegistry;
import ch.dorvovex.mycloud.standin.FileStore;
import ch.dorvovex.mycloud.standin.Item;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job: computer backup from Settings' backup tab, through the calls the tab makes
 * (BackupProcessService), on a started client whose user has the BackupClient feature (granted by
 * this test). The folder lies on a case-insensitive file system, as the folder checks demand.
 */
class ComputerBackupJobTest {

    /**
     * Package-visible so the other job tests grant the same feature key.
     */
    static final String BACKUP = "Dorvovex::myCloud::Feature::BackupClient";

    @Test
    void aFolderGoesUpFollowsChangesStopsContinuesIsRelocatedStoppedWhenMissingAndRemoved(@TempDir Path home, @TempDir Path disk)
        throws Exception {
        try (CaseInsensitiveFolder ci = CaseInsensitiveFolder.mount(disk)) {
            assumeTrue(ci != null, "needs a case-insensitive folder (mkfs.vfat and fusefat)");
            ClientAndCloud app = ClientAndCloud.start(home, "bob");
            app.accounts().grantFeature("bob", BACKUP);
            try (Syncing syncing = Syncing.start(app, "bob")) {
                Backups backups = new Backups(app, syncing.userId);
                backups.awaitRegisteredWithFeature();
                BackupProcessService service = app.bean(BackupProcessService.class);
                Path docs = Files.createDirectories(ci.root.resolve("Docs"));
                // Written before the folder is added, so the first upload already includes it.
                Files.writeString(docs.resolve("a.txt"), "one");

                assertEquals(BackupResultStatus.OK, service.addBackupDirectory(docs).getType());
                // The returned folder's "path" is the storage path under which all later file
                // checks look.
                String path = backups.awaitFolder(true).get("path").toString();
                String uid = app.bean(SettingsProvider.class).get().getClientRegistrationSettings2().getUid();
                String user = app.bean(HostNameAndUserUtils.class).getUserName();
                // With uid u1 and user bob, for example, this matches "/Backup/u1/bob/Docs_1/";
                // the digits after the underscore may be any number.
                assertTrue(path.matches("/Backup/" + uid + "/" + user + "/Docs_\\d+/"), path);
                backups.awaitContent(path + "a.txt", "one");

                // FAT keeps file times to 2 s, so the wait keeps the rewrite from carrying the
                // same time as the file the client already uploaded.
                CaseInsensitiveFolder.settle();
                Files.writeString(docs.resolve("a.txt"), "second version");
                backups.awaitContent(path + "a.txt", "second version");

                // A stop shows in two places: the registry entry turns inactive and the local
                // entry is marked stopped.
                assertEquals(BackupResultStatus.OK, service.stopBackup(docs).getType());
                backups.awaitFolder(false);
                backups.awaitLocal(docs, true);
                CaseInsensitiveFolder.settle();
                // A file written while the folder is stopped must still go up once it continues.
                Files.writeString(docs.resolve("b.txt"), "while stopped");
                assertEquals(BackupResultStatus.OK, service.continueBackup(docs).getType());
                backups.awaitFolder(true);
                backups.awaitContent(path + "b.txt", "while stopped");

                Path moved = ci.root.resolve("Moved").resolve("Docs");
                assertEquals(BackupResultStatus.OK, service.relocateDirectory(docs, moved).getType());
                // Relocation changes the registry's localClientPath and the local list, but the
                // storage path stays the same, so c.txt is then looked for under the old path.
                Syncing.await("relocated", () -> moved.toString().equals(backups.folder().get("localClientPath"))
                    && backups.local().stream().anyMatch(d -> d.getPath().equals(moved.toString())));
                CaseInsensitiveFolder.settle();
                Files.writeString(moved.resolve("c.txt"), "moved");
                backups.awaitContent(path + "c.txt", "moved");

                // A missing folder: the folder check (every 5 s) stops it with its warning.
                Files.move(moved, ci.root.resolve("Gone"));
                // The validator is called on each poll instead of waiting for its own schedule; an
                // "active" of false in the registry shows the stop.
                Syncing.await("stopped as missing", () -> {
                    app.bean(FileStoresBackgroundValidator.class).check();
                    return Boolean.FALSE.equals(backups.folder().get("active"));
                });

                // Removal goes by the moved path, the one local settings hold, even though the
                // folder now lies at Gone.
                service.removeBackupDirectory(moved);
                Syncing.await("removed", () -> backups.clientFolders().isEmpty() && backups.local().isEmpty());
                // The stored copy of the first file must still be there after removal.
                assertNotNull(backups.files.get(syncing.userId, path + "a.txt"), "removing keeps the stored files");
            }
        }
    }

    /** The user's backup folders as the stand-in and the client's settings hold them. */
    static final class Backups {
        final ClientAndCloud app;
        final String userId;
        /**
         * FileStore of the cloud context, read for stored items and their content.
         */
        final FileStore files;

        Backups(ClientAndCloud app, String userId) {
            this.app = app;
            this.userId = userId;
            this.files = app.cloud.getBean(FileStore.class);
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> clients() {
            // Raw registry entries of the user across all computers; the cast matches the
            // registry's untyped data map.
            return (List<Map<String, Object>>) app.cloud.getBean(BackupRegistry.class).data(userId).get("clients");
        }

        /** The folders of this computer's entry (the one of its stored uid). */
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> clientFolders() {
            // The uid is read again on each call, so after a takeover the lookup follows the new
            // uid; if no entry matches, the result is an empty list.
            String uid = app.bean(SettingsProvider.class).get().getClientRegistrationSettings2().getUid();
            return clients().stream().filter(c -> c.get("uid").equals(uid)).findFirst()
                .map(c -> (List<Map<String, Object>>) c.get("backupFolders")).orElse(List.of());
        }

        Map<String, Object> folder() {
            List<Map<String, Object>> folders = clientFolders();
            // Only the first folder is read, and these tests keep one folder per computer here.
            // With no folders it returns an empty map, whose missing "active" makes the waits keep
            // polling instead of failing.
            return folders.isEmpty() ? Map.of() : folders.get(0);
        }

        Map<String, Object> awaitFolder(boolean active) {
            // Comparing from the Boolean side treats a missing "active" key as no match.
            Syncing.await("folder active=" + active, () -> Boolean.valueOf(active).equals(folder().get("active")));
            return folder();
        }

        /** The tab shows only then: the feature seen by the edition check and this computer registered. */
        void awaitRegisteredWithFeature() {
            SettingsProvider settings = app.bean(SettingsProvider.class);
            // The enabled flag shows the feature was seen, the uid shows registration, and a
            // backup-directory list must also be present.
            Syncing.await("registered, feature seen", () -> settings.get().getBackupSettings().isEnabled()
                && settings.get().getClientRegistrationSettings2() != null
                && settings.get().getClientRegistrationSettings2().getUid() != null
                && settings.get().getBackupDirectories4() != null);
        }

        List<BackupDirectory> local() {
            List<BackupDirectory> directories = app.bean(SettingsProvider.class).get().getBackupDirectories4();
            // A null list becomes empty, so callers can stream it right away.
            return directories == null ? List.of() : directories;
        }

        void awaitLocal(Path folder, boolean stopped) {
            // Path and stopped flag must match on the same entry.
            Syncing.await(folder + " stopped=" + stopped, () -> local().stream()
                .anyMatch(d -> d.getPath().equals(folder.toString()) && d.isStopped() == stopped));
        }

        void awaitContent(String storagePath, String content) {
            Syncing.await(storagePath + " = " + content, () -> {
                Item item = files.get(userId, storagePath);
                // A missing item ends the check before its content is read.
                return item != null && content.equals(Syncing.readOrEmpty(files.content(userId, storagePath)));
            });
        }
    }
}
