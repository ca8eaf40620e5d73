/*
 * Turns start at login on Windows on and off by placing or removing a .lnk shortcut named after
 * the application in the user's Startup folder, which is located through RuntimeClientSettings.
 * Register and unregister both return early, with only a log line, when the Startup folder is
 * missing, and skip work when the shortcut is already present or already absent. The shortcut is
 * written with the mslinks library and points at the installed executable under the user's local
 * AppData. Registration status is simply whether both the folder and the shortcut file exist.
 */
package ch.dorvovex.mycloud.desktop.client.os.autostartup;

import ch.dorvovex.mycloud.desktop.client.os.condition.WinCondition;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import mslinks.ShellLink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WinCondition.class)
public class WinStartupService implements AutoStartupService {

	private static final Logger LOG = LoggerFactory.getLogger(WinStartupService.class);

	private final RuntimeClientSettings runtimeClientSettings;

	@Autowired
	public WinStartupService(RuntimeClientSettings runtimeClientSettings) {
		this.runtimeClientSettings = runtimeClientSettings;
	}

	@Override
	public void registerApplication() {
		LOG.info("try to register Application (enable autostart)");

		// A missing Startup folder is not created, so registration is skipped.
		if (!checkIfStartUpDirectoryExists()) {
			return;
		} else if (checkIfStartUpFileExists()) {
			return;
		}

		// TODO: fixme: hardcoded path:
		// C:\Users\<username>\AppData\Local\myCloud Desktop\myCloud Desktop.exe
		final Path resolve = Paths.get(System.getProperty("user.home")).resolve("AppData").resolve("Local").resolve("myCloud Desktop").resolve("myCloud Desktop.exe");

		ShellLink shellLink = ShellLink.createLink(resolve.toString());

		String startupShortcutLinkString = getApplicationStartUpFile().toString();
		try {
			// save the shortcut to file
			shellLink.saveTo(startupShortcutLinkString);
		} catch (IOException e) {
			// An IOException is only logged; the method returns normally, and the caller gets no
			// signal.
			LOG.error("Failed to create startupShortcutLink: {}", startupShortcutLinkString, e);
		}

		LOG.info("StartupShortcutLink created: {}", startupShortcutLinkString);
	}

	@Override
	public void unregisterApplication() {
		LOG.info("try to unregister Application (disable autostart)");

		if (!checkIfStartUpDirectoryExists()) {
			return;
		} else if (!checkIfStartUpFileExists()) {
			return;
		}

		try {
			// Files.delete throws if the file vanished after the existence check; that case is
			// logged like any other IOException.
			Files.delete(getApplicationStartUpFile());
		} catch (IOException e) {
			LOG.error("Failed to delete startupShortcutLink: {}", getApplicationStartUpFile(), e);
		}
	}

	@Override
	public boolean isApplicationRegistered() {
		printUserDirectory();
		// The && short-circuits, so the file is not checked when the folder is missing; each check
		// also logs its outcome.
		return checkIfStartUpDirectoryExists() && checkIfStartUpFileExists();
	}

	private boolean checkIfStartUpDirectoryExists() {
		if (!isStartUpDirectory()) {
			LOG.warn("StartUp directory does not exist: {}", getStartUpDirectory());
			return false;
		}

		LOG.info("StartUpDirectory exists");
		return true;
	}

	private boolean checkIfStartUpFileExists() {
		if (!isApplicationStartUpFile()) {
			LOG.info("StartUp link file does not exist: {}", getApplicationStartUpFile());
			return false;
		}

		LOG.info("StartUpFile exists");
		return true;
	}

	private void printUserDirectory() {
		Path userDirectory = runtimeClientSettings.getUserDirectory();
		LOG.info("UserDirectory: {}", userDirectory);
	}

	private String getApplicationName() {
		return runtimeClientSettings.getApplicationName();
	}

	private String getStartUpLinkFileName() {
		// For the application name "myCloud Desktop" this gives "myCloud Desktop.lnk".
		return getApplicationName() + ".lnk";
	}

	private boolean isStartUpDirectory() {
		return getStartUpDirectory().toFile().exists();
	}

	private Path getStartUpDirectory() {
		Path userDirectory = runtimeClientSettings.getUserDirectory();
		// C:\Users\<username>\AppData\Roaming\Microsoft\Windows\Start
		// Menu\Programs\Startup
		return userDirectory.resolve("AppData").resolve("Roaming").resolve("Microsoft").resolve("Windows").resolve("Start Menu").resolve("Programs").resolve("Startup");
	}

	private boolean isApplicationStartUpFile() {
		return getApplicationStartUpFile().toFile().exists();
	}

	private Path getApplicationStartUpFile() {
		// Recomputed from the settings on each call rather than cached.
		return getStartUpDirectory().resolve(getStartUpLinkFileName());
	}

}
