// Stands in for the install4j launcher API (com.install4j.api.launcher.StartupNotification),
// which no registry serves. With the native launcher a second launch of the application hands its
// arguments to the running one; here the listener is kept so that whatever plays the second launch
// can hand it a start string.
package com.install4j.api.launcher;

public class StartupNotification {

    private static volatile Listener listener;

    private StartupNotification() {
    }

    public static void registerStartupListener(Listener startupListener) {
        listener = startupListener;
    }

    /**
     * Hands a start string to the registered listener, as a second launch would; does nothing
     * while no listener is registered.
     */
    public static void handOver(String parameters) {
        Listener current = listener;
        if (current != null) {
            current.startupPerformed(parameters);
        }
    }

    /**
     * Receives the arguments of a later launch of the same application.
     */
    @FunctionalInterface
    public interface Listener {
        void startupPerformed(String parameters);
    }
}
