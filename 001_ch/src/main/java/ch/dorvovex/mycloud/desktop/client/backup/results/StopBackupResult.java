/*
 * Immutable outcome of stopping a backup; ok() marks success and invalid(...) records the status
 * that explains a refusal or failure.
 */
package ch.dorvovex.mycloud.desktop.client.backup.results;

/**
 * This is the definition of the backup result
 */
public class StopBackupResult {
    private final BackupResultStatus type;

    private StopBackupResult(BackupResultStatus type) {
        this.type = type;
    }

    public static StopBackupResult ok() {
        return new StopBackupResult(BackupResultStatus.OK);
    }

    /**
     * Stores the given status unchecked, so a null argument makes getType() return null.
     */
    public static StopBackupResult invalid(BackupResultStatus type) {
        return new StopBackupResult(type);
    }

    public BackupResultStatus getType() {
        return type;
    }

}
