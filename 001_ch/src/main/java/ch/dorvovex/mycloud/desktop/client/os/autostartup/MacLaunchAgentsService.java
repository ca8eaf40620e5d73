/*
 * Keeps the application's start at login on macOS as a System Events login item, driving it
 * through osascript commands run by OSUtils.executeCommand. Construction first removes any
 * LaunchAgent plist named after the application from the user's Library/LaunchAgents. Register and
 * unregister each read the current login item list before acting, so a repeated call issues no
 * further add or delete command. The application name from RuntimeClientSettings serves both as
 * the login item name and as the bundle name under /Applications.
 */
package ch.dorvovex.mycloud.desktop.client.os.autostartup;

import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.util.OSUtils;
import ch.dorvovex.mycloud.desktop.client.util.spring.ConditionalOnMacos;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnMacos
public class MacLaunchAgentsService implements AutoStartupService {

	private static final Logger LOG = LoggerFactory.getLogger(MacLaunchAgentsService.class);

	private final RuntimeClientSettings runtimeClientSettings;

	@Autowired
	public MacLaunchAgentsService(RuntimeClientSettings runtimeClientSettings) {
		this.runtimeClientSettings = runtimeClientSettings;

		// remove a leftover LaunchAgent plist; autostart now uses a login item
		deletePListFileIfExists();
	}

	@Override
	public void registerApplication() {
		// Checking first keeps repeated calls from issuing another add command.
		if (!checkIfAddedToLoginItem()) {
			LOG.info("MacOS: attempting to add the myCloud Desktop login item.");
			addToLoginItem();
		}
	}

	@Override
	public void unregisterApplication() {
		if (checkIfAddedToLoginItem()) {
			LOG.info("MacOS: attempting to remove the myCloud Desktop login item.");
			deleteLoginItem();
		}
	}

	@Override
	public boolean isApplicationRegistered() {
		boolean result = checkIfAddedToLoginItem();
		LOG.info("MacOS: isApplicationRegistered() result={}", result);
		return result;
	}

	private void deletePListFileIfExists() {
		Path userDirectory = runtimeClientSettings.getUserDirectory();
		// For a user directory /Users/u this resolves to /Users/u/Library/LaunchAgents, and the
		// plist looked for there is "<application name>.plist"; a missing directory only logs a
		// warning.
		Path launchAgentsDirectory = userDirectory.resolve("Library").resolve("LaunchAgents");
		boolean launchAgentsDirectoryExists = launchAgentsDirectory.toFile().exists();
		if (!launchAgentsDirectoryExists) {
			LOG.warn("LaunchAgents directory does not exist: {}", launchAgentsDirectory);
			return;
		}

		String applicationName = runtimeClientSettings.getApplicationName();
		final String plistFileName = applicationName + ".plist";
		Path launchAgentPlist = launchAgentsDirectory.resolve(plistFileName);
		File launchAgentPlistFile = launchAgentPlist.toFile();
		if (launchAgentPlistFile.exists()) {
			LOG.info("LaunchAgent plist still exists: {}", launchAgentPlist);
			// The delete result is only logged, and a failed delete does not stop construction.
			boolean deleteResult = launchAgentPlistFile.delete();
			LOG.info("LaunchAgent delete result: {}", deleteResult);
		}
	}

	private void addToLoginItem() {
		// Builds the bundle path as /Applications/<name>.app (for example /Applications/myCloud
		// Desktop.app) and adds the item as visible, not hidden.
		String[] command = { "osascript", "-e", "tell application \"System Events\" to make login item at end with properties {path:\"/Applications/" + getApplicationName()
				+ ".app\", hidden:false, name:\"" + getApplicationName() + "\"}" };
		OSUtils.executeCommand("Add " + getApplicationName() + " to the Login Item on Mac.", command);
	}

	private boolean checkIfAddedToLoginItem() {
		String[] command = { "osascript", "-e", "tell application \"System Events\" to get every login item" };
		StringBuilder result = new StringBuilder();
		// The command output is collected into result, and the check is a plain text search for
		// the application name in that output.
		OSUtils.executeCommand("List every login items on Mac.", result, command);
		return result.toString().contains(getApplicationName());
	}

	private void deleteLoginItem() {
		// Deletes every item whose name equals the application name, so duplicate items are all
		// removed in one call.
		String[] command = { "osascript", "-e", "tell application \"System Events\" to delete every login item whose name is \"" + getApplicationName() + "\"" };
		OSUtils.executeCommand("Delete every Login Item with name '" + getApplicationName() + "' on Mac.", command);
	}

	private String getApplicationName() {
		return runtimeClientSettings.getApplicationName();
	}

}
