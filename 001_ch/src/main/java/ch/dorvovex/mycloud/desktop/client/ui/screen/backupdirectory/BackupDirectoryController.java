/*
 * Shows a modal dialog loaded from the BACKUP_DIRECTORY_PROBLEM view, fills its title, two labels,
 * help link and two buttons with caller text, and blocks until the user closes it. Both public
 * show methods delegate to showAndWaitInternal and differ in the style class put on the action
 * button. When the view names this class as its controller, the Spring context returns this
 * singleton bean, so each load fills this instance's @FXML fields, which are then set. The help
 * link text is kept for openHelpSite, so it reflects the most recent dialog.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.backupdirectory;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OpenInBrowser;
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
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class BackupDirectoryController implements ScreenController {

    private static final Logger LOG = LoggerFactory.getLogger(BackupDirectoryController.class);

    private final ApplicationContext applicationContext;
    private final LocalizationService localizationService;
    private final Assets assets;
    private final RuntimeClientSettings runtimeClientSettings;
    private final JavaFXPlatformUtil javaFXPlatformUtil;
    private final OpenInBrowser openInBrowser;

    /**
     * Injected anew by each FXMLLoader.load, so these point at the nodes of the most recently
     * loaded dialog and are null before the first load.
     */
    @FXML
    public Label title;
    @FXML
    public Label text;
    @FXML
    public Label text2;
    @FXML
    public Hyperlink hyperlink;

    /**
     * Set from openHelpSiteText on every show; null when that dialog had no help text.
     */
    private String helpSiteKey;

    public BackupDirectoryController(ApplicationContext applicationContext,
                                     LocalizationService localizationService,
                                     Assets assets,
                                     RuntimeClientSettings runtimeClientSettings,
                                     JavaFXPlatformUtil javaFXPlatformUtil,
                                     OpenInBrowser openInBrowser) {
        this.applicationContext = applicationContext;
        this.localizationService = localizationService;
        this.assets = assets;
        this.runtimeClientSettings = runtimeClientSettings;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
        this.openInBrowser = openInBrowser;
    }

    /**
     * Left empty: the dialog is set up through the show methods' arguments, not through init.
     */
    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> extraData) {
    }

    // Create Dialog and show modally
    public Optional<ButtonType> showAndWait(
            String titleText,
            String warningText,
            String warningText2,
            String openHelpSiteText,
            String cancelButtonText,
            String actionButtonText,
            Boolean displayCancelButton) {
        // Gives the action button the "default-button" style class.
        return showAndWaitInternal(titleText, warningText, warningText2, openHelpSiteText, cancelButtonText, actionButtonText, displayCancelButton, "default-button", "L_HE+U+FBIX_NCYOA_R");
    }

    public Optional<ButtonType> showAndWaitDanger(
            String titleText,
            String warningText,
            String warningText2,
            String openHelpSiteText,
            String cancelButtonText,
            String actionButtonText,
            Boolean displayCancelButton) {
        // Same dialog, with the action button styled "danger-button".
        return showAndWaitInternal(titleText, warningText, warningText2, openHelpSiteText, cancelButtonText, actionButtonText, displayCancelButton, "danger-button", "L+ROC");
    }

    /**
     * Passes the help link text of the last shown dialog as the key, which may be null.
     */
    public void openHelpSite() {
        openInBrowser.openSupportHelp(helpSiteKey);
    }

    private Optional<ButtonType> showAndWaitInternal(
            String titleText,
            String warningText,
            String warningText2,
            String openHelpSiteText,
            String cancelButtonText,
            String actionButtonText,
            Boolean displayCancelButton,
            String style,
            String order) {

        final String fxmlPath = Screen.BACKUP_DIRECTORY_PROBLEM.getFxmlPath();
        LOG.info("Change screen: {}", fxmlPath);
        // Checked before any JavaFX node is created; in headless mode the result is an empty
        // Optional, so callers must treat empty as no choice made.
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return Optional.empty();
        }

        // Load fxml
        ResourceBundle bundle = localizationService.getResourceBundle();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // Controllers named in the FXML are taken from the Spring context instead of being created
        // by the loader.
        fxmlLoader.setControllerFactory(applicationContext::getBean);

        // Show dialog
        Dialog<ButtonType> dialog = new Dialog<>();
        DialogPane dialogPane;
        try {
            // A read failure is rethrown as IllegalStateException, so the show methods need no
            // throws clause.
            dialogPane = fxmlLoader.load();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }
        dialog.setDialogPane(dialogPane);

        // Setting the pane gives the dialog its scene and window, so the title and icon can be
        // applied before it is shown.
        Stage confirmationStage = (Stage) dialog.getDialogPane().getScene().getWindow();
        confirmationStage.setTitle(runtimeClientSettings.getApplicationName());
        confirmationStage.getIcons().add(assets.getIcon());

        // Cancel button
        final int cancelButtonTypeIndex = 0;
        final int okButtonTypeIndex = 1;
        ButtonType buttonTypeCancel = dialogPane.getButtonTypes().get(cancelButtonTypeIndex);
        if(!buttonTypeCancel.getButtonData().equals(ButtonBar.ButtonData.CANCEL_CLOSE)) {
            throw new IllegalStateException("Cancel button was not found");
        }
        Button cancelButton = (Button) dialogPane.lookupButton(buttonTypeCancel);
        // Uniform sizing is turned off and the style classes are reset to plain "button", so each
        // button takes its own text width and only the styles set here apply.
        ButtonBar.setButtonUniformSize(cancelButton, false);
        cancelButton.getStyleClass().clear();
        cancelButton.getStyleClass().add("button");
        cancelButton.setText(cancelButtonText);
        // displayCancelButton is unboxed here, so passing null throws NullPointerException.
        if (!displayCancelButton) {
            cancelButton.setVisible(false); // ButtonBar layout will now adjust.
            cancelButton.setManaged(false); // this remove empty button next the default button.
        }

        // Ok button
        ButtonType buttonTypeOk = dialogPane.getButtonTypes().get(okButtonTypeIndex);
        if(!buttonTypeOk.getButtonData().equals(ButtonBar.ButtonData.OK_DONE)) {
            throw new IllegalStateException("Ok button was not found");
        }
        Button okButton = (Button) dialogPane.lookupButton(buttonTypeOk);
        ButtonBar.setButtonUniformSize(okButton, false);
        okButton.getStyleClass().clear();
        okButton.getStyleClass().add("button");
        // The caller's style class comes after "button", e.g. "danger-button" from
        // showAndWaitDanger.
        okButton.getStyleClass().add(style);
        okButton.setText(actionButtonText);
        okButton.setManaged(true);

        // A null help text hides the link; its text is still set to null below, which shows as
        // empty.
        if(openHelpSiteText == null) {
            hyperlink.setVisible(false);
        }

        title.setText(titleText);
        // A minimum width of 600 keeps the main warning from being squeezed into a narrow column.
        text.setMinWidth(600);
        text.setText(warningText);
        hyperlink.setText(openHelpSiteText);
        // The link's visible text doubles as the key that openHelpSite passes on.
        this.helpSiteKey = openHelpSiteText;
        text2.setText(warningText2 == null ? "" : warningText2);

        dialog.setResizable(true);

        // Display dialog (modal)
        return dialog.showAndWait();
    }

}
