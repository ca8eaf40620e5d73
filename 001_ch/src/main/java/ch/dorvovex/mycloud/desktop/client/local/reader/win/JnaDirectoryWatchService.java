/*
 * Watches the sync directory through the JNA W32FileMonitor and passes create, delete and rename
 * events to the base class callbacks. The factory method calls init, which creates the monitor and
 * adds a watch on the absolute sync directory. It then returns the runnable. The run method
 * attaches the listener and keeps the thread asleep until stop clears the volatile flag, then
 * disposes the monitor. A rename is handled as a delete of the old path followed by a create of
 * the new one. The renameEvents map only pairs the two for logging.
 */
package ch.dorvovex.mycloud.desktop.client.local.reader.win;

import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.reader.EventBasedDirectoryWatchService;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;

import com.sun.jna.platform.FileMonitor;
import com.sun.jna.platform.win32.W32FileMonitor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JnaDirectoryWatchService extends EventBasedDirectoryWatchService {

    private static final Logger LOG = LoggerFactory.getLogger(JnaDirectoryWatchService.class);

    /**
     * Constructor.
     *
     * @param pathFactory Path factory.
     * @param fileStore   Reference to the fileStore using this service.
     */
    public JnaDirectoryWatchService(final PathFactory pathFactory, final FileStore fileStore) {
        super(pathFactory, fileStore);

    }

    @Override
    protected DirectoryEventsReaderRunnable createDirectoryEventsReaderRunnable() {
        final DirectoryEventsReaderWinRunnable directoryEventsReaderWinRunnable = new DirectoryEventsReaderWinRunnable();
        // Init runs before the runnable is returned, so a failing watch surfaces here as
        // SyncDirectoryNotFoundException.
        directoryEventsReaderWinRunnable.init();
        return directoryEventsReaderWinRunnable;
    }

    private class DirectoryEventsReaderWinRunnable implements DirectoryEventsReaderRunnable {

        private W32FileMonitor fileMonitor;

        private volatile boolean run = true;

        /**
         * Keyed by the absolute old path with the marker value "OLD"; each entry is added by the
         * old-name branch and removed by the next new-name event that finds it.
         */
        private final Map<String, String> renameEvents = new ConcurrentHashMap<>();

        @Override
        public void init() {
            try {
                this.fileMonitor = new W32FileMonitor();
            } catch (Exception e) {
                // Any exception from creating the monitor is wrapped unchecked.
                throw new IllegalStateException("Failed to initialize W32FileMonitor", e);
            }
            registerWatcherAndAddAllFiles();
        }

        @Override
        public void run() {
            try {
                // The listener is attached only when run starts, not in init.
                fileMonitor.addFileListener(getFileListener());

                // Keep the thread alive while monitoring is active
                while (run) {
                    // The loop only keeps the thread alive, since events arrive through the
                    // listener; the 100 ms sleep bounds the delay between stop and dispose.
                    Thread.sleep(100); // Avoid busy-waiting
                }
            } catch (InterruptedException e) {
                LOG.info("Directory monitoring interrupted: {}", e.getMessage());
                // Restores the interrupt status that catching the exception cleared.
                Thread.currentThread().interrupt();
            } finally {
                try {
                    // Disposal runs in finally, so the monitor is released after stop,
                    // interruption or a failure attaching the listener.
                    fileMonitor.dispose();
                } catch (Exception e) {
                    LOG.error("Error closing W32FileMonitor", e);
                }
            }
            LOG.info("Jna2DirectoryWatchService stopped, fileStore: {}", getFileStore());
        }

        @Override
        public void stop() {
            this.run = false;
        }

        private void registerWatcherAndAddAllFiles() {
            final Path syncDirectory = getSyncDirectory();
            File dir = syncDirectory.toAbsolutePath().toFile();
            // Add the directory to be monitored
            try {
                fileMonitor.addWatch(dir);
                LOG.info("Monitoring directory: {}", dir.getAbsolutePath());
            } catch (IOException e) {
                run = false;
                // run is cleared before throwing, the same as in the other failure paths of init.
                throw new SyncDirectoryNotFoundException("Failed to add watch for directory: " + dir.getAbsolutePath(), e);
            }


        }

        private FileMonitor.FileListener getFileListener() {
            return new FileMonitor.FileListener() {
                @Override
                public void fileChanged(FileMonitor.FileEvent e) {
                    final File file = e.getFile();
                    // Each branch is chosen by the numeric event type and identified below by the
                    // label it logs.
                    switch (e.getType()) {
                        case 1:
                            LOG.info("File CREATED: {}", file.getAbsolutePath());
                            onFileCreated(file.toPath());
                            break;
                        case 2:
                            LOG.info("File DELETED: {}", file.getAbsolutePath());
                            onFileDeleted(file.toPath());
                            break;
                        // This branch only logs; no modification callback is made.
                        case 4:
                            LOG.info("File MODIFIED: {}", file.getAbsolutePath());
                            break;
                        case 16:
                            LOG.info("File NAME_CHANGED_OLD: {}", file.getAbsolutePath());
                            try {
                                // The attributes are read at the old path; if it no longer exists,
                                // the IOException is only logged and handling continues.
                                BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                                Object fileKey = attr.fileKey(); // Get file ID
                                if (fileKey != null) {
                                    LOG.info("FileKey for old name: {}", fileKey.toString());
                                } else {
                                    LOG.warn("FileKey not available for old name: {}", file.getAbsolutePath());
                                }
                            } catch (IOException ex) {
                                LOG.error("Failed to retrieve FileKey for old name: {}", file.getAbsolutePath(), ex);
                            }

                            // Remember the old name so the following new-name event can be paired with it
                            renameEvents.put(file.getAbsolutePath(), "OLD");
                            // The old name is always reported as deleted, whether or not its
                            // attributes could be read.
                            onFileDeleted(file.toPath());
                            break;
                        case 32:
                            // Takes any pending old-name entry; ConcurrentHashMap iteration order
                            // is unspecified, so with several pending entries any one of them may
                            // be chosen.
                            final Optional<Map.Entry<String, String>> oldNameEntry = renameEvents.entrySet().stream()
                                    .filter(entry -> "OLD".equals(entry.getValue()))
                                    .findFirst();

                            if (oldNameEntry.isPresent()) {
                                Map.Entry<String, String> entry = oldNameEntry.get();
                                LOG.info("File RENAMED from: {} to: {}", entry.getKey(), file.getAbsolutePath());

                                // Removal means each old name is paired at most once.
                                renameEvents.remove(entry.getKey());
                            }
                            // The new path is reported as created even when no old name was found
                            // to pair with it.
                            onFileCreated(file.toPath());
                            break;
                        case 48:
                            // This branch only logs and makes no callback.
                            LOG.info("File FILE_RENAMED: {}", file.getAbsolutePath());
                            break;
                        default:
                            // Any other type value is logged as a warning and otherwise ignored.
                            LOG.warn("Unknown event type: {} for file: {}", e.getType(), file.getAbsolutePath());
                            break;
                    }
                }
            };
        }
    }
}
