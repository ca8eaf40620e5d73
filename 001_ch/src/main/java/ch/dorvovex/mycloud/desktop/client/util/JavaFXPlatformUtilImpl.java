/*
 * Wraps the JavaFX Platform calls so that they only log when the JVM has no display. Headlessness
 * is read once at class load into a static flag, and each method checks that flag before it
 * touches Platform, so callers need no display check of their own.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import java.awt.GraphicsEnvironment;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JavaFXPlatformUtilImpl implements JavaFXPlatformUtil {
    private static final Logger LOG = LoggerFactory.getLogger(JavaFXPlatformUtilImpl.class);

    /**
     * Evaluated once when the class loads, so later changes to the headless setting are not seen.
     */
    private static final boolean IS_HEADLESS = GraphicsEnvironment.isHeadless();

    static {
        LOG.info("JVM is headless: {}", IS_HEADLESS);
    }

    @Override
    public void setImplicitExit(boolean implicitExit) {
        if (IS_HEADLESS) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
        } else {
            Platform.setImplicitExit(implicitExit);
        }
    }

    @Override
    public void runLater(Runnable runnable) {
        if (IS_HEADLESS) {
            LOG.trace("Running in headless mode. Cannot switch screen. This should happen only during test execution");
        } else {
            // Queues the task on the JavaFX application thread; in headless mode the task is
            // dropped and never runs.
            Platform.runLater(runnable);
        }
    }

    @Override
    public void exit() {
        if (IS_HEADLESS) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
        } else {
            // Only turns implicit exit back on, so the JavaFX runtime shuts down once its last
            // window is closed.
            Platform.setImplicitExit(true);
            LOG.info("Platform exit setImplicitExit true ***");
        }
    }

    @Override
    public boolean isHeadless() {
        return IS_HEADLESS;
    }
}
