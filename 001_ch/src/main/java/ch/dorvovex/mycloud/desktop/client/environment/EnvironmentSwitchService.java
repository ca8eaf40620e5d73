/*
 * Rewrites the spring.profiles.active line in the installed app's vmoptions file so the next start
 * uses another profile, then tells the user the outcome through notifications. Each public switch
 * method passes a fixed profile name to switchTo. switchTo calls updateDesktopClientCfg, which
 * finds the file for the current OS and hands it to replaceUpdateURL for the rewrite.
 */
package ch.dorvovex.mycloud.desktop.client.environment;

import ch.dorvovex.mycloud.desktop.client.os.notification.NotificationService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EnvironmentSwitchService {
    private static final Logger LOG = LoggerFactory.getLogger(EnvironmentSwitchService.class);

    private final RuntimeClientSettings runtimeClientSettings;
    private final NotificationService notificationService;

    @Autowired
    public EnvironmentSwitchService(RuntimeClientSettings runtimeClientSettings, NotificationService notificationService) {
        this.runtimeClientSettings = runtimeClientSettings;
        this.notificationService = notificationService;
    }

    public void switchToProd() {
        switchTo("prod");
    }

    public void switchToStaging() {
        switchTo("staging");
    }

    public void switchToTest() {
        switchTo("test");
    }

    public void switchToDev2() {
        switchTo("dev2");
    }

    /**
     * An IOException, such as a missing or unwritable file, is reported and returns early, so the
     * success notice is never shown. An IllegalStateException for an unknown OS is not caught here
     * and reaches the caller.
     */
    private void switchTo(String environment) {
        try {
            updateDesktopClientCfg(environment);
        } catch (IOException e) {
            LOG.error("Failed to switch environment to {}", environment, e);
            notificationService.showWarning("Failed to switch environment to " + environment, e.toString());
            // Only macOS users get the extra hint, which says to rerun the app with sudo.
            if (SystemUtils.IS_OS_MAC_OSX) {
                notificationService.showWarning("Hint for MAC OSX",
                        "You need to start the app with sudo\n1. Open Terminal\n2. Type sudo /Applications/myCloud\\ Desktop.app/Contents/MacOS/myCloud\\ Desktop\n3. Change environment\n4. Close the app\n5. Start app as usual");
            }
            return;
        }

        notificationService.showWarning("Environment switched", "Switched to " + environment + "! Please close the application and start it again!\nThis feature is ONLY for internal use! Close the application and contact customer support if you do not know what is this dialog!");
    }

    /**
     * Resolves the per-OS vmoptions location from the application name. Only Windows and macOS are
     * handled; Linux takes the macOS path, which it never has, so the switch fails there with a
     * warning and the profile is set by -Dspring.profiles.active on the java command line.
     */
    private void updateDesktopClientCfg(String environment) throws IOException {

        final String applicationName = runtimeClientSettings.getApplicationName();
        final Path cfgPath;

        // For an application named App, Windows gives user.home/AppData/Local/App/App.vmoptions,
        // and macOS gives /Applications/App/App.app/Contents/vmoptions.txt.
        if (SystemUtils.IS_OS_WINDOWS) {
            cfgPath = Paths.get(System.getProperty("user.home"))
                    .resolve("AppData")
                    .resolve("Local")
                    .resolve(applicationName)
                    .resolve(applicationName + ".vmoptions");
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            cfgPath = Paths.get("/Applications")
                    .resolve(applicationName)
                    .resolve(applicationName + ".app")
                    .resolve("Contents")
                    .resolve("vmoptions.txt");

        } else {
            throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
        }

        LOG.info("Update cfg: {}", cfgPath);
        // Each matching line is replaced whole, so -Dspring.profiles.active=test becomes
        // -Dspring.profiles.active=prod. A file with no such line is written back without one.
        replaceUpdateURL(cfgPath, "-Dspring.profiles.active=", "-Dspring.profiles.active=" + environment);
    }

    /**
     * Reads the whole file, swaps each line that starts with lineStartsWith for newLine, and
     * writes the result back to the same path. Lines are rejoined with the platform separator and
     * no trailing one, so line endings can change even when nothing matched.
     */
    private void replaceUpdateURL(Path path, String lineStartsWith, String newLine) throws IOException {
        LOG.info("Replace content in file: {}, {} -> {}", path, lineStartsWith, newLine);

        // collect reads the whole stream into memory before Files.write truncates the file.
        // try-with-resources closes the handle that Files.lines keeps open.
        try (Stream<String> lines = Files.lines(path, StandardCharsets.UTF_8)) {
            String newFileContent = lines
                    .map((line) -> line.startsWith(lineStartsWith) ? newLine : line)
                    .collect(Collectors.joining(System.lineSeparator()));

            // Without CREATE, WRITE needs the file to exist. TRUNCATE_EXISTING cuts the file to
            // the new length, and DSYNC makes the content reach storage before the call returns.
            Files.write(path, newFileContent.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.DSYNC);
        }
    }

}
