/*
 * Keeps a WebSocket connection to the notification server open and turns the server's text
 * messages into local actions. run() loops until the status says stop: while the socket is open it
 * only sleeps, otherwise it connects again and publishes events describing why the last attempt
 * failed. The same instance is added as listener to every socket it creates, so onConnected sends
 * the init request, onTextMessage sends each message down one of two format paths, and the error
 * callbacks close the socket, which makes the loop's open check fail and reconnect. The status
 * field is the shared state; it only changes through setStatus, which enforces the Status
 * transition table, and stop() ends the loop by moving it to STOPPING.
 */
package ch.dorvovex.mycloud.desktop.client.remote.reader;

import ch.dorvovex.mycloud.desktop.client.api.AskForEventsMessage;
import ch.dorvovex.mycloud.desktop.client.api.WebSocketInitRequest;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.LogSenderService;
import ch.dorvovex.mycloud.desktop.client.security.BearerTokenUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtilsInterface;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerException;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import ch.dorvovex.mycloud.desktop.commons.websocket.DefaultMessage;
import ch.dorvovex.mycloud.desktop.commons.websocket.Message;
import ch.dorvovex.mycloud.desktop.commons.websocket.MessagePayloadVisitor;
import ch.dorvovex.mycloud.desktop.commons.websocket.RateLimitResponseMessagePayload;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static ch.dorvovex.mycloud.desktop.client.remote.reader.WebSocketReaderService.Status.CONNECTED;
import static ch.dorvovex.mycloud.desktop.client.remote.reader.WebSocketReaderService.Status.CONNECTING;
import static ch.dorvovex.mycloud.desktop.client.remote.reader.WebSocketReaderService.Status.NOT_INITIALIZED;
import static ch.dorvovex.mycloud.desktop.client.remote.reader.WebSocketReaderService.Status.STOPPED;
import static ch.dorvovex.mycloud.desktop.client.remote.reader.WebSocketReaderService.Status.STOPPING;
import static java.util.Arrays.asList;

/**
 * Spring bean that is also a Runnable, so run() holds whichever thread executes it for the
 * service's lifetime, and a WebSocketAdapter, so it receives the callbacks of every socket it
 * opens.
 */
