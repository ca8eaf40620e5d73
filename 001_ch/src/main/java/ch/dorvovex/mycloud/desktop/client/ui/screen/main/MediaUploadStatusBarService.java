/*
 * Turns the latest media upload state and WebSocket reader state into two status text lines, an
 * icon graphic and the icon's visibility, all written to JavaFX objects handed in through bind.
 * The Spring event listeners only record the newest event under the object lock and queue a redraw
 * with runLater, while bind records the targets and redraws at once on its own thread. Connection
 * trouble outranks upload state: no internet first, then server down, and only otherwise busy or
 * idle. The text and visibility properties are expected to be bound before a redraw runs, since
 * only the icon is null-checked.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import ch.dorvovex.mycloud.desktop.client.core.DateTimeService;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ChangedEventState;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MediaUploadStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.WebSocketReaderStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.CanvasUtils;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Labeled;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class MediaUploadStatusBarService {

    private final LocalizationService localizationService;
    private final DateTimeService dateTimeService;
    private final CanvasUtils canvasUtils;
    private final JavaFXPlatformUtil javaFXPlatformUtil;

    /**
     * Seeded with an idle upload event and an initializing reader event, so a redraw triggered by
     * bind before any event arrives still has a state to show.
     */
    private MediaUploadStateChangedEvent lastMediaUploadStateChangedEvent;
    private WebSocketReaderStateChangedEvent lastWebSocketReaderStateChangedEvent;
    /**
     * Targets supplied by bind; they stay null until then.
     */
    private StringProperty statusText;
    private StringProperty statusText2;
    private Labeled icon;
    private BooleanProperty iconVisibleProperty;

    @Autowired
    public MediaUploadStatusBarService(LocalizationService localizationService, DateTimeService dateTimeService, CanvasUtils canvasUtils, JavaFXPlatformUtil javaFXPlatformUtil) {
        this.localizationService = localizationService;
        this.dateTimeService = dateTimeService;
        this.canvasUtils = canvasUtils;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
        this.lastMediaUploadStateChangedEvent = MediaUploadStateChangedEvent.idle();
        this.lastWebSocketReaderStateChangedEvent = WebSocketReaderStateChangedEvent.initializing();
    }

    @EventListener(MediaUploadStateChangedEvent.class)
    public synchronized void onEngineStateChangedEvent(MediaUploadStateChangedEvent mediaUploadStateChangedEvent) {
        lastMediaUploadStateChangedEvent = mediaUploadStateChangedEvent;
        javaFXPlatformUtil.runLater(this::updateStatusBar);
    }

    @EventListener(WebSocketReaderStateChangedEvent.class)
    public synchronized void onWebSocketReaderStateChangedEvent(WebSocketReaderStateChangedEvent webSocketReaderStateChangedEvent) {
        lastWebSocketReaderStateChangedEvent = webSocketReaderStateChangedEvent;
        javaFXPlatformUtil.runLater(this::updateStatusBar);
    }

    /**
     * Redraws directly on the calling thread rather than through runLater.
     */
    public synchronized void bind(StringProperty statusText, StringProperty statusText2, Labeled icon, BooleanProperty iconVisibleProperty) {
        this.statusText = statusText;
        this.statusText2 = statusText2;
        this.icon = icon;
        this.iconVisibleProperty = iconVisibleProperty;
        updateStatusBar();
    }

    private void updateStatusBar() {
        ChangedEventState engineState = lastMediaUploadStateChangedEvent.getState();
        WebSocketReaderStateChangedEvent.State webSocketState = lastWebSocketReaderStateChangedEvent.getState();
        // No internet is tested before server down, so when both could apply the no-internet text
        // wins.
        if (webSocketState == WebSocketReaderStateChangedEvent.State.DISCONNECTED_NO_INTERNET) {
            updateForNoInternet();
        } else if (webSocketState == WebSocketReaderStateChangedEvent.State.DISCONNECTED_SERVER_DOWN) {
            updateForNoServer();
        } else {
            // Reached only while the connection is not reported as down; PAUSED shares the idle
            // display.
            switch (engineState) {
                case BUSY:
                    updateForBusy();
                    break;
                case IDLE:
                case PAUSED:
                    updateForIdle();
                    break;
                // Any other ChangedEventState makes the redraw fail, so a new constant needs its
                // own case here.
                default:
                    throw new IllegalStateException("Unhandled state: " + engineState);
            }
        }
    }

    private void updateForNoInternet() {
        statusText.set(localizationService.getString("state_no_internet"));
        statusText2.set(localizationService.getString("state_no_internet2"));
        updateIcon("fxml/main/statusbar-no-internet.png", "-fx-cursor: pointer");
        showIcon();
    }

    private void updateForNoServer() {
        statusText.set(localizationService.getString("state_no_server"));
        statusText2.set(localizationService.getString("state_no_server2"));
        updateIcon("fxml/main/statusbar-no-server.png", "-fx-cursor: pointer");
        showIcon();
    }

    private void updateForBusy() {
        // For example, 3 unprocessed events replace every "%number_of_files%" in the second text
        // with "3"; with 0 the generic uploading texts are used instead.
        int numberOfUnprocessedEvents = lastMediaUploadStateChangedEvent.getNumberOfUnprocessedEvents();
        boolean hasUnprocessedEvent = lastMediaUploadStateChangedEvent.getNumberOfUnprocessedEvents() > 0;
        if (hasUnprocessedEvent) {
            statusText.set(localizationService.getString("photo_uploader_state_uploading_n_items"));
            String text2 = localizationService.getString("photo_uploader_state_uploading_n_items2");
            text2 = text2.replace("%number_of_files%", Integer.toString(numberOfUnprocessedEvents));
            statusText2.set(text2);
        } else {
            statusText.set(localizationService.getString("photo_uploader_state_uploading"));
            statusText2.set(localizationService.getString("photo_uploader_state_uploading2"));
        }
        // Busy shows no icon at all, so the icon graphic is left as it was and just hidden.
        hideIcon();
    }

    private void updateForIdle() {
        statusText.set(localizationService.getString("photo_uploader_state_idle"));
        // The time shown is when the redraw runs, not when the upload engine went idle.
        long currentTime = dateTimeService.now();
        statusText2.set(localizationService.formatDateTimeYear4digit(currentTime));
        updateIcon("fxml/main/statusbar-up-to-date.png", "-fx-cursor: pointer");
        showIcon();
    }

    private void showIcon() {
        iconVisibleProperty.set(true);
    }

    private void hideIcon() {
        iconVisibleProperty.set(false);
    }

    /**
     * A missing icon skips the graphic and style; a null style keeps the icon's current style.
     */
    private void updateIcon(String classPathPngFile, String style) {
        if (icon == null)
            return;

        canvasUtils.setGraphic(classPathPngFile, icon);
        if (style != null) {
            icon.setStyle(style);
        }
    }

}
