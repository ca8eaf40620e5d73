/*
 * Stands in for the cloud service (desktop notification WebSocket at /ws). Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import ch.dorvovex.mycloud.desktop.commons.websocket.InitResponseMessagePayload;
import ch.dorvovex.mycloud.desktop.commons.websocket.PingResponseMessagePayload;
import ch.dorvovex.mycloud.desktop.commons.websocket.RateLimitRequestMessagePayload;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * The client opens ws://127.0.0.1:&lt;port&gt;/ws and sends {"userid","clientid","bearerToken"}. A
 * valid token registers the connection for that user and is answered with initResponse and a
 * rateLimitRequest (settings cloud.rate.max-bucket-size, cloud.rate.refill-tokens,
 * cloud.rate.refill-interval as ISO-8601 duration); a bad one with "authorization-failed" and a
 * close. A new-format pingRequest is answered with pingResponse; rateLimitResponse is logged.
 */
@Configuration
@EnableWebSocket
public class NotificationSocket extends TextWebSocketHandler implements WebSocketConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationSocket.class);
    private static final String USER = "standin.userId";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Accounts accounts;
    private final NotificationPush push;
    private final long maxBucketSize;
    private final long refillTokens;
    private final String refillInterval;

    public NotificationSocket(Accounts accounts, NotificationPush push,
                              @Value("${cloud.rate.max-bucket-size:1000}") long maxBucketSize,
                              @Value("${cloud.rate.refill-tokens:1000}") long refillTokens,
                              @Value("${cloud.rate.refill-interval:PT1S}") String refillInterval) {
        this.accounts = accounts;
        this.push = push;
        this.maxBucketSize = maxBucketSize;
        this.refillTokens = refillTokens;
        this.refillInterval = refillInterval;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(this, "/ws").setAllowedOrigins("*");
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        LOG.info("WebSocket connected: {}", session.getId());
    }

    @Override
    protected void handleTextMessage(WebSocketSession raw, TextMessage message) throws Exception {
        WebSocketSession session = decorated(raw);
        JsonNode node;
        try {
            node = mapper.readTree(message.getPayload());
        } catch (Exception e) {
            LOG.info("Unreadable WebSocket text: {}", message.getPayload());
            return;
        }
        if (node != null && node.has("bearerToken")) {
            init(session, node);
            return;
        }
        String type = node != null && node.hasNonNull("type") ? node.get("type").asText() : "";
        switch (type) {
            case "pingRequest" -> push.send(session, new PingResponseMessagePayload());
            case "initRequest" -> {
                if (session.getAttributes().get(USER) != null) {
                    push.send(session, new InitResponseMessagePayload());
                } else {
                    refuse(session);
                }
            }
            default -> LOG.info("WebSocket message from {}: {}", session.getAttributes().get(USER), message.getPayload());
        }
    }

    private void init(WebSocketSession session, JsonNode node) throws Exception {
        Accounts.Account account = accounts.byToken(node.path("bearerToken").asText(null));
        String userid = node.path("userid").asText(null);
        if (account == null || userid != null && !userid.equals(account.identifier)) {
            refuse(session);
            return;
        }
        session.getAttributes().put(USER, account.identifier);
        push.register(account.identifier, session);
        LOG.info("WebSocket {} initialised for user {}", session.getId(), account.userName);
        push.send(session, new InitResponseMessagePayload());
        push.send(session, new RateLimitRequestMessagePayload(maxBucketSize, refillTokens, refillInterval));
    }

    private void refuse(WebSocketSession session) throws Exception {
        push.sendText(session, "authorization-failed");
        session.close(CloseStatus.POLICY_VIOLATION);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        Object decorated = session.getAttributes().get(Decorated.KEY);
        push.unregister(decorated instanceof WebSocketSession d ? d : session);
        LOG.info("WebSocket closed: {} {}", session.getId(), status);
    }

    /** One thread-safe wrapper per connection, so pushes and replies never interleave. */
    private static WebSocketSession decorated(WebSocketSession raw) {
        return (WebSocketSession) raw.getAttributes().computeIfAbsent(Decorated.KEY,
                k -> new ConcurrentWebSocketSessionDecorator(raw, 10_000, 1 << 20));
    }

    private static final class Decorated {
        static final String KEY = "standin.decorated";
    }
}
