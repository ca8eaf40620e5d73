/*
 * Top-level shape of the legacy file that supplies user id, sync directory and exclusions.
 */
package ch.dorvovex.mycloud.desktop.client.setting.old;

public class OldJavaSettings {
    public String userId;
    public String syncDirectory;
    public OldSelectiveSyncSettings selectiveSyncSettings;
    public OldAnalyticsSettings analyticsSettings;
}
