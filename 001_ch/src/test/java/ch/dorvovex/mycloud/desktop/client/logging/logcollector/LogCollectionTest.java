/*
 * Checks what a started, signed-in client sends to the log collector of the test cloud, read back
 * from that cloud's logs.jsonl. Before the start, three crash files go into the app folder, so the
 * first test can show which one the client removes. Both tests share one client. Each first sets
 * the stored log upload state through lastLogSent, then logs through SLF4J and polls with
 * Awaitility until the expected error reports and log lines appear. lines filters the file by kind
 * and by one field of each entry.
 */
package ch.dorvovex.mycloud.desktop.client.logging.logcollector;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.logging.LogFileType;
import ch.dorvovex.mycloud.desktop.client.setting.LogSenderSettings;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.standin.NotificationPush;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log collection of a signed-in client that has started as the program starts it: what the log
 * collector of the stand-in receives (&lt;cloud.data&gt;/logs.jsonl).
 */
class LogCollectionTest {

    /**
     * What is logged through this logger is what the running client collects and sends.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LogCollectionTest.class);
    /**
     * Upper bound for every Awaitility poll in this class.
     */
    private static final Duration DEADLINE = Duration.ofSeconds(20);
    /**
     * Crash file header whose command line names the app's jar; two of the files below carry it.
     */
    private static final String CRASH_HEAD = "# A fatal error has been detected by the Java Runtime Environment:\n"
        + "# Command Line: -jar /Applications/myCloud Desktop.app/app.jar\n";

    @TempDir
    static Path home;
    static ClientAndCloud app;
    static Path appRoot;

