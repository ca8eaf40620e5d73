/*
 * Opens the photo uploader as its own fixed-size, non-resizable window and hands the user on to
 * the file-selector screen. init loads the screen's FXML with the localized bundle and
 * Spring-built controllers, and records whether a drive was preselected through the "driveLetter"
 * and "driveLabel" data keys. It then places the stage on the monitor of a remembered multi-screen
 * click. next stores the window position in the shared PhotoUploaderProvider and asks for the
 * file-selector screen, passing either the preselected drive or the remembered click. next reads
 * the stage and the preselection fields that init sets, so init must have built the stage first.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photouploader;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MouseClickEvent;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.PhotoUploaderProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.MouseClickEventUtils;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.awt.Point;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class PhotoUploaderController implements ScreenController {
    private final static Logger LOG = LoggerFactory.getLogger(PhotoUploaderController.class);

    /**
     * Injected by FXMLLoader when this bean is the FXML controller; cancelUpload uses it to find
     * its window, and centerOnScreen reads its preferred size.
     */
    @FXML
    public AnchorPane rootPane;

    @Autowired
    private JavaFXPlatformUtil javaFXPlatformUtil;
    @Autowired
    private LocalizationService localizationService;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private RuntimeClientSettings runtimeClientSettings;
    @Autowired
    private Assets assets;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    private PhotoUploaderProvider photoUploaderProvider;

    /**
     * Replaced by a new Stage on each full init call; next reads its current position.
     */
    private Stage photoUploaderStage;
    /**
     * True only when the last full init received both drive keys; next then forwards the drive
     * instead of the click.
     */
    private boolean preselectedDriveMode;
    private String preselectedDriveLetter;
    private String preselectedDriveLabel;
    /**
     * Outlives a single init call, so a later init without a click still targets the same monitor;
     * it is cleared once only one screen remains.
     */
    private MouseClickEvent previousMouseClickInMultiScreen = null;

    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        String fxmlPath = Screen.PHOTO_UPLOADER.getFxmlPath();
        LOG.info("Change screen: {}", fxmlPath);

        // Returning here creates no stage and leaves the preselection fields as the previous call
        // left them.
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return;
        }

        // Both keys are required; a map with only one of them counts as no preselection. The
        // values are cast to String, so a value of another type throws ClassCastException.
        if (data != null && data.containsKey("driveLetter") && data.containsKey("driveLabel")) {
            String driveLetter = (String) data.get("driveLetter");
            String driveLabel = (String) data.get("driveLabel");
            LOG.info("Enabling preselectedDriveMode. Data received: driveLetter = {}, driveLabel = {}", driveLetter, driveLabel);
            preselectedDriveMode = true;
            preselectedDriveLetter = driveLetter;
            preselectedDriveLabel = driveLabel;
        } else {
            // Reset to empty strings so a preselection from an earlier call does not carry into
            // this run.
            preselectedDriveMode = false;
            preselectedDriveLetter = "";
            preselectedDriveLabel = "";
        }

        ResourceBundle bundle = localizationService.getResourceBundle();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // Controllers named in the FXML are fetched from Spring, so their injected fields are
        // filled in.
        fxmlLoader.setControllerFactory(applicationContext::getBean);
        AnchorPane anchorPane;
        try {
            anchorPane = fxmlLoader.load();
        } catch (IOException e) {
            // Wrapped as unchecked; the stage is then not created and photoUploaderStage keeps its
            // previous value.
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }
        Scene uploadPhotoScene = new Scene(anchorPane);
        uploadPhotoScene.setFill(Color.TRANSPARENT);
        photoUploaderStage = new Stage();
        photoUploaderStage.setScene(uploadPhotoScene);
        photoUploaderStage.initStyle(StageStyle.DECORATED);
        photoUploaderStage.toFront();
        photoUploaderStage.requestFocus();
        photoUploaderStage.setTitle(runtimeClientSettings.getApplicationName());
        photoUploaderStage.getIcons().add(assets.getIcon());
        // Closing through the window decoration returns to the main foreground screen, as
        // cancelUpload does.
        photoUploaderStage.setOnCloseRequest(event -> applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND));
        photoUploaderStage.setHeight(746);
        photoUploaderStage.setWidth(558);
        photoUploaderStage.setResizable(false);
        // centerOnScreen accepts a null event and then relies only on a previously remembered
        // click.
        MouseClickEvent me = MouseClickEventUtils.getMouseEventFromDataMap(data);
        centerOnScreen(photoUploaderStage, me);
        if (show) {
            // Showing is deferred to the FX thread. Switching always-on-top on and then off raises
            // the window above others without leaving it pinned.
            javaFXPlatformUtil.runLater(() -> {
                photoUploaderStage.show();
                photoUploaderStage.setAlwaysOnTop(true);
                photoUploaderStage.setAlwaysOnTop(false);
            });
        }
    }

    /**
     * Closes whatever window holds rootPane, then requests the main foreground screen.
     */
    public void cancelUpload() {
        final Stage stage = (Stage) rootPane.getScene().getWindow();
        stage.close();
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND);
    }

    public void next() {
        // Coordinates are truncated to int; for example, an x of 312.7 is stored as 312.
        photoUploaderProvider.setWindowPosition(new Point((int) photoUploaderStage.getX(), (int) photoUploaderStage.getY()));
        if (preselectedDriveMode) {
            Map<String, Object> data = new HashMap<>();
            data.put("driveLetter", preselectedDriveLetter);
            data.put("driveLabel", preselectedDriveLabel);
            applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.PHOTO_UPLOADER_FILE_SELECTOR, data);
        } else {
            // When no multi-screen click is remembered, null is passed to getDataAsMap.
            applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.PHOTO_UPLOADER_FILE_SELECTOR, MouseClickEventUtils.getDataAsMap(previousMouseClickInMultiScreen));
        }
    }

    /**
     * First updates the remembered click, then recenters only if that click lies on a connected
     * screen; otherwise the stage keeps the position JavaFX gives it.
     */
    private void centerOnScreen(Stage stage, MouseClickEvent me) {
        // remember the click if it came from a multi-screen setup
        if (me != null && me.isMultipleScreen()) {
            previousMouseClickInMultiScreen = me;
        }

        // reset to null if only one screen.
        if (javafx.stage.Screen.getScreens().size() == 1) {
            previousMouseClickInMultiScreen = null;
        }
        // adjust bounds to the current screen when having multiple Screens; a click on a monitor
        // unplugged since lies on no screen, and the position is then left as it is.
        List<javafx.stage.Screen> screensWithClick = previousMouseClickInMultiScreen == null ? List.of()
                : javafx.stage.Screen.getScreensForRectangle(previousMouseClickInMultiScreen.getX(),
                    previousMouseClickInMultiScreen.getY(), 1, 1);
        // For example, with visual bounds at minX 1920 and width 1920, and a preferred width of
        // 558, x = 1920 + (1920 - 558) / 2 = 2601.
        if (!screensWithClick.isEmpty()) {
            javafx.stage.Screen tScreen = screensWithClick.get(0);
            stage.setX(tScreen.getVisualBounds().getMinX() + (tScreen.getVisualBounds().getWidth() - rootPane.getPrefWidth()) / 2d);
            stage.setY(tScreen.getVisualBounds().getMinY() + (tScreen.getVisualBounds().getHeight() - rootPane.getPrefHeight()) / 2d);
        }
    }
}
