/*
 * Immutable outcome of a partial backup takeover, wrapping a single BackupResultStatus that
 * callers read through getType().
 */
package ch.dorvovex.mycloud.desktop.client.backup.results;

/**
 * This is the definition of the backup result
 */
public class PartlyTakeoverBackupResult {
    private final BackupResultStatus type;

    /**
     * Private; the two static factories are the only way to build one.
     */
    private PartlyTakeoverBackupResult(BackupResultStatus type) {
        this.type = type;
    }

    public static PartlyTakeoverBackupResult ok() {
        return new PartlyTakeoverBackupResult(BackupResultStatus.OK);
    }

    /**
     * Accepts any status without validation, OK and null included, and stores it unchanged.
     */
    public static PartlyTakeoverBackupResult invalid(BackupResultStatus type) {
        return new PartlyTakeoverBackupResult(type);
    }

    public BackupResultStatus getType() {
        return type;
    }

}
