/*
 * Immutable outcome of continuing a backup, holding exactly one BackupResultStatus that callers
 * read through getType().
 */
package ch.dorvovex.mycloud.desktop.client.backup.results;

/**
 * This is the definition of the continue of a backup
 */
public class ContinueBackupResult {
    private final BackupResultStatus type;

    /**
     * Private, so instances come only from ok() or invalid(...).
     */
    private ContinueBackupResult(BackupResultStatus type) {
        this.type = type;
    }

    public static ContinueBackupResult ok() {
        return new ContinueBackupResult(BackupResultStatus.OK);
    }

    /**
     * The argument is not checked, so invalid(BackupResultStatus.OK) yields the same type as ok().
     */
    public static ContinueBackupResult invalid(BackupResultStatus type) {
        return new ContinueBackupResult(type);
    }

    public BackupResultStatus getType() {
        return type;
    }
}
