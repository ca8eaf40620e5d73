// Stands in for the install4j launcher API (com.install4j.api.launcher.SplashScreen), which no
// registry serves. Without the native launcher there is no splash screen to hide.
package com.install4j.api.launcher;

public class SplashScreen {

    private SplashScreen() {
    }

    /**
     * Hides the launcher's splash screen; there is none here, so nothing is done.
     */
    public static void hide() throws ConnectionException {
    }

    /**
     * Thrown when the launcher's splash screen cannot be reached.
     */
    public static class ConnectionException extends Exception {
    }
}
