/*
 * Forms the base of every sync path: an unmodifiable list of interned segments, a FILE, DIRECTORY
 * or UNKNOWN type and an optional mutable size. Equality, ordering and hashing ignore letter case,
 * using lower-cased copies made once in the constructor, and equals also keeps files and
 * directories apart. The constructor also flags segments that Windows cannot hold.
 */
package ch.dorvovex.mycloud.desktop.client.path;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public abstract class SyncPath implements Comparable<SyncPath> {
    private final List<String> pathSegments;
    private final Type type;
    /**
     * Computed once because the segments never change; it agrees with equals because both
     * lower-case with the English locale.
     */
    private final int calculatedHashCode;
    private final List<String> lowerCasePathSegments;
    private final boolean isValidInWin32NameSpace;
    /**
     * Holds the only state not fixed at construction: null until setSize is called, and not part
     * of equality or hashing.
     */
    private Long size;

    protected SyncPath(List<String> pathSegments, Type type) {
        this.pathSegments = pathSegments.stream()
                .map(String::intern)
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
        this.type = type;
        // Must run after pathSegments is assigned, since calculateHashCode reads it through
        // getPathSegments.
        this.calculatedHashCode = calculateHashCode();
        this.lowerCasePathSegments = pathSegments.stream()
                .map(pathSegment -> pathSegment.toLowerCase(Locale.ENGLISH))
                .map(String::intern)
                .collect(Collectors.toList());
        // A segment ending in a space or containing ? or : marks the whole path as invalid; for
        // example [docs, a:b] is invalid.
        this.isValidInWin32NameSpace = pathSegments.stream().noneMatch(pathSegment ->
                pathSegment.endsWith(" ") ||
                        pathSegment.indexOf('?') != -1 ||
                        pathSegment.indexOf(':') != -1
        );
    }

    public boolean isFile() {
        return type == SyncPath.Type.FILE;
    }

    public boolean isDirectory() {
        return type == SyncPath.Type.DIRECTORY;
    }

    public boolean isUnknown() {
        return type == SyncPath.Type.UNKNOWN;
    }

    public String getName() {
        return pathSegments.isEmpty() ? "" : pathSegments.get(pathSegments.size() - 1);
    }

    public int depth() {
        return pathSegments.size();
    }

    public List<String> getPathSegments() {
        return pathSegments;
    }

    public Type getType() {
        return type;
    }

    public boolean isInvalidInWin32NameSpace() {
        return !isValidInWin32NameSpace;
    }

    /**
     * Orders by depth first and then by lower-cased segments in turn, so [z] < [a, b] and [B] >
     * [a]; type is ignored here, unlike in equals.
     */
    @Override
    public int compareTo(SyncPath that) {
        int l1 = this.depth();
        int l2 = that.depth();
        if (l1 != l2) {
            return Integer.compare(l1, l2);
        }
        if (l1 == 0) {
            return 0;
        }
        for (int i = 0; i < l1; i++) {
            int c = this.lowerCasePathSegments.get(i).compareTo(that.lowerCasePathSegments.get(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public int hashCode() {
        return calculatedHashCode;
    }

    /**
     * Paths are equal when findTypeForChecking finds their types compatible and compareTo gives 0;
     * FILE [Docs] equals UNKNOWN [docs] but not DIRECTORY [docs]. Two distinct UNKNOWN instances
     * never match, because identical types return UNKNOWN.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        } else if (obj instanceof SyncPath) {
            SyncPath other = (SyncPath) obj;

            // a file and a directory are never equal
            Type typeForChecking = findTypeForChecking(getType(), other.getType());
            if(typeForChecking == Type.UNKNOWN){
                return false;
            }
            return compareTo(other) == 0;
        }
        return false;
    }


    @Override
    public String toString() {
        return new ToStringBuilder("SyncPath", ToStringStyle.JSON_STYLE)
                .append("SyncPath", "")
                .append("type", type)
                .append("pathSegments",StringUtils.join(this.getPathSegments().toArray(new String[0]), File.separator))
                .toString();
    }

    /**
     * Returns a new mutable copy of all but the last segment, or an empty list for the empty path.
     */
    protected List<String> getParentSegments() {
        if(pathSegments.isEmpty()){
            return Collections.emptyList();
        }
        return new ArrayList<>(this.getPathSegments().subList(0, this.getPathSegments().size() - 1));
    }

    /**
     * Gets the type used for comparison:
     * if both types are equal, that type
     * else if one is FILE and the other DIRECTORY, UNKNOWN
     * else if one is DIRECTORY, DIRECTORY
     * else if one is FILE, FILE
     * else UNKNOWN
     */
    private Type findTypeForChecking(Type type, Type otherType) {
        if(type == otherType){
            return type;
        }
        if ((type == Type.FILE && otherType == Type.DIRECTORY) ||
                (type == Type.DIRECTORY && otherType == Type.FILE)){
            return Type.UNKNOWN;
        }
        if(type == Type.DIRECTORY || otherType == Type.DIRECTORY){
            return Type.DIRECTORY;
        }
        if(type == Type.FILE || otherType == Type.FILE){
            return Type.FILE;
        }

        return Type.UNKNOWN;
    }

    /**
     * Starts from 13 and folds in the English lower case of each segment times 31, so [Docs] and
     * [docs] hash alike, as equals requires.
     */
    private int calculateHashCode() {
        int result = 13;
        for (String pathSegment : getPathSegments()) {
            result = 31 * result + pathSegment.toLowerCase(Locale.ENGLISH).hashCode();
        }
        return result;
    }


    protected enum Type {
        FILE,
        DIRECTORY,
        UNKNOWN
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }
}
