/*
 * Lists each outcome of filtering a file. Every outcome carries a flag telling whether a conflict
 * should be published; only the file-size, local-disk and remote-quota outcomes set it.
 */
package ch.dorvovex.mycloud.desktop.client.filters;

public enum FileFilterResult {
    OK(false),
    IGNORED_NAME(false),
    IGNORED_NAME_SPACES(false),
    IGNORED_FILE_ATTRIBUTES(false),
    IGNORED_PATH_FILE_LENGTH(false),
    IGNORED_FILE_SIZE(true),
    SELECTIVE_SYNC_IGNORE(false),
    OUT_OF_LOCAL_DISK(true),
    OUT_OF_REMOTE_QUOTA(true);

    private boolean publishConflict;

    FileFilterResult(boolean publishConflict) {
        this.publishConflict = publishConflict;
    }

    public boolean shouldPublishConflict() {
        return publishConflict;
    }
}
