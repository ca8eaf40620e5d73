/*
 * Builds a two-sided conflict and checks how it is settled. A base version is uploaded and the
 * client is left idle. Syncing is paused, the remote and local copies are changed differently, and
 * syncing resumes. The original name ends with the remote content on both sides, and a conflict
 * copy holds the local content on both sides. A note naming that copy is also expected.
 */
package ch.dorvovex.mycloud.desktop.client.engine;

import static ch.dorvovex.mycloud.desktop.client.engine.Syncing.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A file changed on both sides ends with both versions, one under a conflict name, and a note. */
class ConflictSyncTest {

    @Test
    void bothVersionsAreKeptAndTheConflictIsNoted(@TempDir Path home) throws Exception {
        try (Syncing s = Syncing.start(ClientAndCloud.start(home, "noah"), "noah")) {
            Files.writeString(s.local("c.txt"), "base", StandardCharsets.UTF_8);
            // Waiting for the upload and then for idle makes "base" the state both sides share
            // before they diverge.
            await("c.txt uploaded", () -> s.remote("c.txt") != null);
            s.awaitIdle();

            // While paused, neither change is synced before the other exists, so the client meets
            // both at once on resume.
            s.pauseFromMenu();
            s.putRemote("c.txt", "remote version".getBytes(StandardCharsets.UTF_8));
            // The two versions differ in content and in size: 21 bytes here against 14 for "remote
            // version".
            Files.writeString(s.local("c.txt"), "local version, longer", StandardCharsets.UTF_8);
            s.resumeFromMenu();

            // Copies are looked up by the stem "c" and extension ".txt". The wait ends only once a
            // copy also exists remotely, so the copy has been uploaded too.
            await("conflict copy made and uploaded", () -> s.conflictCopies("c", ".txt").stream()
                .anyMatch(name -> s.remote(name) != null));
            String copy = s.conflictCopies("c", ".txt").get(0);
            // The local edit moves to the copy, while the original name takes the remote version,
            // locally and in the cloud.
            assertEquals("local version, longer", Files.readString(s.local(copy), StandardCharsets.UTF_8));
            assertEquals("remote version", Files.readString(s.local("c.txt"), StandardCharsets.UTF_8));
            assertEquals("remote version", new String(s.remoteContent("c.txt"), StandardCharsets.UTF_8));
            assertEquals("local version, longer", new String(s.remoteContent(copy), StandardCharsets.UTF_8));
            await("conflict note", () -> s.notes().stream().anyMatch(note -> note.contains(copy)));
        }
    }
}
