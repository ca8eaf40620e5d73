package ch.dorvovex.mycloud.desktop.client.core;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitShown;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.click;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.find;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.openLoginForm;
import static org.awaitility.Awaitility.await;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import javafx.scene.web.WebView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exit, the rule it rests on: exit from the menu ends in Platform.exit and the context's
 * close (DesktopClientSpringFxApp.stop), after which the JVM ends only if no thread the client
 * started is still a non-daemon one. Signing in starts timers on threads of its own.
 */
class ExitEndsTheProgramTest {

    private static final Duration WAIT = Duration.ofSeconds(20);

    @Test
    void noThreadStartedWhileSigningInOutlivesTheClosedClient(@TempDir Path home) throws Exception {
        Set<Thread> before;
        try (ClientAndCloud app = ClientAndCloud.start(home)) {
            // The snapshot is taken once the cloud is up but before the client starts, so only
            // threads the client starts are judged.
            before = Set.copyOf(Thread.getAllStackTraces().keySet());
            app.startClient();
            // Log in: Welcome closes for the system browser and the 20-minute timeout starts.
            click(awaitShown("#loginNowButton"));
            await().atMost(WAIT).until(() -> find("#loginNowButton") == null);
            // Welcome again (as from the tray), then the web view's sign-in with its tracking page.
            app.bean(ApplicationEventPublisher.class).publishShowApplicationWindowUserRequestEvent();
            WebView webView = openLoginForm();
            fx(() -> webView.getEngine().executeScript(
                "document.getElementById('username').value='xena'; document.getElementById('submit').click()"));
            awaitShown("#syncDirectoryLocationText");
        }

        // This runs after the try block has closed the client. Threads get up to 10 seconds to end
        // after the close.
        await().atMost(Duration.ofSeconds(10)).until(() -> keepingTheJvmAlive(before).isEmpty());
    }

    /**
     * Daemon threads are left out because they never hold the JVM open.
     */
    private static List<Thread> keepingTheJvmAlive(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(thread -> thread.isAlive() && !thread.isDaemon() && !before.contains(thread)
                && !thread.getName().startsWith("awaitility"))
            .toList();
    }
}
