package ch.dorvovex.mycloud.desktop.client.ui.screen;

import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Window;

/**
 * Test support: what the showing windows hold, and a user's clicks and keys on them, run on the
 * JavaFX thread.
 */
public final class OnScreen {

    private static final Duration WAIT = Duration.ofSeconds(20);

    private OnScreen() {
    }

    /**
     * Runs the callable on the JavaFX thread and waits up to 20 s. Its exception arrives wrapped
     * in an ExecutionException. Called from the JavaFX thread itself, this blocks until the
     * timeout.
     */
    public static <T> T fx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(WAIT.toSeconds(), TimeUnit.SECONDS);
    }

    /** The visible node matching the CSS selector in a showing window, or null. */
    public static Node find(String selector) throws Exception {
        return fx(() -> {
            for (Window window : showing()) {
                for (Node node : window.getScene().getRoot().lookupAll(selector)) {
                    // Only the node's own visible flag is checked here, not its parents'; the
                    // first match in window order wins.
                    if (node.isVisible()) {
                        return node;
                    }
                }
            }
            return null;
        });
    }

    /** The visible labeled control (label, button, link) with this text in a showing window, or null. */
    public static Labeled withText(String text) throws Exception {
        return fx(() -> {
            for (Window window : showing()) {
                Labeled found = withText(window.getScene().getRoot(), text);
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
    }

    public static Node awaitShown(String selector) {
        // Polls find, so every attempt goes through the JavaFX thread.
        return await().atMost(WAIT).until(() -> find(selector), node -> node != null);
    }

    public static Labeled awaitText(String text) {
        return await().atMost(WAIT).until(() -> withText(text), node -> node != null);
    }

    public static void click(Node node) {
        // Only MOUSE_CLICKED is fired, at (1,1) with the primary button and a click count of 1;
        // handlers for press or release never run. The method returns before the event is handled.
        Platform.runLater(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1,
            MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
    }

    /** Ctrl+Shift+Alt with the key, pressed on the node. */
    public static void ctrlShiftAlt(Node node, KeyCode code) {
        // Only KEY_PRESSED is fired, with shift, control and alt down and meta up; no release or
        // typed event follows.
        Platform.runLater(() -> Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code,
            true, true, true, false)));
    }

    /** Ctrl+Shift+Alt+B on Welcome: the sign-in web view, once it shows the stand-in's form. */
    public static WebView openLoginForm() {
        // Waits for Welcome's root pane first, since the shortcut is pressed on it.
        ctrlShiftAlt(awaitShown("#rootPane"), KeyCode.B);
        WebView webView = (WebView) awaitShown("#loginWebView");
        // A script run before the page has loaded would find no form fields, hence the wait for
        // SUCCEEDED on the login path.
        await().atMost(WAIT).until(() -> fx(() -> webView.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
            && webView.getEngine().getLocation().contains("/web/login/password")));
        return webView;
    }

    /** Hides every window, so the next test sees only its own. */
    public static void hideAll() throws Exception {
        fx(() -> {
            showing().forEach(Window::hide);
            return null;
        });
    }

    private static List<Window> showing() {
        List<Window> windows = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            // Windows without a scene are skipped because the searches read getScene().getRoot().
            if (window.isShowing() && window.getScene() != null) {
                windows.add(window);
            }
        }
        return windows;
    }

    /** The visible labeled control with this text at or below node, or null. */
    public static Labeled withText(Node node, String text) {
        // A hidden node hides its whole subtree from this search.
        if (!node.isVisible()) {
            return null;
        }
        // Text must match exactly, case included; a control with null text never matches.
        if (node instanceof Labeled labeled && text.equals(labeled.getText())) {
            return labeled;
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                Labeled found = withText(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
