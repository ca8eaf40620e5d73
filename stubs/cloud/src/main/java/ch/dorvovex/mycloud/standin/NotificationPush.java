/*
 * Stands in for the cloud service (desktop notification WebSocket): pushes messages to a user's
 * open connections. Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import ch.dorvovex.mycloud.desktop.commons.websocket.DefaultMessage;
import ch.dorvovex.mycloud.desktop.commons.websocket.MessagePayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Connections are registered by NotificationSocket once their init message named a valid token.
 * Old-format texts ("{}" = ask for events, "authorization-failed", "log-send") go out as they
 * are; new-format messages are wrapped as {"uuid","timestamp","type","payload"}.
 */
@Component
public class NotificationPush {

    /** The old-format text that makes the client poll its event streams. */
    public static final String ASK_FOR_EVENTS = "{}";

    private static final Logger LOG = LoggerFactory.getLogger(NotificationPush.class);

    private final SerializerUtils json;
    private final Map<String, Set<WebSocketSession>> byUser = new ConcurrentHashMap<>();

    public NotificationPush(SerializerUtils json) {
        this.json = json;
    }

    public void register(String userId, WebSocketSession session) {
        byUser.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(session);
    }

    public void unregister(WebSocketSession session) {
        byUser.values().forEach(set -> set.remove(session));
    }

    /** Number of open connections of a user. */
    public int connections(String userId) {
        return byUser.getOrDefault(userId, Set.of()).size();
    }

    /** Tells every connection of the user to fetch events. */
    public void askForEvents(String userId) {
        sendText(userId, ASK_FOR_EVENTS);
    }

    /** Sends a new-format message with this payload to every connection of the user. */
    public void send(String userId, MessagePayload payload) {
        sendText(userId, toJson(payload));
    }

    /** Sends one text frame to every connection of the user. */
    public void sendText(String userId, String text) {
        for (WebSocketSession session : List.copyOf(byUser.getOrDefault(userId, Set.of()))) {
            sendText(session, text);
        }
    }

    public void send(WebSocketSession session, MessagePayload payload) {
        sendText(session, toJson(payload));
    }

    public void sendText(WebSocketSession session, String text) {
        try {
            if (session.isOpen()) {
                session.sendMessage(new TextMessage(text));
            }
        } catch (IOException | IllegalStateException e) {
            LOG.info("Cannot send to {}: {}", session.getId(), e.toString());
            unregister(session);
        }
    }

    public String toJson(MessagePayload payload) {
        return json.toJSON(new DefaultMessage<>(payload));
    }
}
