package ch.dorvovex.mycloud.desktop.client.remote.reader;

import ch.dorvovex.mycloud.desktop.client.backup.BackupSettingsChecker;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.httpclient.TokenBucketRateLimiter;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.neovisionaries.ws.client.WebSocket;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class WebSocketReaderServiceTest {

    @Test
    void rateLimitRequestReachesTheVisitorAndIsAnsweredWithRateLimitResponse() throws Exception {
        // The real limiter is watched to see what the visitor tells it; the open socket records
        // what the client sends back.
        TokenBucketRateLimiter rateLimiter = spy(new TokenBucketRateLimiter());
        DefaultMessagePayloadVisitor visitor = new DefaultMessagePayloadVisitor(
                mock(EditionChecker.class), rateLimiter, mock(BackupSettingsChecker.class));
        // The other collaborators take no part in handling a message of the new format.
        WebSocketReaderService service = new WebSocketReaderService(null, null, null, null,
                new SerializerUtils(), null, null, null, null, visitor);
        WebSocket webSocket = mock(WebSocket.class);
        when(webSocket.isOpen()).thenReturn(true);

        service.onTextMessage(webSocket, "{\"uuid\":\"5f0c1d2e-1\",\"timestamp\":1700000000000,"
                + "\"type\":\"rateLimitRequest\","
                + "\"payload\":{\"maxBucketSize\":20,\"refillTokens\":5,\"refillInterval\":\"PT1S\"}}");

        verify(rateLimiter).reconfigure(20, 5, "PT1S");
        verify(rateLimiter).enable();

        ArgumentCaptor<String> sent = ArgumentCaptor.forClass(String.class);
        verify(webSocket).sendText(sent.capture());
        JsonNode reply = new ObjectMapper().readTree(sent.getValue());
        List<String> keys = new ArrayList<>();
        reply.fieldNames().forEachRemaining(keys::add);
        assertEquals(List.of("uuid", "timestamp", "type", "payload"), keys);
        assertFalse(reply.get("uuid").asText().isEmpty());
        assertTrue(reply.get("timestamp").asLong() > 0);
        assertEquals("rateLimitResponse", reply.get("type").asText());
        assertEquals("OK", reply.get("payload").get("statusCode").asText());
    }
}
