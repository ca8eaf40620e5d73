/*
 * Lists the three states a backup directory can be in.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

public enum BackupStatus {
    BACKING_UP,
    UP_TO_DATE,
    STOPPED
}
