package ch.dorvovex.mycloud.desktop.client.comparator;

import ch.dorvovex.mycloud.desktop.client.event.sync.AbstractFileEvent;

import java.util.Comparator;

/**
 * Orders events by relative path in the path's natural order: shorter paths first, so a parent
 * comes before its children, and paths of equal depth by their segments, ignoring case. Subclasses
 * add their own keys for events on the same path.
 */
public abstract class AbstractFileEventRelativePathLengthComparator<T extends AbstractFileEvent> implements Comparator<T> {

    /**
     * Events on the same path compare equal here, so a sorted set using only this keeps just one
     * of them.
     */
    @Override
    public int compare(T obj1, T obj2) {
        return obj1.getRelativePath().compareTo(obj2.getRelativePath());
    }
}
