/*
 * Callback pair for SafeRunner: background work, then completion on the UI thread.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

public interface SafeCode {
    void runInBackground() throws Exception;

    void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e);
}
