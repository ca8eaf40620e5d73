/*
 * Runs a pending install4j update if one is scheduled, then launches the install4j launcher with
 * the given application id, logging its exit and pre-shutdown callbacks; an IOException is logged,
 * not thrown.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.update.UpdateChecker;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationUpdateUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationUpdateUtils.class);

    public static void callUpdate(String applicationId) {
        try {
            if (UpdateChecker.isUpdateScheduled()) {
                LOG.info("An update is scheduled - call executeScheduledUpdate");
                // Only entered when an update was scheduled earlier; the launch below runs in
                // either case.
                UpdateChecker.executeScheduledUpdate(Arrays.asList("-splash", "Updating ..."), true, null);
            }
            LOG.info("ApplicationLauncher.launchApplication applicationId: {}", applicationId);
            // The callback only logs, so the exit value never reaches the caller of callUpdate.
            ApplicationLauncher.launchApplication(applicationId, null, false, new ApplicationLauncher.Callback() {
                @Override
                public void exited(int exitValue) {
                    LOG.info("no update available - exited - exitValue {}", exitValue);
                }

                @Override
                public void prepareShutdown() {
                    LOG.info("prepareShutdown, update installer will be executed ...");
                }
            });
        } catch (IOException e) {
            LOG.error("invocation failure {}", e.getMessage());
        }
        LOG.info("exit callUpdate");
    }
}
