/*
 * Models the whole quota usage reply: one usage object each for Drive, Photos, Backup and Safe,
 * plus the account-wide StorageLimit and TotalBytes. Only those two top-level numbers feed the
 * derived answers. getUsagePercentage gives the used share of the limit, and isStorageFull tells
 * whether the limit is reached; both return a neutral value when either number is null or not
 * positive. updateStorageValues can replace the two numbers after parsing, and later calls to the
 * derived methods use the new values.
 */
package ch.dorvovex.mycloud.desktop.client.quota;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class QuotaUsageV2DTO {
    @JsonProperty("Drive")
    private QuotaUsageV2DriveDTO quotaUsageV2DriveDTO;
    @JsonProperty("Photos")
    private QuotaUsageV2PhotosDTO quotaUsageV2PhotosDTO;
    @JsonProperty("Backup")
    private QuotaUsageV2BackupDTO quotaUsageV2BackupDTO;
    @JsonProperty("Safe")
    private QuotaUsageV2SafeDTO quotaUsageV2SafeDTO;
    @JsonProperty("StorageLimit")
    private Long storageLimit;
    @JsonProperty("TotalBytes")
    private Long totalBytes;

    public QuotaUsageV2DTO(){

    }

    public QuotaUsageV2DTO(QuotaUsageV2DriveDTO quotaUsageV2DriveDTO, QuotaUsageV2PhotosDTO quotaUsageV2PhotosDTO, QuotaUsageV2BackupDTO quotaUsageV2BackupDTO, QuotaUsageV2SafeDTO quotaUsageV2SafeDTO, Long storageLimit, Long totalBytes) {
        this.quotaUsageV2DriveDTO = quotaUsageV2DriveDTO;
        this.quotaUsageV2PhotosDTO = quotaUsageV2PhotosDTO;
        this.quotaUsageV2BackupDTO = quotaUsageV2BackupDTO;
        this.quotaUsageV2SafeDTO = quotaUsageV2SafeDTO;
        this.storageLimit = storageLimit;
        this.totalBytes = totalBytes;
    }

    public QuotaUsageV2DriveDTO getQuotaUsageV2DriveDTO() {
        return quotaUsageV2DriveDTO;
    }

    public QuotaUsageV2PhotosDTO getQuotaUsageV2PhotosDTO() {
        return quotaUsageV2PhotosDTO;
    }

    public QuotaUsageV2BackupDTO getQuotaUsageV2BackupDTO() {
        return quotaUsageV2BackupDTO;
    }

    public QuotaUsageV2SafeDTO getQuotaUsageV2SafeDTO() {
        return quotaUsageV2SafeDTO;
    }

    public Long getStorageLimit() {
        return storageLimit;
    }

    public Long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("QuotaUsageV2DTO", ToStringStyle.JSON_STYLE)
                .append("quotaUsageV2DriveDTO", quotaUsageV2DriveDTO)
                .append("quotaUsageV2PhotosDTO", quotaUsageV2PhotosDTO)
                .append("quotaUsageV2BackupDTO", quotaUsageV2BackupDTO)
                .append("storageLimit", storageLimit)
                .append("totalBytes", totalBytes)
                .toString();
    }

    /**
     * Returns a fraction rather than a value out of 100, rounded to three places. For example, a
     * total of 1234 and a limit of 3000 give 0.41133, which scales to 411.33 and rounds to 411, so
     * the result is 0.411. The result is not capped, so a total of 12 and a limit of 10 give 1.2.
     */
    public double getUsagePercentage() {
        if (storageLimit != null && totalBytes != null && totalBytes > 0 && storageLimit > 0) {
            double usagePercentage = (double) totalBytes / (double) storageLimit;
            // Have only three decimal places for the percentage number.
            return (double) Math.round(usagePercentage * 1000) / 1000;
        } else {
            // not enough information available
            return 0.0;
        }
    }

    /**
     * Usage equal to the limit counts as full, and a total of zero gives false, the same as the
     * unknown case.
     */
    public boolean isStorageFull() {
        if (storageLimit != null && totalBytes != null && totalBytes > 0 && storageLimit > 0) {
            return totalBytes >= storageLimit;
        } else {
            // not enough information available
            return false;
        }
    }

    /**
     * The four per-area objects are left untouched, and passing null for either value makes both
     * derived methods fall back to their no-information results.
     */
    public void updateStorageValues(Long storageLimit, Long totalBytes){
        this.storageLimit = storageLimit;
        this.totalBytes = totalBytes;
    }
}
