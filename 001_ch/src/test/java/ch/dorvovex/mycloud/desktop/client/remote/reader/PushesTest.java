package ch.dorvovex.mycloud.desktop.client.remote.reader;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.httpclient.TokenBucketRateLimiter;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtils;
import ch.dorvovex.mycloud.desktop.commons.websocket.RateLimitRequestMessagePayload;
import ch.dorvovex.mycloud.standin.BackupRegistry;
import ch.dorvovex.mycloud.standin.NotificationPush;
import ch.dorvovex.mycloud.standin.NotificationSocket;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** What a started, signed-in client does with the pushes of the stand-in's notification WebSocket. */
class PushesTest {

    /**
     * One deadline serves every wait here, including the reconnect after the restart that a new
     * backup folder causes.
     */
    private static final Duration DEADLINE = Duration.ofSeconds(20);

    @Test
    void rateLimitAskForEventsBackupSettingsChangedAndAuthorizationFailed(@TempDir Path home) throws Exception {
        // Waits the client draws (the WebSocket's reconnect, the pushed edition check) are drawn as 0.
        try (ClientAndCloud app = ClientAndCloud.start(home, "rob", new RandomUtils() {
            @Override
            public int getRandomInt(int bound) {
                // With every draw at 0, the reconnect and the pushed edition check start at once,
                // so no wait runs into DEADLINE.
                return 0;
            }
        }).startClient()) {
            SettingsProvider settings = app.bean(SettingsProvider.class);
            String userId = settings.get().getUserid();
            NotificationPush push = app.cloud.getBean(NotificationPush.class);
            // A push sent before the client's WebSocket is connected reaches no one, so each send
            // waits for a connection first.
            await().atMost(DEADLINE).until(() -> push.connections(userId) > 0);

            // rateLimitRequest: the limiter takes the new limits and the stand-in gets the answer.
            ListAppender<ILoggingEvent> seen = new ListAppender<>();
            // The appender is started and attached before the push, so the log lines of the answer
            // are not missed.
            seen.start();
            ((Logger) LoggerFactory.getLogger(NotificationSocket.class)).addAppender(seen);
            ((Logger) LoggerFactory.getLogger(TokenBucketRateLimiter.class)).addAppender(seen);
            push.send(userId, new RateLimitRequestMessagePayload(900, 90, "PT2S"));
            // containsAll ignores order and any other lines; the three lines come from two loggers
            // and may arrive in any order.
            await().atMost(DEADLINE).until(() -> messages(seen).containsAll(List.of(
                "Rate limiter reconfigured: maxBucketSize = 900, refillTokens = 90, refillInterval = PT2S",
                "Rate limiter enabled",
                "WebSocket message from " + userId + ": rateLimitResponse OK")));

            // Ask for events: a file another device stored is read from the stream and downloaded.
            app.putRemote("rob", "/Drive/from-phone.txt", "photo list".getBytes(StandardCharsets.UTF_8));
            await().atMost(DEADLINE).until(() -> Files.exists(home.resolve("myCloud").resolve("from-phone.txt")));

            // backupSettingsChangedRequest: a folder added to this computer elsewhere reaches the settings.
            app.accounts().grantFeature("rob", "Dorvovex::myCloud::Feature::BackupClient");
            await().atMost(DEADLINE).until(() -> settings.get().getBackupSettings().isEnabled()
                && settings.get().getClientRegistrationSettings2() != null);
            // Read only after the await above has seen the registration settings non-null.
            String uid = settings.get().getClientRegistrationSettings2().getUid();
            Path documents = Files.createDirectories(home.resolve("Documents"));
            app.cloud.getBean(BackupRegistry.class).addFolder(userId, uid, "Documents", documents.toString(),
                "/Backup/" + uid + "/rob/Documents_7/");
            await().atMost(DEADLINE).until(() -> settings.get().getBackupDirectories4() != null
                && settings.get().getBackupDirectories4().stream().anyMatch(d -> d.getPath().equals(documents.toString())));

            // authorization-failed signs the user out (once the restart for the new folder has
            // connected the WebSocket again).
            await().atMost(DEADLINE).until(() -> push.connections(userId) > 0);
            // Sent as plain text, not as a payload object like the rate-limit request.
            push.sendText(userId, "authorization-failed");
            await().atMost(DEADLINE).until(() -> settings.get().getUserid() == null);
            // Sign-out clears the bearer token as well as the user id.
            assertNull(settings.get().getBearerToken());
        }
    }

    /** The messages logged, a rateLimitResponse of the new format (uuid, timestamp, type, payload) shortened to its status. */
    private static List<String> messages(ListAppender<ILoggingEvent> appender) {
        // The list is copied first because logging threads may append while it is streamed. For
        // example,
        // {"uuid":"a1","timestamp":5,"type":"rateLimitResponse","payload":{"statusCode":"OK"}}
        // becomes "rateLimitResponse OK". A timestamp of 0 does not match [1-9]\d*, so such a
        // message stays unshortened.
        return List.copyOf(appender.list).stream()
            .map(e -> e.getFormattedMessage().replaceAll("\\{\"uuid\":\"[^\"]+\",\"timestamp\":[1-9]\\d*,"
                + "\"type\":\"rateLimitResponse\",\"payload\":\\{\"statusCode\":\"(\\w+)\"}}", "rateLimitResponse $1"))
            .toList();
    }
}
