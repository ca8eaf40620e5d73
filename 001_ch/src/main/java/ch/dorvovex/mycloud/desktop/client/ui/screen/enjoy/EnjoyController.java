/*
 * Builds and shows a standalone onboarding window from the ENJOY screen's FXML, with a picture
 * chosen by operating system. init loads the layout, wraps it in a new stage and optionally shows
 * it. The language handlers update the user language setting, hide the current window and call
 * init again, so a fresh window is built. start hides the window and publishes the
 * onboarding-completed event. Closing the window instead publishes a forced exit request.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.enjoy;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class EnjoyController implements ScreenController {
    private static final Logger LOG = LoggerFactory.getLogger(EnjoyController.class);

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    private Assets assets;
    @Autowired
    private SettingsProvider settingsProvider;
    @Autowired
    private LocalizationService localizationService;
    @Autowired
    private RuntimeClientSettings runtimeClientSettings;
    @Autowired
    private JavaFXPlatformUtil javaFXPlatformUtil;
    @FXML
    public AnchorPane rootPane;
    @FXML
    private ImageView enjoyImage;

    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        String fxmlPath = Screen.ENJOY.getFxmlPath();
        LOG.info("Change screen: {}", fxmlPath);

        // Returns before any JavaFX object is created, so in headless runs no stage exists and the
        // show flag has no effect.
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return;
        }

        ResourceBundle bundle = localizationService.getResourceBundle();
        // The resource bundle resolves the FXML's text keys, so each call to init builds the
        // window in the language the localization service returns at that moment.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // The controller type named in the FXML is looked up in the Spring context instead of
        // being created by reflection.
        fxmlLoader.setControllerFactory(applicationContext::getBean);
        AnchorPane anchorPane;
        try {
            anchorPane = fxmlLoader.load();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }
        Scene enjoyScene = new Scene(anchorPane);
        enjoyScene.setFill(Color.TRANSPARENT);
        Stage enjoyStage = new Stage();
        enjoyStage.setScene(enjoyScene);
        enjoyStage.initStyle(StageStyle.DECORATED);
        enjoyStage.setResizable(false);
        enjoyStage.toFront();
        enjoyStage.requestFocus();
        enjoyStage.setTitle(runtimeClientSettings.getApplicationName());
        enjoyStage.getIcons().add(assets.getIcon());
        // Closing through the title bar quits the whole application rather than skipping
        // onboarding.
        enjoyStage.setOnCloseRequest(event -> {
            LOG.info("Exit on EnjoyController");
            applicationEventPublisher.publishExitApplicationRequestEventWithForce();
        });

        // enjoyImage and rootPane are @FXML fields, so they are read only after load has run.
        enjoyImage.setImage(getEnjoyImage());
        centerOnScreen(enjoyStage);

        // With show false the stage is fully built and centered but not displayed, and init keeps
        // no reference to it.
        if (show) {
            enjoyStage.show();
        }
    }

    public void changeLanguageToDE(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.DE);
    }

    public void changeLanguageToEN(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.EN);
    }

    public void changeLanguageToFR(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.FR);
    }

    public void changeLanguageToIT(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.IT);
    }

    /**
     * Hides the window before publishing, so whatever handles onboarding completion does not find
     * the window still open.
     */
    public void start(MouseEvent mouseEvent) {
        ((Node)mouseEvent.getSource()).getScene().getWindow().hide();
        applicationEventPublisher.publishOnboardingCompletedEvent();
    }

    private void changeLanguage(MouseEvent mouseEvent, UserLanguage userLanguage) {
        // The setting is changed before init runs again, so the rebuilt window can read the new
        // language. init ignores its additional-action argument, which is why null is passed here.
        settingsProvider.update(settings ->
                settings.setUserLanguage(userLanguage));
        ((Node)mouseEvent.getSource()).getScene().getWindow().hide();
        init(true, null, Collections.emptyMap());
    }

    private Image getEnjoyImage() {
        String classPath;
        // SystemUtils flags are fixed for the running JVM, so the same image is picked on every
        // call.
        if (SystemUtils.IS_OS_WINDOWS) {
            classPath = "fxml/enjoy/enjoy-win.png";
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            classPath = "fxml/enjoy/enjoy-mac.png";
        } else {
            // Only Windows and macOS have an image, Linux takes the macOS one. Any other OS fails
            // here, after the stage is already built but before it is shown.
            throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
        }
        return assets.getImage(classPath);
    }

    private void centerOnScreen(Stage stage) {
        Rectangle2D primaryScreenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
        // Centers using the root pane's preferred size, e.g. visual bounds 1920 by 1040 and a 600
        // by 400 pane give x = (1920 − 600) / 2 = 660 and y = (1040 − 400) / 2 = 320.
        stage.setX((primaryScreenBounds.getWidth() - rootPane.getPrefWidth()) / 2);
        stage.setY((primaryScreenBounds.getHeight() - rootPane.getPrefHeight()) / 2);
    }
}
