package ch.dorvovex.mycloud.desktop.client.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to check if application started
 * from IDEA development environment or inside bundled jar file
 */
public final class IdeaUtils {

    private IdeaUtils() {
    }

    /**
     * Method to check if the application started
     * from IDEA development or from bundled jar file <p>
     * Checks for the JVM argument -Dlauncher.version=22.41.2
     *
     * @return true On development environment
     */
    public static boolean isStartedFromIdea() {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> inputArguments = new ArrayList<>(runtimeMxBean.getInputArguments());
        // The argument must match exactly, including this version value, so any other launcher
        // version counts as not started from the IDE.
        return inputArguments.contains("-Dlauncher.version=22.41.2");
    }
}
