/*
 * Starts a client for user "tim" with its cloud, drives four user actions through the client's
 * local HTTP server, the event publisher and the JavaFX thread, then polls the tracking log the
 * cloud writes under the temp home until every expected entry appears. Entries are compared as
 * "event/details/view" strings built by tracked, so an empty details or view field leaves an empty
 * segment, as in "mc_client_launched//".
 */
package ch.dorvovex.mycloud.desktop.client.tracking;

import static org.awaitility.Awaitility.await;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import javafx.application.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackingTest {

    @Test
    void startClicksMainWindowUnsyncedViewAndUsbScreenAreTracked(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home, "tim").startClient()) {
            MainController main = app.bean(MainController.class);
            String local = app.localServer();
            HttpClient http = HttpClient.newHttpClient();

            http.send(HttpRequest.newBuilder(URI.create(local + "/focus")).build(), HttpResponse.BodyHandlers.ofString());
            // Waiting for the opened entry first shows that the local server and tracking answer
            // before the other actions are sent.
            await().atMost(Duration.ofSeconds(20)).until(() -> tracked(home).contains("mc_client_opened//"));
            // A click as the views publish it, and the unsynced-files link of the main window.
            app.bean(ApplicationEventPublisher.class).publishUserClickEvent("general/settings", "my_profile_tab_selected");
            // openUnSyncedFilesOverview touches JavaFX nodes, so it runs on the JavaFX thread;
            // nothing waits for it here, and the final poll covers its entry.
            Platform.runLater(main::openUnSyncedFilesOverview);
            // A USB device plugged in, as the OS helper reports it off Windows.
            http.send(HttpRequest.newBuilder(URI.create(local + "/systemnotification"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"USB_DEVICE_ADDED\",\"data1\":\"" + home + "\",\"data2\":\"STICK\"}"))
                    .build(), HttpResponse.BodyHandlers.ofString());

            // containsAll ignores order and duplicates, so extra entries in the log do not fail
            // the test. The launch entry comes from start-up itself, not from the actions above.
            await().atMost(Duration.ofSeconds(20)).until(() -> tracked(home).containsAll(List.of(
                "mc_client_launched//",
                "mc_clicked/my_profile_tab_selected/general/settings",
                "mc_clicked/unsynched_files_overview_opened/general/status",
                "mc_clicked/photo_uploader_opened/general/systemnotification")));
        }
    }

    /** event/details/view of each event the stand-in received. */
    private static List<String> tracked(Path home) throws IOException {
        // Before the first event the file may not exist; an empty list is then returned, so the
        // awaits keep polling.
        Path file = home.resolve("cloud-data").resolve("tracking.jsonl");
        List<String> events = new ArrayList<>();
        if (Files.exists(file)) {
            ObjectMapper mapper = new ObjectMapper();
            for (String line : Files.readAllLines(file)) {
                // Each line must hold an "event" object with an "event" field. details and view
                // are read with path, whose missing node gives "" as text instead of throwing.
                JsonNode event = mapper.readTree(line).get("event");
                events.add(event.get("event").asText() + "/" + event.path("details").asText() + "/" + event.path("view").asText());
            }
        }
        return events;
    }
}
