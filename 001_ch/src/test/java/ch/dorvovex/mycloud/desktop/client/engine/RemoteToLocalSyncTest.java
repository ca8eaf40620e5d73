/*
 * Changes one user's files directly in the cloud's file store, as another computer would, and
 * polls the local sync folder until each change shows there. The steps run in order on the same
 * paths: an empty folder is created, then a file under docs is created, overwritten, renamed and
 * deleted. Last comes a 50 MiB random file, whose downloaded bytes are compared with the stored
 * content.
 */
package ch.dorvovex.mycloud.desktop.client.engine;

import static ch.dorvovex.mycloud.desktop.client.engine.Syncing.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.event.ui.TransferUIEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What another computer changes at the cloud reaches the sync folder after the WebSocket push. */
class RemoteToLocalSyncTest {

    @Test
    void createdChangedRenamedDeletedAndLargeFilesReachTheFolder(@TempDir Path home) throws Exception {
        try (Syncing s = Syncing.start(ClientAndCloud.start(home, "mia"), "mia")) {
            // The folder has no files, so it reaches the sync folder only if folder creation is
            // synced in its own right and not just as the parent of a download.
            s.cloudFiles.mkdir(s.userId, "/Drive/empty/", System.currentTimeMillis());
            await("empty folder created", () -> Files.isDirectory(s.local("empty")));

            s.putRemote("docs/r.txt", "from elsewhere".getBytes(StandardCharsets.UTF_8));
            await("r.txt downloaded", () -> Files.exists(s.local("docs/r.txt")));

            s.putRemote("docs/r.txt", "changed elsewhere".getBytes(StandardCharsets.UTF_8));
            // readOrEmpty gives "" while the file is missing or being rewritten, so the poll keeps
            // waiting instead of failing on a passing IOException.
            await("r.txt changed", () -> Syncing.readOrEmpty(s.local("docs/r.txt")).equals("changed elsewhere"));

            s.cloudFiles.move(s.userId, "/Drive/docs/r.txt", "/Drive/docs/renamed.txt");
            await("r.txt renamed", () -> !Files.exists(s.local("docs/r.txt")) && Files.exists(s.local("docs/renamed.txt")));

            s.cloudFiles.delete(s.userId, "/Drive/docs/renamed.txt");
            await("renamed.txt deleted", () -> !Files.exists(s.local("docs/renamed.txt")));

            // 50 * 1024 * 1024 + 7 = 52,428,807 bytes, with seed 5 so the content is the same on
            // every run.
            byte[] large = new byte[50 * 1024 * 1024 + 7];
            new Random(5).nextBytes(large);
            s.putRemote("large.bin", large);
            // The length must match as well, so the comparison below never runs on a file that
            // exists but is still short.
            await("large.bin downloaded", () -> Files.exists(s.local("large.bin")) && s.local("large.bin").toFile().length() == large.length);
            // Files.mismatch returns -1 only when both files have the same size and the same
            // bytes.
            assertEquals(-1, Files.mismatch(s.local("large.bin"), s.cloudFiles.content(s.userId, "/Drive/large.bin")));
            // The temporary file's name as transfer identifier marks the segmented (partial) download.
            assertTrue(s.transfers.stream().anyMatch(t -> t.getEventType() == TransferUIEvent.EventType.DOWNLOAD_FINISHED
                && t.getRelativePath().getName().equals("large.bin") && t.getTransferIdentifier() != null));
        }
    }
}
