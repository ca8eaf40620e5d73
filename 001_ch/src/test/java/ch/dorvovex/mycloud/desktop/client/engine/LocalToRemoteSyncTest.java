/*
 * Drives a signed-in client through changes in its sync folder and, after each one, polls the
 * cloud's file store until it shows that change, within Syncing's 30-second deadline. The steps
 * build on each other: a.txt is created, changed, moved into docs, renamed and deleted, so each
 * await relies on the one before having passed. A final large random file is compared byte for
 * byte, and its finished-upload event must carry a transfer identifier.
 */
package ch.dorvovex.mycloud.desktop.client.engine;

import static ch.dorvovex.mycloud.desktop.client.engine.Syncing.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.event.ui.TransferUIEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Changes in the sync folder reach the cloud within seconds (the watcher, not the 10-minute scan). */
class LocalToRemoteSyncTest {

    @Test
    void newChangedFolderMovedRenamedDeletedAndLargeFilesReachTheCloud(@TempDir Path home) throws Exception {
        // Syncing.start returns only after the first idle engine, so the writes below come after
        // the initial sync, and try-with-resources closes the app even when an await fails.
        try (Syncing s = Syncing.start(ClientAndCloud.start(home, "lena"), "lena")) {
            Files.writeString(s.local("a.txt"), "one", StandardCharsets.UTF_8);
            await("a.txt uploaded", () -> s.remote("a.txt") != null);

            Files.createDirectory(s.local("docs"));
            // The trailing slash addresses the folder item rather than a file of that name.
            await("docs created", () -> s.remote("docs/") != null);

            Files.writeString(s.local("a.txt"), "one, changed", StandardCharsets.UTF_8);
            // 12 is the UTF-8 byte length of "one, changed". The item already existed after the
            // first upload, so only the length tells the new content from the old three bytes.
            await("a.txt changed", () -> s.remote("a.txt") != null && s.remote("a.txt").Length == 12);

            Files.move(s.local("a.txt"), s.local("docs/a.txt"));
            // Both conditions must hold in the same poll, so an upload that left the old item
            // behind would keep this waiting until the deadline.
            await("a.txt moved", () -> s.remote("a.txt") == null && s.remote("docs/a.txt") != null);

            Files.move(s.local("docs/a.txt"), s.local("docs/b.txt"));
            await("a.txt renamed", () -> s.remote("docs/a.txt") == null && s.remote("docs/b.txt") != null);
            assertArrayEquals("one, changed".getBytes(StandardCharsets.UTF_8), s.remoteContent("docs/b.txt"));

            Files.delete(s.local("docs/b.txt"));
            await("b.txt deleted", () -> s.remote("docs/b.txt") == null);

            // 17 * 1024 * 1024 + 5 = 17,825,797 bytes, not a whole number of MiB. The fixed seed
            // 11 gives the same content on every run.
            byte[] large = new byte[17 * 1024 * 1024 + 5];
            new Random(11).nextBytes(large);
            Files.write(s.local("large.bin"), large);
            await("large.bin uploaded", () -> s.remote("large.bin") != null);
            // Compares every byte, so a truncated or misordered upload fails here instead of
            // passing on presence alone.
            assertArrayEquals(large, s.remoteContent("large.bin"));
            // A transfer identifier marks the large-file path (init, segments, finalize).
            assertTrue(s.transfers.stream().anyMatch(t -> t.getEventType() == TransferUIEvent.EventType.UPLOAD_FINISHED
                && t.getRelativePath().getName().equals("large.bin") && t.getTransferIdentifier() != null));
        }
    }
}
