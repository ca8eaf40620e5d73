/*
 * Holds the string IDs of the four settings tabs as shared public constants.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

public class SettingsConstants {
    public static final String TAB_INFORMATION_ID = "settingsInformationTab";
    public static final String TAB_SYNC_ID = "settingsSyncTab";
    public static final String TAB_BACKUP_ID = "settingsBackupTab";
    public static final String TAB_EXPORT_ID = "settingsExportTab";

}
