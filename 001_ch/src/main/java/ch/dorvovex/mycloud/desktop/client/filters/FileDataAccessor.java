/*
 * Exposes a file's size, name, path elements and relative sync path for filters to judge.
 */
package ch.dorvovex.mycloud.desktop.client.filters;

import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.util.Collection;

public interface FileDataAccessor {
    long size();

    String name();

    Collection<String> pathElements();

    RelativeSyncPath relativePath();
}
