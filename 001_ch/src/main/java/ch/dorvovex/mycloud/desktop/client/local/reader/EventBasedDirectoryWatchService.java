/*
 * Base for watchers that resolve a file store's root directory, build a platform-specific reader
 * runnable and run it on a daemon thread. start resolves the real sync directory, times how long
 * the subclass takes to create the runnable, and launches the thread. stop passes stop to the
 * runnable and clears it, so a later start builds a fresh one. Subclasses report changes through
 * the onFile callbacks, which send events to the consumer set by setEventConsumer, so that setter
 * must run before any callback.
 */
package ch.dorvovex.mycloud.desktop.client.local.reader;

import ch.dorvovex.mycloud.desktop.client.event.sync.EventConsumer;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EventBasedDirectoryWatchService implements DirectoryWatchService {

    private static final Logger LOG = LoggerFactory.getLogger(EventBasedDirectoryWatchService.class);

    private final PathFactory pathFactory;
    private final FileStore fileStore;
    /**
     * Both sync directory fields are written only by start, so they stay null until the first
     * start; getSyncDirectory, getRelativePath and toString see null before then.
     */
    private Path syncDirectory;
    private AbsoluteSyncPath syncDirectoryPath;
    private EventConsumer<LocalFileEvent> eventConsumer;

    /**
     * Non-null from start until stop; start returns early while it is set. Volatile so reads
     * outside the synchronized methods see the current value.
     */
    private volatile DirectoryEventsReaderRunnable directoryEventsReaderRunnable;
    /**
     * True once start has launched the reader thread, and false from the top of stop even when
     * nothing was running; the lifecycle manager uses it as the started flag.
     */
    private volatile boolean isFirstWalkDone;

    protected EventBasedDirectoryWatchService(PathFactory pathFactory, FileStore fileStore) {
        this.pathFactory = pathFactory;
        this.fileStore = fileStore;
    }

    @Override
    public boolean isFirstWalkDone() {
        return isFirstWalkDone;
    }

    @Override
    public synchronized void start() {
        LOG.info("Starting: {}", this);

        if(this.directoryEventsReaderRunnable != null) {
            LOG.debug("DirectoryEventsReaderRunnable is already running");
            return;
        }

        // Both lookups resolve the root with toRealPath, so a missing directory throws
        // SyncDirectoryNotFoundException here, before any runnable or thread exists.
        final AbsoluteSyncPath syncDirectoryAbsolutePath = fileStore.getRootDirectory();
        syncDirectory = getSyncDirectoryJavaPath(syncDirectoryAbsolutePath);
        syncDirectoryPath = getSyncDirectoryRealAbsolutePath(syncDirectoryAbsolutePath);

        LOG.info("DirectoryEventsReaderRunnable is starting");
        long startTime = System.currentTimeMillis();
        // Only the runnable's creation is timed. Seconds come from integer division, so 90500 ms
        // logs as 90, and the warning needs more than 60000 ms.
        directoryEventsReaderRunnable = createDirectoryEventsReaderRunnable();
        long endTime = System.currentTimeMillis();

        boolean moreThan1Minute = (endTime > startTime + 60000);
        if(moreThan1Minute) {
            LOG.warn("DirectoryEventsReaderRunnable took more than 1 minute to start up, full startup time took {} seconds", ((endTime - startTime) / 1000));
        }

        String syncDirectoryName = syncDirectory.toFile().getName();
        Thread directoryEventsReaderThread = new Thread(directoryEventsReaderRunnable);
        // As a daemon thread, the reader does not keep the JVM alive on exit; its name is the
        // directory's last path element plus a suffix.
        directoryEventsReaderThread.setDaemon(true);
        directoryEventsReaderThread.setName(syncDirectoryName + "-DirWatchService");
        directoryEventsReaderThread.start();
        // Set right after the thread starts, without waiting for it to run.
        isFirstWalkDone = true;
        LOG.info("DirectoryEventsReaderRunnable started in {} seconds", ((endTime - startTime) / 1000));
        LOG.info("Started: {}", this);
    }

    @Override
    public synchronized void stop() {
        isFirstWalkDone = false;

        if(this.directoryEventsReaderRunnable == null) {
            LOG.debug("DirectoryEventsReaderRunnable is not running");
            return;
        }

        LOG.info("DirectoryEventsReaderRunnable is stopping");
        // The thread is not joined; stopping is left to the runnable, and dropping the reference
        // lets the next start create a new one.
        directoryEventsReaderRunnable.stop();
        directoryEventsReaderRunnable = null;
    }

    @Override
    public FileStore getFileStore() {
        return fileStore;
    }

    @Override
    public synchronized void setEventConsumer(EventConsumer<LocalFileEvent> eventConsumer) {
        this.eventConsumer = eventConsumer;
    }

    protected Path getSyncDirectory() {
        return syncDirectory;
    }

    protected abstract DirectoryEventsReaderRunnable createDirectoryEventsReaderRunnable();

    /**
     * The path argument is ignored: each callback resolves the same fixed file name under the root
     * and queues the same deletion event, whatever changed. A null eventConsumer here ends in a
     * NullPointerException.
     */
    protected void onFileCreated(Path ignore) {
        //hack to create an event! The processor must deal with an full sync!
        eventConsumer.add(LocalFileEvent.localFileDeletedEvent(fileStore, fileStore.getRootDirectory().relativize(fileStore.getRootDirectory().resolveAsFile("IHopeThisFileDoesNotExistAnywhere.txt"))));
    }

    protected void onFileModified(Path ignore) {
        //hack to create an event! The processor must deal with an full sync!
        eventConsumer.add(LocalFileEvent.localFileDeletedEvent(fileStore, fileStore.getRootDirectory().relativize(fileStore.getRootDirectory().resolveAsFile("IHopeThisFileDoesNotExistAnywhere.txt"))));
    }

    protected void onFileDeleted(Path ignore) {
        //hack to create an event! The processor must deal with an full sync!
        eventConsumer.add(LocalFileEvent.localFileDeletedEvent(fileStore, fileStore.getRootDirectory().relativize(fileStore.getRootDirectory().resolveAsFile("IHopeThisFileDoesNotExistAnywhere.txt"))));
    }

    /**
     * Relativizes against the root as resolved in start; before start, syncDirectoryPath is null
     * and this throws NullPointerException.
     */
    protected RelativeSyncPath getRelativePath(AbsoluteSyncPath file) {
        return syncDirectoryPath.relativize(file);
    }

    /**
     * toRealPath with NOFOLLOW_LINKS gives an absolute, normalized path without resolving symbolic
     * links. Any IOException, such as one for a missing directory, becomes
     * SyncDirectoryNotFoundException, which start lets propagate.
     */
    private Path getSyncDirectoryJavaPath(AbsoluteSyncPath syncDirectoryPath) {
        final Path givenSyncDirectoryPath = syncDirectoryPath.asJavaPath();
        try {
            final Path actualSyncDirectoryPath = givenSyncDirectoryPath.toRealPath(LinkOption.NOFOLLOW_LINKS);
            final boolean actualSyncDirectoryExists = actualSyncDirectoryPath != null;
            return actualSyncDirectoryExists ? actualSyncDirectoryPath : givenSyncDirectoryPath;
        } catch (IOException e) {
            throw new SyncDirectoryNotFoundException("SyncDirectory was not found. Expected: " + givenSyncDirectoryPath, e);
        }
    }

    /**
     * Resolves the root a second time and wraps the result through the path factory as a directory
     * path.
     */
    private AbsoluteSyncPath getSyncDirectoryRealAbsolutePath(AbsoluteSyncPath syncDirectoryPath) {
        final Path syncDirectoryRealJavaPath = getSyncDirectoryJavaPath(syncDirectoryPath);
        return pathFactory.createDirectoryFromFileSystemPath(syncDirectoryRealJavaPath);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(getClass().getSimpleName(), ToStringStyle.JSON_STYLE)
                .append(getClass().getSimpleName(), "")
                .append("syncDirectory", syncDirectory)
                .toString();
    }

    /**
     * Built by each subclass; run executes on the thread that start creates, and stop is what the
     * service's stop calls.
     */
    protected interface DirectoryEventsReaderRunnable extends Runnable {
        void init();
        void stop();
    }

}
