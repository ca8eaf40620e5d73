/*
 * Checks the rules BackupDirectoryCheckService applies to a candidate folder, given the folders
 * already backed up and the sync folder. The first two tests call validation on plain path values
 * and read the status type. The third starts a signed-in client against the test cloud and adds a
 * real folder through BackupProcessService. It then checks both the refusal and that the cloud's
 * registry stays empty.
 */
package ch.dorvovex.mycloud.desktop.client.directorychecker.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.backup.BackupProcessService;
import ch.dorvovex.mycloud.desktop.client.backup.results.BackupResultStatus;
import ch.dorvovex.mycloud.desktop.client.engine.Syncing;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.standin.BackupRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules a folder must pass before it is backed up. */
class BackupDirectoryCheckServiceTest {

    /**
     * Fixed path values; the first two tests create nothing on disk for them.
     */
    private static final Path SYNC = Path.of("/home/ann/myCloud");
    private static final Path DOCS = Path.of("/home/ann/Docs");

    @Test
    void rootSyncFolderNestedDuplicateAndSpacedFoldersAreRefusedOthersPass() {
        BackupDirectoryCheckService checks = new BackupDirectoryCheckService();
        List<Path> backedUp = List.of(DOCS);

        // Each assertion picks one rule; the other arguments are the same list holding only DOCS,
        // and the same sync folder.
        assertEquals(BackupResultStatus.ROOT_DIRECTORY, checks.validation(Path.of("/"), backedUp, SYNC).getType());
        assertEquals(BackupResultStatus.SYNC_DIRECTORY, checks.validation(SYNC, backedUp, SYNC).getType());
        // A folder inside the sync folder gets the same status as the sync folder itself.
        assertEquals(BackupResultStatus.SYNC_DIRECTORY, checks.validation(SYNC.resolve("a"), backedUp, SYNC).getType());
        // "/home/ann" holds "/home/ann/myCloud", so it would include the sync folder.
        assertEquals(BackupResultStatus.CONTAINS_SYNC_DIRECTORY, checks.validation(Path.of("/home/ann"), backedUp, SYNC).getType());
        assertEquals(BackupResultStatus.SUBDIRECTORY_OF, checks.validation(DOCS.resolve("x"), backedUp, SYNC).getType());
        // The reverse of the case above: the candidate "/home/bob" is a parent of the stored
        // "/home/bob/Docs".
        assertEquals(BackupResultStatus.PARENT_DIRECTORY_OF,
            checks.validation(Path.of("/home/bob"), List.of(Path.of("/home/bob/Docs")), SYNC).getType());
        assertEquals(BackupResultStatus.ALREADY_BACKED_UP, checks.validation(DOCS, backedUp, SYNC).getType());
        // "Old " ends in a space, which alone triggers the whitespace status.
        assertEquals(BackupResultStatus.HAS_WHITESPACES_PREFIX_OR_SUFFIX,
            checks.validation(Path.of("/home/ann/Old "), backedUp, SYNC).getType());
        // "Photos" is not root, not near the sync folder, not near DOCS and has no edge spaces, so
        // every rule passes.
        assertEquals(BackupResultStatus.OK, checks.validation(Path.of("/home/ann/Photos"), backedUp, SYNC).getType());
    }

    /** Folders are compared by name elements: a sibling whose name only starts like a stored or sync folder's is fine. */
    @Test
    void aSiblingWhoseNameStartsWithABackedUpOrTheSyncFolderNamePasses() {
        BackupDirectoryCheckService checks = new BackupDirectoryCheckService();

        // As strings, "/home/ann/Docs" is a prefix of "/home/ann/Docs2/x", but as name elements
        // "Docs2" is not "Docs".
        assertEquals(BackupResultStatus.OK, checks.validation(Path.of("/home/ann/Docs2/x"), List.of(DOCS), SYNC).getType());
        // "/home/bo" is a string prefix of "/home/bob/Docs", yet it is not its parent folder.
        assertEquals(BackupResultStatus.OK, checks.validation(Path.of("/home/bo"), List.of(Path.of("/home/bob/Docs")), SYNC).getType());
        assertEquals(BackupResultStatus.OK, checks.validation(Path.of("/home/ann/myCloudOld/x"), List.of(DOCS), SYNC).getType());
    }

    /** On a case-sensitive disk (ext4 here) the file-system checks refuse any folder, before the service is asked. */
    @Test
    @SuppressWarnings("unchecked")
    void aFolderOnACaseSensitiveDiskIsRefusedByTheFileSystemChecks(@TempDir Path home) throws Exception {
        ClientAndCloud app = ClientAndCloud.start(home, "erik");
        // Granted before syncing starts, so the client holds the backup feature when it first
        // reads its account.
        app.accounts().grantFeature("erik", "Dorvovex::myCloud::Feature::BackupClient");
        try (Syncing syncing = Syncing.start(app, "erik")) {
            SettingsProvider settings = app.bean(SettingsProvider.class);
            // Waits until the client's settings hold a backup folder list, so the add below is not
            // made before it exists.
            Syncing.await("registered", () -> settings.get().getBackupDirectories4() != null);
            Path folder = Files.createDirectories(home.resolve("Docs"));
            Files.createFile(folder.resolve("Probe"));
            // On a case-insensitive disk "PROBE" resolves to the "Probe" just created, so the test
            // is skipped rather than failed.
            assumeFalse(Files.exists(folder.resolve("PROBE")), "needs a case-sensitive disk");

            assertEquals(BackupResultStatus.FAILED_COMMON_CHECKS_ON_FS,
                app.bean(BackupProcessService.class).addBackupDirectory(folder).getType());
            // The refused folder never reaches the cloud: the user's first registered client still
            // lists no backup folders.
            assertEquals(List.of(), ((List<Map<String, Object>>) app.cloud.getBean(BackupRegistry.class).data(syncing.userId)
                .get("clients")).get(0).get("backupFolders"));
        }
    }
}
