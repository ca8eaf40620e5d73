/*
 * Holds the backup part of a quota usage reply as four byte counts read from the JSON keys
 * ActiveBytes, DeletedBytes, VersionBytes and TotalBytes, with getters and a JSON-style toString.
 */
package ch.dorvovex.mycloud.desktop.client.quota;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class QuotaUsageV2BackupDTO {
    /**
     * Each count is a boxed Long, so a key absent from the JSON leaves the field null rather than
     * 0.
     */
    @JsonProperty("ActiveBytes")
    private Long activeBytes;
    @JsonProperty("DeletedBytes")
    private Long deletedBytes;
    @JsonProperty("VersionBytes")
    private Long versionBytes;
    @JsonProperty("TotalBytes")
    private Long totalBytes;

    public QuotaUsageV2BackupDTO() {

    }

    public QuotaUsageV2BackupDTO(Long activeBytes, Long deletedBytes, Long versionBytes, Long totalBytes) {
        this.activeBytes = activeBytes;
        this.deletedBytes = deletedBytes;
        this.versionBytes = versionBytes;
        this.totalBytes = totalBytes;

    }

    public Long getActiveBytes() {
        return activeBytes;
    }

    public Long getDeletedBytes() {return deletedBytes;}

    public Long getVersionBytes() {
        return versionBytes;
    }

    public Long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("QuotaUsageV2BackupDTO", ToStringStyle.JSON_STYLE)
                .append("activeBytes", activeBytes)
                .append("deletedBytes", deletedBytes)
                .append("versionBytes", versionBytes)
                .append("totalBytes", totalBytes)
                .toString();
    }
}
