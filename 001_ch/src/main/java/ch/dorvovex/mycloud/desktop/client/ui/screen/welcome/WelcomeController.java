/*
 * Drives the welcome screen. init loads the FXML with Spring beans as controllers, fills in the
 * text and image for the current OS, applies any flag passed in the data map, then centres and
 * optionally shows a new stage; on Windows on ARM with a non-ARM JVM it also offers a download
 * page. From the screen the user can switch language, which saves the setting and rebuilds the
 * screen through init, or log in. Logging in opens an external login page in the browser and
 * starts a 20-minute timer that asks the application to exit if nothing cancels it. Every init
 * cancels that timer first, so returning to this screen stops a pending exit. A key handler
 * switches backend environments or requests the login screen.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.welcome;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.environment.EnvironmentSwitchService;
import ch.dorvovex.mycloud.desktop.client.os.browser.BrowserService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OpenInBrowser;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.ConfirmationController;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;
import ch.dorvovex.mycloud.desktop.client.util.OSArchitectureChecker;
import ch.dorvovex.mycloud.desktop.client.util.SystemInfo;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
public class WelcomeController implements ScreenController {
    private static final Logger LOG = LoggerFactory.getLogger(WelcomeController.class);

    /**
     * Serves as the FXMLLoader controller factory, so controllers named in the FXML are obtained
     * from Spring instead of being constructed by the loader.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    private Assets assets;

    @Autowired
    private SettingsProvider settingsProvider;

    @Autowired
    private EnvironmentSwitchService environmentSwitchService;

    @Autowired
    private LocalizationService localizationService;

    @Autowired
    private RuntimeClientSettings runtimeClientSettings;

    @Autowired
    private BrowserService browserService;

    @Autowired
    private JavaFXPlatformUtil javaFXPlatformUtil;

    @Autowired
    private ConfirmationController confirmationController;

    @Autowired
    private OpenInBrowser openInBrowser;

    /**
     * Its preferred size is used to centre the stage, openExternalLogin closes its window, and
     * showPopup disables it while the confirmation is open.
     */
    @FXML
    public AnchorPane rootPane;

    @FXML
    private Text welcomeText;

    @FXML
    private ImageView welcomeImage;

    /**
     * Hidden and unmanaged on every non-headless init, so it takes no layout space unless the data
     * map carries an error.
     */
    @FXML
    public ImageView loginAlertTooltip;

    @FXML
    public Tooltip loginAlertTooltipValue;

    @FXML
    private Button loginNowButton;

    /**
     * Keys that init recognises in its data argument; only the first key of the map is inspected.
     */
    public static final String EXTERNAL_LOGIN_KO = "error";
    public static final String TERM_CONDITIONS_KO = "term_conditions_ko";
    /**
     * Reset to false on each non-headless init and set true only for a TERM_CONDITIONS_KO key;
     * being static, its value is shared by all instances.
     */
    public static boolean isTermConditionsKo = false;

    /**
     * Delay after which an external login that was never cancelled makes the application request
     * an exit.
     */
    private static final int EXTERNAL_LOGIN_TIMEOUT_MINUTES = 20;
    /**
     * One static daemon thread shared by all instances, so a pending or cancelled timeout does not
     * keep the JVM alive after exit; the scheduled task runs off the JavaFX thread and only
     * publishes an event.
     */
    private static final ScheduledExecutorService EXTERNAL_LOGIN_TIMEOUT_EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ExternalLoginTimeout");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Pending timeout of this instance. It is null until the first login and stays non-null after
     * it fires or is cancelled, which is why cancelExternalLoginTimeout also checks isDone.
     */
    private ScheduledFuture<?> externalLoginTimeoutFuture;

    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        // Runs before the headless check, so even a headless run clears a pending exit left over
        // from an earlier login.
        cancelExternalLoginTimeout();

        String fxmlPath = Screen.WELCOME.getFxmlPath();
        LOG.info("Change screen: {}", fxmlPath);

        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return;
        }

        ResourceBundle bundle = localizationService.getResourceBundle();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // The fields welcomeText, welcomeImage, rootPane and the others used below are filled only
        // by this load, so they must not be touched before it.
        fxmlLoader.setControllerFactory(applicationContext::getBean);
        AnchorPane anchorPane;
        try {
            anchorPane = fxmlLoader.load();
        } catch (IOException e) {
            // Rethrown unchecked, so a missing or broken FXML aborts init instead of showing a
            // half-built screen.
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }

        welcomeText.setText(getWelcomeText(bundle));

        Scene welcomeScene = new Scene(anchorPane);
        // Transparent fill lets the pane's own background show at its edges.
        welcomeScene.setFill(Color.TRANSPARENT);

        Stage welcomeStage = new Stage();
        welcomeStage.setScene(welcomeScene);
        // initStyle must be called before a stage is first shown, which holds here because the
        // stage was just created.
        welcomeStage.initStyle(StageStyle.DECORATED);
        welcomeStage.setResizable(false);
        welcomeStage.toFront();
        welcomeStage.requestFocus();
        welcomeStage.setTitle(runtimeClientSettings.getApplicationName());
        welcomeStage.getIcons().add(assets.getIcon());
        // Closing the window through its decoration forces an application exit rather than only
        // hiding the welcome stage.
        welcomeStage.setOnCloseRequest(event -> {
            LOG.info("Exit on WelcomeController");
            applicationEventPublisher.publishExitApplicationRequestEventWithForce();
        });

        welcomeImage.setImage(getWelcomeImage());

        loginAlertTooltip.setVisible(false);
        loginAlertTooltip.setManaged(false);
        isTermConditionsKo = false;
        // Only the first key is used, so with several keys the one chosen depends on the map's
        // iteration order. A null value under EXTERNAL_LOGIN_KO would fail on toString.
        if (data != null && !data.isEmpty()) {
            final String key = data.keySet().iterator().next();
            switch (key) {
                case WelcomeController.EXTERNAL_LOGIN_KO:
                    LOG.warn("Welcome data detected error: {}", data);
                    loginAlertTooltip.setVisible(true);
                    loginAlertTooltip.setManaged(true);
                    loginAlertTooltipValue.setText(data.get(WelcomeController.EXTERNAL_LOGIN_KO).toString());
                    break;
                case WelcomeController.TERM_CONDITIONS_KO:
                    LOG.warn("Term Conditions ko data: {}", data);
                    isTermConditionsKo = true;
                    String loginRetryNow = localizationService.getString("login_retry_button");
                    loginNowButton.setText(loginRetryNow);
                    break;
                default:
                    break;
            }
        }

        // The stage is positioned before show so it does not appear first at the default place.
        centerOnScreen(welcomeStage);

        if (show) {
            welcomeStage.show();
        }

        // check and notify the user about the JVM incompatibility
        if (SystemUtils.IS_OS_WINDOWS
                && SystemInfo.isProcessorArchitectureArm()
                && !OSArchitectureChecker.isArm()) {
            LOG.warn("AlertPopup: Running on Windows: JVM is not native for ARM CPU. Performance or compatibility issues may occur");
            // The popup follows show, so it appears over the visible window; with show false it
            // still appears.
            showPopup(rootPane, localizationService, confirmationController);
        }
    }

    /**
     * The combinations are rebuilt on every key event. Each one needs Ctrl, Shift and Alt held,
     * and because KeyCodeCombination requires unspecified modifiers to be up, a held Meta key
     * prevents any match.
     */
    public void changeEnvironmentKeyHandler(KeyEvent keyEvent) {
        KeyCombination keyCombinationForProdEnvironment = new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN, KeyCombination.ALT_DOWN);
        KeyCombination keyCombinationForStagingEnvironment = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN, KeyCombination.ALT_DOWN);
        KeyCombination keyCombinationForTestEnvironment = new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN, KeyCombination.ALT_DOWN);
        KeyCombination keyCombinationForDev2Environment = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN, KeyCombination.ALT_DOWN);

        boolean switchToProd = keyCombinationForProdEnvironment.match(keyEvent);
        boolean switchToStaging = keyCombinationForStagingEnvironment.match(keyEvent);
        boolean switchToTest = keyCombinationForTestEnvironment.match(keyEvent);
        boolean switchToDev2 = keyCombinationForDev2Environment.match(keyEvent);

        // At most one environment switch happens per event, checked in the order P, S, T, D; the B
        // check below runs independently.
        if (switchToProd) {
            environmentSwitchService.switchToProd();
        } else if (switchToStaging) {
            environmentSwitchService.switchToStaging();
        } else if (switchToTest) {
            environmentSwitchService.switchToTest();
        } else if (switchToDev2) {
            environmentSwitchService.switchToDev2();
        }

        KeyCombination keyCombinationOpenExternalLogin = new KeyCodeCombination(KeyCode.B, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN, KeyCombination.ALT_DOWN);
        boolean openExternalLogin = keyCombinationOpenExternalLogin.match(keyEvent);
        if (openExternalLogin)
        {
            // Ctrl+Shift+Alt+B asks for the login screen through an event instead of opening the
            // browser directly.
            applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.LOGIN);
        }
    }

    /**
     * Each language handler only binds its enum value; changeLanguage does the work.
     */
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
     * Hides the window that was clicked, and openExternalLogin then also closes rootPane's window.
     */
    public void login(MouseEvent mouseEvent) {
        LOG.info("login begin - Architecture arm: {}", OSArchitectureChecker.isArm());
        ((Node)mouseEvent.getSource()).getScene().getWindow().hide();

        openExternalLogin();
    }

    /**
     * The "%file_manager%" placeholder is replaced by the OS-specific name (Linux takes the macOS
     * one); any OS other than Windows, macOS or Linux makes init fail.
     */
    private String getWelcomeText(ResourceBundle bundle) {
        String welcomeText = bundle.getString("welcome_text");
        String fileManager;
        if (SystemUtils.IS_OS_WINDOWS) {
            fileManager = bundle.getString("file_manager_win");
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            fileManager = bundle.getString("file_manager_mac");
        } else {
            throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
        }
        // String.replace substitutes every occurrence of the placeholder, not only the first.
        welcomeText = welcomeText.replace("%file_manager%", fileManager);
        return welcomeText;
    }

    /**
     * Saves the language before init fetches a new resource bundle, then hides the old stage and
     * builds a new one. The empty map clears any error tooltip and resets the terms flag, so a
     * TERM_CONDITIONS_KO state is lost on a language change.
     */
    private void changeLanguage(MouseEvent mouseEvent, UserLanguage userLanguage) {
        settingsProvider.update(settings -> settings.setUserLanguage(userLanguage));
        ((Node)mouseEvent.getSource()).getScene().getWindow().hide();
        init(true, null, Collections.emptyMap());
    }

    /**
     * Only Windows and macOS have a welcome image, Linux takes the macOS one; other systems throw.
     */
    private Image getWelcomeImage() {
        String classPath;
        if (SystemUtils.IS_OS_WINDOWS) {
            classPath = "fxml/welcome/welcome-win.png";
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            classPath = "fxml/welcome/welcome-mac.png";
        } else {
            throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
        }
        // Image lookup goes through Assets using a classpath-relative path.
        return assets.getImage(classPath);
    }

    /**
     * Uses rootPane's preferred size rather than the stage's actual size. Example: visual bounds
     * of 1920x1040 and a preferred size of 600x400 give x = 660 and y = 320.
     */
    private void centerOnScreen(Stage stage)
    {
        Rectangle2D primaryScreenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
        stage.setX((primaryScreenBounds.getWidth() - this.rootPane.getPrefWidth()) / 2);
        stage.setY((primaryScreenBounds.getHeight() - this.rootPane.getPrefHeight()) / 2);
    }

    /**
     * Concatenates the base URI, the external path and, when a language is set, "&lang=" plus the
     * enum's text in lowercase; for DE that gives "&lang=de". Without settings or a language the
     * parameter is left off.
     */
    public void openExternalLogin() {
        String baseLoginURI = runtimeClientSettings.getBaseLoginURI();
        String baseLoginExternalPath = runtimeClientSettings.getBaseLoginExternalPath();
        String loginLanguage = "";
        if (settingsProvider != null &&
                settingsProvider.get() != null &&
                settingsProvider.get().getUserLanguage() != null) {
            loginLanguage = loginLanguage + "&lang=" + StringUtils.lowerCase(settingsProvider.get().getUserLanguage().toString());
        }
        // The string is parsed twice, first back to a string and then to a java.net.URI for the
        // browser service.
        String loginUriString = UriComponentsBuilder.fromUriString(baseLoginURI + baseLoginExternalPath + loginLanguage).build().toString();
        URI uri = UriComponentsBuilder.fromUriString(loginUriString).build().toUri();
        LOG.info("openExternalLogin - uri {}", uri);
        browserService.open(uri);

        // Requires rootPane to be in a scene with a window; calling this before init has loaded
        // the screen throws a NullPointerException.
        Stage stage = (Stage) rootPane.getScene().getWindow();
        stage.close();

        // The timer starts only after the browser was asked to open and the stage is closed.
        startExternalLoginTimeout();
    }

    /**
     * Cancels any earlier timer first, so each instance has at most one pending exit. The task
     * runs on the shared daemon thread, not on the JavaFX thread.
     */
    private void startExternalLoginTimeout() {
        cancelExternalLoginTimeout();
        LOG.info("Set External login timeout in {} minutes.", EXTERNAL_LOGIN_TIMEOUT_MINUTES);
        externalLoginTimeoutFuture = EXTERNAL_LOGIN_TIMEOUT_EXECUTOR.schedule(() -> {
            LOG.info("External login timeout expired ({} minutes).", EXTERNAL_LOGIN_TIMEOUT_MINUTES);
            applicationEventPublisher.publishExitApplicationNotLoggedUserRequestEvent();
        }, EXTERNAL_LOGIN_TIMEOUT_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * Does nothing when no timer was scheduled or it already ran or was cancelled; cancel(true)
     * interrupts the task if it is running at that moment.
     */
    public void cancelExternalLoginTimeout() {
        if (externalLoginTimeoutFuture != null && !externalLoginTimeoutFuture.isDone()) {
            externalLoginTimeoutFuture.cancel(true);
            LOG.info("External login timeout cancelled.");
        }
    }

    public void showPopup(AnchorPane rootPane, LocalizationService localizationService, ConfirmationController confirmationController) {
        // Disabling the pane keeps the welcome window from taking input while the confirmation is
        // up; it is re-enabled once a result returns.
        rootPane.setDisable(true);

        String title = localizationService.getString("window_arm_detector_alert_title");
        String text = localizationService.getString("window_arm_detector_alert_text");
        String action = localizationService.getString("window_arm_detector_alert_confirm");
        String cancel = localizationService.getString("window_arm_detector_alert_cancel");

        Optional<ButtonType> buttonType = confirmationController.showAndWait(title, text, action, cancel);
        // Only OK_DONE opens the download page; a cancel or an empty result does nothing.
        if (buttonType.isPresent() && isButtonDataEqualsTo(buttonType, ButtonBar.ButtonData.OK_DONE)) {
            LOG.info("proceed openInBrowser.openMyCLoudDownloadPage()");
            openInBrowser.openMyCLoudDownloadPage();
        }
        rootPane.setDisable(false);
    }

    /**
     * Precondition: buttonType must be present, since get() on an empty Optional throws
     * NoSuchElementException.
     */
    public boolean isButtonDataEqualsTo(Optional<ButtonType> buttonType, ButtonBar.ButtonData buttonData) {
        return buttonType.get().getButtonData().equals(buttonData);
    }

    /**
     * Returns false before the screen is loaded or when rootPane has no scene or window; otherwise
     * reports whether that window is currently showing.
     */
    public boolean isWindowsShowing() {
        if (rootPane == null || rootPane.getScene() == null || rootPane.getScene().getWindow() == null) {
            LOG.debug("isWindowsShowing false");
            return false;
        } else {
            LOG.debug("isWindowsShowing");
            return rootPane.getScene().getWindow().isShowing();
        }
    }
}
