/*
 * Restarts the desktop client when a restart request event arrives by launching a per-OS restarter
 * script as a separate process. The event type is only logged; a restart is attempted for every
 * type unless the app runs inside the IDE. On Windows the batch file is run through cmd, and the
 * app then removes its tray icon and requests its own exit; on macOS the shell script is wrapped
 * in AppleScript and run through osascript under nohup. In both cases an interrupt while waiting
 * for the script is treated as the expected end and exits the JavaFX platform.
 */
package ch.dorvovex.mycloud.desktop.client.core;

import ch.dorvovex.mycloud.desktop.client.event.lifecycle.RestartClientRequestEvent;
import ch.dorvovex.mycloud.desktop.client.os.systemtray.SystemTrayIconService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.util.IdeaUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javafx.application.Platform;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Restarts the application by running the platform specific restarter script.
 */
@Component
public class ClientRestartService {

    private static final Logger LOG = LoggerFactory.getLogger(ClientRestartService.class);

    private final RuntimeClientSettings runtimeClientSettings;
    private final SystemTrayIconService systemTrayIconService;
    private final ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public ClientRestartService(RuntimeClientSettings runtimeClientSettings,
                                SystemTrayIconService systemTrayIconService,
                                ApplicationEventPublisher applicationEventPublisher) {
        this.runtimeClientSettings = runtimeClientSettings;
        this.systemTrayIconService = systemTrayIconService;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @EventListener(RestartClientRequestEvent.class)
    public synchronized void onRestartClientRequestEvent(RestartClientRequestEvent restartClientRequestEvent) {
        switch (restartClientRequestEvent.getType()) {
            case UNHANDLED_STATE:
                LOG.error("RestartClientRequestEvent received with type: {}", restartClientRequestEvent.getType());
                break;
            case UPDATE_CLIENT:
                LOG.info("RestartClientRequestEvent received with type: {}", restartClientRequestEvent.getType());
                break;
            default:
                LOG.warn("RestartClientRequestEvent of unknown type received: {}", restartClientRequestEvent.getType());
        }

        boolean isStartedFromIdea = IdeaUtils.isStartedFromIdea();
        // When running inside the IDE nothing is launched and the app keeps running.
        if (isStartedFromIdea) {
            LOG.info("Restart is skipped, app is running within Idea");
        } else {
            if (SystemUtils.IS_OS_WINDOWS) {
                restartApplicationOnWin();
            } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
                // Linux has no restarter.sh under /Applications, so it ends at the "not found" log
                // below and keeps running.
                restartApplicationOnMac();
            } else {
                throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
            }
        }
    }

    private void restartApplicationOnWin() {
        Path restartApplicationExeCMDFilePath = getRestartBat();
        executeScriptAsANewIndependentProcess(restartApplicationExeCMDFilePath);
    }

    private void restartApplicationOnMac() {
        Path restartApplicationSCPTFilePath = getRestartSh();
        LOG.info("script path: {}", restartApplicationSCPTFilePath);
        executeScriptAsANewIndependentProcess(restartApplicationSCPTFilePath);
    }

    private Path getRestartBat() {
        return Paths.get(System.getProperty("user.home"))
                .resolve("AppData")
                .resolve("Local")
                .resolve("myCloud Desktop")
                .resolve("app")
                .resolve("restarter.bat");
    }

    private Path getRestartSh() {
        String applicationName = runtimeClientSettings.getApplicationName();

        // Absolute path named after the application, e.g. name "My App" gives /Applications/My
        // App/app/restarter.sh.
        return Paths.get("/Applications")
                .resolve(applicationName)
                .resolve("app")
                .resolve("restarter.sh");
    }

    private void executeScriptAsANewIndependentProcess(Path scriptFilePath) {
        // A missing script only logs an error and returns, so the app keeps running without a
        // restart.
        boolean scriptFileWasNotFound = !scriptFilePath.toFile().exists();
        if (scriptFileWasNotFound) {
            LOG.error("Script file was not found: {}", scriptFilePath);
            return;
        }

        String[] command;
        if (SystemUtils.IS_OS_WINDOWS) {
            command = new String[]{
                    "cmd",
                    "/c",
                    scriptFilePath.toString()
            };
            LOG.info("Execute script: {}", Arrays.asList(command));
            try {
                // Output and error are discarded so the child never blocks on a full pipe that
                // nobody reads.
                Process process = new ProcessBuilder()
                        .command(command)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();

                // The tray icon is removed and exit is requested right after launch and before
                // waiting on the script, so shutdown proceeds while the script runs.
                systemTrayIconService.removeSystemTrayIcon();
                applicationEventPublisher.publishExitApplicationRequestEvent();

                // Blocks until the script ends or this thread is interrupted.
                process.waitFor();
            } catch (InterruptedException e) {
                // Re-sets the interrupt flag that catching InterruptedException cleared, then
                // exits the JavaFX platform.
                Thread.currentThread().interrupt();
                LOG.warn("Current thread interrupted and this is likely due to the restart script (Win) - so this expected", e);

                Platform.exit();
            } catch (IOException e) {
                // start() threw before the tray icon and exit steps, so the app is left running
                // unchanged.
                LOG.error("Failed to execute Win restart script", e);
            }
            LOG.info("Script execution finished");
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            String applicationName = runtimeClientSettings.getApplicationName();
            String applicationNameWithExtension = applicationName;
            // Single quotes keep the shell from splitting the path at spaces: for "My App",
            // /Applications/My App/app/restarter.sh becomes /Applications/'My
            // App'/app/restarter.sh.
            String escapedApplicationNameWithExtension = "'" + applicationNameWithExtension + "'";

            // quote the application name within the script path
            String shFilePathWithEscapedWithQuotedApplicationName = scriptFilePath.toString()
                    .replaceAll(applicationNameWithExtension, escapedApplicationNameWithExtension);

            // AppleScript's do shell script hands the quoted path to a shell, giving e.g. do shell
            // script "/Applications/'My App'/app/restarter.sh".
            String appleScriptWrapperContent = "do shell script \"" + shFilePathWithEscapedWithQuotedApplicationName + "\"";

            // nohup keeps osascript from being ended by a hangup signal when this process goes
            // away.
            command = new String[]{
                    "nohup",
                    "osascript",
                    "-e",
                    appleScriptWrapperContent
            };

            String[] envProperties = new String[]{
                    "TMPDIR=" + System.getProperty("java.io.tmpdir"),
                    "USER=" + System.getProperty("user.name")
            };

            LOG.info("Execute script: {}, with environment properties: {}", Arrays.asList(command), Arrays.asList(envProperties));
            try {
                Process process = new ProcessBuilder()
                        .command(command)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();

                process.waitFor();
            } catch (InterruptedException e) {
                // Same handling as on Windows: restore the interrupt flag, then exit the JavaFX
                // platform.
                Thread.currentThread().interrupt();
                LOG.warn("Current thread interrupted and this is likely due to the restart script (Mac) - so this expected", e);

                Platform.exit();
            } catch (IOException e) {
                LOG.error("Failed to execute Mac restart script", e);
            }
            LOG.info("Script execution finished");
        } else {
            throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
        }
    }
}
