/*
 * Converts between the client's sync path types and other path forms. It joins a sync directory's
 * segments with a relative path, optionally with an extra subfolder in between. It splits a file
 * system Path into name segments. It maps a relative path to and from a backslash-joined remote
 * string, in which a trailing "\." marks a directory.
 */
package ch.dorvovex.mycloud.desktop.client.path;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class SyncPathConverter {

    /**
     * Separator between segments in the remote form, a single backslash.
     */
    private static final String REMOTE_SEPARATOR = "\\";
    /**
     * Suffix appended to directory paths in the remote form; fromRemotePath relies on it to tell a
     * directory from a file.
     */
    private static final String REMOTE_DIR_POSTFIX = "\\.";

    private SyncPathConverter() {
    }

    /**
     * The result keeps the sync directory's root but takes its type (file or directory) from the
     * relative path.
     */
    public static AbsoluteSyncPath absolutePath(AbsoluteSyncPath syncDirectory, RelativeSyncPath relativeSyncPath) {
        List<String> absolutePath = new ArrayList<>();
        absolutePath.addAll(syncDirectory.getPathSegments());
        absolutePath.addAll(relativeSyncPath.getPathSegments());

        return new AbsoluteSyncPath(absolutePath,relativeSyncPath.getType(), syncDirectory.getRoot());
    }

    public static AbsoluteSyncPath absolutePathForDataExport(AbsoluteSyncPath syncDirectory, RelativeSyncPath relativeSyncPath, String subFolderToBeAttached) {
        List<String> absolutePath = new ArrayList<>();
        absolutePath.addAll(syncDirectory.getPathSegments());
        // A null or empty subfolder adds no segment, so the result then matches absolutePath.
        if (subFolderToBeAttached != null && subFolderToBeAttached.length() > 0) {
            absolutePath.add(subFolderToBeAttached);
        }
        absolutePath.addAll(relativeSyncPath.getPathSegments());

        return new AbsoluteSyncPath(absolutePath, relativeSyncPath.getType(), syncDirectory.getRoot());
    }

    public static List<String> createSegmentsFromPath(Path fileSystemPath) {
        List<String> segments = new ArrayList<>(fileSystemPath.getNameCount());
        for (Path path : fileSystemPath) {
            // Iterating a Path yields one element per name and leaves out any root, so "/a/b"
            // gives ["a", "b"].
            segments.add(path.getFileName().toString());
        }
        // Drop a leading "private" segment
        if (!segments.isEmpty() && "private".equals(segments.get(0))) {
            segments.remove(0);
        }
        return segments;
    }

    public static String toRemotePath(RelativeSyncPath relativePath) {
        // Segments are joined before the type is checked, so ["a", "b"] becomes "a\b"; an unknown
        // type still throws below.
        String remotePath = StringUtils.join(relativePath.getPathSegments().toArray(new String[0]), REMOTE_SEPARATOR);
        if (relativePath.isUnknown()) {
            throw new IllegalStateException("Can not calculate remote path for unknown type of path");
        }
        // A directory ["a", "b"] becomes "a\b\.", while a file stays "a\b".
        if (relativePath.isDirectory()) {
            remotePath += REMOTE_DIR_POSTFIX;
        }
        return remotePath;
    }

    public static RelativeSyncPath fromRemotePath(String remotePath) {
        if (remotePath.endsWith(REMOTE_DIR_POSTFIX)) {
            // Reverses toRemotePath for directories: "a\b\." loses its suffix to give "a\b", then
            // splits into ["a", "b"]; empty parts from doubled or leading separators are dropped,
            // and "\." alone gives an empty directory path.
            String relativePathWithoutSuffix = remotePath.substring(0, remotePath.length() - REMOTE_DIR_POSTFIX.length());
            String[] fileSystemParts = relativePathWithoutSuffix.split(Pattern.quote(REMOTE_SEPARATOR));
            return new RelativeSyncPath(Arrays.stream(fileSystemParts).filter(s -> !s.isEmpty()).collect(Collectors.toList()), SyncPath.Type.DIRECTORY);
        } else {
            // Any string without the directory suffix is read as a file path.
            String[] fileSystemParts = remotePath.split(Pattern.quote(REMOTE_SEPARATOR));
            return new RelativeSyncPath(Arrays.stream(fileSystemParts).filter(s -> !s.isEmpty()).collect(Collectors.toList()), SyncPath.Type.FILE);
        }
    }
}
