/*
 * Starts the client by passing the command-line arguments unchanged to the Spring/JavaFX launcher.
 */
package com.github.sytero.desktop.client;

public class DesktopClientFromIntelliJApp {

    public static void main(String[] args) {
        DesktopClientSpringFxApp.main(args);
    }
}
