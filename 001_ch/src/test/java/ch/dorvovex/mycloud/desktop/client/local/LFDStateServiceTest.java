/*
 * Plants an unfinished large-file download record with a start time eight days back, a temporary
 * file for it and a user file of the same name in the sync folder, then calls LFDStateService.init
 * directly. init must remove the temporary file and the record but leave the user's file alone.
 */
package ch.dorvovex.mycloud.desktop.client.local;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.engine.Syncing;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A large-file download left unfinished for over a week is dropped at start with its temporary file. */
class LFDStateServiceTest {

    @Test
    void aWeekOldDownloadLosesItsTemporaryFileAndNothingInTheSyncFolder(@TempDir Path home) throws Exception {
        try (Syncing s = Syncing.start(ClientAndCloud.start(home, "xena"), "xena")) {
            // The engine is stopped first, so the client's threads do not act on the planted state
            // while the test builds it and calls init itself.
            s.stopEngine();
            FileStore store = s.app.bean(FileStoreFactory.class).getSyncFileStore();
            LFDStateService lfdStates = s.app.bean(LFDStateService.class);
            // 60L << 20 is 62,914,560 bytes (60 MiB). "a1b2c3" is the record's key and also the
            // name of the temporary file below.
            lfdStates.add("a1b2c3", new FileMetaInfo(store, s.userId, s.app.bean(PathFactory.class).fromRemotePath("big.bin"),
                60L << 20, 1_000_000L));
            // 8 days is 691,200,000 ms, which puts the start more than a week back.
            long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
            // The start time is set back in the stored settings for every download state, which
            // after the add is just the one above.
            s.app.bean(SettingsProvider.class).update(settings -> settings.getLFDStateSettings2().getLFDDownloadStates()
                .values().forEach(state -> state.setStarted(eightDaysAgo)));
            Path temporary = store.getTempDirectoryAbsolutePath().asJavaPath().resolve("a1b2c3");
            Files.write(temporary, new byte[10]);
            // A file of the same name in the sync folder checks that the clean-up deletes only
            // inside the temporary directory.
            Files.writeString(s.local("a1b2c3"), "a user's file of the same name");

            lfdStates.init();

            assertFalse(Files.exists(temporary));
            assertTrue(Files.exists(s.local("a1b2c3")));
            assertTrue(s.app.bean(SettingsProvider.class).get().getLFDStateSettings2().getLFDDownloadStates().isEmpty());
        }
    }
}
