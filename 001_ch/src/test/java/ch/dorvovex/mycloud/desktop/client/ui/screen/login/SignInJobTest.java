/*
 * Runs three end-to-end sign-in flows with the client UI running: the web-view form, the external
 * hand-off through StartupNotification after Log in, and a refused code on both routes. Success
 * means the sync-folder screen shows and the stored settings match the cloud's account. Failure
 * means the error view or Welcome with its alert, and no user id stored.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.login;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitShown;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.click;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.find;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.openLoginForm;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import com.install4j.api.launcher.StartupNotification;
import javafx.scene.web.WebView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignInJobTest {

    private static final Duration WAIT = Duration.ofSeconds(20);

    /** Ctrl+Shift+Alt+B on Welcome, the stand-in's form in the web view, its redirect, the code exchanged, /me read. */
    @Test
    void webViewSignInStoresUserAndOpensSyncFolderScreen(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home).startClient()) {
            // openLoginForm returns only once the password page has loaded, so the script below
            // finds the username field and the submit button.
            WebView webView = openLoginForm();
            // executeScript runs on the JavaFX thread through fx, which needs a returned value.
            fx(() -> webView.getEngine().executeScript(
                "document.getElementById('username').value='lea'; document.getElementById('submit').click()"));

            // This screen appears only after sign-in completes, so the settings read next hold the
            // new user.
            awaitShown("#syncDirectoryLocationText");
            Settings settings = app.bean(SettingsProvider.class).get();
            assertEquals(app.accounts().account("lea").identifier, settings.getUserid());
            assertEquals("lea", settings.getUserDetails().getUserName());
            // The stored bearer token maps back to lea in the cloud's accounts, so the code was
            // exchanged for a real token.
            assertEquals("lea", app.accounts().byToken(settings.getBearerToken()).userName);
            // The user id must also be in settings.json on disk, not only in memory.
            String file = Files.readString(settingsFile(home));
            assertTrue(file.contains(settings.getUserid()), file);
        }
    }

    /** Log in closes Welcome for the system browser; the launcher's hand-off then signs in, with its language. */
    @Test
    void handOffAfterLogInButtonSignsInWithItsLanguage(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home).startClient()) {
            click(awaitShown("#loginNowButton"));
            // Null once no showing window has a visible #loginNowButton, that is, once Welcome has
            // closed.
            await().atMost(WAIT).until(() -> find("#loginNowButton") == null);

            // A fresh code issued by the cloud for max; its lang=de must become UserLanguage.DE.
            String code = app.accounts().newCode("max");
            StartupNotification.handOver("my-cloud-desktop://login?code=" + code + "&lang=de");

            awaitShown("#syncDirectoryLocationText");
            Settings settings = app.bean(SettingsProvider.class).get();
            assertEquals(app.accounts().account("max").identifier, settings.getUserid());
            assertEquals(UserLanguage.DE, settings.getUserLanguage());
        }
    }

    /** A code the stand-in refuses: the web view shows its failure view; the hand-off goes back to Welcome with the alert. */
    @Test
    void refusedCodeShowsFailureViewOrWelcomeWithAlert(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home).startClient()) {
            WebView webView = openLoginForm();
            // Goes straight to the callback with the code "refused", skipping the form.
            fx(() -> webView.getEngine().executeScript("location.href='/web/callback?code=refused'"));
            awaitShown("#errorLoadingBox");

            // The same refused code through the hand-off must bring back Welcome with its alert.
            StartupNotification.handOver("my-cloud-desktop://login?code=refused");
            awaitShown("#loginNowButton");
            awaitShown("#loginAlertTooltip");
            // After both failures no user id has been stored.
            assertNull(app.bean(SettingsProvider.class).get().getUserid());
        }
    }

    private static Path settingsFile(Path home) {
        return ClientAndCloud.appFolder(home).resolve("settings").resolve("settings.json");
    }
}
