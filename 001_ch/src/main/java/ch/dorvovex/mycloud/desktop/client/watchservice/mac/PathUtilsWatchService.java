/*
 * Strips a leading "/private" from a path, given either as a string or as a Path, and leaves other
 * paths unchanged.
 */
package ch.dorvovex.mycloud.desktop.client.watchservice.mac;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Path helpers for the macOS watch service and the backup paths it reports.
 */
public final class PathUtilsWatchService {
    private static final String PRIVATE_FOLDER_PREFIX = "/private";

    private PathUtilsWatchService() {
    }

    public static String removePrivateFolderIfExists(String canonicalPath) {
        // This is a plain prefix match, so "/private/var/x" becomes "/var/x".
        if (canonicalPath.startsWith(PRIVATE_FOLDER_PREFIX)) {
            return canonicalPath.substring(PRIVATE_FOLDER_PREFIX.length());
        } else {
            return canonicalPath;
        }
    }

    public static Path removePrivateFolderIfExists(Path path) {
        // This goes through the string form, so the result always belongs to the default file
        // system.
        return Paths.get(removePrivateFolderIfExists(path.toString()));
    }
}
