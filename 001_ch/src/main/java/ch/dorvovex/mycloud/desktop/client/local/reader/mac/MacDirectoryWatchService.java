/*
 * Watches the sync directory through MacOSXListeningWatchService and forwards create, modify and
 * delete events to the base class handlers onFileCreated, onFileModified and onFileDeleted.
 * createDirectoryEventsReaderRunnable builds the inner runnable and calls init at once, so
 * registration happens before run is ever started. run then polls in a loop until stop clears the
 * volatile run flag or polling throws. The watch service is shared between init and run, and run
 * closes it on exit.
 */
package ch.dorvovex.mycloud.desktop.client.local.reader.mac;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.reader.EventBasedDirectoryWatchService;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;

import io.methvin.watchservice.MacOSXListeningWatchService;
import io.methvin.watchservice.WatchablePath;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacDirectoryWatchService extends EventBasedDirectoryWatchService {
    private static final Logger LOG = LoggerFactory.getLogger(MacDirectoryWatchService.class);

    public MacDirectoryWatchService(PathFactory pathFactory, FileStore fileStore) {
        super(pathFactory, fileStore);
    }

    @Override
    protected DirectoryEventsReaderRunnable createDirectoryEventsReaderRunnable() {
        DirectoryEventsReaderMacRunnable directoryEventsReaderWinRunnable = new DirectoryEventsReaderMacRunnable();
        directoryEventsReaderWinRunnable.init();
        return directoryEventsReaderWinRunnable;
    }

    /**
     * The runnable which realizes the looping of the event reader
     */
    private class DirectoryEventsReaderMacRunnable implements DirectoryEventsReaderRunnable {
        /**
         * Both fields stay null until init runs, and run needs init to have set watchService.
         */
        private WatchablePath watchablePath;
        private WatchService watchService;
        /**
         * the loop keeps running while this is true
         */
        private volatile boolean run = true;

        @Override
        public void init() {
            Path syncDirectory = getSyncDirectory();
            watchablePath = new WatchablePath(syncDirectory);
            watchService = new MacOSXListeningWatchService();
            try {
                registerWatcherAndAddAllFiles(watchService, watchablePath);
            } catch (IOException e) {
                // The init override declares no checked exception, so the IOException is wrapped,
                // and the runnable is then never returned.
                throw new IllegalStateException("Should not happen", e);
            }
        }

        @Override
        public void run() {
            // The try-with-resources closes the watch service whenever the loop ends; the
            // IOException caught below can only come from that close.
            try (WatchService ignored = watchService) {
                while (run) {
                    WatchKey key;
                    try {
                        //poll with a timeout so the run condition is checked regularly
                        key = watchService.poll(25, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        LOG.info("WatchService interrupted: {}, message: {}", e.getClass(), e.getMessage());
                        // Each of these three exceptions ends the while loop, which closes the
                        // service and ends run.
                        break;
                    } catch (ClosedWatchServiceException e) {
                        LOG.info("WatchService closed: {}, message: {}", e.getClass(), e.getMessage());
                        break;
                    } catch (IllegalMonitorStateException e) {
                        LOG.warn("WatchService with IllegalMonitorStateException", e);
                        break;
                    }
                    // A null key means the 25 ms passed with no events, so the run flag is checked
                    // again.
                    if (key == null) {
                        Thread.yield();
                        continue;
                    }

                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();
                        @SuppressWarnings("unchecked")
                        WatchEvent<Path> ev = (WatchEvent<Path>) event;
                        Path filePath = ev.context();
                        // Overflow events carry no usable path, so they are skipped; the key is
                        // still reset, as below.
                        if (kind == StandardWatchEventKinds.OVERFLOW) {
                            LOG.debug("Overflow, fileStore: {}", getFileStore());
                            // A false reset means the key is no longer valid; the break leaves
                            // only the for loop, and the outer while keeps polling.
                            if (!key.reset()) {
                                break;
                            }
                            continue;
                        } else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            onFileCreated(filePath);
                        } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                            onFileModified(filePath);
                        } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                            onFileDeleted(filePath);
                        }
                        // The key is reset after every handled event, not once per key, with the
                        // same break behaviour as for overflow.
                        boolean valid = key.reset();
                        if (!valid) {
                            break;
                        }
                    }
                    Thread.yield();
                }
            } catch (IOException e) {
                // Only the automatic close of the watch service can throw this IOException.
                LOG.error("Unexpected exception on " + MacDirectoryWatchService.class.getSimpleName() + ".close", e);
            }
            // Logged after every exit path: stop, an exception, or a failed close.
            LOG.info("{} stopped", MacDirectoryWatchService.class.getSimpleName());
        }

        @Override
        public void stop() {
            // The loop sees the cleared flag after its current poll, within about 25 ms plus any
            // batch it is still handling.
            run = false;
        }

        private void registerWatcherAndAddAllFiles(WatchService watchService, WatchablePath watchablePath) throws IOException {
            // OVERFLOW is included so lost events are at least logged in run.
            WatchEvent.Kind<?>[] kinds = new WatchEvent.Kind<?>[]{StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.OVERFLOW};
            WatchEvent.Modifier[] modifiers = {};
            // Registering before reporting the sync directory means changes made while that report
            // is handled are still queued for run.
            watchablePath.register(watchService, kinds, modifiers);
            Path syncDirectory = getSyncDirectory();
            //report the sync directory itself as created to pick up its existing content
            onFileCreated(syncDirectory);
        }
    }
}
