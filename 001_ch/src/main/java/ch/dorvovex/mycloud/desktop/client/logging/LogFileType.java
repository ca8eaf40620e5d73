/*
 * Each attachment kind carries the file name it is stored under and a flag limiting it to at most
 * one send per day.
 */
package ch.dorvovex.mycloud.desktop.client.logging;

//Files/attachments which can be collected and sent for further investigations
public enum LogFileType {
    /**
     * Only the first two entries set the once-per-day limit. Every "requested" entry sets it to
     * false.
     */
    CONSISTENCY("consistency", true),
    DESKTOP_CLIENT_LOG("desktop-client-log", true),
    DESKTOP_CLIENT_LOG_REQUESTED("desktop-client-log-requested", false),
    DESKTOP_CLIENT_RESTARTER_LOG_REQUESTED("desktop-client-restarter-log-requested", false),
    SETTINGS_JSON_REQUESTED("settings-json-requested", false),
    OPLOG_REQUESTED("oplog-requested", false),
    DESKTOP_CLIENT_OVERLAY_ICON_HANDLER_INSTALLER_LOG_REQUESTED("desktop-client-overlay-icon-handler-installer-log-requested", false),
    DESKTOP_CLIENT_OVERLAY_ICON_HANDLER_UNINSTALLER_LOG_REQUESTED("desktop-client-overlay-icon-handler-uninstaller-log-requested", false),
    ;

    /**
     * The name the collected file is stored under, for example "oplog-requested".
     */
    private final String storedFilename;

    // whether the file is sent at most once per day
    private final boolean sendOncePerDayMax;

    LogFileType(String storedFilename, boolean sendOncePerDayMax) {
        this.storedFilename = storedFilename;
        this.sendOncePerDayMax = sendOncePerDayMax;
    }

    public String getStoredFilename() {
        return storedFilename;
    }

    public boolean isSendOncePerDayMax() {
        return sendOncePerDayMax;
    }
}
