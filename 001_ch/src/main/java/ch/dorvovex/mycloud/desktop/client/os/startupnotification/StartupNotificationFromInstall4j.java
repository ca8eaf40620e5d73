/*
 * Registers two listeners in the constructor: an install4j startup listener that turns a forwarded
 * startup string into application events and, on macOS, a foreground listener that asks for the
 * application window. Both listeners only publish events through ApplicationEventPublisher. The
 * main controller is looked up from the Spring context each time a notification arrives. Nothing
 * is registered when the JavaFX platform reports headless mode.
 */
package ch.dorvovex.mycloud.desktop.client.os.startupnotification;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import com.install4j.api.launcher.StartupNotification;

import java.awt.Desktop;
import java.awt.desktop.AppForegroundEvent;
import java.awt.desktop.AppForegroundListener;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The app can either be started from the system as usual or be forwarded a startup string
 * (e.g. from a browser via a custom protocol) while it is already running. Such a string is
 * handled as login data ("code") or as a request to show an application area ("area");
 * without one, the application window is shown.
 */
@Component
public class StartupNotificationFromInstall4j
{
    private static final Logger LOG = LoggerFactory.getLogger(StartupNotificationFromInstall4j.class);

    private final ApplicationEventPublisher applicationEventPublisher;

    private final JavaFXPlatformUtil javaFXPlatformUtil;

    @Autowired
    public StartupNotificationFromInstall4j(
        ApplicationEventPublisher applicationEventPublisher,
            JavaFXPlatformUtil javaFXPlatformUtil,
        ApplicationContext applicationContext
    ) {
        this.applicationEventPublisher = applicationEventPublisher;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
        this.applicationContext = applicationContext;

        // Returning here leaves both listeners unregistered, so forwarded strings and foreground
        // changes are ignored in headless mode.
        if (this.javaFXPlatformUtil.isHeadless()) {
            return;
        }

        StartupNotification.Listener customListener =
                s -> {
            // The controller bean is fetched on every notification rather than once in the
            // constructor.
            MainController stageMainController = (MainController) applicationContext.getBean(MainController.class);
            boolean stageMainControllerIsShowing = stageMainController.getMainStageIsShowing();

            LOG.debug("stageMainController isShowing: {} ", stageMainControllerIsShowing);

            // ---- logging -----
            if (s != null) {
                LOG.debug(" s != null  !!!  of s: {}", s.getClass().getName());
                LOG.debug("Is s empty: {}", s.isEmpty());
                LOG.info("registerStartupListener content: >>>{}<<<", s);
            }

            // A null or empty string means the application was launched without a forwarded startup string
            if ((s == null) || (s.isEmpty())) {
                LOG.debug("--> stageMainController.isShowing() {} ", stageMainControllerIsShowing);
                // When the window is already showing, nothing is published for an empty startup
                // string.
                if (stageMainControllerIsShowing) {
                    LOG.debug("NO need to call publishHideScreenUserRequest stageMainController.isShowing()");
                }
                else {
                    LOG.debug("call publishShowApplicationWindowUserRequestEvent");
                    applicationEventPublisher.publishShowApplicationWindowUserRequestEvent();
                }
            }
            else {
                String urlData = s.strip().stripLeading().stripTrailing().replaceAll("^\"|\"$", "");

                Map<String, Object> data = new HashMap<>();
                LOG.debug("String as byte array: {}", s != null ? Arrays.toString(s.getBytes(StandardCharsets.UTF_8)) : "null");
                // This is a plain substring test on the untrimmed string, so "code" anywhere, even
                // inside a longer word, selects the login path. The trimmed urlData is what gets
                // stored under "url".
                if (s.contains("code")) {
                    data.put("url", urlData);
                    LOG.info("registerStartupListener data code proceed");
                    LOG.debug("registerStartupListener data code: >>>{}<<< ", data);
                    applicationEventPublisher.publishExternalLoginSucceded(data);
                }
                // This is not an else: a string containing both words publishes the login event
                // first and then the area event. The area event reuses the same map, which still
                // holds "url".
                if (s.contains("area")) {
                    // Only the value of the "area" parameter is used; further parameters (e.g. subarea) are ignored
                    String areaValue = "";
                    int idx = urlData.indexOf("?area=");
                    if (idx != -1) {
                        // Skips the six characters of "?area=" and keeps the text up to the next
                        // ampersand; for example x?area=photos&sub=1 gives photos. If area is not
                        // the first query parameter, areaValue stays empty.
                        areaValue = urlData.substring(idx + 6).split("&")[0];
                    }

                    data.put("area", areaValue);
                    LOG.info("registerStartupListener data area proceed");
                    LOG.debug("registerStartupListener data area: >>>{}<<< ", data);
                    applicationEventPublisher.publishShowApplicationArea(data);
                }
            }
        };

        StartupNotification.registerStartupListener(customListener);

        // On macOS the application window is brought up when the app is raised to the foreground
        if (SystemUtils.IS_OS_MAC_OSX)
        {
            Desktop desktop = Desktop.getDesktop();

            final AppForegroundListener appForegroundListener = createAppForegroundListener();
            desktop.addAppEventListener(appForegroundListener);
        }
    }

    /**
     * The returned listener publishes a show-window request on every raise to the foreground and
     * only logs moves to the background.
     */
    private AppForegroundListener createAppForegroundListener()
    {
        return new AppForegroundListener()
        {
            @Override
            public void appRaisedToForeground(AppForegroundEvent e)
            {
                LOG.info("Raised to foreground: {}", e);
                applicationEventPublisher.publishShowApplicationWindowUserRequestEvent();
            }

            @Override
            public void appMovedToBackground(AppForegroundEvent e)
            {
                LOG.debug("Moved to background: {}", e);
            }
        };
    }

    /**
     * Declared after the methods but assigned in the constructor. The startup lambda uses the
     * constructor parameter of the same name, not this field.
     */
    private final ApplicationContext applicationContext;
}
