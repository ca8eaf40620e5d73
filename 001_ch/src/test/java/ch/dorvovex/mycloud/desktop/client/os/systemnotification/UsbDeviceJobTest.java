/*
 * Checks that a USB-device-added notification posted to the client's local HTTP server opens the
 * photo uploader for that drive. The test records every ChangeScreenUserRequestEvent the client
 * publishes and posts JSON with the drive path as data1 and its label as data2. It then waits for
 * a request for PHOTO_UPLOADER that carries both values, and sees the folder chooser on screen. It
 * also confirms media upload is still off in the settings, then cancels the uploader on the FX
 * thread.
 */
package ch.dorvovex.mycloud.desktop.client.os.systemnotification;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ChangeScreenUserRequestEvent;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photouploader.PhotoUploaderController;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * A USB drive. UsbDeviceManagerImpl's detector is Windows-only; on other systems the route
 * the code has is POST /systemnotification to the client's local server, and it is not behind the
 * MediaUpload2 check, so the feature is not granted here.
 */
class UsbDeviceJobTest {

    @Test
    void usbDeviceAddedOpensTheUploaderWithTheDrive(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home, "uwe")) {
            List<ChangeScreenUserRequestEvent> screens = new CopyOnWriteArrayList<>();
            // Listens to all application events and keeps only screen change requests, in a list
            // the polling test thread can read while events are added.
            app.client.addApplicationListener((ApplicationListener<ApplicationEvent>) event -> {
                if (event instanceof ChangeScreenUserRequestEvent change) {
                    screens.add(change);
                }
            });
            // A plain folder serves as the drive; its absolute path goes into the notification as
            // data1.
            Path drive = Files.createDirectories(home.resolve("media/STICK"));
            HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(app.localServer() + "/systemnotification"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"USB_DEVICE_ADDED\",\"data1\":\"" + drive + "\",\"data2\":\"STICK\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());

            // The server answers before the screen changes, so the screen request is awaited
            // separately below.
            assertEquals(200, answer.statusCode());
            // Polls for the first PHOTO_UPLOADER request; the lambda gives null until one has been
            // published.
            ChangeScreenUserRequestEvent opened = await().atMost(Duration.ofSeconds(20)).until(() -> screens.stream()
                .filter(s -> s.getScreen() == Screen.PHOTO_UPLOADER).findFirst().orElse(null), s -> s != null);
            // data1 ends up as driveLetter and data2 as driveLabel in the event's data.
            assertEquals(drive.toString(), opened.getData().get("driveLetter"));
            assertEquals("STICK", opened.getData().get("driveLabel"));
            awaitText("Choose folder");
            // The feature was never granted, yet the uploader opened with media upload still
            // disabled.
            assertFalse(app.bean(SettingsProvider.class).get().getMediaUploadEnabled().isEnabled());
            // The controller is touched only on the JavaFX thread, through fx.
            fx(() -> {
                app.bean(PhotoUploaderController.class).cancelUpload();
                return null;
            });
        }
    }
}
