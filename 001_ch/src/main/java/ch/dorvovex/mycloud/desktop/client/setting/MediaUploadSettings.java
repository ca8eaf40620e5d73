/*
 * Content of the media upload settings file: a list of MediaUpload entries, null until set, plus
 * the LFU state inherited from AbstractSettings.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import java.util.List;

public class MediaUploadSettings extends AbstractSettings {

    private List<MediaUpload> mediaUploadList;

    public List<MediaUpload> getMediaUploadList() {
        return mediaUploadList;
    }

    public void setMediaUploadList(List<MediaUpload> mediaUploadList) {
        this.mediaUploadList = mediaUploadList;
    }
}
