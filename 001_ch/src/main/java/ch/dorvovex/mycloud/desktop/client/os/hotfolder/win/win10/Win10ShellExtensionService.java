/*
 * Pins the sync directory into Windows Explorer's navigation pane by writing registry values under
 * a fixed CLSID in HKCU, each through a reg command run via cmd /C. It also gives the folder its
 * own icon through a hidden Desktop.ini. Install first runs the full uninstall, then writes
 * Desktop.ini, then writes the registry values. Uninstall leaves the CLSID keys in place: it sets
 * the pinned flag to 0, deletes Desktop.ini and clears the folder's read-only attribute. Both
 * public methods do nothing unless the JVM runs in 64-bit mode. Failures are logged, not thrown,
 * and registry command results are ignored.
 */
package ch.dorvovex.mycloud.desktop.client.os.hotfolder.win.win10;

import ch.dorvovex.mycloud.desktop.client.util.OSUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win10ShellExtensionService {

    private static final Logger LOG = LoggerFactory.getLogger(Win10ShellExtensionService.class);

    private static final String DESKTOP_INI_FILENAME = "Desktop.ini";
    /**
     * Key name of every registry entry written here. Install and uninstall both rely on it, so
     * changing it would leave entries made under the old value untouched.
     */
    private static final String MYCLOUD_UNIQUE_CLSID = "19841221-BBBB-45FE-BB16-F55BADC6D9E3";
    /**
     * Written as the default value of the CLSID key and of its NameSpace entry.
     */
    private static final String EXTENSION_NAME = "myCloud";

    /**
     * Returns with only a logged error when the 64-bit JVM check fails.
     */
    public void install(Path directory, Path icon) {
        if (!isJvmAndOsOk()) {
            return;
        }
        installInternal(directory, icon);
    }

    public void uninstall(Path directory) {
        if (!isJvmAndOsOk()) {
            return;
        }
        uninstallInternal(directory);
    }

    /**
     * Running the uninstall first deletes any old Desktop.ini and clears the folder's read-only
     * flag before new ones are written; registry values are overwritten anyway by /f. A missing
     * directory stops only the Desktop.ini step, so the registry is still written for it.
     */
    private void installInternal(Path directory, Path icon) {
        uninstallInternal(directory);

        createDesktopIni(directory, icon);
        createShellExtension(directory, icon);
        LOG.info("HotFolder was installed");
    }

    /**
     * Only the pin flag is reset to 0, with /f. Because reg add creates missing keys, this runs
     * even when nothing was installed. All other values under the CLSID stay in place for a later
     * install to overwrite.
     */
    private void uninstallInternal(Path directory) {
        // Remove extension from the Navigation Pane by reverting "System.IsPinnedToNameSpaceTree" flag
        OSUtils.executeCommand("Remove extension from the Navigation Pane", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Classes\\CLSID\\{" + MYCLOUD_UNIQUE_CLSID + "}\"", "/v",
                "System.IsPinnedToNameSpaceTree", "/t",
                "REG_DWORD", "/d", "0x0", "/f");

        removeDesktopIni(directory);
        removeSystemAttribute(directory);
        LOG.info("HotFolder was uninstalled");
    }

    /**
     * Logs OS and JVM details and returns the result of OSUtils.isJvm64BitMode; OS bitness is
     * logged but not checked.
     */
    private boolean isJvmAndOsOk() {
        LOG.info("Operating system: {}, 64bit: {}", OSUtils.getOS(), OSUtils.is64BitOs());
        LOG.info("Java version: {}, bit mode: {}", System.getProperty("java.version"), System.getProperty("sun.arch.data.model"));

        // check that a 64 bit JVM is running
        boolean isJvm32BitMode = OSUtils.isJvm64BitMode();
        if (!isJvm32BitMode) {
            LOG.error("Unexpected JVM. 64bit JVM expected");
            return false;
        }
        return true;
    }

    /**
     * If the path is not a directory, or an old Desktop.ini cannot be deleted, the method logs and
     * returns without writing anything or changing the folder.
     */
    private void createDesktopIni(Path directory, Path icon) {
        File directoryAsFile = directory.toFile();
        if (!directoryAsFile.isDirectory()) {
            LOG.error("Directory does not exist: {}", directory);
            return;
        }

        //Delete existing Desktop.ini file
        Path desktopIniPath = directoryAsFile.toPath().resolve(DESKTOP_INI_FILENAME);
        File desktopIniFile = desktopIniPath.toFile();

        if (desktopIniFile.exists()) {
            boolean deleted = desktopIniFile.delete();
            LOG.info("Old Desktop.ini is deleted: {}", desktopIniFile);
            if (!deleted) {
                LOG.error("Failed to delete Desktop.ini");
                return;
            }
        }

        // The writer is closed by try-with-resources before any attribute is set, so the
        // attributes apply to the finished file. FileWriter(File) uses the platform default
        // charset, and each line ends with the system line separator.
        try {
            //Create a new Desktop.ini file with shell metadata properties
            try (FileWriter fw = new FileWriter(desktopIniFile)) {
                fw.append("[.ShellClassInfo]" + System.lineSeparator());
                fw.append("ConfirmFileOp=0" + System.lineSeparator());
                fw.append("InfoTip=Managed by Dorvovex myCloud Desktop" + System.lineSeparator());
                // The absolute icon path is written, so the entry does not depend on the directory
                // the process started in.
                fw.append("IconFile=" + icon.toFile().getAbsolutePath() + System.lineSeparator());
                fw.append("IconIndex=0" + System.lineSeparator());
            }

            //Add hidden, system and read-only attributes to Desktop.ini and read-only attribute to the root folder
            Files.setAttribute(desktopIniPath, "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
            Files.setAttribute(desktopIniPath, "dos:system", true, LinkOption.NOFOLLOW_LINKS);
            Files.setAttribute(desktopIniPath, "dos:readonly", true, LinkOption.NOFOLLOW_LINKS);
            LOG.info("Desktop.ini was created: {}", desktopIniFile);

            // The folder's read-only flag is set after Desktop.ini, and removeSystemAttribute
            // clears it again. An IOException here or in any attribute call leaves the file
            // written but its attributes only partly set.
            Files.setAttribute(directoryAsFile.toPath(), "dos:readonly", true, LinkOption.NOFOLLOW_LINKS);
            LOG.info("Directory's read-only attribute was added");

        } catch (IOException e) {
            LOG.error("Cannot create Desktop.ini", e);
        }
    }

    /**
     * Each value is written by its own reg add with /f, so existing values are replaced without a
     * prompt. Results are not checked, and a failed command does not stop the ones after it. The
     * default value of the CLSID key is written first, and the instance, property-bag and
     * shell-folder values follow. The last two commands add the NameSpace entry under Explorer's
     * Desktop key and add the CLSID to the hidden desktop icons list. Paths are written as quoted
     * absolute paths so spaces survive cmd parsing.
     */
    private void createShellExtension(Path directory, Path icon) {
        // Add CLSID and name of extension for HKCU
        OSUtils.executeCommand("Add CLSID and name of extension", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Classes\\CLSID\\{" + MYCLOUD_UNIQUE_CLSID + "}\"", "/ve", "/t",
                "REG_SZ", "/d", "\"" + EXTENSION_NAME + "\"", "/f");

        // Set the image for icon
        OSUtils.executeCommand("Set the image for icon", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Classes\\CLSID\\{" + MYCLOUD_UNIQUE_CLSID + "}\\DefaultIcon\"", "/ve", "/t", "REG_EXPAND_SZ",
                "/d", "\"" + icon.toFile().getAbsolutePath() + "\"", "/f");

        // Add extension to the Navigation Pane and make it visible
        OSUtils.executeCommand("Add extension to the Navigation Pane and make it visible", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Classes\\CLSID\\{" + MYCLOUD_UNIQUE_CLSID + "}\"", "/v",
                "System.IsPinnedToNameSpaceTree", "/t",
                "REG_DWORD", "/d", "0x1", "/f");

        // Set the location for the extension in the Navigation Pane
        OSUtils.executeCommand("Set the location for the extension in the Navigation Pane", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Classes\\CLSID\\{" + MYCLOUD_UNIQUE_CLSID + "}\"", "/v",
                "SortOrderIndex", "/t",
                "REG_DWORD", "/d", "0x42", "/f");

        // Provide the dll that hosts the extension
        OSUtils.executeCommand("Provide the dll that hosts the extension", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Classes\\CLSID\\{" + MYCLOUD_UNIQUE_CLSID + "}\\InProcServer32\"",
                "/ve", "/t", "REG_EXPAND_SZ",
                "/d", "\"%systemroot%\\system32\\shell32.dll\"", "/f");

        // Define the instance object
        OSUtils.executeCommand("Define the instance object", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Classes\\CLSID\\{" + MYCLOUD_UNIQUE_CLSID + "}\\Instance\"", "/v", "CLSID", "/t", "REG_SZ",
                "/d", "{0E5AAE11-A475-4c5b-AB00-C66DE400274E}", "/f");

        // Provide the file system attributes of the target folder
        OSUtils.executeCommand("Provide the file system attributes of the target folder", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Classes\\CLSID\\{" + MYCLOUD_UNIQUE_CLSID + "}\\Instance\\InitPropertyBag\"", "/v", "Attributes"
                , "/t", "REG_DWORD",
                "/d", "0x11", "/f");

        // Set the path for the sync root
        OSUtils.executeCommand("Set the path for the sync root", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Classes\\CLSID\\{" + MYCLOUD_UNIQUE_CLSID + "}\\Instance\\InitPropertyBag\"", "/v",
                "TargetFolderPath", "/t",
                "REG_EXPAND_SZ",
                "/d", "\"" + directory.toFile().getAbsolutePath() + "\"", "/f");

        // Set appropriate shell flags
        OSUtils.executeCommand("Set appropriate shell flags", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Classes\\CLSID\\{" + MYCLOUD_UNIQUE_CLSID + "}\\ShellFolder\"", "/v", "FolderValueFlags", "/t",
                "REG_DWORD",
                "/d", "0x28", "/f");

        // Set the appropriate flags to control the shell behavior
        OSUtils.executeCommand("Set the appropriate flags to control the shell behavior", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Classes\\CLSID\\{" + MYCLOUD_UNIQUE_CLSID + "}\\ShellFolder\"", "/v", "Attributes", "/t",
                "REG_DWORD",
                "/d", "0xF080004D", "/f");

        // Register the extension in the namespace root
        OSUtils.executeCommand("Register the extension in the namespace root", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Desktop\\NameSpace\\{" + MYCLOUD_UNIQUE_CLSID + "}\""
                , "/ve", "/t", "REG_SZ",
                "/d", "\"" + EXTENSION_NAME + "\"", "/f");

        // Hide the extension from the Desktop
        OSUtils.executeCommand("Hide the extension from the Desktop", "cmd", "/C",
                OSUtils.getPlatformDependentRegCommand(), "add",
                "\"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\HideDesktopIcons\\NewStartPanel\"", "/v",
                "{" + MYCLOUD_UNIQUE_CLSID + "}", "/t", "REG_DWORD",
                "/d", "0x1", "/f");
    }

    /**
     * A missing file is only logged. The delete result is logged and not acted on, so uninstall
     * continues either way.
     */
    private void removeDesktopIni(Path directory) {
        File desktopIni = directory.resolve(DESKTOP_INI_FILENAME).toFile();
        boolean exists = desktopIni.exists();
        if (exists) {
            boolean deleted = desktopIni.delete();
            LOG.info("Desktop.ini was deleted: {}", deleted);
        } else {
            LOG.info("Desktop.ini does not exist. Nothing to delete: {}", desktopIni);
        }
    }

    /**
     * Clears the folder's DOS read-only attribute that createDesktopIni sets. It skips folders
     * that no longer exist and logs an IOException instead of throwing it.
     */
    private static void removeSystemAttribute(Path directory) {
        File directoryAsFile = directory.toFile();

        if (directoryAsFile.exists()) {
            try {
                Files.setAttribute(directory, "dos:readonly", false, LinkOption.NOFOLLOW_LINKS);
                LOG.info("Directory's read-only attribute is removed");
            } catch (IOException e) {
                LOG.error("Directory's was not removed", e);
            }
        }
    }
}
