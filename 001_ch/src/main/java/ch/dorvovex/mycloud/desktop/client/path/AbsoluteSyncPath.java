/*
 * Represents an absolute local path as a root string, a list of name segments and a FILE or
 * DIRECTORY type, with the case-insensitive comparison inherited from SyncPath. The factory
 * methods split a java.nio Path into segments. The resolve and parent methods build new instances
 * that keep the same root, and asJavaPath turns root and segments back into a Path. relativize and
 * isChildOf compare segments ignoring case, which is how a path is tied to a sync directory.
 */
package ch.dorvovex.mycloud.desktop.client.path;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Absolute path to the file / directory in the local file system used to synchronize with remote representation.
 */
@JsonDeserialize(using = AbsoluteSyncPathJsonDeserializer.class)
@JsonSerialize(using = AbsoluteSyncPathJsonSerializer.class)
public class AbsoluteSyncPath extends SyncPath {

    /**
     * Root of path e.g. c:
     */
    private final String root;

    /**
     * The root is interned, so the many paths under one drive or mount share a single String.
     */
    AbsoluteSyncPath(List<String> pathSegments, Type type, String root) {
        super(pathSegments, type);
        this.root = root.intern();
    }

    /**
     * fileSystemPath must be absolute: a relative Path has a null root, and the toString call on
     * it throws NullPointerException.
     */
    public static AbsoluteSyncPath createDirectoryFromFileSystemPath(Path fileSystemPath) {
        List<String> segmentsFromPath = SyncPathConverter.createSegmentsFromPath(fileSystemPath);
        return new AbsoluteSyncPath(segmentsFromPath, Type.DIRECTORY, fileSystemPath.getRoot().toString());
    }

    public static AbsoluteSyncPath createFileFromFileSystemPath(Path fileSystemPath) {
        List<String> segmentsFromPath = SyncPathConverter.createSegmentsFromPath(fileSystemPath);
        return new AbsoluteSyncPath(segmentsFromPath, Type.FILE, fileSystemPath.getRoot().toString());
    }

    /**
     * Drops the last segment and always types the result DIRECTORY, keeping the same root; the
     * empty path is its own parent.
     */
    public AbsoluteSyncPath getParent() {
        List<String> pathSegments = getParentSegments();
        return new AbsoluteSyncPath(pathSegments, Type.DIRECTORY, root);
    }

    /**
     * Returns the part of realPath below this directory, typed like realPath. It goes ahead when
     * this path has at most one segment, or when realPath's first segment matches this path's
     * first segment ignoring case; otherwise it throws IllegalArgumentException. The cut is then
     * made by depth alone: this=[Users, me, sync] and realPath=[Users, me, sync, a, b.txt] give
     * subList(3, 5) = [a, b.txt]. A realPath shallower than this makes subList throw
     * IndexOutOfBoundsException.
     */
    public RelativeSyncPath relativize(AbsoluteSyncPath realPath) {
        int indexOfSubList = -1;
        //test if this is root directory
        if (this.getParentSegments().isEmpty()) {
            indexOfSubList = 0;
        } else {
            for (int i = 0; i < this.getParentSegments().size(); i++) {
                String parentPathSegment = getParentSegments().get(i);
                if (realPath.getPathSegments().size() > i) {
                    String realPathSegment = realPath.getPathSegments().get(i);
                    if (realPathSegment.equalsIgnoreCase(parentPathSegment)) {
                        indexOfSubList = i;
                    } else {
                        break;
                    }
                }
            }
        }
        final boolean canRelativize = indexOfSubList != -1;
        if (canRelativize) {
            return new RelativeSyncPath(realPath.getPathSegments().subList(this.depth(), realPath.depth()), realPath.getType());
        }
        throw new IllegalArgumentException("Could not relativize " + realPath + " from " + this);
    }

    /**
     * Copies the segments into a new list before appending, so this instance is unchanged; no type
     * check is made on this path.
     */
    public AbsoluteSyncPath resolveAsFile(String fileName) {
        List<String> newPathSegments = new ArrayList<>(getPathSegments());
        newPathSegments.add(fileName);
        return new AbsoluteSyncPath(newPathSegments, Type.FILE, root);
    }

    public AbsoluteSyncPath resolveAsDirectory(String fileName) {
        List<String> newPathSegments = new ArrayList<>(getPathSegments());
        newPathSegments.add(fileName);
        return new AbsoluteSyncPath(newPathSegments, Type.DIRECTORY, root);
    }

    /**
     * Re-types the same root and segments as FILE; resolveAsDirectory below does the same as
     * DIRECTORY.
     */
    public AbsoluteSyncPath resolveAsFile() {
        return new AbsoluteSyncPath(new ArrayList<>(getPathSegments()), Type.FILE, root);
    }

    public AbsoluteSyncPath resolveAsDirectory() {
        return new AbsoluteSyncPath(new ArrayList<>(getPathSegments()), Type.DIRECTORY, root);
    }

    /**
     * Starts from the root read through File and resolves one segment at a time; for example root
     * c:\ with [Users, me] gives c:\Users\me.
     */
    public Path asJavaPath() {
        Path currentPath = new File(root).toPath();
        for (String pathSegment : getPathSegments()) {
            currentPath = currentPath.resolve(pathSegment);
        }
        return currentPath;
    }

    /**
     * Case-insensitive prefix test on segments, so [Users, me, a] is a child of [users, ME]. It is
     * also true for identical segments, and an empty otherDirectory matches every path. Roots are
     * not compared.
     */
    public boolean isChildOf(AbsoluteSyncPath otherDirectory) {
        int thisPathSegmentsSize = getPathSegments().size();
        List<String> otherPathSegments = otherDirectory.getPathSegments();
        final int otherPathSegmentsSize = otherPathSegments.size();
        if (thisPathSegmentsSize < otherPathSegmentsSize) {
            return false;
        }
        for (int i = 0; i < otherPathSegmentsSize; i++) {
            String segment = getPathSegments().get(i);
            String parentSegment = otherPathSegments.get(i);
            if (!segment.equalsIgnoreCase(parentSegment)) {
                return false;
            }
        }
        return true;
    }

    String getRoot() {
        return root;
    }

    /**
     * Keeps the root, replaces only the last segment and always types the result FILE; [docs,
     * a.txt] with b.txt gives [docs, b.txt], and an empty path throws IndexOutOfBoundsException.
     */
    public AbsoluteSyncPath replaceFileNameAndReturnNewAbsoluteSyncPath(String newFileName) {
        List<String> segments = new ArrayList<>();
        segments.addAll(getPathSegments());
        segments.set(segments.size() - 1, newFileName);
        return new AbsoluteSyncPath(segments, Type.FILE, this.getRoot());
    }
}