    @BeforeAll
    static void startSignedInWithCrashFiles() throws IOException {
        // Created before the client starts, so the crash files are already in place when it looks
        // at start.
        appRoot = Files.createDirectories(ClientAndCloud.appFolder(home));
        Files.writeString(appRoot.resolve("hs_err_pid4711.log"), CRASH_HEAD);
        // Has the header but no digits after hs_err_pid, so it is expected to stay.
        Files.writeString(appRoot.resolve("hs_err_pid.log"), CRASH_HEAD);
        // Has digits but a command line naming another jar, so it is expected to stay as well.
        Files.writeString(appRoot.resolve("hs_err_pid4712.log"), "# Command Line: -jar /opt/other/app.jar\n");
        // Started once for the class; both tests share this client and its settings.
        app = ClientAndCloud.start(home, "lena").startClient();
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    @Test
    void startRemovesCrashFilesAndAnErrorSendsItselfAndTheBufferedLogAndLogSendUploadsAgain() throws Exception {
        // Only hs_err_pid<digits>.log files that name the app are logged and removed at start.
        assertFalse(Files.exists(appRoot.resolve("hs_err_pid4711.log")));
        assertTrue(Files.exists(appRoot.resolve("hs_err_pid.log")));
        assertTrue(Files.exists(appRoot.resolve("hs_err_pid4712.log")));
        // Both arguments null clears the log sender settings, so no earlier upload is recorded.
        lastLogSent(null, null);

        // The error report keeps the unformatted template while the log line carries the formatted
        // message, which is why the poll below looks for "Sync folder {} vanished" and "Sync
        // folder A vanished".
        LOG.error("Sync folder {} vanished", "A");

        await().atMost(DEADLINE).until(() -> errors("Sync folder {} vanished").size() == 1
            && !logs("Sync folder A vanished").isEmpty());
        // Deleting the matching crash file is itself logged and reaches the collector exactly
        // once.
        assertEquals(1, logs("LOG_CRASH_ANALYZER: Deleted crashFilePath=" + appRoot.resolve("hs_err_pid4711.log")).size());
        // Error reports carry the identifier of the signed-in user.
        assertEquals(app.bean(SettingsProvider.class).get().getUserid(), errors("Sync folder {} vanished").get(0).get("userId").asText());

        // The WebSocket's plain text "log-send" uploads what was logged since.
        LOG.info("Logged after the upload");
        // Cleared again, so the upload awaited below is the one the push triggers, not one held
        // back by an earlier record.
        lastLogSent(null, null);
        String userId = app.bean(SettingsProvider.class).get().getUserid();
        NotificationPush push = app.cloud.getBean(NotificationPush.class);
        // The push reaches the client only over its WebSocket, so the test waits until a
        // connection exists.
        await().atMost(DEADLINE).until(() -> push.connections(userId) > 0);
        push.sendText(userId, "log-send");
        await().atMost(DEADLINE).until(() -> !logs("Logged after the upload").isEmpty());
    }

    @Test
    void anErrorIsReportedOnceAndTheLogAtMostOncePerDayPerVersion() throws Exception {
        String version = app.bean(RuntimeClientSettings.class).getCoreVersion();
        // Records an upload today by the running version, so the log that goes with the next error
        // is held back.
        lastLogSent(version, System.currentTimeMillis());

        // Two errors share a template and differ in their argument; after the next upload exactly
        // one report for the template is expected.
        LOG.error("Quota {} unreadable", "B");
        LOG.error("Quota {} unreadable", "C");
        await().atMost(DEADLINE).until(() -> !errors("Quota {} unreadable").isEmpty());

        // Sent today by this version: held back until sent today by another version.
        long beforeD = System.currentTimeMillis();
        // An upload today by another version does not hold back this one, so D's error sends the
        // buffered log, B and C included.
        lastLogSent("0.9.0", System.currentTimeMillis());
        LOG.error("Tree {} unreadable", "D");
        await().atMost(DEADLINE).until(() -> !logs("Tree D unreadable").isEmpty());
        assertEquals(1, errors("Quota {} unreadable").size());
        // received is the collector's time; B and C must have come with this later upload, not
        // when they were logged.
        assertTrue(received(logs("Quota B unreadable")) >= beforeD);
        assertTrue(received(logs("Quota C unreadable")) >= beforeD);

        // Sent yesterday by this version: uploaded.
        lastLogSent(version, System.currentTimeMillis() - Duration.ofDays(1).toMillis());
        LOG.error("Tree {} unreadable", "E");
        await().atMost(DEADLINE).until(() -> !logs("Tree E unreadable").isEmpty());
        // D and E share a template, so a single report shows that errors are reported once per
        // template.
        assertEquals(1, errors("Tree {} unreadable").size());
    }

    /** The settings as after a log upload at that time by that version (both null: none yet). */
    private static void lastLogSent(String version, Long time) {
        // Only DESKTOP_CLIENT_LOG gets a time; with time null the map stays empty.
        Map<LogFileType, Long> times = new EnumMap<>(LogFileType.class);
        if (time != null) {
            times.put(LogFileType.DESKTOP_CLIENT_LOG, time);
        }
        // Goes through SettingsProvider.update so that the running client sees the change; when
        // both arguments are null the settings become null.
        app.bean(SettingsProvider.class).update(s -> s.setLogSenderSettings(
            version == null && time == null ? null : new LogSenderSettings(times, version)));
    }

    /**
     * Error reports whose entry's "error" field equals the given template.
     */
    private static List<JsonNode> errors(String error) throws IOException {
        return lines("error", "error", error);
    }

    /**
     * Log lines whose entry's "message" field equals the formatted message.
     */
    private static List<JsonNode> logs(String message) throws IOException {
        return lines("log", "message", message);
    }

    /**
     * Asserts exactly one match and returns the time the collector stored for it.
     */
    private static long received(List<JsonNode> lines) {
        assertEquals(1, lines.size());
        return lines.get(0).get("received").asLong();
    }

    /**
     * Reads the whole file on every call, so each Awaitility poll sees the latest lines. A missing
     * file gives an empty list, so polls before the first upload simply retry. path, unlike get,
     * tolerates an entry without that key.
     */
    private static List<JsonNode> lines(String kind, String key, String value) throws IOException {
        Path file = home.resolve("cloud-data").resolve("logs.jsonl");
        List<JsonNode> found = new ArrayList<>();
        if (Files.exists(file)) {
            ObjectMapper mapper = new ObjectMapper();
            for (String line : Files.readAllLines(file)) {
                JsonNode node = mapper.readTree(line);
                if (kind.equals(node.get("kind").asText()) && value.equals(node.get("entry").path(key).asText())) {
                    found.add(node);
                }
            }
        }
        return found;
    }
}
