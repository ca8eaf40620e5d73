/*
 * Calls RemoteWriterService.putFile directly for one path at a time, against an in-process cloud,
 * with the sync engine stopped. Each case checks the return value, the remote content, the
 * recorded known state and any local conflict copies. stopped prepares each client, put wraps a
 * path as a local created event on the sync file store, and known looks up RemoteKnownState. Every
 * test uses its own temporary home and user, closed by try-with-resources.
 */
package ch.dorvovex.mycloud.desktop.client.remote.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.engine.Syncing;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserPauseRequestEvent;
import ch.dorvovex.mycloud.desktop.client.exception.UnauthorizedUserException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.httpclient.DesktopBackendHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.unsynced.UnsyncedFileFinder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * The outcomes of RemoteWriterService.putFile for each status the cloud answers, against the
 * stand-in, with the engine stopped so the calls here are the only ones.
 */
class RemoteWriterServiceStatusTest {

    @Test
    void createOkRecordsTheFileAlreadyExistMakesAConflictCopyOfAFileAndKeepsAFolder(@TempDir Path home) throws Exception {
        // A new file is created remotely, and its remote state is recorded as known.
        try (Syncing s = stopped(home, "uma")) {
            Files.writeString(s.local("new.txt"), "new");
            assertTrue(put(s, "new.txt"));
            assertNotNull(s.remote("new.txt"));
            assertTrue(known(s, "new.txt"));

            // The remote already holds this file, so put still succeeds. The local file is moved
            // into a conflict copy holding "mine", while the remote keeps its content.
            s.putRemote("taken.txt", "from elsewhere".getBytes(StandardCharsets.UTF_8));
            Files.writeString(s.local("taken.txt"), "mine");
            assertTrue(put(s, "taken.txt"));
            assertFalse(Files.exists(s.local("taken.txt")));
            assertEquals(List.of("mine"), contentsOf(s, s.conflictCopies("taken", ".txt")));
            assertEquals("from elsewhere", new String(s.remoteContent("taken.txt"), StandardCharsets.UTF_8));

            // The folder already exists remotely, so the local folder is kept and no known state
            // is recorded for it.
            s.cloudFiles.mkdir(s.userId, "/Drive/shared/", System.currentTimeMillis());
            Files.createDirectory(s.local("shared"));
            assertTrue(put(s, "shared\\."));
            assertTrue(Files.isDirectory(s.local("shared")));
            assertFalse(known(s, "shared\\."));
        }
    }

    @Test
    void modifyOfAVersionChangedElsewhereMakesAConflictCopyAndOfAGoneFileCreatesIt(@TempDir Path home) throws Exception {
        try (Syncing s = stopped(home, "vera")) {
            Files.writeString(s.local("m.txt"), "v1");
            Files.writeString(s.local("gone.txt"), "v1");
            assertTrue(put(s, "m.txt"));
            assertTrue(put(s, "gone.txt"));

            // The remote version changed after the first put; the local edit goes to a conflict
            // copy and the remote keeps its content.
            s.putRemote("m.txt", "changed elsewhere".getBytes(StandardCharsets.UTF_8));
            Files.writeString(s.local("m.txt"), "changed here");
            assertTrue(put(s, "m.txt"));
            assertEquals(List.of("changed here"), contentsOf(s, s.conflictCopies("m", ".txt")));
            assertEquals("changed elsewhere", new String(s.remoteContent("m.txt"), StandardCharsets.UTF_8));

            // The remote file was deleted, so writing it again creates it with the new local
            // content.
            s.cloudFiles.delete(s.userId, "/Drive/gone.txt");
            Files.writeString(s.local("gone.txt"), "v2, longer");
            assertTrue(put(s, "gone.txt"));
            assertEquals("v2, longer", new String(s.remoteContent("gone.txt"), StandardCharsets.UTF_8));
        }
    }

    @Test
    void aRefusedTokenStopsWithUnauthorizedAndOutOfQuotaPausesAndListsTheFile(@TempDir Path home) throws Exception {
        try (Syncing s = stopped(home, "wim")) {
            Files.writeString(s.local("q.txt"), "more than ten bytes");
            DesktopBackendHttpClientProvider http = s.app.bean(DesktopBackendHttpClientProvider.class);
            // An invalid bearer token makes putFile throw rather than return false; the real token
            // from the settings is then restored so the next put authenticates.
            http.init("not-a-token");
            assertThrows(UnauthorizedUserException.class, () -> put(s, "q.txt"));
            http.init(s.app.bean(SettingsProvider.class).get().getBearerToken());

            List<UserPauseRequestEvent> pauses = new CopyOnWriteArrayList<>();
            s.app.client.addApplicationListener((ApplicationListener<ApplicationEvent>) event -> {
                if (event instanceof UserPauseRequestEvent pause) {
                    pauses.add(pause);
                }
            });
            // The limit is 10, while the file holds 19 bytes. The put therefore returns false,
            // uploads nothing, publishes exactly one pause request and lists the file as unsynced
            // under its local path.
            s.app.accounts().setStorageLimit("wim", 10);
            assertFalse(put(s, "q.txt"));
            assertNull(s.remote("q.txt"));
            assertEquals(1, pauses.size());
            assertEquals(FileFilterResult.OUT_OF_REMOTE_QUOTA, s.app.bean(UnsyncedFileFinder.class).getUnsyncedFiles()
                .get(s.local("q.txt").toString()).getFileFilterResult());
        }
    }

    /** A signed-in client whose working threads were started and then stopped (sync paused). */
    private static Syncing stopped(Path home, String user) throws IOException {
        // Signs in and starts the working threads, then stops them, so no sync runs alongside the
        // direct calls.
        Syncing s = Syncing.start(ClientAndCloud.start(home, user), user);
        s.stopEngine();
        // Stopping the engine closed the HTTP client the writer uses; the start opens it again.
        s.app.bean(DesktopBackendHttpClientProvider.class).init(s.app.bean(SettingsProvider.class).get().getBearerToken());
        return s;
    }

    /**
     * Returns putFile's result; exceptions such as UnauthorizedUserException propagate to the
     * caller.
     */
    private static boolean put(Syncing s, String remotePath) {
        FileStore store = s.app.bean(FileStoreFactory.class).getSyncFileStore();
        return s.app.bean(RemoteWriterService.class).putFile(
            LocalFileEvent.localFileCreatedTriggerEvent(store, s.app.bean(PathFactory.class).fromRemotePath(remotePath)));
    }

    private static boolean known(Syncing s, String remotePath) {
        FileStore store = s.app.bean(FileStoreFactory.class).getSyncFileStore();
        return s.app.bean(RemoteKnownState.class).getLast(store, s.app.bean(PathFactory.class).fromRemotePath(remotePath)).isPresent();
    }

    /**
     * A conflict copy that cannot be read shows up as readOrEmpty's result instead of failing the
     * stream.
     */
    private static List<String> contentsOf(Syncing s, List<String> names) {
        return names.stream().map(name -> Syncing.readOrEmpty(s.local(name))).toList();
    }
}
