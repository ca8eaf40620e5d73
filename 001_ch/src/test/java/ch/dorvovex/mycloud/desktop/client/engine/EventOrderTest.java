/*
 * Checks that TaskScheduler hands queued events over in a fixed order. With the engine stopped,
 * the test fills the local and remote reader queues by hand in a shuffled order. It then calls
 * processAll with a recording handler until both queues report nothing unprocessed. Finally it
 * compares the recorded type-and-path strings with the expected sequence.
 */
package ch.dorvovex.mycloud.desktop.client.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteReaderService;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The order the engine's TaskScheduler hands queued events to the handler: remote deletes, remote
 * creates, local deletes, local creates; a folder is created before what is in it and deleted
 * after it.
 */
class EventOrderTest {

    @Test
    void remoteBeforeLocalDeletesBeforeCreatesParentsCreatedFirstAndDeletedLast(@TempDir Path home) throws Exception {
        try (Syncing s = Syncing.start(ClientAndCloud.start(home, "tara"), "tara")) {
            // Working threads stopped: the queues are filled and drained here alone.
            s.stopEngine();
            // The store and path factory are the client's own, so hand-made events match what the
            // watcher and remote reader would queue.
            FileStore store = s.app.bean(FileStoreFactory.class).getSyncFileStore();
            PathFactory paths = s.app.bean(PathFactory.class);

            // The created events refer to a folder and file that really exist in the sync folder.
            Files.createDirectories(s.local("docs"));
            Files.writeString(s.local("docs/a.txt"), "a");
            LocalReaderService local = s.app.bean(LocalReaderService.class);
            // Paths use the remote form with backslashes, and a trailing "\\." marks a folder. The
            // file is queued before its folder, so the folder-first order must come from the
            // scheduler.
            local.add(LocalFileEvent.localFileCreatedEventNoWait(store, paths.fromRemotePath("docs\\a.txt"), 1, 0));
            local.add(LocalFileEvent.localFileCreatedEventNoWait(store, paths.fromRemotePath("docs\\."), 0, 0));
            // The folder's delete is queued before its file's, the reverse of the order expected.
            local.add(LocalFileEvent.localFileDeletedEvent(store, paths.fromRemotePath("gone\\.")));
            local.add(LocalFileEvent.localFileDeletedEvent(store, paths.fromRemotePath("gone\\x.txt")));
            // The remote side is shuffled too: the file inside "r" comes first and the delete
            // last.
            s.app.bean(RemoteReaderService.class).addAll(List.of(
                RemoteFileEvent.remoteFileCreatedEvent(remote(store, s.userId, paths, "r\\b.txt", true)),
                RemoteFileEvent.remoteFileDeletedEvent(remote(store, s.userId, paths, "old.txt", false)),
                RemoteFileEvent.remoteFileCreatedEvent(remote(store, s.userId, paths, "r\\.", true))));

            // Copy-on-write, because the handler may be called off the test thread while the test
            // reads the list.
            List<String> handled = new CopyOnWriteArrayList<>();
            TaskScheduler scheduler = s.app.bean(TaskScheduler.class);
            // processAll is only driven after init.
            scheduler.init();
            RemoteReaderService remote = s.app.bean(RemoteReaderService.class);
            // The recorder answers true for every event and does nothing beyond recording, so the
            // order alone is observed.
            FileEventHandler recorder = new FileEventHandler() {
                @Override
                public boolean handle(RemoteFileEvent event) {
                    handled.add(event.getFileEventType() + " " + SyncPathConverter.toRemotePath(event.getRelativePath()));
                    return true;
                }

                @Override
                public boolean handle(LocalFileEvent event) {
                    // The watcher's own scan trigger may come in while the files are written.
                    if (event.getRelativePath().getName().equals("IHopeThisFileDoesNotExistAnywhere.txt")) {
                        // The probe file is answered but left out of the record, so it cannot
                        // break the expected list.
                        return true;
                    }
                    handled.add(event.getFileEventType() + " " + SyncPathConverter.toRemotePath(event.getRelativePath()));
                    return true;
                }
            };
            // As the engine's loop does: one processAll per round until both queues are empty.
            Syncing.await("queues drained", () -> {
                scheduler.processAll(recorder);
                // Each round ends when the two unprocessed counts add up to 0. One processAll call
                // may hand over only part of the queues.
                return local.getNumberOfUnprocessedEvents() + remote.getNumberOfUnprocessedEvents() == 0;
            });

            // Remote before local, and deletes before creates on each side. "r\\." comes before
            // "r\\b.txt", and "gone\\x.txt" comes before "gone\\.".
            assertEquals(List.of("REMOTE_DELETED old.txt", "REMOTE_CREATED r\\.", "REMOTE_CREATED r\\b.txt",
                "LOCAL_DELETED gone\\x.txt", "LOCAL_DELETED gone\\.", "LOCAL_CREATED docs\\.", "LOCAL_CREATED docs\\a.txt"), handled);
        }
    }

    private static FileMetaInfo remote(FileStore store, String userId, PathFactory paths, String path, boolean active) {
        // Size is 0 for a folder path and 3 for a file: "r\\." gives 0 and "r\\b.txt" gives 3. The
        // two later flags are `active` and its negation, and both times are fixed values.
        return new FileMetaInfo(store, userId, paths.fromRemotePath(path), path.endsWith(".") ? 0 : 3, 1_000_000L,
            2_000_000L, active, !active, "");
    }
}
