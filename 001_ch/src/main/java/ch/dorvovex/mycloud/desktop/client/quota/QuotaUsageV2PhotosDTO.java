/*
 * Holds the Photos part of a quota usage reply as three byte counts taken from the JSON keys
 * ActiveBytes, DeletedBytes and TotalBytes; QuotaUsageV2DTO keeps one of these under its Photos
 * key.
 */
package ch.dorvovex.mycloud.desktop.client.quota;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class QuotaUsageV2PhotosDTO {
    /**
     * Boxed Long, so a key absent from the JSON stays null.
     */
    @JsonProperty("ActiveBytes")
    private Long activeBytes;
    @JsonProperty("DeletedBytes")
    private Long deletedBytes;
    @JsonProperty("TotalBytes")
    private Long totalBytes;

    public QuotaUsageV2PhotosDTO() {
    }

    public QuotaUsageV2PhotosDTO(Long activeBytes, Long deletedBytes, Long totalBytes) {
        this.activeBytes = activeBytes;
        this.deletedBytes = deletedBytes;
        this.totalBytes = totalBytes;
    }

    public Long getActiveBytes() {
        return activeBytes;
    }

    public Long getDeletedBytes() {
        return deletedBytes;
    }

    public Long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("QuotaUsageV2PhotosDTO", ToStringStyle.JSON_STYLE)
                .append("activeBytes", activeBytes)
                .append("deletedBytes", deletedBytes)
                .append("totalBytes", totalBytes)
                .toString();
    }
}
