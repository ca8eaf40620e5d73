/*
 * Represents a path relative to a sync root as segments plus a type, adding parent lookup, child
 * resolution and prefix tests to SyncPath. It is written to and read from JSON in remote-path
 * form.
 */
package ch.dorvovex.mycloud.desktop.client.path;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(using = RelativeSyncPathJsonDeserializer.class)
@JsonSerialize(using = RelativeSyncPathJsonSerializer.class)
public class RelativeSyncPath extends SyncPath {

    RelativeSyncPath(List<String> pathSegments, Type type) {
        super(pathSegments, type);
    }

    /**
     * A path built without a type is taken to be a FILE.
     */
    public RelativeSyncPath(List<String> pathSegments) {
        super(pathSegments, Type.FILE);
    }


    public RelativeSyncPath getParent() {
        List<String> parentSegments = getParentSegments();
        return new RelativeSyncPath(parentSegments, Type.DIRECTORY);
    }
    public RelativeSyncPath resolveFile(String filename) {
        List<String> resolvedPathSegments = getResolvedPath(filename);
        return new RelativeSyncPath(resolvedPathSegments, Type.FILE);
    }

    public RelativeSyncPath resolveDirectory(String directory) {
        List<String> resolvedPath = getResolvedPath(directory);
        return new RelativeSyncPath(resolvedPath, Type.DIRECTORY);
    }

    public RelativeSyncPath resolveAsFile() {
        return new RelativeSyncPath(getPathSegments(), Type.FILE);
    }

    /**
     * Case-sensitive prefix test via indexOfSubList: [a, b] is a child of [a] and of itself, every
     * path is a child of the empty path, but [A, b] is not a child of [a].
     */
    public boolean isChildOf(RelativeSyncPath directoryRelativePath) {
        return Collections.indexOfSubList(getPathSegments(), directoryRelativePath.getPathSegments()) == 0;
    }

    /**
     * Excludes the directory itself through SyncPath.equals, which ignores case but never matches
     * FILE with DIRECTORY, so FILE [a] still counts as a strict child of DIRECTORY [a].
     */
    public boolean isStrictChildOf(RelativeSyncPath directoryRelativePath) {
        return Collections.indexOfSubList(getPathSegments(), directoryRelativePath.getPathSegments()) == 0 && !this.equals(directoryRelativePath);
    }

    /**
     * Only DIRECTORY paths can be extended; FILE and UNKNOWN paths throw IllegalArgumentException.
     */
    private List<String> getResolvedPath(String filename) {
        if (!this.isDirectory()) {
            throw new IllegalArgumentException("Could not create resolved path from non directory parent");
        }
        List<String> resolvedPathSegments = new ArrayList<>(getPathSegments());
        resolvedPathSegments.add(filename);
        return resolvedPathSegments;
    }
}
