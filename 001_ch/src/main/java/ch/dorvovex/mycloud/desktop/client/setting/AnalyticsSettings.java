/*
 * Holds an analytics identifier and the last active day as a java.util.Date; both are null until
 * set, and reset replaces the whole object with a fresh one.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import java.util.Date;

public class AnalyticsSettings {
    private String analyticsIdentifier;
    private Date lastActiveDay;

    public String getAnalyticsIdentifier() {
        return analyticsIdentifier;
    }

    public void setAnalyticsIdentifier(String analyticsIdentifier) {
        this.analyticsIdentifier = analyticsIdentifier;
    }

    public Date getLastActiveDay() {
        return lastActiveDay;
    }

    public void setLastActiveDay(Date lastActiveDay) {
        this.lastActiveDay = lastActiveDay;
    }
}
