/*
 * Starts a client on a fresh home and clicks each language link on Welcome in turn. After each
 * click it checks that the sign-in text appears in that language and that the choice was stored.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.welcome;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitText;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.click;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WelcomeJobTest {

    /** A fresh home starts on Welcome; each language link redraws it in that language and keeps the choice. */
    @Test
    void freshHomeShowsWelcomeAndLanguageLinksSwitchTexts(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home).startClient()) {
            // Waits for the Welcome screen before the first click.
            awaitText("DE");
            // Each pair holds the link text and the sign-in text expected in that language; the
            // link text is also a UserLanguage constant name.
            String[][] links = {{"DE", "Anmelden"}, {"FR", "Se connecter"}, {"IT", "Accedi"}, {"EN", "Sign in"}};
            for (String[] link : links) {
                click(awaitText(link[0]));
                awaitText(link[1]);
                // valueOf relies on the link text matching the enum constant exactly; any other
                // text would throw IllegalArgumentException.
                assertEquals(UserLanguage.valueOf(link[0]), app.bean(SettingsProvider.class).get().getUserLanguage());
            }
        }
    }
}
