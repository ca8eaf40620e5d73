package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitShown;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.Duration;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import com.install4j.api.launcher.StartupNotification;
import javafx.scene.control.TabPane;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A start with my-cloud-desktop:…?area=backup, handed to the running client as the
 * launcher hands a second start over, opens Settings on the backup tab. The tab exists only with
 * the BackupClient feature (granted here by the test's own in-process call) and a registered
 * client.
 */
class DeepLinkJobTest {

    private static final Duration WAIT = Duration.ofSeconds(20);

    @Test
    void startWithBackupAreaOpensSettingsOnBackupTab(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home, "dina")) {
            app.accounts().grantFeature("dina", "Dorvovex::myCloud::Feature::BackupClient");
            app.startClient();
            // The backup tab exists only once backup is enabled and the client has a registration
            // uid, so the link would find no tab before that.
            await().atMost(WAIT).until(() -> {
                Settings settings = app.bean(SettingsProvider.class).get();
                return settings.getBackupSettings().isEnabled() && settings.getClientRegistrationSettings2() != null
                    && settings.getClientRegistrationSettings2().getUid() != null;
            });

            // Reaches the running client the way a second start's arguments do.
            StartupNotification.handOver("my-cloud-desktop://open?area=backup");

            TabPane tabs = (TabPane) awaitShown("#tabPane");
            assertEquals("settingsBackupTab", fx(() -> tabs.getSelectionModel().getSelectedItem().getId()));
        }
    }
}
