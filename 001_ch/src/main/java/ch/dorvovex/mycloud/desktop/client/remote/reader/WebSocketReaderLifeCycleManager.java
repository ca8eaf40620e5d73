/*
 * Starts and stops the thread that runs WebSocketReaderService, deciding each time from the
 * service's own status rather than from a stored thread reference. Both methods are synchronized
 * on this manager. Start launches a named daemon thread unless the service is CONNECTING or
 * CONNECTED. Stop asks the service to stop and waits for STOPPED, logging a warning if that does
 * not happen in time.
 */
package ch.dorvovex.mycloud.desktop.client.remote.reader;

import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WebSocketReaderLifeCycleManager {

    private static final Logger LOG = LoggerFactory.getLogger(WebSocketReaderLifeCycleManager.class);
    /**
     * Upper bound passed to waitForCondition while waiting for STOPPED.
     */
    private static final long TIMEOUT_WEBSOCKET_READER_SERVICE_SHUTDOWN = 5000;

    private final WebSocketReaderService webSocketReaderService;
    private final SettingsProvider settingsProvider;
    private final AwaitUtils awaitUtils;

    @Autowired
    public WebSocketReaderLifeCycleManager(WebSocketReaderService webSocketReaderService, SettingsProvider settingsProvider, AwaitUtils awaitUtils) {
        this.webSocketReaderService = webSocketReaderService;
        this.settingsProvider = settingsProvider;
        this.awaitUtils = awaitUtils;
    }

    public synchronized void start() {
        // Any status outside CONNECTING and CONNECTED, including NOT_INITIALIZED, STOPPING and
        // STOPPED, lets a new thread start.
        if (isWebSocketReaderServiceIsConnectingOrConnected()) {
            LOG.debug("WebSocketReaderServiceRunnable is running, status: {}", webSocketReaderService.getStatus());
            return;
        }
        LOG.info("WebSocketReaderServiceRunnable is starting");
        Settings settings = settingsProvider.get();
        String syncDirectory = settings.getSyncDirectory();
        // The thread name is the last element of the sync directory path plus "-WsTriggerReader",
        // for example "Sync-WsTriggerReader" for "/home/a/Sync".
        String syncDirectoryName = Paths.get(syncDirectory).toFile().getName();

        // No reference to the thread is kept, so later start and stop calls rely only on the
        // service status.
        Thread webSocketReaderServiceThread = new Thread(webSocketReaderService);
        webSocketReaderServiceThread.setDaemon(true);
        webSocketReaderServiceThread.setName(syncDirectoryName + "-WsTriggerReader");
        webSocketReaderServiceThread.start();
    }

    public synchronized void stop() {
        // Stop is skipped when the service is not initialized, already stopping or stopped, so a
        // second stop call during shutdown does not wait again.
        if (isWebSocketReaderServiceNotInitializedStoppingOrStopped()) {
            LOG.debug("WebSocketReaderServiceRunnable is not running, status: {}", webSocketReaderService.getStatus());
            return;
        }

        LOG.info("WebSocketReaderServiceRunnable is stopping");
        webSocketReaderService.stop();
        BooleanSupplier waitUntilWebSocketReaderServiceIsStopped = () -> webSocketReaderService.getStatus() == WebSocketReaderService.Status.STOPPED;
        Runnable exitOnTimeout = () -> LOG.warn("Failed to stop WebSocketReaderService within time");
        // On timeout only a warning is logged and the method returns normally.
        awaitUtils.waitForCondition(waitUntilWebSocketReaderServiceIsStopped, TIMEOUT_WEBSOCKET_READER_SERVICE_SHUTDOWN, exitOnTimeout);
        LOG.info("WebSocketReaderServiceRunnable is stopped");
    }

    private boolean isWebSocketReaderServiceIsConnectingOrConnected() {
        WebSocketReaderService.Status status = webSocketReaderService.getStatus();
        return status == WebSocketReaderService.Status.CONNECTING || status == WebSocketReaderService.Status.CONNECTED;
    }

    private boolean isWebSocketReaderServiceNotInitializedStoppingOrStopped() {
        WebSocketReaderService.Status status = webSocketReaderService.getStatus();
        return status == WebSocketReaderService.Status.NOT_INITIALIZED
                || status == WebSocketReaderService.Status.STOPPING
                || status == WebSocketReaderService.Status.STOPPED;
    }
}
