// Stands in for the install4j launcher API (com.install4j.api.update.ApplicationDisplayMode),
// which no registry serves.
package com.install4j.api.update;

/**
 * How the launcher would show progress and questions while it works.
 */
public enum ApplicationDisplayMode {
    /**
     * Only GUI here; install4j also has CONSOLE and UNATTENDED.
     */
    GUI
}
