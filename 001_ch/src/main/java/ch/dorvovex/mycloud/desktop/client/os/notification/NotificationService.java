/*
 * Shows user-facing messages as ControlsFX popups or as a native system-tray balloon. The three
 * popup methods each build a Notifications instance, differ in position, lifetime, style and
 * graphic, and log instead of throwing when showing fails. The native path checks for headless
 * mode, then runs on the JavaFX thread to fetch the tray icon and hands the display call to a
 * background thread. Only the plain notification reacts to a click, by opening a help page through
 * BrowserService.
 */
package ch.dorvovex.mycloud.desktop.client.os.notification;

import ch.dorvovex.mycloud.desktop.client.os.browser.BrowserService;
import ch.dorvovex.mycloud.desktop.client.os.systemtray.SystemTrayIconService;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.awt.TrayIcon;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationService {
    private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);

    private final BrowserService browserService;
    private final SystemTrayIconService systemTrayIconService;
    private final JavaFXPlatformUtil javaFXPlatformUtil;

    @Autowired
    public NotificationService(BrowserService browserService,
                               SystemTrayIconService systemTrayIconService,
                               JavaFXPlatformUtil javaFXPlatformUtil) {
        this.browserService = browserService;
        this.systemTrayIconService = systemTrayIconService;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
    }

    /**
     * Centred warning that stays until the user closes it, since hideAfter is INDEFINITE.
     */
    public void showWarning(String title, String text) {
        LOG.warn("Show warning, title: {}, text: {}", title, text);
        try {
            Notifications.create()
                    .position(Pos.CENTER)
                    .title(title)
                    .text(text)
                    .hideAfter(Duration.INDEFINITE)
                    .showWarning();
        } catch (RuntimeException e) {
            LOG.error("Failed to show warning", e);
        }
    }

    /**
     * Dark popup that hides after five seconds and opens the sharing help page when clicked.
     */
    public void showNotification(String title, String text) {
        LOG.info("Show notification, title: {}, text: {}", title, text);
        // Without a URL scheme, JavaFX resolves this string as a classpath resource, so the image
        // must be packaged with the application.
        Image notificationIcon = new Image("fxml/main/notificationIcon.png");
        ImageView imvNotification = new ImageView(notificationIcon);
        try {
            Notifications.create()
                    .title(title)
                    .text(text)
                    .hideAfter(Duration.seconds(5))
                    .darkStyle()
                    .graphic(imvNotification)
                    .onAction(event -> openSharingHelpUrl())
                    .show();
        } catch (RuntimeException e) {
            LOG.error("Failed to show notification", e);
        }
    }

    /**
     * Same dark look and five-second lifetime as showNotification, but with the error icon and no
     * click action.
     */
    public void showErrorNotification(String title, String text) {
        LOG.warn("Show error notification, title: {}, text: {}", title, text);
        Image notificationIconError = new Image("fxml/main/notificationIconError.png");
        ImageView imvNotificationError = new ImageView(notificationIconError);
        try {
            Notifications.create()
                    .title(title)
                    .text(text)
                    .hideAfter(Duration.seconds(5))
                    .graphic(imvNotificationError)
                    .darkStyle()
                    .show();
        } catch (RuntimeException e) {
            LOG.error("Failed to show error notification", e);
        }
    }

    public void showNativeWarning(String title, String text) {
        LOG.warn("Show native warning, title: {}, text: {}", title, text);

        // Checked before scheduling, so no JavaFX task is queued when there is no display.
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot show native warning");
            return;
        }

        javaFXPlatformUtil.runLater(() -> {
            Optional<TrayIcon> optionalSystemTrayIcon = systemTrayIconService.getSystemTrayIcon();
            // Without a tray icon the warning is dropped without a log entry.
            if (!optionalSystemTrayIcon.isPresent()) {
                return;
            }

            TrayIcon trayIcon = optionalSystemTrayIcon.get();
            // displayMessage runs on its own daemon thread, so the JavaFX thread does not wait on
            // it and the thread cannot keep the JVM running.
            Thread thread = new Thread(() -> trayIcon.displayMessage(title, text, TrayIcon.MessageType.WARNING));
            thread.setDaemon(true);
            thread.start();
        });
    }

    /**
     * A URISyntaxException here can only come from the fixed string, and is logged rather than
     * rethrown.
     */
    private void openSharingHelpUrl() {
        LOG.info("Open sharing help URL");
        try {
            URI uri = new URI("https://help.example/hc/articles/115001201093");
            browserService.open(uri);
        } catch (URISyntaxException e) {
            LOG.error("Failed to open sharing help URL", e);
        }
    }
}
