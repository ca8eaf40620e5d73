package ch.dorvovex.mycloud.desktop.client.setting;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The media files still to be uploaded into one album. The list is stored by reference and shrinks
 * in place as files are uploaded.
 */
public class MediaUpload {

    private String albumIdentifier;
    private List<MediaItem> mediaItemList;

    /**
     * Leaves both fields null, so getMediaItemList can return null for an instance built this way.
     */
    public MediaUpload() {}

    /**
     * The list is kept, not copied: removals made through either reference show in both.
     */
    public MediaUpload(String albumIdentifier, List<MediaItem> mediaItemList) {
        this.albumIdentifier = albumIdentifier;
        this.mediaItemList = mediaItemList;
    }

    public String getAlbumIdentifier() {
        return albumIdentifier;
    }

    public List<MediaItem> getMediaItemList() {
        return mediaItemList;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("MediaUpload", ToStringStyle.JSON_STYLE)
                .append("albumIdentifier", albumIdentifier)
                .append("mediaItemList", mediaItemList)
                .toString();
    }
}
