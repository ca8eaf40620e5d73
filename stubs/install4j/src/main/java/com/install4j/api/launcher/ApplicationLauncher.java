// Stands in for the install4j launcher API (com.install4j.api.launcher.ApplicationLauncher),
// which no registry serves. There are no install4j applications (such as an updater) to launch
// here, so a launch is only logged.
package com.install4j.api.launcher;

import java.io.IOException;

public class ApplicationLauncher {

    private static final System.Logger LOG = System.getLogger(ApplicationLauncher.class.getName());

    private ApplicationLauncher() {
    }

    /**
     * Would start the install4j application with the given id; here it is only logged and the
     * callback is never called, as no application runs.
     */
    public static void launchApplication(String applicationId, String[] arguments, boolean blocking,
                                         Callback callback) throws IOException {
        // Arguments, blocking and callback are ignored; install4j's launcher really starts the
        // application.
        LOG.log(System.Logger.Level.INFO, "No install4j launcher: application {0} is not launched", applicationId);
    }

    /**
     * Told when a launched application exits, or when it asks this one to shut down.
     */
    public interface Callback {
        void exited(int exitValue);

        void prepareShutdown();
    }
}
