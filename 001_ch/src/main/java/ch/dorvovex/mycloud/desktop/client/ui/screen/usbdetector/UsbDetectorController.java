/*
 * Builds and shows a separate fixed-size window announcing a newly connected USB drive, then
 * routes the user's button choice to other screens. `init` takes an optional drive letter and
 * label from the data map and loads the FXML, with controllers supplied by Spring. It then builds
 * a decorated stage, positions it and fills the localized texts with the drive label. The handlers
 * use state that `init` leaves behind: `photoUploaderStage`, the preselected-drive fields and the
 * remembered multi-screen click. So `init` must run before `proceedSelectFolder`. Closing the
 * window or cancelling asks for the main foreground screen.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.usbdetector;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MouseClickEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UsbEngineChangeState;
import ch.dorvovex.mycloud.desktop.client.os.filemanager.FileManagerService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.PhotoUploaderProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.MouseClickEventUtils;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.awt.Point;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class UsbDetectorController implements ScreenController {

    private static final Logger LOG = LoggerFactory.getLogger(UsbDetectorController.class);

    @FXML
    public AnchorPane rootPane;
    @FXML
    private Text usbDetectorTitle;
    @FXML
    private Text usbDetectorText;

    @Autowired
    private JavaFXPlatformUtil javaFXPlatformUtil;
    @Autowired
    private LocalizationService localizationService;
    @Autowired
    private FileManagerService fileManagerService;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private RuntimeClientSettings runtimeClientSettings;
    @Autowired
    private SettingsProvider settingsProvider;
    @Autowired
    private Assets assets;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    private PhotoUploaderProvider photoUploaderProvider;

    /**
     * Created anew by each non-headless `init`; `proceedSelectFolder` reads its position, so it
     * must have been set first.
     */
    private Stage photoUploaderStage;
    private boolean preselectedDriveMode;
    private String preselectedDriveLetter;
    private String preselectedDriveLabel;
    /**
     * Survives across `init` calls, so a later open on a multi-monitor setup can reuse an earlier
     * click position when no new one arrives.
     */
    private MouseClickEvent previousMouseClickInMultiScreen = null;

    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        String fxmlPath = Screen.USB_DETECTOR.getFxmlPath();
        LOG.info("Change screen: {}", fxmlPath);

        // Returns before any field is touched, so in headless runs the preselected-drive fields
        // keep whatever an earlier call left.
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return;
        }

        // Both keys must be present to enter preselected mode; otherwise the fields are reset to
        // empty strings so a previous drive's letter and label do not leak into this showing.
        if (data != null && data.containsKey("driveLetter") && data.containsKey("driveLabel")) {
            String driveLetter = (String) data.get("driveLetter");
            String driveLabel = (String) data.get("driveLabel");
            LOG.info("Enabling preselectedDriveMode. Data received: driveLetter = {}, driveLabel = {}", driveLetter, driveLabel);
            this.preselectedDriveMode = true;
            this.preselectedDriveLetter = driveLetter;
            this.preselectedDriveLabel = driveLabel;
        } else {
            this.preselectedDriveMode = false;
            this.preselectedDriveLetter = "";
            this.preselectedDriveLabel = "";
        }

        ResourceBundle bundle = localizationService.getResourceBundle();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        ApplicationContext applicationContext = this.applicationContext;
        // Fails fast with a NullPointerException before any loading work if the context was not
        // injected.
        Objects.requireNonNull(applicationContext);
        // Each controller class named in the FXML is fetched from Spring, so its @Autowired fields
        // are filled. The `setText` calls further down also depend on the loader having injected
        // the @FXML fields of the instance it obtained this way.
        fxmlLoader.setControllerFactory(controllerClass -> applicationContext.getBean(controllerClass));

        AnchorPane anchorPane;
        try {
            anchorPane = fxmlLoader.load();
        } catch (IOException e) {
            // A missing or broken FXML resource becomes an unchecked exception, so the caller of
            // `init` gets no screen at all.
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
        // The window's own close button leads to the same screen change as `cancelSkip`. The stage
        // closes itself here, so no explicit close is needed.
        photoUploaderStage.setOnCloseRequest(event -> applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND));
        // Stage size is fixed at 558 × 746 and cannot be resized. Centring in `centerOnScreen`
        // uses `rootPane`'s preferred size, not these values.
        photoUploaderStage.setHeight(746.0);
        photoUploaderStage.setWidth(558.0);
        photoUploaderStage.setResizable(false);

        // May yield null when the data map carries no click. `centerOnScreen` then relies only on
        // a remembered multi-screen click.
        final MouseClickEvent me = MouseClickEventUtils.getMouseEventFromDataMap(data);
        centerOnScreen(photoUploaderStage, me);

        // An empty or null label, which is always the case outside preselected mode, is replaced
        // by a generic localized name. In preselected mode this replacement is also what
        // `proceedSelectFolder` later forwards as "driveLabel".
        if ((preselectedDriveLabel == null) || preselectedDriveLabel.isEmpty()) {
            this.preselectedDriveLabel = localizationService.getString("usb_detector_label_generic_names");
        }

        String titleText = localizationService.getString("usb_detector_label_usb_connected_title");
        // Every occurrence of the placeholder is replaced. For example, the label "STICK" turns "…
        // %usblabel% …" into "… STICK …".
        titleText = titleText.replace("%usblabel%", this.preselectedDriveLabel);
        String subTitleText = localizationService.getString("usb_detector_label_usb_connected_text");
        subTitleText = subTitleText.replace("%usblabel%", this.preselectedDriveLabel);
        this.usbDetectorTitle.setText(titleText);
        this.usbDetectorText.setText(subTitleText);

        if (show) {
            // Showing is deferred to the JavaFX thread. Setting always-on-top to true and then
            // back to false raises the window above others without leaving it pinned there.
            javaFXPlatformUtil.runLater(() -> {
                photoUploaderStage.show();
                photoUploaderStage.setAlwaysOnTop(true);
                photoUploaderStage.setAlwaysOnTop(false);
            });
        }

    }

    /**
     * Closes whichever window currently holds `rootPane` and then requests the main foreground
     * screen.
     */
    public void cancelSkip() {
        Stage stage = (Stage) rootPane.getScene().getWindow();
        stage.close();
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND);
    }

    public void openSyncFolder() {
        // Reads the sync directory from the current settings on every call, so a changed setting
        // is picked up without reopening this screen.
        final String syncDirectory = settingsProvider.get().getSyncDirectory();
        fileManagerService.open(Paths.get(syncDirectory));
    }

    /**
     * Order matters: the detector is disabled in the persisted settings first, then the USB engine
     * is told to stop, and only then does the window close through `cancelSkip`.
     */
    public void notAskAgain() {
        settingsProvider.update(settings -> settings.setUsbDetectorEnabled(false));
        LOG.debug("usb detector notAskAgain.");
        this.applicationEventPublisher.publishUsbEngineChangeStateEvent(UsbEngineChangeState.STOP);
        cancelSkip();
    }

    public void proceedSelectFolder()  {
        // The current window position is truncated to whole pixels and handed on, for example
        // (812.6, 140.2) becomes (812, 140). The file selector can then appear where this window
        // was.
        photoUploaderProvider.setWindowPosition(new Point((int) photoUploaderStage.getX(), (int) photoUploaderStage.getY()));
        if (preselectedDriveMode) {
            final Map<String, Object> data = new HashMap<>();
            data.put("driveLetter", preselectedDriveLetter);
            data.put("driveLabel", preselectedDriveLabel);
            // In preselected mode only the drive data is forwarded; no click position is passed
            // on.
            this.applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.PHOTO_UPLOADER_FILE_SELECTOR, data);
        } else {
            // Without a preselected drive, the remembered multi-screen click, possibly null, is
            // converted to the data map for the next screen.
            this.applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.PHOTO_UPLOADER_FILE_SELECTOR, MouseClickEventUtils.getDataAsMap(previousMouseClickInMultiScreen));
        }
    }


    /**
     * A multi-screen click is remembered; a single attached screen clears it. With a remembered
     * click, the stage is centred on the visual bounds of the screen under that point; otherwise,
     * or when no screen holds that point any more (its monitor was unplugged), the position is
     * left unchanged.
     */
    private void centerOnScreen(Stage stage, MouseClickEvent me) {
        if (me != null && me.isMultipleScreen()) {
            this.previousMouseClickInMultiScreen = me;
        }
        if (javafx.stage.Screen.getScreens().size() == 1) {
            this.previousMouseClickInMultiScreen = null;
        }
        // A 1×1 rectangle at the remembered click finds the monitor containing that point, and an
        // empty list leaves the stage where it is.
        List<javafx.stage.Screen> screensWithClick = this.previousMouseClickInMultiScreen == null ? List.of()
                : javafx.stage.Screen.getScreensForRectangle(this.previousMouseClickInMultiScreen.getX(), this.previousMouseClickInMultiScreen.getY(), 1, 1);
        if (!screensWithClick.isEmpty()) {
            javafx.stage.Screen tScreen = screensWithClick.get(0);
            // With visual bounds starting at x = 1920 and 1920 wide, and a pref width of 558, x
            // becomes 1920 + (1920 − 558) / 2 = 2601. y is computed the same way from the heights.
            stage.setX(tScreen.getVisualBounds().getMinX() + (tScreen.getVisualBounds().getWidth() - rootPane.getPrefWidth()) / 2);
            stage.setY(tScreen.getVisualBounds().getMinY() + (tScreen.getVisualBounds().getHeight() - rootPane.getPrefHeight()) / 2);
        }

    }


}
