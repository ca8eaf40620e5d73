/*
 * Holds the last active day read from a legacy settings file.
 */
package ch.dorvovex.mycloud.desktop.client.setting.old;

import java.util.Date;

public class OldAnalyticsSettings {
    public Date lastActiveDay;
}
