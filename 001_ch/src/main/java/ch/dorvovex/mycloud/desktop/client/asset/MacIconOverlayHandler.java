/*
 * On macOS, starts a helper app bundled inside the installed application when startup is done, and
 * kills it when exit is requested. On any other OS, both listeners return at once. Spring events
 * drive both calls. The bundle path is built from the application name in RuntimeClientSettings.
 */
package ch.dorvovex.mycloud.desktop.client.asset;

import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ExitApplicationRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.StartupDone;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.util.OSUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

public class MacIconOverlayHandler {
    private final RuntimeClientSettings runtimeClientSettings;
    private static final Logger LOG = LoggerFactory.getLogger(MacIconOverlayHandler.class);

    public MacIconOverlayHandler(RuntimeClientSettings runtimeClientSettings) {
        this.runtimeClientSettings = runtimeClientSettings;
    }

    @EventListener(ExitApplicationRequestEvent.class)
    public void killThemeNotifiedSwiftApp() {
        if (!SystemUtils.IS_OS_MAC_OSX) return;
        LOG.info("kill iconOverlay-mac");
        try {
            // Runtime.exec(String) splits the command on whitespace, so this runs "killAll" with
            // one argument. The process is not waited on, and only a failure to launch is caught
            // and logged.
            Runtime.getRuntime().exec("killAll iconOverlay-mac");
        } catch (IOException e) {
            LOG.warn("Unexpected exception", e);
        }
    }

    private Path getIconOverlayMacApp() {
        final String applicationName = runtimeClientSettings.getApplicationName();
        // For an application name "MyApp", this yields
        // /Applications/MyApp/MyApp.app/Contents/PlugIns/iconOverlay-mac.app.
        return Paths.get("/Applications").resolve(applicationName).resolve(applicationName + ".app").resolve("Contents").resolve("PlugIns").resolve("iconOverlay-mac.app");
    }

    @EventListener({StartupDone.class})
    public void startThemeNotifiedSwiftApp() {
        if (!SystemUtils.IS_OS_MAC_OSX) return;
        // The boolean from OSUtils.executeCommand is only logged. Startup continues whether or not
        // "open" succeeded, and the first argument is just a label.
        boolean iconOverlayMacStarted = OSUtils.executeCommand("Enable iconOverlay-mac ",
                "open", getIconOverlayMacApp().toString());
        LOG.info("Start iconOverlay-mac: {}", iconOverlayMacStarted);
    }
}
