/*
 * Logs the arguments and gets the default AWT toolkit, then hands the arguments to the
 * Spring/JavaFX launcher.
 */
package com.github.sytero.desktop.client;

import java.awt.Toolkit;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopClientStartApp {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopClientStartApp.class);

    public static void main(String[] args) {
        LOG.info("DesktopClientStartApp Application starting with arguments: {}", Arrays.asList(args));

        // Initialize the AWT toolkit before launching JavaFX.
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        // Application.launch inside blocks until the JavaFX application exits.
        DesktopClientSpringFxApp.main(args);
    }
}
