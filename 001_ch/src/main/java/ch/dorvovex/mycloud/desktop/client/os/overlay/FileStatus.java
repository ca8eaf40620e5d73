/*
 * Overlay states returned per path; SKIP covers paths that get no status.
 */
package ch.dorvovex.mycloud.desktop.client.os.overlay;

public enum FileStatus {
    SYNCED,
    UNSYNCED,
    SYNCING,
    IGNORED,
    SKIP,
}
