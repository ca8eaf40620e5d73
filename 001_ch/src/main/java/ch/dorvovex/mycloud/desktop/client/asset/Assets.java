/*
 * Loads image resources from the class path: AWT tray icons chosen by sync state and operating
 * system, and JavaFX images for the application icon or any named resource. getIcon(States) maps a
 * state to a Windows/mac path pair, getImage(win, mac) picks one by OS, and createImage decodes it
 * with ImageIO. All loading funnels through getClassPathInputStream, which turns IO failures into
 * IllegalStateException. Nothing is cached, so each call reads the resource again.
 */
package ch.dorvovex.mycloud.desktop.client.asset;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class Assets {
    /**
     * Paths are relative to the class-path root. Windows and macOS each have one tray file per
     * state.
     */
    private static final String ICON_PNG = "icon.png";
    private static final String ALERT_ICON_WIN_PNG = "system_tray/win/alert.png";
    private static final String IDLE_ICON_WIN_PNG = "system_tray/win/idle.png";
    private static final String INFO_ICON_WIN_PNG = "system_tray/win/info.png";
    private static final String PAUSED_ICON_WIN_PNG = "system_tray/win/paused.png";
    private static final String SYNCING_ICON_WIN_PNG = "system_tray/win/syncing.png";

    private static final String ALERT_ICON_MAC_PNG = "system_tray/mac/alert.png";
    private static final String IDLE_ICON_MAC_PNG = "system_tray/mac/idle.png";
    private static final String INFO_ICON_MAC_PNG = "system_tray/mac/info.png";
    private static final String PAUSED_ICON_MAC_PNG = "system_tray/mac/paused.png";
    private static final String SYNCING_ICON_MAC_PNG = "system_tray/mac/syncing.png";

    /**
     * Each constant needs a case in getIcon(States), or that call falls into the default branch
     * and throws.
     */
    public enum States {SYNCING, IDLE, PAUSED, ALERT, INFO}

    public Image getIcon(States state) {
        switch (state) {
            case SYNCING:
                return getImage(SYNCING_ICON_WIN_PNG, SYNCING_ICON_MAC_PNG);
            case IDLE:
                return getImage(IDLE_ICON_WIN_PNG, IDLE_ICON_MAC_PNG);
            case PAUSED:
                return getImage(PAUSED_ICON_WIN_PNG, PAUSED_ICON_MAC_PNG);
            case ALERT:
                return getImage(ALERT_ICON_WIN_PNG, ALERT_ICON_MAC_PNG);
            case INFO:
                return getImage(INFO_ICON_WIN_PNG, INFO_ICON_MAC_PNG);
            default:
                // Reached only by a constant without a case. A null state fails earlier with a
                // NullPointerException from the switch itself.
                throw new IllegalStateException("Unknown State: " + state);
        }
    }

    /**
     * Returns a JavaFX image, unlike getIcon(States), which returns a java.awt.Image for the tray.
     */
    public javafx.scene.image.Image getImage(String classPath) {
        return new javafx.scene.image.Image(getClassPathInputStream(classPath));
    }

    public javafx.scene.image.Image getIcon() {
        return new javafx.scene.image.Image(getIconInputStream());
    }

    private InputStream getIconInputStream() {
        return getClassPathInputStream(ICON_PNG);
    }

    /**
     * Linux takes the macOS image; any other OS is treated as an error, not a fallback.
     */
    private Image getImage(String winImagePath, String macPath) {
        if (SystemUtils.IS_OS_WINDOWS) {
            return createImage(getClassPathInputStream(winImagePath));
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            return createImage(getClassPathInputStream(macPath));
        } else {
            throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
        }
    }

    /**
     * ImageIO.read returns null when no registered reader can decode the stream, so a resource
     * that is not an image yields null here instead of an exception.
     */
    private Image createImage(InputStream inputStream) {
        try {
            return ImageIO.read(inputStream);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read inputStream", e);
        }
    }

    /**
     * A missing resource surfaces as IllegalStateException instead of a checked IOException. The
     * resource is looked up with this class's loader, not the calling thread's, since pool threads
     * made from the common fork-join pool carry the system class loader.
     */
    private InputStream getClassPathInputStream(String classPath) {
        ClassPathResource iconClassPathResource = new ClassPathResource(classPath, Assets.class.getClassLoader());
        try {
            return iconClassPathResource.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException("ClassPath resources was not found", e);
        }
    }
}
