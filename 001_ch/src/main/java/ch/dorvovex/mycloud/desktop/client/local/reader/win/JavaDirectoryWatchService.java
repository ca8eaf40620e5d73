/*
 * Watches the sync directory with the JDK WatchService and turns each file-system event into the
 * base class's onFileCreated, onFileModified or onFileDeleted callback with an absolute path. The
 * factory method builds the inner runnable and runs init on it, which opens the service, registers
 * the directories and reports the sync root as created. Only then does the caller get the
 * runnable, whose run loop polls until stop clears the shared volatile flag. On Windows a single
 * FILE_TREE registration covers the whole tree. On other systems every directory is registered, at
 * start and as new ones appear.
 */
package ch.dorvovex.mycloud.desktop.client.local.reader.win;

import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.reader.EventBasedDirectoryWatchService;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;

import com.sun.nio.file.ExtendedWatchEventModifier;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaDirectoryWatchService extends EventBasedDirectoryWatchService {

    private static final Logger LOG = LoggerFactory.getLogger(JavaDirectoryWatchService.class);

    /**
     * Constructor.
     *
     * @param pathFactory Path factory.
     * @param fileStore   Reference to the fileStore using this service.
     */
    public JavaDirectoryWatchService(final PathFactory pathFactory, final FileStore fileStore) {
        super(pathFactory, fileStore);
    }

    @Override
    protected DirectoryEventsReaderRunnable createDirectoryEventsReaderRunnable() {
        // Init runs before the runnable is returned, so registration failures surface here as
        // SyncDirectoryNotFoundException or IllegalStateException, and no runnable is handed out.
        final DirectoryEventsReaderWinRunnable directoryEventsReaderWinRunnable = new DirectoryEventsReaderWinRunnable();
        directoryEventsReaderWinRunnable.init();
        return directoryEventsReaderWinRunnable;
    }

    private class DirectoryEventsReaderWinRunnable implements DirectoryEventsReaderRunnable {

        /**
         * Owned by this runnable; run closes it through try-with-resources when the loop ends.
         */
        private WatchService watchService;

        /**
         * Filled in registerWatcherAndAddAllFiles before any registration, then reused by
         * registerDirectoryTree for directories created later.
         */
        private WatchEvent.Kind<?>[] kinds;

        /**
         * Volatile so that a stop call from another thread is seen by the polling loop.
         */
        private volatile boolean run = true;

        @Override
        public void init() {
            try {
                this.watchService = FileSystems.getDefault().newWatchService();
            } catch (final IOException e) {
                throw new IllegalStateException("Should not happen", e);
            }
            registerWatcherAndAddAllFiles();
        }

        @Override
        public void run() {
            // Closing happens on every exit from the loop, including each break; an IOException
            // from close is caught below and only logged.
            try (final WatchService ignored = this.watchService) {
                WatchKey key;
                while (this.run) {
                    try {
                        // A timed poll rather than take lets the loop recheck the run flag about
                        // every 25 ms, so stop takes effect without an event arriving.
                        key = this.watchService.poll(25, TimeUnit.MILLISECONDS);
                    } catch (final InterruptedException e) {
                        LOG.info("WatchService interrupted: {}, message: {}", e.getClass(), e.getMessage());
                        break;
                    } catch (final ClosedWatchServiceException e) {
                        LOG.info("WatchService closed: {}, message: {}", e.getClass(), e.getMessage());
                        break;
                    } catch (final IllegalMonitorStateException e) {
                        LOG.warn("WatchService with IllegalMonitorStateException", e);
                        break;
                    }
                    // Null means nothing arrived within the timeout.
                    if (key == null) {
                        Thread.yield();
                        continue;
                    }

                    for (final WatchEvent<?> event : key.pollEvents()) {
                        final WatchEvent.Kind<?> kind = event.kind();
                        final Path filename = (Path) event.context();
                        // Overflow means events were dropped; the key is only reset, and no rescan
                        // is started.
                        if (kind == StandardWatchEventKinds.OVERFLOW) {
                            LOG.debug("Overflow, fileStore: {}", getFileStore());
                            // This break leaves only the event loop for this key, not the outer
                            // while loop.
                            if (!key.reset()) {
                                break;
                            }
                            continue;
                        }
                        final Path ownerPath = (Path) key.watchable();
                        // The event context is relative to the watched directory, so resolving it
                        // against the key's watchable gives the full path.
                        final Path filePath = ownerPath.resolve(filename);
                        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            // Without FILE_TREE a new directory is not covered yet, so it and
                            // whatever it already holds get registered now.
                            if (!SystemUtils.IS_OS_WINDOWS && Files.isDirectory(filePath, LinkOption.NOFOLLOW_LINKS)) {
                                try {
                                    // Registering before reporting the creation means changes
                                    // inside the new directory after this point are queued; its
                                    // existing subdirectories are registered too.
                                    registerDirectoryTree(filePath);
                                } catch (final IOException e) {
                                    LOG.warn("Cannot watch new directory: {}", filePath, e);
                                }
                            }
                            JavaDirectoryWatchService.this.onFileCreated(filePath);
                        } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                            JavaDirectoryWatchService.this.onFileModified(filePath);
                        } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                            JavaDirectoryWatchService.this.onFileDeleted(filePath);
                        }
                        // The key is reset after each event; once it is invalid, for example
                        // because its directory is gone, the rest of the batch is skipped.
                        boolean valid = key.reset();
                        if (!valid) {
                            break;
                        }
                    }
                    Thread.yield();
                }
            } catch (final IOException e) {
                LOG.error("Unexpected exception on JavaDirectoryWatchService.close", e);
            }
            LOG.info("JavaDirectoryWatchService stopped, fileStore: {}", getFileStore());
        }

        @Override
        public void stop() {
            this.run = false;
        }

        private void registerWatcherAndAddAllFiles() {
            final Path syncDirectory = getSyncDirectory();

            kinds = new WatchEvent.Kind<?>[]{
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.OVERFLOW
            };
            // FILE_TREE makes one registration cover all subdirectories, including those created
            // later, which avoids registering each directory by hand. It exists only on Windows;
            // elsewhere every directory is registered by hand.
            WatchEvent.Modifier[] modifiers = new WatchEvent.Modifier[]
                    {ExtendedWatchEventModifier.FILE_TREE};
            try {
                if (SystemUtils.IS_OS_WINDOWS) {
                    syncDirectory.register(this.watchService, kinds, modifiers);
                } else {
                    // Walks the tree so each existing directory gets its own registration.
                    registerDirectoryTree(syncDirectory);
                }
            } catch (final NoSuchFileException e) {
                // The flag is cleared so the loop would exit at once even if run were called on
                // this instance.
                this.run = false;
                throw new SyncDirectoryNotFoundException("SyncDirectory was not found during WatchService init (NoSuchFileException)", e);
            } catch (final FileSystemException e) {
                this.run = false;
                throw new SyncDirectoryNotFoundException("SyncDirectory was not found during WatchService init (FileSystemException)", e);
            } catch (final IOException e) {
                // should not happen
                this.run = false;
                throw new IllegalStateException("Must not happen", e);
            }
            // Watching is already in place when the root is reported, so changes made during the
            // initial scan are still queued as events.
            final Path rootDirectoryPath = syncDirectory.toAbsolutePath();
            // initial scan
            onFileCreated(rootDirectoryPath);
        }

        /**
         * Registers the directory and every directory below it; symbolic links are not followed.
         */
        private void registerDirectoryTree(final Path directory) throws IOException {
            // walkFileTree does not follow symbolic links by default. preVisitDirectory registers
            // a directory before its children are visited. An IOException from register stops the
            // walk and reaches the caller.
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
                    dir.register(watchService, kinds);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }
}
