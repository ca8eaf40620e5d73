/*
 * Runs one external helper binary in four modes through OSUtils.executeCommand, always with the
 * same positional layout: mode flag, icon path, Finder extension bundle path, then sync directory.
 * Install and uninstall each start a new named thread and return at once. The start and shutdown
 * calls run on the caller's thread. The helper's result is only logged, never returned or thrown,
 * and the class keeps no state between calls.
 */
package ch.dorvovex.mycloud.desktop.client.os.hotfolder.mac;

import ch.dorvovex.mycloud.desktop.client.util.OSUtils;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacHotFolderService {

    private static final Logger LOG = LoggerFactory.getLogger(MacHotFolderService.class);

    /**
     * Nothing joins or tracks the thread, so two quick calls can run the helper concurrently, and
     * callers get no completion signal.
     */
    public void install(Path installHotFolderApp, Path icon, Path finderExtensionAppex, Path syncDirectory) {
        Thread workerThread = new Thread(() -> {
            boolean installHotFolderAppExitNormally = OSUtils.executeCommand("Install hotfolder",
                    installHotFolderApp.toString(),
                    "--install",
                    icon.toString(),
                    finderExtensionAppex.toString(),
                    syncDirectory.toString());
            LOG.info("HotFolder was installed: {}", installHotFolderAppExitNormally);
        }, "InstallHotFolderServiceThread");
        workerThread.start();
    }

    public void uninstall(Path installHotFolderApp, Path finderExtensionAppex, Path syncDirectory) {
        Thread workerThread = new Thread(() -> {
            // The literal "icon-is-not-needed" fills the icon slot so that the extension path and
            // sync directory keep their positions in the helper's argument list.
            boolean uninstallHotFolderAppExitNormally = OSUtils.executeCommand("Uninstall hotfolder",
                    installHotFolderApp.toString(),
                    "--uninstall",
                    "icon-is-not-needed",
                    finderExtensionAppex.toString(),
                    syncDirectory.toString());
            LOG.info("HotFolder was uninstalled: {}", uninstallHotFolderAppExitNormally);
        }, "UninstallHotFolderServiceThread");
        workerThread.start();
    }

    /**
     * The boolean from executeCommand is logged and then discarded, so a failing helper does not
     * stop application start.
     */
    public void initializeOnApplicationStart(Path installHotFolderApp, Path finderExtensionAppex, Path syncDirectory) {
        boolean enableOverlayExtensionHotFolderAppExitNormally = OSUtils.executeCommand("Enable overlay extension",
                installHotFolderApp.toString(),
                "--enable-overlay-extension",
                "icon-is-not-needed",
                finderExtensionAppex.toString(),
                syncDirectory.toString());
        LOG.info("HotFolder was initialized on application start: {}", enableOverlayExtensionHotFolderAppExitNormally);
    }

    /**
     * Same argument layout as initializeOnApplicationStart with the disable flag; it blocks the
     * shutdown caller until executeCommand returns.
     */
    public void cleanupOnApplicationShutDown(Path installHotFolderApp, Path finderExtensionAppex, Path syncDirectory) {
        boolean disableOverlayExtensionHotFolderAppExitNormally = OSUtils.executeCommand("Disable overlay extension",
                installHotFolderApp.toString(),
                "--disable-overlay-extension",
                "icon-is-not-needed",
                finderExtensionAppex.toString(),
                syncDirectory.toString());
        LOG.info("HotFolder was cleaned up on application shutdown: {}", disableOverlayExtensionHotFolderAppExitNormally);
    }
}
