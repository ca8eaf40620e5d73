/*
 * Declares an enum with exactly two constants, SPINNER and OK.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

public enum BackupSettingsStatus {
    SPINNER, OK
}
