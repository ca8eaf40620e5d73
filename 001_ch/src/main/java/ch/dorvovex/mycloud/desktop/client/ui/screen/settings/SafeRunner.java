/*
 * Runs a SafeCode's background work on a new thread. It then passes null, or the thrown exception,
 * to the completion method on the JavaFX thread via Platform.runLater.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

import javafx.application.Platform;

import org.springframework.stereotype.Component;

@Component
public class SafeRunner {
    public void run(SafeCode safeCode) {
        Thread thread = new Thread(() -> {
            try {
                safeCode.runInBackground();
                Platform.runLater(() -> safeCode.runOnUiThreadAfterBackgroundJobIsCompleted(null));
            } catch (Exception e) {
                Platform.runLater(() -> safeCode.runOnUiThreadAfterBackgroundJobIsCompleted(e));
            }
        });
        thread.setName("SafeRunnerThread");
        // A daemon thread, so unfinished background work does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
