package ch.dorvovex.mycloud.desktop.client.dataexport.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Metadata of one backup folder as the backup server's /metadata call returns it, bound by
 * Jackson to the capitalised JSON keys; files stays null when absent.
 */
public class FolderMetadataListData {

    @JsonProperty("Path")
    private String path;
    @JsonProperty("Name")
    private String name;
    /**
     * Elements bind to this package's File, not java.io.File.
     */
    @JsonProperty("Files")
    private List<File> files;

    public FolderMetadataListData() {
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the field itself, not a copy, so changes a caller makes to it show here.
     */
    public List<File> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("FolderMetadataListData", ToStringStyle.JSON_STYLE)
                .append("path", path)
                .append("name", name)
                .append("files", files)
                .toString();
    }
}
