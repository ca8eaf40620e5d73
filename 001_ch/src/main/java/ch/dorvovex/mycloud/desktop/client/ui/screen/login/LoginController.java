/*
 * Runs the login screen: it loads the FXML into its own decorated stage, points an embedded
 * WebView at the identity login URL and drives the flow from the engine's location changes. Each
 * new URL is tested against configured patterns in a fixed order. A terms-and-conditions match
 * hands off to the welcome screen, and the first and second stops mark the page as shown. The
 * third stop turns the redirect code into a token, then either finishes at once or first loads a
 * tracking page. The finish passes the token on, closes the stage, adopts any language the page
 * switched to and publishes success. init must run first, since it sets the engine, stage and
 * bridge that every handler uses.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.login;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.httpclient.BackgroundHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.SpinnerAnimation;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;
import ch.dorvovex.mycloud.desktop.client.util.OSArchitectureChecker;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.awt.Dimension;
import java.io.FileWriter;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import netscape.javascript.JSObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
public class LoginController implements ScreenController {
    private static final Logger LOG = LoggerFactory.getLogger(LoginController.class);

    /**
     * After this delay the "try again" link is shown, whether or not the page has loaded by then.
     */
    private static final int SUGGEST_RETRY_INTERVAL_MS = 5000;
    /**
     * After this delay a still-unloaded login page is only logged; the screen state is left
     * unchanged.
     */
    private static final int PAGE_LOAD_ERROR_TIMEOUT = 10000;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    private SerializerUtils serializerUtils;
    @Autowired
    private BackgroundHttpClientProvider backgroundHttpClientProvider;
    @Autowired
    private LoginHelperController loginHelperController;
    @Autowired
    private RuntimeClientSettings runtimeClientSettings;
    @Autowired
    private Assets assets;
    @Autowired
    private JavaFXPlatformUtil javaFXPlatformUtil;
    @Autowired
    private LocalizationService localizationService;
    @Autowired
    private ClientHttpUtils clientHttpUtils;

    @FXML
    private VBox loadingSpinnerBox;

    @FXML
    private ImageView loadingSpinner;

    @FXML
    private WebView loginWebView;

    @FXML
    private Hyperlink tryAgain;

    @FXML
    private VBox errorLoadingBox;

    private WebEngine engine;

    private Stage loginStage;

    /**
     * Set to true by the first or second stop match; the 10-second timer in init reads it.
     */
    private Boolean loginPageWasLoaded;

    /**
     * Listeners are kept in fields so that detachListeners can remove the exact instances that
     * attachListeners added.
     */
    private ChangeListener<String> locationPropertyChangeListener;
    private ChangeListener<Worker.State> statePropertyChangeListener;
    private ChangeListener<Worker.State> statePropertyChangeListenerTracking;
    private ChangeListener<Throwable> exceptionListener;

    private JavaBridge bridge;

    /**
     * The counter is checked before it is incremented, so 21 location changes pass in a row; the
     * 22nd sees 21 > 20 and fails. A first or second stop match resets it to 0.
     */
    private static final int MAX_LOGIN_REDIRECT_COUNT = 20;
    private int loginRedirectCounter;

    @Autowired
    private SettingsProvider settingsProvider;
    /**
     * Reset to "" on every location change and filled only on a third-stop match, so proceedFlow
     * always sends the token from the latest match.
     */
    private String tokenFromCode = "";
    /**
     * Makes sure that, of the tracking page finishing and its timeout, only the first one runs
     * proceedFlow.
     */
    private boolean proceedFlowCalled=false;

    /**
     * Language code taken from the page's lang query parameter; while it stays empty, proceedFlow
     * leaves the user setting unchanged.
     */
    private String exitLanguage = "";

    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        final String fxmlPath = Screen.LOGIN.getFxmlPath();
        LOG.info("Change screen: {}", fxmlPath);

        loginPageWasLoaded = false;
        // The headless return happens before any stage or engine is built, so the fields from an
        // earlier init stay in place.
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. " +
                    "This should happen only during test execution");
            return;
        }

        ResourceBundle bundle = localizationService.getResourceBundle();
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // The controller named in the FXML is taken from the Spring context, which is how the
        // @FXML fields used below get filled.
        fxmlLoader.setControllerFactory(applicationContext::getBean);

        final AnchorPane rootPane;
        try {
            rootPane = fxmlLoader.load();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }

        // Create the scene without provided width and height
        Scene loginScene = new Scene(rootPane);
        loginScene.setFill(Color.TRANSPARENT);

        loginStage = new Stage();
        loginStage.setScene(loginScene);
        loginStage.initStyle(StageStyle.DECORATED);

        // Closing the login window asks the whole application to exit rather than just hiding the
        // screen.
        loginStage.setOnCloseRequest((WindowEvent event) -> {
            LOG.info("Exit on LoginController");
            applicationEventPublisher.publishExitApplicationRequestEvent();
        });

        loginStage.setResizable(false);
        loginStage.setTitle("Dorvovex " + runtimeClientSettings.getApplicationName());
        loginStage.getIcons().add(assets.getIcon());
        loginStage.requestFocus();
        loginStage.toFront();

        if (data != null && !data.isEmpty()) {
            LOG.info("Login data detected: {}", data);
        }

        engine = loginWebView.getEngine();
        final String cssPath = getClass().getResource("/fxml/login/LoginStyles.css").toExternalForm();
        engine.setUserStyleSheetLocation(cssPath);
        engine.setJavaScriptEnabled(true);
        engine.setUserAgent(runtimeClientSettings.getHttpClientUserAgent());
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // This sets the JVM-wide default cookie handler, which the WebView uses, and each init
        // installs a new, empty store.
        CookieHandler.setDefault(cookieManager);

        loginRedirectCounter = 0;

        // Listeners are attached before engine.load, so the very first location change is already
        // counted and matched.
        attachListeners();

        final String baseLoginURI = runtimeClientSettings.getBaseLoginURI();
        final String baseLoginPath = runtimeClientSettings.getBaseLoginPath();

        final String loginUriString = UriComponentsBuilder.fromUriString(
                baseLoginURI + baseLoginPath).build().toString();

        String lang = getSettingsLanguage();
        String loginUriStringLang = loginUriString;
        if (lang != null){
            LOG.debug("Login controller getSettingsLanguage: {}", lang);
            // The parameter is joined with '&', so the configured login URI is expected to already
            // carry a query; the value is the lowercased setting name.
            loginUriStringLang = loginUriString + "&lang=" + lang;
        }

        if (data != null && !data.isEmpty()) {
            if (data.containsKey("url")) {
                // A "url" entry replaces the whole computed URL, including the lang parameter
                // added above.
                loginUriStringLang = (String) data.get("url");
                LOG.info("Login URL from data: {}", loginUriStringLang);
            }
        }
        engine.load(loginUriStringLang);

        // Centering uses the WebView's preferred size because the stage has not been shown or
        // sized yet.
        centerOnScreen(loginStage);

        //Show hide depending on show parameter:
        if (show) {
            loginStage.show();
            // The spinner runs indefinitely; showHide only hides its box, and nothing here stops
            // the animation.
            playLoadingSpinnerAnimationForever();
            showHide(LoginPageLoadingState.LOADING);

            Timeline timeline = new Timeline(new KeyFrame(Duration.millis(SUGGEST_RETRY_INTERVAL_MS),
                    e -> tryAgain.setVisible(true)));
            timeline.play();

            Timeline timeline2 = new Timeline(new KeyFrame(Duration.millis(PAGE_LOAD_ERROR_TIMEOUT),
                    (e) -> {
                        if (loginPageWasLoaded) return;
                        LOG.error("Loading login page within {}ms FAILED.", PAGE_LOAD_ERROR_TIMEOUT);
                    }
            ));
            timeline2.play();
        }

        // The bridge is created after engine.load. Because init runs on the FX thread and load
        // reports SUCCEEDED later on that same thread, handleStatePropertyChanged finds the bridge
        // already set.
        bridge = new JavaBridge(runtimeClientSettings);

    }

    private void attachListeners() {
        LOG.debug("Attaching to event listeners");

        try {
            locationPropertyChangeListener = (obs, o, n) -> handleLocationPropertyChanged(o, n);
            statePropertyChangeListener = (obs, o, n) -> handleStatePropertyChanged(n);

            // The exception listener also fires with null when the worker's exception is cleared,
            // which handleExceptionDuringLogin logs and ignores.
            exceptionListener = (obs, o, n) -> handleExceptionDuringLogin(n);

            engine.locationProperty().addListener(locationPropertyChangeListener);
            engine.getLoadWorker().stateProperty().addListener(statePropertyChangeListener);

            engine.getLoadWorker().exceptionProperty().addListener(exceptionListener);
        }catch (Exception e ){
            LOG.error("Exception caught in detachListeners attachListeners {} {}", e.getMessage(), e.getCause());
        }
    }

    /**
     * Removing a listener that is not attached has no effect, so this can be called on several
     * failure paths without harm.
     */
    private void detachListeners() {
        LOG.debug("Detaching from event listeners");
        try{
            engine.locationProperty().removeListener(locationPropertyChangeListener);
            engine.getLoadWorker().stateProperty().removeListener(statePropertyChangeListener);
            engine.getLoadWorker().exceptionProperty().removeListener(exceptionListener);
        }catch(Exception e){
            LOG.error("Exception caught in removeListener detachListeners {} {}", e.getMessage(), e.getCause());
        }
    }

    private void handleStatePropertyChanged(Worker.State newState) {
        // Each successful load creates a new JavaScript window, so the bridge and the console and
        // error hooks are injected again on every page.
        if (newState.name().equals("SUCCEEDED")) {
            JSObject window = (JSObject)engine.executeScript("window");
            window.setMember("java",bridge);
            engine.executeScript("console.error = function(message){ java.error(message); }");
            engine.executeScript("console.log = function(message){ java.log(message); }");
            engine.executeScript("window.onerror = function(message){ java.error(message); }" );
            // The page calls this global to open a broker path in the system browser through
            // JavaBridge.openExternalBrowser.
            engine.executeScript("window.openLoginBrokerWindowFromDC = function(path){ java.openExternalBrowser(path); }" );
        }
    }

    private void handleLocationPropertyChanged(String oldState, String newState) {
        // Once the limit is passed, the error box is shown and all listeners are removed, so no
        // further URL is examined.
        if (loginRedirectCounter > MAX_LOGIN_REDIRECT_COUNT) {
            showHide(LoginPageLoadingState.FAILED);
            detachListeners();
            LOG.error("Login has redirected more than {} times! Last 2 URLs were \n1. {}\n2. {}", MAX_LOGIN_REDIRECT_COUNT, oldState, newState);
            return;
        }
        loginRedirectCounter++;
        String location = engine.getLocation();
        LOG.info("Location: {}, oldState: {}, newState: {}", location, oldState, newState);

        //term and condition java trigger stop detection
        String regexBrokerTermsConditionStateStop = runtimeClientSettings.getIdentityBrokerTermsConditionStateStop();
        Pattern patternBrokerTermsConditionStateStop =
                Pattern.compile(regexBrokerTermsConditionStateStop, Pattern.MULTILINE);

        Matcher matcherFBrokerTermsConditionStateStop = patternBrokerTermsConditionStateStop.matcher(newState);
        // The pattern must match exactly once in the new URL; zero matches or two or more do not
        // count. The same rule applies to every stop below.
        if (matcherFBrokerTermsConditionStateStop.results().count() == 1) {
            LOG.info("LoginPage loaded - broker-terms-conditions url detected");
            Map<String, Object> data = new HashMap<>();
            data.put("term_conditions_ko", newState);
            applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.WELCOME, data);
            detachListeners();
            // After the hand-off, the engine field points to a new WebEngine that is not shown in
            // the view.
            this.engine = new WebEngine();
            loginStage.close();
            return;
        }

        // The language is recorded from every location that passes the terms check, so proceedFlow
        // later sees the last lang value the page used.
        checkExitLoginLanguage(location);

        //first detection stop
        String regexFirstStateStop = runtimeClientSettings.getIdentityFirstStateStop();
        Pattern patternFirstStateStop =
                Pattern.compile(regexFirstStateStop, Pattern.MULTILINE);

        Matcher matcherFirstStateStop = patternFirstStateStop.matcher(newState);
        if (matcherFirstStateStop.results().count() == 1) {
            LOG.info("LoginPage loaded");
            loginRedirectCounter = 0;
            showHide(LoginPageLoadingState.LOGIN_PAGE_LOADED);
            this.loginPageWasLoaded = true;
        }

        //second detection stop
        String regexSecondStateStop = runtimeClientSettings.getIdentitySecondStateStop();
        Pattern patternSecondStateStop =
                Pattern.compile(regexSecondStateStop, Pattern.MULTILINE);

        Matcher matcherSecondStateStop = patternSecondStateStop.matcher(newState);
        // The first and second stops are checked independently; a URL matching both just repeats
        // the same state change.
        if (matcherSecondStateStop.results().count() == 1) {
            LOG.info("LoginPage loaded");
            loginRedirectCounter = 0;
            showHide(LoginPageLoadingState.LOGIN_PAGE_LOADED);
            this.loginPageWasLoaded = true;
        }

        //redirect detection and workflow start
        String regexThirdStateStop = runtimeClientSettings.getIdentityThirdStateStop();
        Pattern patternThirdStateStop =
                Pattern.compile(regexThirdStateStop, Pattern.MULTILINE);

        Matcher matcherThirdStateStop = patternThirdStateStop.matcher(newState);
        // The token is cleared before matching, so a stale token from an earlier redirect can
        // never reach proceedFlow.
        tokenFromCode = "";
        if (matcherThirdStateStop.results().count() == 1) {
            String codeFromRedirectFragment = loginHelperController.getCodeFromRedirectFragmentNormalLogin(newState);
            try {
                tokenFromCode = loginHelperController.getTokenFromCode(codeFromRedirectFragment);
            } catch (Exception e) {
                // On an exchange error the token stays empty, so the branch below still shows the
                // error box even when the exception itself was only logged.
                handleExceptionDuringLogin(e);
            }

            if (!tokenFromCode.isEmpty()) {
                // On Java feature version 25 or later the tracking page is skipped and the flow
                // finishes at once; older runtimes first load the tracking URL.
                if (Runtime.version().feature() >= 25) {
                    proceedFlow();
                }else{
                    trackAfterSuccess(codeFromRedirectFragment);
                }
            } else {
                LOG.error("Login failed due to empty token");
                showHide(LoginPageLoadingState.FAILED);
                detachListeners();
            }
        }
    }

    /**
     * Builds the tracking URL as success-tracking base + fourth-step path + redirect code, joined
     * with nothing in between.
     */
    private void trackAfterSuccess(String codeFromRedirectFragment) {
        String baseLoginSuccessTracking = runtimeClientSettings.getBaseLoginSuccessTracking();
        String pathFourthSuccessTracking = runtimeClientSettings.getIdentityLoginFourthSuccessTracking();
        final String redirectAfterSuccessUriString = UriComponentsBuilder.fromUriString(
                baseLoginSuccessTracking + pathFourthSuccessTracking + codeFromRedirectFragment).build().toString();

        //Stop listening to the login page events
        detachListeners();

        // The current load is cancelled and replaced with empty content before the tracking
        // listener is added. Any state changes these cause before it is attached cannot trigger
        // proceedFlow.
        engine.getLoadWorker().cancel();
        engine.loadContent("");

        proceedFlowCalled=false;
        statePropertyChangeListenerTracking = (obs, o, n) -> trackAfterSuccessHandleStatePropertyChanged(n);
        engine.getLoadWorker().stateProperty().addListener(statePropertyChangeListenerTracking);

        LOG.debug("Loading URL: {}", redirectAfterSuccessUriString);
        engine.load(redirectAfterSuccessUriString);

    }

    private void trackAfterSuccessHandleStatePropertyChanged(Worker.State newState) {
        LOG.debug("Login Tracking Page state: {}", newState.toString());

        // Any end state, success or not, lets login go on; the tracking result does not affect the
        // outcome.
        if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED
                || newState == Worker.State.CANCELLED) {

            // After tracking page completes, proceed with login flow
            if (!proceedFlowCalled) {

                // The flag is set before the call, so if the timeout fires later it sees true and
                // does nothing.
                proceedFlowCalled = true;
                proceedFlow();
            }
        } else if (newState == Worker.State.RUNNING) {
            // Set a timeout in case resources take too long to load. It continues on the FX thread,
            // as the state listener does, and the pool's thread ends once the timeout has run.
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            scheduler.schedule(() -> javaFXPlatformUtil.runLater(() -> {
                if (!proceedFlowCalled) {
                    LOG.warn("Login Tracking Page load timeout reached, proceeding without waiting for full load. ProceedFlowCalled not already called");
                    proceedFlowCalled = true;
                    proceedFlow();
                }
            }), 1500, TimeUnit.MILLISECONDS);
            scheduler.shutdown();
        }
    }

    private void proceedFlow() {
        LOG.debug("proceedLoginFlow after tracking step");
        if (SystemUtils.IS_OS_WINDOWS){
            LOG.info("proceedFlow: IS_OS_WINDOWS -> tentative removeListener statePropertyChangeListenerTracking.");
        }

        // On the Java 25+ path no tracking listener was ever added, so the field may be null and
        // only the warning is logged.
        if (engine!=null && engine.getLoadWorker()!=null
                && statePropertyChangeListenerTracking!= null){
            LOG.info("statePropertyChangeListenerTracking and engine.getLoadWorker() not null");
            try{
                engine.getLoadWorker().stateProperty().removeListener(statePropertyChangeListenerTracking);
            }catch(Exception e){
                LOG.error("Exception caught in removeListener statePropertyChangeListenerTracking ", e.getCause());
            }
        }else{
            LOG.warn("statePropertyChangeListenerTracking or engine.getLoadWorker() is null!!");
        }
        LOG.info("after removeListener - arm: {}", OSArchitectureChecker.isArm());
        try{
            // If bearerTokenFound throws, detaching and closing are skipped, but the language
            // update and success event below still run.
            loginHelperController.bearerTokenFound(tokenFromCode);
            detachListeners();
            loginStage.close();

        }catch(Exception e){
            LOG.warn("Exception caught in detachListeners {}", e.getMessage());
        }

        LOG.debug("after bearerTokenFound tokenFromCode");
        LOG.debug("EXIT LOGIN flow exitLanguage: {}", exitLanguage);
        // A language taken from the page replaces the saved setting only when it differs. valueOf
        // throws if the uppercased code has no matching UserLanguage constant.
        if (StringUtils.isNotEmpty(this.exitLanguage) && !this.exitLanguage.equals(getSettingsLanguage())){
            LOG.debug("CHANGE LANGUAGE FROM {} TO: {}",getSettingsLanguage(), this.exitLanguage);
            UserLanguage userLanguage = UserLanguage.valueOf(this.exitLanguage.toUpperCase());
            settingsProvider.update(settings -> settings.setUserLanguage(userLanguage));
        }
        // Success is published only after the language setting has been updated.
        applicationEventPublisher.publishUserClickEvent("broker/login", "action_login_success");

        LOG.debug("after publishUserClickEvent");

    }

    /**
     * Clicking the link only publishes a retry request; this controller changes no state itself.
     */
    public void tryAgain(MouseEvent mouseEvent) {
        applicationEventPublisher.publishTryAgainLoginRequestedEvent();
    }

    private void handleExceptionDuringLogin(Throwable n) {
        if (n == null) {
            LOG.error("Throwable was null");
            return;
        }

        final String message = n.getMessage();
        // Only an exact "Unknown host" message counts as having no connection and shows the error
        // box. Any other exception is logged while the page stays as it is.
        if ("Unknown host".equals(message)) {
            LOG.error("Login failed - there seems to be no internet connection", n);
            showHide(LoginPageLoadingState.FAILED);
            detachListeners();
        } else {
            LOG.error("Unexpected exception during login", n);
        }
    }

    private void centerOnScreen(Stage stage) {
        Rectangle2D primScreenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
        // For example, a 1920-wide visual area and a 600-wide WebView give x = (1920 - 600) / 2 =
        // 660.
        stage.setX((primScreenBounds.getWidth() - loginWebView.getPrefWidth()) / 2);
        stage.setY((primScreenBounds.getHeight() - loginWebView.getPrefHeight()) / 2);
    }


    private void playLoadingSpinnerAnimationForever() {
        final Animation animation = new SpinnerAnimation(
                loadingSpinner,
                new Dimension(104, 104),
                Duration.millis(900),
                75,
                75, 0, 0);
        animation.setCycleCount(Timeline.INDEFINITE);
        animation.play();
    }

    /**
     * Exactly one of the spinner, the web view and the error box is visible. Turning off managed
     * removes the hidden ones from layout, so they take up no space.
     */
    private void showHide(LoginPageLoadingState loginPageLoadingState) {
        loadingSpinnerBox.setVisible(loginPageLoadingState == LoginPageLoadingState.LOADING);
        loadingSpinnerBox.setManaged(loginPageLoadingState == LoginPageLoadingState.LOADING);
        loginWebView.setVisible(loginPageLoadingState == LoginPageLoadingState.LOGIN_PAGE_LOADED);
        loginWebView.setManaged(loginPageLoadingState == LoginPageLoadingState.LOGIN_PAGE_LOADED);
        errorLoadingBox.setVisible(loginPageLoadingState == LoginPageLoadingState.FAILED);
        errorLoadingBox.setManaged(loginPageLoadingState == LoginPageLoadingState.FAILED);
    }

    /**
     * Returns null when the provider, the settings or the language is missing; otherwise it
     * returns the lowercased enum name, which is used both in the login URL and in language
     * comparisons.
     */
    public String getSettingsLanguage(){
        if (settingsProvider!=null && settingsProvider.get()!=null && settingsProvider.get().getUserLanguage()!=null){
            return StringUtils.lowerCase(settingsProvider.get().getUserLanguage().toString());
        }else{
            return null;
        }
    }

    /**
     * An empty location or a missing lang parameter leaves exitLanguage as it was.
     */
    private void checkExitLoginLanguage(String location){
        if (StringUtils.isNotEmpty(location)) {
            String paramLang = loginHelperController.getUrlQueryParameterValue(location, "lang");
            if (StringUtils.isNotEmpty(paramLang) && paramLang != getSettingsLanguage()) {
                LOG.info("CHANGE LANGUAGE FROM {} TO: {}", getSettingsLanguage(), paramLang);
                exitLanguage = paramLang;
            }
        }

    }

    private void logLocationToFile(String location) {
        String filePath="D:/location_log.txt";
        LocalTime now = LocalTime.now();
        String timestamp = String.format("%02d:%02d:%02d:%03d",
                now.getHour(),
                now.getMinute(),
                now.getSecond(),
                now.getNano() / 1_000_000); // Convert nanos to millis

        // Prepare the line to write
        String logLine = timestamp + " " + location + System.lineSeparator();

        // Append to file (creates the file if it doesn't exist)
        try (FileWriter fw = new FileWriter(filePath, true)) {
            fw.write(logLine);
        } catch (Exception e) {
            LOG.error("Failed to log location to file: {}" , e.getMessage());
        }
    }

}
