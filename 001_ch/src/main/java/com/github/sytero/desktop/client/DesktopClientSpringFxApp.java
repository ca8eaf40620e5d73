package com.github.sytero.desktop.client;

import ch.dorvovex.mycloud.desktop.client.security.x509.SSLContextUtils;
import ch.dorvovex.mycloud.desktop.client.ui.UIBootstrap;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.util.Base64Encoder;
import ch.dorvovex.mycloud.desktop.client.util.FontLoader;
import ch.dorvovex.mycloud.desktop.client.util.OSArchitectureChecker;

import com.install4j.api.launcher.SplashScreen;

import java.awt.SystemTray;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
@ComponentScan({ "ch.dorvovex.mycloud.desktop.client", "ch.dorvovex.mycloud.desktop.commons" })
public class DesktopClientSpringFxApp extends Application {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopClientSpringFxApp.class);

    // Lowest server port; the per-user offset added to it lies in 0..4321, so ports span
    // 25679..30000.
    private static final int DESKTOP_CLIENT_BASE_PORT = 25679;

    // A launch string must start with this prefix before an area value is read from it.
    private static final String MY_CLOUD_URL_HANDLER = "my-cloud-desktop";

    private ConfigurableApplicationContext applicationContext;

    private Exception exceptionDuringInit;

    // Static so launcher code can supply it through setStartupData before start runs;
    // getStartupData hands it out once.
    private static Map<String, Object> startupData = null;

    public static void main(String[] args) {
        LOG.info("Application starting with arguments: {}", Arrays.asList(args));

        launch(DesktopClientSpringFxApp.class, args);
    }

    // Gives each OS user a stable port of their own. Each character adds its code to four times
    // the previous hash, and int overflow wraps. For "ab": 97, then 97*4+98 = 486, giving port
    // 26165. The remainder by 4322 lies in -4321..4321, so Math.abs never sees Integer.MIN_VALUE.
    private static int getServerPortBasedOnCurrentUserName() {
        String userName = System.getProperty("user.name").toLowerCase(Locale.ENGLISH);

        int hash = 0;

        char[] characters = userName.toCharArray();
        // An empty name gives the base port 25679.
        if (userName.isEmpty()) {
            return DESKTOP_CLIENT_BASE_PORT + hash;
        }
        for (char character : characters) {
            hash = ((hash * 5) - hash) + character;
            hash = hash & hash;
        }

        return DESKTOP_CLIENT_BASE_PORT + Math.abs(hash % 4322);
    }

    @Override
    public synchronized void init() {
        try {
            SplashScreen.hide();
        } catch (com.install4j.api.launcher.SplashScreen.ConnectionException e) {
            LOG.error("Can't hide splash screen.");
        }

        try {
            SSLContextUtils.init();
            FontLoader.loadFonts();

            // Bind the embedded server to localhost on a port derived from the current user name.
            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            // Copies the JVM input arguments into a mutable list so the server settings can be
            // appended and passed to Spring as arguments.
            List<String> inputArguments = new ArrayList<>(runtimeMxBean.getInputArguments());
            inputArguments.add("--server.address=127.0.0.1");
            inputArguments.add("--server.port=" + getServerPortBasedOnCurrentUserName());
            String[] args = inputArguments.toArray(new String[0]);

            // headless(false) matters because SystemTray.getSystemTray below throws
            // HeadlessException in headless mode.
            applicationContext = new SpringApplicationBuilder(DesktopClientSpringFxApp.class)
                .web(WebApplicationType.SERVLET)
                .headless(false)
                .run(args);

            LocalizationService localizationService = applicationContext.getBean(LocalizationService.class);
            ResourceBundle bundle = localizationService.getResourceBundle();
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(Screen.MAIN_BACKGROUND.getFxmlPath()), bundle);
            // Controllers named in the FXML are obtained as Spring beans, so their dependencies
            // are injected.
            fxmlLoader.setControllerFactory(applicationContext::getBean);

            try {
                fxmlLoader.load();
            } catch (IOException e) {
                // Wraps the checked IOException so the catch below records it like any other
                // failure.
                throw new IllegalStateException("Failed to load screen: " + Screen.MAIN_BACKGROUND, e);
            }
        } catch (Exception e) {
            LOG.warn("Failed to start application context", e);
            exceptionDuringInit = e;
            throw e;
        }

        // Initialize the system tray early; failures are only logged.
        try {
            SystemTray.getSystemTray();
        } catch (Exception e) {
            LOG.error("Can't initialize SystemTray.", e);
        }

    }

    private String extractAreaValue(String startData) {
        String areaValue = "";
        int idx = startData.indexOf("?area=");
        if (idx != -1) {
            areaValue = startData.substring(idx + 6).split("&")[0];
        }
        return areaValue;
    }


    @Override
    public synchronized void start(Stage primaryStage) {
        LOG.info("JavaFX starting (platform: {})", OSArchitectureChecker.getPlatform());
        Parameters parameters = getParameters();
        boolean foundStartupData = false;
        if (parameters != null) {
            if (parameters.getRaw() != null) {
                if (!parameters.getRaw().isEmpty()) {
                    LOG.info("login parameters:  {}", parameters.getRaw());

                    // The first raw argument takes priority; a match replaces any earlier
                    // startupData with a new map holding only "area".
                    String startData = parameters.getRaw().get(0);
                    if (startData.startsWith(MY_CLOUD_URL_HANDLER)) {
                        if (startData.contains("area")) {

                            startupData = new HashMap<>();

                            String areaValue = extractAreaValue(startData);
                            startupData.put("area", areaValue);

                            LOG.info("registerStartupListener data area: >>>{}<<< ", startupData);

                            foundStartupData = true;

                        }
                    }
                }
            }
        }

        if (!foundStartupData) {
            if (startupData != null) {//maybe install4J started us:
                // Reads the map supplied through setStartupData and adds "area" to that same map.
                if (startupData.containsKey("startupString")) {
                    String startData = String.valueOf(startupData.get("startupString"));
                    if (startData.startsWith(MY_CLOUD_URL_HANDLER)) {
                        if (startData.contains("area")) {
                            String areaValue = extractAreaValue(startData);
                            startupData.put("area", areaValue);
                            LOG.info("registerStartupListener (from install4j) data area: >>>{}<<< ", startupData);
                        }
                    }
                }
            }
        }


        // True when init stored a failure, so start fails with that cause before using the
        // application context.
        boolean hasSomethingToShowOnUISoWhenUsersSendUsPrintScreenWeWillSeMoreImmediately = exceptionDuringInit != null;
        if (hasSomethingToShowOnUISoWhenUsersSendUsPrintScreenWeWillSeMoreImmediately) {
            LOG.warn("JavaFX wont start, failed to init JavaFX", exceptionDuringInit);
            throw new IllegalStateException(exceptionDuringInit);
        }

        UIBootstrap uiBootstrap = applicationContext.getBean(UIBootstrap.class);
        boolean failedToStartApplicationContext = uiBootstrap == null;
        if (failedToStartApplicationContext) {
            LOG.warn("JavaFX wont start, failed to start application context");
            throw new IllegalStateException("Failed to start application context for unknown reason");
        }

        // Only logs whether both encodings match a fixed reference; getBytes uses the platform
        // default charset, so the first result depends on it.
        testEncoding();
        uiBootstrap.start(primaryStage);
    }

    @Override
    public synchronized void stop() {
        LOG.info("JavaFX stopped");
        applicationContext.close();
    }

    private void testEncoding() {
        String testString = "prova °.txt";

        String encodedString = Base64.encodeBase64String(testString.getBytes());
        String encodedStringCompatible = Base64Encoder.encodePathToMonoCompatibleBase64(testString);
        String reference = "cHJvdmEgwrAudHh0";
        LOG.info("encoding: check: {} encodedString: {} ok -> {}, encodedCompatible: {}, ok -> {},",
            testString,
            encodedString,
            encodedString.equals(reference),
            encodedStringCompatible,
            encodedStringCompatible.equals(reference)
        );
    }

    // Returns a copy and clears the field, so pending data is handed out at most once; null when
    // nothing is pending.
    public static Map<String, Object> getStartupData() {
        Map<String, Object> copy = (startupData == null) ? null : new HashMap<>(startupData);
        startupData = null;
        return copy;
    }

    public static void clearStartupData() {
        startupData = null;
    }

    // Keeps the given map itself, not a copy.
    public static void setStartupData(Map<String, Object> startupData) {
        DesktopClientSpringFxApp.startupData = startupData;
    }
}
