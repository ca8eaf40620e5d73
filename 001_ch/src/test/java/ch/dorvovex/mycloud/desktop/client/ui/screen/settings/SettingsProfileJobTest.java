/*
 * Signs a new user in through the login screen and both onboarding screens, then walks the
 * Settings profile and sync tabs. Sign-in completes by handing over a login link carrying a code
 * the cloud issued for eve.stone, as a second start would. The HostBrowser records each URI the
 * program opens, which lets the legal and terms links be compared. Widgets are read and fired
 * inside fx on the JavaFX thread. The two confirmation dialogs are opened with Platform.runLater,
 * so the test thread stays free to find and press their buttons through answer.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitShown;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.click;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.ClientAndCloud.HostBrowser;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.os.autostartup.AutoStartupService;
import ch.dorvovex.mycloud.desktop.client.os.autostartup.LinuxStartupService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.standin.Accounts;
import com.install4j.api.launcher.StartupNotification;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings' profile tab for a user signed in and onboarded through the program's own screens. */
class SettingsProfileJobTest {

    /**
     * Bound for each await; the flow spans login, onboarding and a full rebuild of the views on
     * the language switch.
     */
    private static final Duration WAIT = Duration.ofSeconds(30);

    /**
     * Name, e-mail, user name, storage location and version of the signed-in user; no USB
     * row off Windows; autostart on Linux registers nothing; legal and terms links; DE rebuilds
     * Settings and the main view; change storage location is cancelled, connect another account
     * confirmed, which signs out.
     */
    @Test
    void profileTabOfTheSignedInUser(@TempDir Path home) throws Exception {
        HostBrowser browser = new HostBrowser();
        // With no user name given, the client starts signed out, which is why the test begins at
        // the login button.
        try (ClientAndCloud app = ClientAndCloud.startWithHost(home, null, browser).startClient()) {
            // Button and link texts come from the client's own localization service rather than
            // being hard-coded.
            LocalizationService texts = app.bean(LocalizationService.class);
            click(awaitShown("#loginNowButton"));
            StartupNotification.handOver("my-cloud-desktop://login?code=" + app.accounts().newCode("eve.stone"));
            // The sync folder screen appearing shows the handed-over code was accepted.
            awaitShown("#syncDirectoryLocationText");
            // Next accepts the offered default folder, which the storage location check below
            // expects under home/myCloud.
            click(awaitText(texts.getString("next_button")));
            click(awaitText(texts.getString("enjoy_start_button")));
            MainController main = app.bean(MainController.class);
            // The scene and window are read inside fx because they belong to the JavaFX thread;
            // each null check guards the next call in the chain.
            await().atMost(WAIT).until(() -> fx(() -> main.menuSettingsIcon != null && main.menuSettingsIcon.getScene() != null
                && main.menuSettingsIcon.getScene().getWindow().isShowing()));

            // As the hamburger pane's Settings entry (MainController.openSettings; its click data is
            // null on one screen, which switchToScreen's assert refuses under -ea).
            app.bean(ApplicationEventPublisher.class).publishChangeScreenUserRequestEvent(Screen.SETTINGS, Map.of());
            // The controller bean's fields are the labels read below.
            SettingsController settings = app.bean(SettingsController.class);
            // Waiting for this link ensures the Settings view is built before its fields are read.
            awaitText(texts.getString("settings_connect_another_account"));
            Accounts.Account eve = app.accounts().account("eve.stone");
            RuntimeClientSettings runtime = app.bean(RuntimeClientSettings.class);
            // The initials "ES" are expected from the name "Eve Stone"; the e-mail is taken from
            // the cloud's account record.
            assertEquals(List.of("ES", "Eve Stone", "eve.stone", eve.email, home.resolve("myCloud").toString()),
                fx(() -> List.of(settings.initials.getText(), settings.fullName.getText(), settings.userNameContext.getText(),
                    settings.emailContext.getText(), settings.storageLocation.getText())));
            // Only the prefix is compared: application name, one space, core version.
            assertTrue(fx(() -> settings.version.getText()).startsWith(runtime.getApplicationName() + " " + runtime.getCoreVersion()));
            assertFalse(fx(() -> settings.usbDetectorHBox.isVisible()));
            // Max height is checked as well as visibility, because an invisible node can still
            // take layout space.
            assertEquals(0, fx(() -> settings.usbDetectorHBox.getMaxHeight()));

            // This host's path: the Linux service takes the request and registers nothing.
            assertInstanceOf(LinuxStartupService.class, app.bean(AutoStartupService.class));
            // The toggle handler is called directly on the JavaFX thread instead of clicking the
            // switch.
            fx(() -> {
                settings.toggleStartUpOption();
                return null;
            });
            assertFalse(app.bean(AutoStartupService.class).isApplicationRegistered());

            // Drops any URI opened earlier, so the list holds just the two links below in firing
            // order.
            browser.opened.clear();
            Hyperlink legal = (Hyperlink) awaitText(texts.getString("settings_legal"));
            Hyperlink terms = (Hyperlink) awaitText(texts.getString("settings_terms"));
            // Fired in one task, legal before terms, matching the order of the expected list.
            fx(() -> {
                legal.fire();
                terms.fire();
                return null;
            });
            assertEquals(List.of(URI.create(texts.getString("legal_link")), URI.create(texts.getString("terms_link"))), browser.opened);

            click(awaitText("DE"));
            // Both tab titles must turn German, proving Settings and the main view were each
            // rebuilt.
            await().atMost(WAIT).until(() -> fx(() -> "Profil".equals(settings.settingsInformationTab.getText())
                && "Aktivitäten".equals(main.activitiesTab.getText())));
            assertEquals(UserLanguage.DE, app.bean(SettingsProvider.class).get().getUserLanguage());
            // After the rebuild, the user name is still filled and the startup switch is still
            // off, as autostart registered nothing.
            assertEquals("eve.stone", fx(() -> settings.userNameContext.getText()));
            assertFalse(fx(() -> settings.toggleStartUpOptionSwitch.isSelected()));

            // Kept to show that cancelling leaves the session alone, and later that confirming
            // ends it.
            String token = app.bean(SettingsProvider.class).get().getBearerToken();
            fx(() -> {
                // The change storage location link lives on the sync tab.
                settings.tabPane.getSelectionModel().select(settings.settingsSyncTab);
                return null;
            });
            Hyperlink change = (Hyperlink) awaitText(texts.getString("settings_change_storage_location"));
            // Fired without waiting, so the test thread can go on to find the dialog's button.
            Platform.runLater(change::fire);
            answer(texts.getString("change_storage_location_confirmation_cancel"));
            // An unchanged token means cancelling kept the sign-in.
            assertEquals(token, app.bean(SettingsProvider.class).get().getBearerToken());

            fx(() -> {
                // Back to the profile tab, where the connect link lives.
                settings.tabPane.getSelectionModel().select(settings.settingsInformationTab);
                return null;
            });
            Hyperlink connect = (Hyperlink) awaitText(texts.getString("settings_connect_another_account"));
            Platform.runLater(connect::fire);
            // Confirming signs out, which the login button, cleared user id and ended token then
            // show.
            answer(texts.getString("connect_another_account_confirmation_action"));
            awaitShown("#loginNowButton");
            assertNull(app.bean(SettingsProvider.class).get().getUserid());
            assertNull(app.accounts().byToken(token));
            // The Settings window closes along with the session.
            assertTrue(fx(() -> !settings.rootPane.getScene().getWindow().isShowing()));
        }
    }

    /**
     * Waits until the dialog shows a button with this text, then fires it on the JavaFX thread.
     */
    private static void answer(String buttonText) throws Exception {
        Button button = (Button) awaitText(buttonText);
        fx(() -> {
            button.fire();
            return null;
        });
    }
}
