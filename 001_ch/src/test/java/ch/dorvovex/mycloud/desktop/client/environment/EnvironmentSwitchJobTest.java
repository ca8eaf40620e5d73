package ch.dorvovex.mycloud.desktop.client.environment;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitShown;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.ctrlShiftAlt;

import java.nio.file.Path;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import javafx.scene.input.KeyCode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ctrl+Shift+Alt+P on Welcome rewrites the launcher's vmoptions at this host's path (the
 * macOS one, /Applications/…/vmoptions.txt, which Linux does not have) and tells the user.
 */
class EnvironmentSwitchJobTest {

    @Test
    void hiddenSwitchOnWelcomeTriesThisHostsVmoptionsAndTellsTheUser(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home).startClient()) {
            // The key combination is sent to Welcome's root pane once it is shown.
            ctrlShiftAlt(awaitShown("#rootPane"), KeyCode.P);

            awaitText("Failed to switch environment to prod");
            // The macOS path is expected to be missing, so this holds only on hosts without that
            // file.
            awaitText("java.nio.file.NoSuchFileException: /Applications/myCloud Desktop/myCloud Desktop.app/Contents/vmoptions.txt");
        }
    }
}
