/*
 * Pair of a path and an eTag string that has no setters; the no-arg constructor leaves both null,
 * and toString renders them in JSON style.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class MediaItem {

    private String path;
    private String eTag;

    public MediaItem() {}

    public MediaItem(String path, String eTag) {
        this.path = path;
        this.eTag = eTag;
    }

    public String getPath() {
        return path;
    }

    public String geteTag() {
        return eTag;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("MediaItem", ToStringStyle.JSON_STYLE)
                .append("path", path)
                .append("eTag", eTag)
                .toString();
    }
}
