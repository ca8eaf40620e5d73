package ch.dorvovex.mycloud.desktop.client.dataexport.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * One file of a backup folder's metadata, bound by Jackson to the capitalised JSON keys. The path
 * is the full storage path; the modification time is a UTC text such as
 * "2024-01-31T12:00:00Z". Length is boxed and stays null when absent.
 */
public class File {

    /**
     * Keys must match the server's capitalised names exactly; there are no setters, so Jackson
     * fills the private fields directly.
     */
    @JsonProperty("Path")
    private String path;
    @JsonProperty("Name")
    private String name;
    @JsonProperty("Length")
    private Long length;
    @JsonProperty("ModificationTime")
    private String modificationTime;

    /**
     * Jackson needs this no-argument constructor.
     */
    public File() {
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * Check for null before unboxing; a missing Length makes unboxing throw NullPointerException.
     */
    public Long getLength() {
        return length;
    }

    public String getModificationTime() {
        return modificationTime;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("File", ToStringStyle.JSON_STYLE)
                .append("path", path)
                .append("name", name)
                .append("length", length)
                .append("modificationTime", modificationTime)
                .toString();
    }
}
