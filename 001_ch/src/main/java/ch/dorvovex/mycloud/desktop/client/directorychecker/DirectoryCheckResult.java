/*
 * Outcome codes for directory validation: OK means the directory passed, and every other value
 * gives the reason it failed.
 */
package ch.dorvovex.mycloud.desktop.client.directorychecker;

public enum DirectoryCheckResult {
    OK,
    GENERAL_ERROR,
    INVALID_FILE_SYSTEM,
    INVALID_FILE_SYSTEM_NETWORK,
    MISSING_EVENT,
    ACCESS_DENIED,
    WRITE_FAILED,
    CASE_SENSITIVE_FILE_SYSTEM,
    EXTERNAL_DEVICE
}