@Component
public class WebSocketReaderService extends WebSocketAdapter implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(WebSocketReaderService.class);

    /**
     * 30 * 1000 = 30 000, which setPingInterval takes as milliseconds.
     */
    private static final long   PING_INTERVAL = 30 * 1000;
    private static final String PING_MESSAGE  = "ping";
    /**
     * Encoded once; the ping generator lambda returns this same array for every ping.
     */
    private static final byte[] PING_PAYLOAD  = PING_MESSAGE.getBytes(StandardCharsets.UTF_8);

    private final SettingsProvider          settingsProvider;
    private final WebSocketProvider         webSocketProvider;
    private final RemoteReaderService       remoteReaderService;
    private final RuntimeClientSettings     runtimeClientSettings;
    private final SerializerUtils           serializerUtils;
    private final ObjectMapper              mapper;
    private final RandomUtilsInterface      randomUtils;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final AwaitUtils                awaitUtils;
    private final LogSenderService          logSenderService;
    private final MessagePayloadVisitor     messagePayloadVisitor;

    /**
     * Read by run(), isInterrupted(), getStatus() and sleepShort's wake condition. It is written
     * only by setStatus, so every change passes the transition check.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(NOT_INITIALIZED);

    @Autowired
    public WebSocketReaderService(SettingsProvider settingsProvider,
                                  WebSocketProvider webSocketProvider,
                                  RemoteReaderService remoteReaderService,
                                  RuntimeClientSettings runtimeClientSettings,
                                  SerializerUtils serializerUtils,
                                  RandomUtilsInterface randomUtils,
                                  ApplicationEventPublisher applicationEventPublisher,
                                  AwaitUtils awaitUtils,
                                  LogSenderService logSenderService,
                                  MessagePayloadVisitor messagePayloadVisitor) {

        this.settingsProvider = settingsProvider;
        this.webSocketProvider = webSocketProvider;
        this.remoteReaderService = remoteReaderService;
        this.runtimeClientSettings = runtimeClientSettings;
        this.serializerUtils = serializerUtils;
        // Used for the JSON message format and the rate limit response, while serializerUtils
        // handles the init request and the older format. ParameterNamesModule lets Jackson bind
        // constructor parameters by name, and the JavaTimeModule setting writes java.time values
        // as text instead of numeric timestamps.
        this.mapper = new ObjectMapper()
                .registerModule(new ParameterNamesModule())
                .registerModule(new JavaTimeModule())
                .registerModule(new Jdk8Module())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        this.randomUtils = randomUtils;
        this.applicationEventPublisher = applicationEventPublisher;
        this.awaitUtils = awaitUtils;
        this.logSenderService = logSenderService;
        this.messagePayloadVisitor = messagePayloadVisitor;
    }

    /**
     * Main loop
     */
    @Override
    public void run() {
        LOG.info("WebSocketReaderService is running");
        applicationEventPublisher.publishWebSocketInitializingEvent();
        // Must come before the loop because isInterrupted treats NOT_INITIALIZED as a stop signal.
        // STOPPED may also move to CONNECTING, so run can start again after a full stop. If stop()
        // already set STOPPING, this transition is refused and the loop body never runs.
        setStatus(CONNECTING);
        WebSocket webSocket = null;
        while (!isInterrupted()) {
            // While the socket is open there is nothing to do here; the listener callbacks handle
            // traffic, and reconnection starts only after a callback or the library closes the
            // socket.
            if (isWebSocketOpen(webSocket)) {
                awaitUtils.sleepShort();
            } else {

                // A status still at CONNECTED on this branch means the previous connection was up
                // and has since closed; it is used only to choose the log line.
                boolean webSocketDisconnected = status.get().equals(CONNECTED);
                if (webSocketDisconnected) {
                    LOG.info("WebSocket disconnected");
                }

                try {
                    LOG.debug("WebSocket is trying to connect");
                    // CONNECTED to CONNECTING and CONNECTING to CONNECTING are both allowed. If
                    // stop() has set STOPPING, the call returns false, nothing is attempted, and
                    // the next isInterrupted check ends the loop.
                    boolean ok = setStatus(CONNECTING);
                    if (ok) {
                        // WebSocket.connect() blocks until the WebSocket connection is established.
                        WebSocket webSocketTemp = createAndConnectWebSocket();
                        // If stop() ran while connect() was blocking, status is STOPPING and
                        // CONNECTED is refused, so the freshly opened socket is closed instead of
                        // kept.
                        ok = setStatus(CONNECTED);
                        if (ok) {
                            webSocket = webSocketTemp;
                            LOG.info("WebSocket connected");
                            applicationEventPublisher.publishWebSocketConnectedEvent();
                        } else {
                            closeWebSocket(webSocketTemp);
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    // Caused by Proxy internal error
                    LOG.warn("Proxy internal error (probably)", e);
                    closeWebSocket(webSocket);
                    applicationEventPublisher.publishWebSocketDisconnectedNoInternetEvent();
                    sleepShort();
                } catch (UnresolvedAddressException e) {
                    // Caused by a host name that cannot be resolved
                    LOG.warn("Cannot connect! No internet? {}", e.getMessage());
                    closeWebSocket(webSocket);
                    applicationEventPublisher.publishWebSocketDisconnectedNoInternetEvent();
                    sleepShort();
                } catch (OpeningHandshakeException e) {
                    // Caused by The status code of HTTP response is not switching protocols
                    closeWebSocket(webSocket);
                    // An HTTP 426 answer to the upgrade request publishes the outdated-client
                    // event. The server-down event and the sleep still follow, and the loop keeps
                    // running.
                    if (e.getStatusLine().getStatusCode() == 426) {
                        LOG.warn("Outdated client version detected, exiting");
                        applicationEventPublisher.publishOutdatedClientVersion();
                    }
                    applicationEventPublisher.publishWebSocketDisconnectedServerDown();
                    sleepShort();
                    LOG.info("OpeningHandshakeException but status code is not 426 (HTTP_UPGRADE_REQUIRED): {}", e.getMessage());
                } catch (WebSocketException e) {
                    LOG.warn("Cannot connect! Wrong network? Blocked access? {}", e.getMessage());
                    closeWebSocket(webSocket);
                    applicationEventPublisher.publishWebSocketDisconnectedNoInternetEvent();
                    sleepShort();
                } catch (Exception e) {
                    LOG.error("Unexpected exception", e);
                    closeWebSocket(webSocket);
                    applicationEventPublisher.publishWebSocketDisconnectedNoInternetEvent();
                    sleepShort();
                }
            }
        }
        // Reached once isInterrupted is true. The last kept socket is closed before STOPPED is
        // set, and STOPPING to STOPPED is an allowed transition.
        LOG.info("WebSocketReaderService stopping");
        closeWebSocket(webSocket);
        LOG.info("WebSocketReaderService stopped");
        setStatus(STOPPED);
    }

    /**
     * Synchronized on the same monitor as setStatus, so a reader never sees the status between
     * setStatus's check and its set.
     */
    public synchronized Status getStatus() {
        return status.get();
    }

    /**
     * If stop was called, the status flag is changed to STOPPING
     */
    public void stop() {
        // Allowed from CONNECTING, CONNECTED and STOPPING. From NOT_INITIALIZED or STOPPED it is
        // refused and only logged. The loop notices the change at its next isInterrupted check and
        // does not interrupt a blocking connect.
        setStatus(STOPPING);
    }

    /**
     * Called when a WebSocket connection is established
     */
    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
        LOG.info("WebSocket connected. Headers: {}", headers);

        // The first message on every new connection is the init request, built from the current
        // settings and serialized with serializerUtils. sendMessage masks the bearerToken field
        // before logging it.
        Settings settings = settingsProvider.get();

        String userId = settings.getUserid();
        String bearerToken = settings.getBearerToken();
        String clientId = settings.getClientid();

        WebSocketInitRequest webSocketInitRequest = new WebSocketInitRequest(
                userId, clientId, bearerToken
        );

        String initMessageAsJson = serializerUtils.toJSON(webSocketInitRequest);

        sendMessage(websocket, initMessageAsJson);
    }

    /**
     * Triggered when a WebSocket connection cannot be established
     */
    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) {
        logWebSocketWarning("WebSocket connectError", exception);
        closeWebSocket(websocket);
    }

    @Override
    public void onTextMessage(WebSocket webSocket, String text) {
        // The structured format is tried first. Anything that fails to parse, or lacks a uuid or a
        // non-negative timestamp, goes down the older plain-string path.
        if (isNewMessageFormat(text)) {
            processNewMessageFormat(webSocket, text);
        } else {
            processOldMessageFormat(webSocket, text);
        }
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
        LOG.info("WebSocket disconnected, closedByServer: {}", closedByServer);
        // Closing here, as in the other error callbacks, makes isWebSocketOpen false in run(), so
        // the loop's next pass reconnects. The sleep runs on whichever thread delivered the
        // callback.
        closeWebSocket(websocket);
        sleepShort();
    }

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) {
        LOG.debug("WebSocket stateChanged, newState: {}", newState);
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) {
        logWebSocketWarning("WebSocket error", cause);
        closeWebSocket(websocket);
        sleepShort();
    }

    @Override
    public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
        logWebSocketWarning("WebSocket frameError", cause);
        closeWebSocket(websocket);
        sleepShort();
    }

    @Override
    public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) {
        // Unlike the neighbouring error callbacks, this one closes without calling sleepShort.
        logWebSocketWarning("WebSocket messageError", cause);
        closeWebSocket(websocket);
    }

    @Override
    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) {
        logWebSocketWarning("WebSocket textMessageError", cause);
        closeWebSocket(websocket);
        sleepShort();
    }

    @Override
    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
        logWebSocketWarning("WebSocket sendError", cause);
        closeWebSocket(websocket);
        sleepShort();
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
        logWebSocketWarning("WebSocket unexpectedError", cause);
        closeWebSocket(websocket);
        sleepShort();
    }

    @Override
    public void handleCallbackError(WebSocket websocket, Throwable t) {
        // Error subclasses are logged at error level with the stack trace; any other throwable
        // gets the one-line warning form.
        if(t instanceof Error){
            LOG.error("WebSocket callbackError", t);
        }
        else {
            logWebSocketWarning("WebSocket callbackError", t);
        }
        closeWebSocket(websocket);
        sleepShort();
    }

    /**
     * Parses the whole message only to classify it. For example, the bare text init-done is not
     * valid JSON, so it throws and returns false.
     */
    private boolean isNewMessageFormat(String message) {
        try {
            Message<?> deserializedMessage = mapper.readerFor(Message.class).readValue(message);
            return deserializedMessage.getUuid() != null && deserializedMessage.getTimestamp() >= 0L;
        } catch (JsonProcessingException e) {
            return false;
        }
    }

    /**
     * The text is parsed again here, after isNewMessageFormat already parsed it. A failure at this
     * point closes the socket, which leads run() to reconnect.
     */
    private void processNewMessageFormat(WebSocket webSocket, String message) {
        Objects.requireNonNull(message);
        Message<?> deserializedMessage;
        try {
            deserializedMessage = mapper.readerFor(Message.class).readValue(message);
        } catch (JsonProcessingException e) {
            LOG.error("Failed to deserialize message: {}. Closing session.", message, e);
            closeWebSocket(webSocket);
            return;
        }

        String msgType = deserializedMessage.getType();
        // Only the six listed types reach the visitor. Anything else is logged and dropped, with
        // no reply and no close.
        if (isSupportedMessageType(msgType)) {
            deserializedMessage.getPayload().accept(messagePayloadVisitor);
        } else {
            LOG.warn("Unsupported message type received: {}", deserializedMessage.getType());
        }

        // A rateLimitRequest is first passed to the visitor and then answered. If the answer
        // cannot be serialized, the session is closed.
        if ("rateLimitRequest".equals(msgType)) {
            try {
                sendRateLimitResponseMessage(webSocket);
            } catch (JsonProcessingException e) {
                LOG.error("Failed to send rate limit response. Closing session.", e);
                closeWebSocket(webSocket);
            }
        }
    }

    private boolean isSupportedMessageType(String msgType) {
        return Objects.equals(msgType, "pingResponse") ||
                Objects.equals(msgType, "initResponse") ||
                Objects.equals(msgType, "rateLimitRequest") ||
                Objects.equals(msgType, "editionChangedRequest") ||
                Objects.equals(msgType, "userChangedRequest") ||
                Objects.equals(msgType, "backupSettingsChangedRequest");
    }

    /**
     * Package-private. It wraps an OK payload in a DefaultMessage and serializes it with the same
     * mapper used for parsing, then sends it through sendMessage, which drops it if the socket is
     * already closed.
     */
    void sendRateLimitResponseMessage(WebSocket webSocket) throws JsonProcessingException {
        RateLimitResponseMessagePayload payload = new RateLimitResponseMessagePayload("OK");
        DefaultMessage message = new DefaultMessage(payload);
        String messageAsJson = mapper.writeValueAsString(message);
        sendMessage(webSocket, messageAsJson);
    }

    /**
     * Three literal commands are matched first. Any other text must parse as AskForEventsMessage,
     * whose value is discarded; a successful parse only marks the remote reader dirty.
     */
    private void processOldMessageFormat(WebSocket webSocket, String message) {
        LOG.debug("Received msg: {}", message);
        if ("init-done".equals(message)) {
            LOG.info("Message init-done arrived");
            return;
        }
        if ("log-send".equals(message)) {
            LOG.info("Log send request arrived");
            logSenderService.sendLogEntries();
            return;
        }
        if ("authorization-failed".equals(message)) {
            LOG.error("Unauthorized user");
            // The publisher is called with a null argument. The socket stays open after an
            // authorization failure.
            applicationEventPublisher.publishUnauthorizedUserEvent(null);
            return;
        }

        try {
            // Validate that the message is an AskForEventsMessage
            serializerUtils.toObject(message, AskForEventsMessage.class);
        } catch (SerializerException se) {
            LOG.warn("Restarting WebSocket connection because of a malformed message: {}", message);
            // Closing the socket makes run() reconnect, and onConnected sends a fresh init request
            // on the new connection.
            closeWebSocket(webSocket);
            return;
        }

        remoteReaderService.markDirty();
    }

    /**
     * Change the status to the specified one if the transition is valid
     *
     * @return true if the status was changed; otherwise false
     */
    private synchronized boolean setStatus(Status newStatus) {
        Status actualStatus = status.get();
        boolean newStatusValid = actualStatus.isNewStatusValid(newStatus);
        if (!newStatusValid) {
            LOG.info("Cannot go from {} to {}", actualStatus, newStatus);
            return false;
        } else {
            LOG.info("WebSocketReaderService state is changing from {} to {}", actualStatus, newStatus);
            status.set(newStatus);
            return true;
        }
    }

    /**
     * The listener is added before connect(), so this service's onConnected runs for the new
     * socket and sends the init request. The URI and User-Agent come from the runtime settings on
     * each attempt.
     */
    private WebSocket createAndConnectWebSocket() throws IOException, WebSocketException {
        WebSocket webSocket = webSocketProvider.createWebSocket(runtimeClientSettings.getDesktopNotificationServerWebSocketURI());
        webSocket
                .addListener(this)
                .addHeader("User-Agent",runtimeClientSettings.getWebSocketUserAgent())
                // Send a Ping every 30 seconds
                .setPingPayloadGenerator(() -> PING_PAYLOAD).setPingInterval(PING_INTERVAL)
                .connect();
        return webSocket;
    }

    /**
     * NOT_INITIALIZED counts as interrupted as well, so the loop runs only while the status is
     * CONNECTING or CONNECTED.
     */
    private boolean isInterrupted() {
        Status localStatus = status.get();
        return localStatus == NOT_INITIALIZED || localStatus == STOPPING || localStatus == STOPPED;
    }

    /**
     * Messages for a null or closed socket are dropped with a warning. Both log lines mask the
     * bearerToken JSON field.
     */
    private void sendMessage(WebSocket webSocket, String message) {
        if (!isWebSocketOpen(webSocket)) {
            LOG.warn("Message will not be sent because the WebSocket session has been closed: {}", BearerTokenUtils.maskBearerTokenInJSON(message, "bearerToken"));
            return;
        }
        LOG.info("Message sending: {}", BearerTokenUtils.maskBearerTokenInJSON(message, "bearerToken"));
        webSocket.sendText(message);
    }

    private boolean isWebSocketOpen(WebSocket webSocket) {
        return webSocket != null && webSocket.isOpen();
    }

    /**
     * Listeners are cleared before disconnect so that closing this socket does not trigger this
     * service's callbacks such as onDisconnected, which would call back into this method. A null
     * socket only produces the two log lines, and any exception from the library is logged and
     * swallowed. The disconnect arguments are close code 1000, no reason text, and a close delay
     * of 1000 ms.
     */
    void closeWebSocket(WebSocket webSocket) {
        LOG.info("WebSocket is closing");
        if (webSocket != null) {
            try {
                webSocket.clearListeners();
                webSocket.disconnect(1000, null, 1000);
            } catch (final Exception e) {
                LOG.warn("Unexpected exception while closing the webSocket", e);
            }
        }
        LOG.info("WebSocket is closed");
    }

    private void sleepShort() {
        // 1000 ms plus a random amount bounded by 30 000; if getRandomInt returns 12 000, the wait
        // is 13 000 ms. Retries therefore do not happen at a fixed interval.
        long randomExtraWaitMillis = 1000 + randomUtils.getRandomInt(30 * 1000);
        LOG.info("Sleep for {} ms before continue and until status is CONNECTING", randomExtraWaitMillis);
        // The condition reads getStatus(), so a change of status made by another caller can affect
        // the wait through AwaitUtils.
        awaitUtils.sleep(randomExtraWaitMillis, () -> getStatus() == CONNECTING);
        LOG.info("Sleep finished");
    }

    /**
     * Lifecycle states for the reader loop; every change goes through isNewStatusValid via
     * setStatus.
     */
    public enum Status {
        NOT_INITIALIZED,
        CONNECTING,
        CONNECTED,
        STOPPING,
        STOPPED;

        /**
         * Lists the allowed targets for each state. CONNECTING and STOPPING may repeat themselves,
         * STOPPED may only restart to CONNECTING, and NOT_INITIALIZED may only go to CONNECTING.
         * The default branch is reached by none of the five constants.
         */
        public boolean isNewStatusValid(Status to) {
            switch (this) {
                case NOT_INITIALIZED:
                    return asList(CONNECTING).contains(to);
                case CONNECTING:
                    return asList(CONNECTING, CONNECTED, STOPPING).contains(to);
                case CONNECTED:
                    return asList(CONNECTING, STOPPING).contains(to);
                case STOPPING:
                    return asList(STOPPING, STOPPED).contains(to);
                case STOPPED:
                    return asList(CONNECTING).contains(to);
                default:
                    throw new IllegalStateException("Unknown state: " + this);
            }
        }
    }

    /**
     * Produces one line without a stack trace: the message alone for a null cause, the cause's
     * toString, or both the cause and its nested cause when one exists.
     */
    private void logWebSocketWarning(String message, Throwable cause){
        if (cause == null) {
            LOG.warn(message);
        } else if (cause.getCause() != null) {
            LOG.warn("{}: {} Caused by: {} ", message, cause.toString(), cause.getCause().toString());
        } else {
            LOG.warn("{}: {}", message, cause.toString());
        }
    }
}
