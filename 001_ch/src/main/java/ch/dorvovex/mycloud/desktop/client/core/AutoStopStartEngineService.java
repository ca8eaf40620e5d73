/*
 * Automatically pauses and resumes the client when the notification WebSocket loses its
 * connection. Event listeners record user pause and resume requests and the latest WebSocket
 * reader state in volatile fields, which a scheduled check reads from another thread. When the
 * last state is a disconnect, the check probes the server by opening a fresh WebSocket and,
 * depending on the probe result and the auto-pause flag, publishes an auto-pause or auto-resume
 * request.
 */
package ch.dorvovex.mycloud.desktop.client.core;

import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserPauseRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserResumeRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.WebSocketReaderStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.remote.reader.WebSocketProvider;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AutoStopStartEngineService {

    private static final Logger LOG = LoggerFactory.getLogger(AutoStopStartEngineService.class);

    private final WebSocketProvider webSocketProvider;
    private final RuntimeClientSettings runtimeClientSettings;
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Set and cleared only by the user pause and resume events; while true, the scheduled check
     * returns at once.
     */
    private volatile boolean isInUserPausedState;
    /**
     * Set after an auto-pause is published; cleared only when the reader reports INITIALIZING, not
     * when an auto-resume is published.
     */
    private volatile boolean isInAutoPausedState;
    /**
     * Latest non-INITIALIZING reader state; null means no state is known yet or an auto-resume was
     * just requested, and the check then waits.
     */
    private volatile WebSocketReaderStateChangedEvent lastWebSocketReaderStateChangedEvent;

    @Autowired
    public AutoStopStartEngineService(WebSocketProvider webSocketProvider, RuntimeClientSettings runtimeClientSettings, ApplicationEventPublisher applicationEventPublisher) {
        this.webSocketProvider = webSocketProvider;
        this.runtimeClientSettings = runtimeClientSettings;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @EventListener(UserPauseRequestEvent.class)
    public void onPauseUserRequestEvent() {
        isInUserPausedState = true;
    }

    @EventListener(UserResumeRequestEvent.class)
    public void onResumeUserRequestEvent() {
        isInUserPausedState = false;
    }

    @EventListener(WebSocketReaderStateChangedEvent.class)
    public void onWebSocketReaderStateChangedEvent(WebSocketReaderStateChangedEvent webSocketReaderStateChangedEvent) {
        // INITIALIZING does not overwrite the stored state, so a previously recorded state, if
        // any, stays in place while the reader reconnects.
        if (webSocketReaderStateChangedEvent.getState() == WebSocketReaderStateChangedEvent.State.INITIALIZING) {
            // reset the auto pause state, in case it was already set previously
            isInAutoPausedState = false;
            return;
        }

        lastWebSocketReaderStateChangedEvent = webSocketReaderStateChangedEvent;
    }

    /**
     * fixedDelay counts 10 seconds from the end of one run to the start of the next, so a slow
     * connection probe never overlaps the following check.
     */
    @Scheduled(fixedDelay = 10000)
    public void checkIfNecessary() {
        if (isInUserPausedState) {
            LOG.debug("Nothing to do, client is in user paused state");
            return;
        }

        if (lastWebSocketReaderStateChangedEvent == null) {
            LOG.debug("Nothing to do, waiting for the WebSocketReader to setup the connection");
            return;
        }

        WebSocketReaderStateChangedEvent.State webSocketState = lastWebSocketReaderStateChangedEvent.getState();
        // Only the two disconnected states trigger a probe; any other state means the reader is
        // connected or still connecting.
        boolean isDisconnected = webSocketState == WebSocketReaderStateChangedEvent.State.DISCONNECTED_NO_INTERNET ||
                webSocketState == WebSocketReaderStateChangedEvent.State.DISCONNECTED_SERVER_DOWN;

        if (isDisconnected) {
            InternetConnectionState internetConnectionState = getInternetConnectionState();
            switch (internetConnectionState) {
                case UP:
                    if (isInAutoPausedState) {
                        // just send resume request
                        LOG.warn("Internet connection seems to be UP, lets auto resume client");
                        // Clearing the state stops further probes until the reader reports a fresh
                        // state after the resume.
                        lastWebSocketReaderStateChangedEvent = null;
                        applicationEventPublisher.publishAutoResumeRequest();
                    } else {
                        LOG.debug("Internet connection seems to be UP and client is not in pause state, nothing to do");
                    }
                    break;
                case DOWN:
                    if (!isInAutoPausedState) {
                        // just send pause request
                        LOG.warn("Internet connection seems to be DOWN, lets auto pause client");
                        // Example: one run sees DISCONNECTED_SERVER_DOWN, the probe fails, so the
                        // state becomes a no-internet disconnect and a pause is published; ten
                        // seconds after that run ends, the next run probes again and, on success,
                        // publishes the resume and clears the state.
                        lastWebSocketReaderStateChangedEvent = WebSocketReaderStateChangedEvent.disconnectedNoInternet();
                        applicationEventPublisher.publishAutoPauseRequest();
                        isInAutoPausedState = true;
                    } else {
                        LOG.debug("Internet connection seems to be DOWN and client is in auto pause state, nothing to do");
                    }
                    break;
                default:
                    throw new IllegalStateException("Unhandled state: " + internetConnectionState);
            }
        } else {
            LOG.debug("Nothing to do, WebSocketReader is connected or trying to a connection");
        }
    }

    /**
     * Opens a new WebSocket to the notification server URI and returns UP only if the synchronous
     * connect succeeds; every connect failure maps to DOWN, and the socket is closed in the
     * finally block whenever it was created.
     */
    public InternetConnectionState getInternetConnectionState() {
        WebSocket webSocket = null;
        try {
            String desktopNotificationServerWebSocketURI = runtimeClientSettings.getDesktopNotificationServerWebSocketURI();
            LOG.debug("desktopNotificationServerWebSocketURI: {}", desktopNotificationServerWebSocketURI);
            webSocket = webSocketProvider.createWebSocket(desktopNotificationServerWebSocketURI);
            // synchronous connect, so the result is known right away
            webSocket.connect();

            return InternetConnectionState.UP;
        } catch (OpeningHandshakeException serverDownException) {
            // The server is down
            LOG.warn("AutoStopStartEngineService serverDownException: " + serverDownException);
            // OpeningHandshakeException is a subclass of WebSocketException, so it has to be
            // caught first; even though a failed handshake means a host answered, both cases count
            // as DOWN.
            return InternetConnectionState.DOWN;
        } catch (WebSocketException | IOException noInternetException) {
            // No internet at all
            // We do not raise this exception! Better be silent here, most of the time with no internet, this will be throw
            LOG.debug("AutoStopStartEngineService noInternetException: " + noInternetException);
            return InternetConnectionState.DOWN;
        } finally {
            // webSocket was null before, when instantiation from the factory fails
            if (webSocket != null) {
                try {
                    // Close code 1000 is the WebSocket normal-closure code; the last argument
                    // makes the library wait up to 1000 ms before closing the underlying socket
                    // forcibly.
                    webSocket.disconnect(1000, null, 1000L);
                } catch (Exception e) {
                    LOG.warn("Unexpected exception while closing the webSocket", e);
                }
            }
        }
    }

    /**
     * Result of one connection probe; the default branch in checkIfNecessary throws if a constant
     * is added without a matching case.
     */
    public enum InternetConnectionState {
        UP,
        DOWN
    }
}
