/*
 * Immutable pair of a path string and a flag saying whether that path is synced, with a JSON-style
 * toString.
 */
package ch.dorvovex.mycloud.desktop.client.selectivesync.controller;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SelectiveSyncElement {

    private final String path;
    private final boolean synced;

    public SelectiveSyncElement(String path, boolean synced) {

        this.path = path;
        this.synced = synced;
    }

    public String getPath() {
        return path;
    }

    public boolean isSynced() {
        return synced;
    }

    @Override
    public String toString() {

        // Besides path and synced, the output holds an extra SelectiveSyncElement entry whose
        // value is the empty string.
        return new ToStringBuilder("SelectiveSyncElement", ToStringStyle.JSON_STYLE)
                .append("SelectiveSyncElement", "")
                .append("path", path)
                .append("synced", synced)
                .toString();
    }
}
