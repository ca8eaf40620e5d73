/*
 * Checks, on Linux only, that the directory watcher reports changes inside folders created after
 * it started. A file store is set up on a JUnit temp folder, and every LocalFileEvent the watcher
 * hands its consumer is collected into a thread-safe list. The test creates two nested folders and
 * expects an event, then clears the list, writes a file into the innermost folder and expects
 * another.
 */
package ch.dorvovex.mycloud.desktop.client.local.reader.win;

import ch.dorvovex.mycloud.desktop.client.event.sync.EventConsumer;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreDefaultImpl;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.path.CachingPathFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaDirectoryWatchServiceTest {

    @TempDir
    Path syncDirectory;

    @Test
    @EnabledOnOs(OS.LINUX)
    void seesAChangeInANewSubfolderWithoutFileTree() throws Exception {
        CachingPathFactory pathFactory = new CachingPathFactory();
        FileStore fileStore = FileStoreDefaultImpl.createSyncDirectoryFileStore();
        fileStore.init(pathFactory, syncDirectory.toString());
        List<LocalFileEvent> events = new CopyOnWriteArrayList<>();
        // The watcher gets the same path factory that the store was initialised with.
        JavaDirectoryWatchService watchService = new JavaDirectoryWatchService(pathFactory, fileStore);
        // Both single and batched deliveries land in one CopyOnWriteArrayList, which the test
        // thread polls while the watcher adds to it.
        watchService.setEventConsumer(new EventConsumer<LocalFileEvent>() {
            @Override
            public void add(LocalFileEvent event) {
                events.add(event);
            }

            @Override
            public void addAll(SortedSet<LocalFileEvent> fileEvents) {
                events.addAll(fileEvents);
            }
        });
        watchService.start();
        try {
            Path newSubfolder = Files.createDirectories(syncDirectory.resolve("new").resolve("nested"));
            assertTrue(awaitEvent(events), "creating the folders is seen");

            // Cleared so that the second assertion counts only events from the file write, not
            // leftovers from creating the folders.
            events.clear();
            Files.writeString(newSubfolder.resolve("file.txt"), "content");
            assertTrue(awaitEvent(events), "a file written in the new nested folder is seen");
        } finally {
            // Runs even when an assertion fails, so the watcher does not outlive the test.
            watchService.stop();
        }
    }

    /**
     * Polls every 50 ms for at most 100 rounds (about 5 seconds), then always waits 200 ms more.
     * Returns whether any event arrived, so a timeout gives false and the caller's assertTrue
     * fails with its message.
     */
    private static boolean awaitEvent(List<LocalFileEvent> events) throws InterruptedException {
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Lets the watcher register what the first event announced before the next change.
        Thread.sleep(200);
        return !events.isEmpty();
    }
}
