/*
 * Immutable outcome of taking over a backup, holding one BackupResultStatus set at construction
 * and never changed.
 */
package ch.dorvovex.mycloud.desktop.client.backup.results;

/**
 * This is the definition of the backup result
 */
public class TakeoverBackupResult {
    private final BackupResultStatus type;

    /**
     * Private constructor, so only the ok() and invalid(...) factories create instances.
     */
    private TakeoverBackupResult(BackupResultStatus type) {
        this.type = type;
    }

    public static TakeoverBackupResult ok() {
        return new TakeoverBackupResult(BackupResultStatus.OK);
    }

    /**
     * Any constant, including OK or null, is stored unchanged.
     */
    public static TakeoverBackupResult invalid(BackupResultStatus type) {
        return new TakeoverBackupResult(type);
    }

    public BackupResultStatus getType() {
        return type;
    }
}
