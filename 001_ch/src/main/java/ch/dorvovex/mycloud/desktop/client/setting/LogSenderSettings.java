/*
 * Records a Long send time for each LogFileType and the app version of the last log send. Both
 * fields are null after the no-arg constructor, which is what reset installs, so readers must
 * expect a null map.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import ch.dorvovex.mycloud.desktop.client.logging.LogFileType;

import java.util.Map;

public class LogSenderSettings {
    private Map<LogFileType, Long> lastLogSendDateTimeForType;
    private String lastLogSendAppVersion;

    public LogSenderSettings() {
    }

    /**
     * The map is stored as given, not copied, so later changes by the caller show through.
     */
    public LogSenderSettings(Map<LogFileType, Long> lastLogSendDateTime, String lastLogSendAppVersion) {
        this.lastLogSendDateTimeForType = lastLogSendDateTime;
        this.lastLogSendAppVersion = lastLogSendAppVersion;
    }

    public Map<LogFileType, Long> getLastLogSendDateTimeForType() {
        return lastLogSendDateTimeForType;
    }

    public void setLastLogSendDateTimeForType(Map<LogFileType, Long> lastLogSendDateTimeForType) {
        this.lastLogSendDateTimeForType = lastLogSendDateTimeForType;
    }

    public String getLastLogSendAppVersion() {
        return lastLogSendAppVersion;
    }

    public void setLastLogSendAppVersion(String lastLogSendAppVersion) {
        this.lastLogSendAppVersion = lastLogSendAppVersion;
    }
}
