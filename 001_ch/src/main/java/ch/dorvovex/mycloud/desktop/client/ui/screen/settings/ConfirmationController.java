/*
 * Shows modal confirmation dialogs loaded from the CONFIRMATION FXML and returns the button the
 * user pressed. Each public show method follows the same path: load the dialog pane through
 * Spring's controller factory, set the title, text, window title and icon, and optionally center
 * it on the clicked monitor. It then checks and styles the cancel and OK buttons, optionally
 * removes cancel, and blocks in showAndWait. In headless mode no dialog is built, and every show
 * method returns an empty Optional.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MouseClickEvent;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class ConfirmationController implements ScreenController {
    private static final Logger LOG = LoggerFactory.getLogger(ConfirmationController.class);
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private LocalizationService localizationService;
    @Autowired
    private Assets assets;
    @Autowired
    private RuntimeClientSettings runtimeClientSettings;
    @Autowired
    private JavaFXPlatformUtil javaFXPlatformUtil;
    /**
     * These nodes are injected during FXML loading; configureConfirmationDialog writes the title
     * and text into them right after each load.
     */
    @FXML
    public Label title;
    @FXML
    public Text text;


    /**
     * Nothing to prepare here; all setup happens per dialog in configureConfirmationDialog.
     */
    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
    }

    /**
     * Passes null as the cancel text, then strips every CANCEL_CLOSE button before showing, so the
     * user only sees the action button.
     */
    public Optional<ButtonType> showAndWaitWithoutCancelButton(String titleText, String warningText, String actionButtonText) {
        return getDialogWithConfiguredButtons(titleText, warningText, actionButtonText, null, null)
                .map(this::removeCancelButton)
                .flatMap(Dialog::showAndWait);
    }

    /**
     * Passes a null click event, so the dialog keeps its default position and is not moved to a
     * monitor.
     */
    public Optional<ButtonType> showAndWait(String titleText, String warningText, String actionButtonText, String cancelButtonText) {
        return showAndWait(titleText, warningText, actionButtonText, cancelButtonText, null);
    }

    /**
     * When a click event reports more than one screen, the dialog is centered on the monitor under
     * the click; the result is empty when headless, or when the dialog closes without a result.
     */
    public Optional<ButtonType> showAndWait(String titleText, String warningText, String actionButtonText, String cancelButtonText, MouseClickEvent me) {
        return getDialogWithConfiguredButtons(titleText, warningText, actionButtonText, cancelButtonText, me)
                .flatMap(Dialog::showAndWait);
    }

    /**
     * The caller must pass a present Optional: get() throws NoSuchElementException on an empty
     * one, which is what the headless path returns.
     */
    public boolean isButtonDataEqualsTo(Optional<ButtonType> buttonType, ButtonBar.ButtonData buttonData) {
        return buttonType.get().getButtonData().equals(buttonData);
    }

    /**
     * Removes every button type whose data is CANCEL_CLOSE, and returns the same dialog so it can
     * be chained in Optional.map.
     */
    private Dialog<ButtonType> removeCancelButton(Dialog<ButtonType>  dialog) {
        dialog.getDialogPane().getButtonTypes().removeIf(this::isButtonDataEqualsToCancelClose);
        return dialog;
    }

    private boolean isButtonDataEqualsToCancelClose(ButtonType button) {
        return button.getButtonData().equals(ButtonBar.ButtonData.CANCEL_CLOSE);
    }

    /**
     * Returns a raw Dialog so that Dialog::showAndWait can be applied through flatMap by all the
     * public callers.
     */
    private Optional<Dialog> getDialogWithConfiguredButtons(String titleText, String warningText, String actionButtonText, String cancelButtonText, MouseClickEvent me) {
        return configureConfirmationDialog(titleText, warningText, me)
                .map(d -> configureButtons(d, actionButtonText, cancelButtonText));
    }

    /**
     * Loads a new dialog pane on every call; the check for headless mode comes first, so no FXML
     * is loaded and no window is touched when no display exists.
     */
    private Optional<Dialog<ButtonType>> configureConfirmationDialog(String titleText, String warningText, MouseClickEvent me) {
        String fxmlPath = Screen.CONFIRMATION.getFxmlPath();
        LOG.info("Change screen: {}", fxmlPath);
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return Optional.empty();
        }
        ResourceBundle bundle = localizationService.getResourceBundle();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // The FXML controller is fetched from the Spring context, so the controller it declares
        // comes from Spring.
        fxmlLoader.setControllerFactory(applicationContext::getBean);
        Dialog<ButtonType> dialog = new Dialog<>();
        DialogPane dialogPane;
        try {
            dialogPane = fxmlLoader.load();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }
        dialog.setDialogPane(dialogPane);
        // The dialog's window is only reachable after setDialogPane; it is cast to Stage to set
        // the title and add the application icon.
        Stage confirmationStage = (Stage) dialog.getDialogPane().getScene().getWindow();
        confirmationStage.setTitle(runtimeClientSettings.getApplicationName());
        confirmationStage.getIcons().add(assets.getIcon());
        title.setText(titleText);
        text.setText(warningText);

        // Centering is done on the monitor under the click, shifted 200 px upward, and only when
        // more than one screen is reported and a screen still covers that point (its monitor may
        // have been unplugged since).
        List<javafx.stage.Screen> screensWithClick = me == null || me.getScreenCounter() <= 1 ? List.of()
                : javafx.stage.Screen.getScreensForRectangle(me.getX(), me.getY(), 1d, 1d);
        if(!screensWithClick.isEmpty()) {
            javafx.stage.Screen tScreen = screensWithClick.get(0);
            // Centers the pane within the screen's visual bounds, then lifts it 200 px. Example:
            // bounds minX 1920, width 1920 and pane width 400 give x = 1920 + 760 = 2680; bounds
            // minY 0, height 1040 and pane height 300 give y = 370 - 200 = 170.
            confirmationStage.setX(tScreen.getVisualBounds().getMinX() + (tScreen.getVisualBounds().getWidth() - dialogPane.getWidth()) / 2);
            confirmationStage.setY(tScreen.getVisualBounds().getMinY() + (tScreen.getVisualBounds().getHeight() - dialogPane.getHeight()) / 2 - 200);
        }

        return  Optional.of(dialog);
    }

    /**
     * Requires the FXML to declare at least two button types, cancel at index 0 with CANCEL_CLOSE
     * and OK at index 1 with OK_DONE. A wrong kind of button throws IllegalStateException, and
     * fewer than two throws IndexOutOfBoundsException from get.
     */
    private <T> Dialog<T> configureButtons(Dialog<T> dialog, String actionButtonText, String cancelButtonText) {
        DialogPane dialogPane = dialog.getDialogPane();
        ButtonType buttonTypeCancel = dialogPane.getButtonTypes().get(0);
        ButtonType buttonTypeOk = dialogPane.getButtonTypes().get(1);

        if(!buttonTypeCancel.getButtonData().equals(ButtonBar.ButtonData.CANCEL_CLOSE)){
            throw new IllegalStateException();
        }
        if(!buttonTypeOk.getButtonData().equals(ButtonBar.ButtonData.OK_DONE)){
            throw new IllegalStateException();
        }

        Button cancelButton = (Button) dialogPane.lookupButton(buttonTypeCancel);
        ButtonBar.setButtonUniformSize(cancelButton, false);
        // Clearing the style classes drops the dialog's default button styling. Only "button" is
        // added back, plus "default-button" on OK, and uniform sizing is turned off so each button
        // sizes to its own text.
        cancelButton.getStyleClass().clear();
        cancelButton.getStyleClass().add("button");
        // The cancel text may be null; it is null on the path without a cancel button, where this
        // button is removed afterwards.
        cancelButton.setText(cancelButtonText);

        Button okButton = (Button) dialogPane.lookupButton(buttonTypeOk);
        ButtonBar.setButtonUniformSize(okButton, false);
        okButton.getStyleClass().clear();
        okButton.getStyleClass().add("button");
        okButton.getStyleClass().add("default-button");
        okButton.setText(actionButtonText);

        return dialog;
    }
}
