/*
 * Immutable outcome of relocating a backup directory, built only through ok() or invalid(...) and
 * read via getType().
 */
package ch.dorvovex.mycloud.desktop.client.backup.results;

public class RelocateDirectoryResult {

    private final BackupResultStatus type;

    private RelocateDirectoryResult(BackupResultStatus type) {
        this.type = type;
    }

    public static RelocateDirectoryResult ok() {
        return new RelocateDirectoryResult(BackupResultStatus.OK);
    }

    /**
     * The status is stored as given, so a null or OK argument is kept unchanged.
     */
    public static RelocateDirectoryResult invalid(BackupResultStatus type) {
        return new RelocateDirectoryResult(type);
    }

    public BackupResultStatus getType() {
        return type;
    }
}
