/*
 * Integrates the configured sync directory with the operating system's file browser. Each public
 * method reads the sync directory from settings and stops if none is set. It then picks a platform
 * service using the SystemUtils flags and passes it paths built from the application name. Windows
 * 7 and 8 use a favourite-link service, and other Windows versions use a shell-extension service.
 * macOS, and Linux, which shares that branch, drive a helper binary through MacHotFolderService,
 * but only if that binary exists. The start and shutdown hooks act only on macOS. No state is kept
 * between calls; each call creates a fresh service, and an unrecognised OS gets an
 * IllegalStateException.
 */
package ch.dorvovex.mycloud.desktop.client.os.hotfolder;

import ch.dorvovex.mycloud.desktop.client.os.hotfolder.mac.MacHotFolderService;
import ch.dorvovex.mycloud.desktop.client.os.hotfolder.win.win10.Win10ShellExtensionService;
import ch.dorvovex.mycloud.desktop.client.os.hotfolder.win.win78.Win78FavouriteLinkService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HotFolderManagerImpl implements HotFolderManager {

    private static final Logger LOG = LoggerFactory.getLogger(HotFolderManagerImpl.class);

    /**
     * Queried on every public call rather than cached, so each call reads the sync directory
     * setting current at that moment.
     */
    private final SettingsProvider settingsProvider;
    /**
     * Supplies the application name, which becomes a folder name in every helper, icon and
     * extension path built below.
     */
    private final RuntimeClientSettings runtimeClientSettings;

    @Autowired
    public HotFolderManagerImpl(SettingsProvider settingsProvider, RuntimeClientSettings runtimeClientSettings) {
        this.settingsProvider = settingsProvider;
        this.runtimeClientSettings = runtimeClientSettings;
    }

    @Override
    public void install() {
        // Without a configured sync directory there is nothing to attach, so the method returns
        // without logging or touching the OS.
        Optional<Path> optionalSyncDirectory = getSyncDirectory();
        if (!optionalSyncDirectory.isPresent()) {
            return;
        }
        Path syncDirectory = optionalSyncDirectory.get();
        // Computed before the OS branch, so on an unrecognised OS this call already throws
        // IllegalStateException with the same message the final else carries.
        Path hotFolderIconPath = getHotFolderIconPath();

        if (SystemUtils.IS_OS_WINDOWS) {
            // Only Windows 7 and 8 get the favourite link; every other Windows version, including
            // ones SystemUtils has no flag for, takes the shell-extension branch.
            if (SystemUtils.IS_OS_WINDOWS_7 || SystemUtils.IS_OS_WINDOWS_8) {
                Win78FavouriteLinkService win78FavouriteLinkService = new Win78FavouriteLinkService();
                win78FavouriteLinkService.install(syncDirectory, hotFolderIconPath);
            } else {
                Win10ShellExtensionService win10ShellExtensionService = new Win10ShellExtensionService();
                win10ShellExtensionService.install(syncDirectory, hotFolderIconPath);
            }
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            // The macOS helper binary is looked up before any work, so a build without it returns
            // quietly here instead of failing. Linux never has it and always returns here.
            Optional<Path> optionalInstallHotFolderApp = getInstallHotFolderMacApp();
            if (!optionalInstallHotFolderApp.isPresent()) {
                LOG.warn("Install HotFolderApp is not found. This should happen only during test execution");
                return;
            }
            Path installHotFolderApp = optionalInstallHotFolderApp.get();
            Path finderExtensionAppex = getFinderExtensionAppex();

            // A new service is created per call, and its install starts a background thread and
            // returns, so this method comes back before the helper has finished.
            MacHotFolderService macHotFolderService = new MacHotFolderService();
            macHotFolderService.install(installHotFolderApp, hotFolderIconPath, finderExtensionAppex, syncDirectory);
        } else {
            throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
        }
    }

    /**
     * Mirrors install but needs no icon path, so an unrecognised OS reaches the final else here
     * instead of failing in getHotFolderIconPath.
     */
    @Override
    public void uninstall() {
        Optional<Path> optionalSyncDirectory = getSyncDirectory();
        if (!optionalSyncDirectory.isPresent()) {
            return;
        }
        Path syncDirectory = optionalSyncDirectory.get();

        if (SystemUtils.IS_OS_WINDOWS) {
            if (SystemUtils.IS_OS_WINDOWS_7 || SystemUtils.IS_OS_WINDOWS_8) {
                Win78FavouriteLinkService win78FavouriteLinkService = new Win78FavouriteLinkService();
                win78FavouriteLinkService.uninstall(syncDirectory);
            } else {
                Win10ShellExtensionService win10ShellExtensionService = new Win10ShellExtensionService();
                win10ShellExtensionService.uninstall(syncDirectory);
            }
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            // Same guard as in install: without the helper binary the call logs a warning and
            // stops.
            Optional<Path> optionalInstallHotFolderApp = getInstallHotFolderMacApp();
            if (!optionalInstallHotFolderApp.isPresent()) {
                LOG.warn("Install HotFolderApp is not found. This should happen only during test execution");
                return;
            }
            Path installHotFolderApp = optionalInstallHotFolderApp.get();
            Path finderExtensionAppex = getFinderExtensionAppex();

            MacHotFolderService macHotFolderService = new MacHotFolderService();
            macHotFolderService.uninstall(installHotFolderApp, finderExtensionAppex, syncDirectory);
        } else {
            throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
        }
    }

    /**
     * Acts only on macOS and does nothing on Windows or Linux. The helper is looked up before the
     * sync directory, so a missing helper logs a warning even when no sync directory is set.
     * Unlike install, the service call runs on the caller's thread.
     */
    @Override
    public void initializeOnApplicationStart() {
        if (SystemUtils.IS_OS_MAC_OSX) {
            Optional<Path> optionalInstallHotFolderApp = getInstallHotFolderMacApp();
            if (!optionalInstallHotFolderApp.isPresent()) {
                LOG.warn("Install HotFolderApp is not found. This should happen only during test execution");
                return;
            }
            Path installHotFolderApp = optionalInstallHotFolderApp.get();
            Path finderExtensionAppex = getFinderExtensionAppex();
            Optional<Path> optionalSyncDirectory = getSyncDirectory();
            if (!optionalSyncDirectory.isPresent()) {
                return;
            }
            Path syncDirectory = optionalSyncDirectory.get();

            MacHotFolderService macHotFolderService = new MacHotFolderService();
            macHotFolderService.initializeOnApplicationStart(installHotFolderApp, finderExtensionAppex, syncDirectory);
        }
    }

    /**
     * Counterpart of initializeOnApplicationStart, with the same macOS-only guard, lookup order
     * and synchronous service call.
     */
    @Override
    public void cleanupOnApplicationShutDown() {
        if (SystemUtils.IS_OS_MAC_OSX) {
            Optional<Path> optionalInstallHotFolderApp = getInstallHotFolderMacApp();
            if (!optionalInstallHotFolderApp.isPresent()) {
                LOG.warn("Install HotFolderApp is not found. This should happen only during test execution");
                return;
            }
            Path installHotFolderApp = optionalInstallHotFolderApp.get();
            Path finderExtensionAppex = getFinderExtensionAppex();
            Optional<Path> optionalSyncDirectory = getSyncDirectory();
            if (!optionalSyncDirectory.isPresent()) {
                return;
            }
            Path syncDirectory = optionalSyncDirectory.get();

            MacHotFolderService macHotFolderService = new MacHotFolderService();
            macHotFolderService.cleanupOnApplicationShutDown(installHotFolderApp, finderExtensionAppex, syncDirectory);
        }
    }

    /**
     * A null setting maps to an empty Optional, which every caller treats as "do nothing". A
     * non-null string goes through Paths.get, which throws InvalidPathException for strings the
     * file system cannot parse.
     */
    private Optional<Path> getSyncDirectory() {
        Settings settings = settingsProvider.get();
        String syncDirectoryString = settings.getSyncDirectory();
        if (syncDirectoryString == null) {
            return Optional.empty();
        }
        return Optional.of(Paths.get(syncDirectoryString));
    }

    /**
     * Builds the icon path from the application name without checking that the file exists. For a
     * name "App" on Windows the result is
     * <user.home>\AppData\Local\App\app\myCloud_256_48_32_16.ico; on macOS and Linux it is
     * /Applications/App/app/myCloud_Desktop.icns.
     */
    private Path getHotFolderIconPath() {
        String applicationName = runtimeClientSettings.getApplicationName();
        if (SystemUtils.IS_OS_WINDOWS) {
            return Paths.get(System.getProperty("user.home"))
                    .resolve("AppData")
                    .resolve("Local")
                    .resolve(applicationName)
                    .resolve("app")
                    .resolve("myCloud_256_48_32_16.ico");
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            return Paths
                    .get("/Applications")
                    .resolve(applicationName)
                    .resolve("app")
                    .resolve("myCloud_Desktop.icns");
        }
        throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
    }

    /**
     * Resolves /Applications/<name>/app/installHotfolder, e.g.
     * /Applications/App/app/installHotfolder, and returns it only if File.exists reports it
     * present. The empty Optional is the signal callers use to skip all further work.
     */
    private Optional<Path> getInstallHotFolderMacApp() {
        String applicationName = runtimeClientSettings.getApplicationName();
        Path installHotfolderPath = Paths
                .get("/Applications")
                .resolve(applicationName)
                .resolve("app")
                .resolve("installHotfolder");
        return installHotfolderPath.toFile().exists() ?
                Optional.of(installHotfolderPath) :
                Optional.empty();
    }

    /**
     * No existence check here; for the name "App" the result is
     * /Applications/App/App.app/Contents/PlugIns/finderExtension.appex, which is passed to the
     * helper as is.
     */
    private Path getFinderExtensionAppex() {
        String applicationName = runtimeClientSettings.getApplicationName();
        return Paths
                .get("/Applications")
                .resolve(applicationName)
                .resolve(applicationName + ".app")
                .resolve("Contents")
                .resolve("PlugIns")
                .resolve("finderExtension.appex");
    }
}
