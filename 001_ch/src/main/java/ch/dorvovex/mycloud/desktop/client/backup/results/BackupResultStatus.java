/*
 * Outcome codes carried by the backup result classes; their ok() factories set OK, and
 * invalid(...) stores whichever constant the caller passes.
 */
package ch.dorvovex.mycloud.desktop.client.backup.results;

public enum BackupResultStatus {
    OK,
    NETWORK_ISSUE,
    UNEXPECTED_ERROR,
    SYSTEM_DIRECTORY,
    ALREADY_BACKED_UP,
    PARENT_DIRECTORY_OF,
    SUBDIRECTORY_OF,
    SYNC_DIRECTORY,
    ROOT_DIRECTORY,
    CONTAINS_SYNC_DIRECTORY,
    FAILED_COMMON_CHECKS_ON_FS,
    HAS_WHITESPACES_PREFIX_OR_SUFFIX,
    STORAGE_IS_FULL
}
