/*
 * Accepts file events one at a time or as a sorted set.
 */
package ch.dorvovex.mycloud.desktop.client.event.sync;

import java.util.SortedSet;

public interface EventConsumer<T extends AbstractFileEvent> {
    void add(T event);

    void addAll(SortedSet<T> events);


}
