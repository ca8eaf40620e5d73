package ch.dorvovex.mycloud.desktop.client.engine;

import static ch.dorvovex.mycloud.desktop.client.engine.Syncing.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.selectivesync.SelectiveSyncService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 5: excluding a folder (as Settings' myCloud-folder tab applies it) removes the local copy and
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
            selectiveSync.updateExcludedFolders(List.of(s.app.bean(PathFactory.class).fromRemotePath("sel\\.")));
            await("excluded folder removed locally", () -> !Files.exists(s.local("sel")));
            s.awaitIdle();
            assertNotNull(s.remote("sel/s1.txt"));

            s.putRemote("sel/s2.txt", "two".getBytes());
            s.putRemote("keep/k2.txt", "two".getBytes());
            await("keep/k2.txt downloaded", () -> Files.exists(s.local("keep/k2.txt")));
            s.awaitIdle();
            assertFalse(Files.exists(s.local("sel")));

            selectiveSync.updateExcludedFolders(List.of());
            await("included folder back", () -> Files.exists(s.local("sel/s1.txt")) && Files.exists(s.local("sel/s2.txt")));
        }
    }
}
