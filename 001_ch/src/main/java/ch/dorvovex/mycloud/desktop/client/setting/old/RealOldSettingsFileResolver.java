/*
 * Computes the paths of the two legacy settings files under the user's home directory, choosing
 * the layout by the operating-system flags from SystemUtils. On Windows both files sit in
 * AppData/Local/<application name>/settings and carry an ".old" suffix. On macOS and Linux they
 * sit in a fixed folder under Library/Application Support that does not use the configured
 * application name.
 */
package ch.dorvovex.mycloud.desktop.client.setting.old;

import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.apache.commons.lang3.SystemUtils.IS_OS_LINUX;
import static org.apache.commons.lang3.SystemUtils.IS_OS_MAC_OSX;
import static org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS;

@Component
public class RealOldSettingsFileResolver implements OldSettingsFileResolver {


    private final RuntimeClientSettings runtimeClientSettings;

    @Autowired
    public RealOldSettingsFileResolver(RuntimeClientSettings runtimeClientSettings) {
        this.runtimeClientSettings = runtimeClientSettings;
    }


    /**
     * Only Windows and macOS are supported, Linux takes the macOS path; any other OS throws
     * IllegalStateException, which the migrator catches and treats as nothing to migrate.
     */
    @Override
    public Path getJavascriptSettingsFileName() {
        // The home directory is read from the user.home system property on every call, so nothing
        // is cached.
        Path userHome = Paths.get(System.getProperty("user.home"));
        if (IS_OS_WINDOWS) {
            return userHome
                    .resolve("AppData")
                    .resolve("Local")
                    .resolve(runtimeClientSettings.getApplicationName())
                    .resolve("settings")
                    .resolve("Settings.old");
        } else if (IS_OS_MAC_OSX || IS_OS_LINUX) {
            // Here the file name has no extension, while on Windows the same file is named
            // Settings.old.
            return userHome
                    .resolve("Library")
                    .resolve("Application Support")
                    .resolve("myCloudDesktop")
                    .resolve("Settings");
        } else {
            throw new IllegalStateException("Unsupported OS: " + SystemUtils.OS_NAME);
        }
    }

    /**
     * Follows the same OS rules and throws the same IllegalStateException as the method above.
     * Only the final file name differs: java-settings.json.old on Windows and java-settings.json
     * elsewhere.
     */
    @Override
    public Path getJavaSettingsFileName() {
        Path userHome = Paths.get(System.getProperty("user.home"));
        if (IS_OS_WINDOWS) {
            return userHome
                    .resolve("AppData")
                    .resolve("Local")
                    .resolve(runtimeClientSettings.getApplicationName())
                    .resolve("settings")
                    .resolve("java-settings.json.old");
        } else if (IS_OS_MAC_OSX || IS_OS_LINUX) {
            return userHome
                    .resolve("Library")
                    .resolve("Application Support")
                    .resolve("myCloudDesktop")
                    .resolve("java-settings.json");
        } else {
            throw new IllegalStateException("Unsupported OS: " + SystemUtils.OS_NAME);
        }
    }
}
