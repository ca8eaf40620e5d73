/*
 * Holds a read-only snapshot of one backup directory for display: its path, display name, size,
 * percentage and BackupStatus, all set once in the constructor and only read afterwards.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

public class BackupDirectoryInfo {
    private final String path;
    private final String displayName;
    /**
     * Size and percentage are boxed, so they may be null and callers must check them before
     * unboxing.
     */
    private final Long size;
    private final Double percentage;
    private final BackupStatus backupStatus;

    public BackupDirectoryInfo(String path, String displayName, Long size, Double percentage, BackupStatus backupStatus) {
        this.path = path;
        this.displayName = displayName;
        this.size = size;
        this.percentage = percentage;
        this.backupStatus = backupStatus;
    }

    public String getPath() {
        return path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Long getSize() {
        return size;
    }

    public Double getPercentage() {
        return percentage;
    }

    public BackupStatus getBackupStatus() {
        return backupStatus;
    }
}
