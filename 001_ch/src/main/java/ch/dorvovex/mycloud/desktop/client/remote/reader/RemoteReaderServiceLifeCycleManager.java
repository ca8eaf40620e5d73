/*
 * Starts and stops the background thread that runs RemoteReaderService, with every public method
 * synchronized on this manager so that start and stop do not interleave. Start creates a named
 * daemon thread unless the service reports an active status or the previous thread is still alive.
 * Stop asks the service to stop, waits for its STOPPED status and forgets the thread. markDirty is
 * passed straight to the service.
 */
package ch.dorvovex.mycloud.desktop.client.remote.reader;

import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoteReaderServiceLifeCycleManager {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteReaderServiceLifeCycleManager.class);
    /**
     * Upper bound handed to waitForCondition while waiting for the service to reach STOPPED.
     */
    private static final long TIMEOUT_REMOTE_READER_SERVICE_SHUTDOWN = 5000;

    private final SettingsProvider settingsProvider;
    private final RemoteReaderService remoteReaderService;
    private final AwaitUtils awaitUtils;
    /**
     * Kept only so start can see whether a thread from an earlier start is still alive; stop
     * clears it.
     */
    private Thread remoteReaderServiceThread;

    @Autowired
    public RemoteReaderServiceLifeCycleManager(SettingsProvider settingsProvider, RemoteReaderService remoteReaderService, AwaitUtils awaitUtils) {
        this.settingsProvider = settingsProvider;
        this.remoteReaderService = remoteReaderService;
        this.awaitUtils = awaitUtils;
    }

    public synchronized void start() {
        // Checking the thread as well as the status prevents a second thread from being launched
        // while the service reports NOT_INITIALIZED or STOPPED but its old thread has not yet
        // exited.
        if (isRemoteReaderServiceRunning() || (remoteReaderServiceThread != null && remoteReaderServiceThread.isAlive())) {
            LOG.debug("RemoteReaderServiceRunnable is running, remoteReaderService status is: {}", remoteReaderService.getStatus());
            return;
        }
        LOG.info("RemoteReaderServiceRunnable is starting");
        Settings settings = settingsProvider.get();
        String syncDirectory = settings.getSyncDirectory();
        Path path = Paths.get(syncDirectory);
        File pathAsFile = path.toFile();
        // The thread name uses the last element of the sync directory path, so "/home/a/Sync"
        // gives "Sync-AsyncEventReader".
        String syncDirectoryName = pathAsFile.getName();
        remoteReaderServiceThread = new Thread(remoteReaderService);
        // As a daemon, the thread does not keep the JVM alive at exit.
        remoteReaderServiceThread.setDaemon(true);
        remoteReaderServiceThread.setName(syncDirectoryName + "-AsyncEventReader");
        remoteReaderServiceThread.start();
    }

    public synchronized void stop() {
        if (!isRemoteReaderServiceRunning()) {
            LOG.debug("RemoteReaderServiceRunnable is not running, remoteReaderService status is: {}", remoteReaderService.getStatus());
            return;
        }
        LOG.info("RemoteReaderServiceRunnable is stopping");
        remoteReaderService.stop();
        BooleanSupplier waitUntilRemoteReaderServiceIsStopped = () -> remoteReaderService.getStatus() == RemoteReaderService.Status.STOPPED;
        Runnable exitOnTimeout = () -> LOG.error("Failed to stop RemoteReaderService within time");
        // On timeout only an error is logged; the method still clears the thread reference and
        // returns.
        awaitUtils.waitForCondition(waitUntilRemoteReaderServiceIsStopped, TIMEOUT_REMOTE_READER_SERVICE_SHUTDOWN, exitOnTimeout);
        remoteReaderServiceThread = null;
        LOG.info("RemoteReaderServiceRunnable is stopped");
    }

    public synchronized void remoteReaderMarkDirty() {
        LOG.info("mark remoteReaderService dirty");
        remoteReaderService.markDirty();
    }

    /**
     * Any status other than NOT_INITIALIZED or STOPPED counts as running.
     */
    private boolean isRemoteReaderServiceRunning() {
        RemoteReaderService.Status status = remoteReaderService.getStatus();
        return status != RemoteReaderService.Status.NOT_INITIALIZED && status != RemoteReaderService.Status.STOPPED;
    }
}
