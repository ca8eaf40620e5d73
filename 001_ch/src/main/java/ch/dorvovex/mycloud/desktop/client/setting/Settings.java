/*
 * Holds client settings as a bean of private fields with getter and setter pairs for JSON binding,
 * with the credential manager excluded through @JsonIgnore. Most accessors only read or write
 * their field; setBearerToken also passes the token to the credential manager, getExportSettings
 * creates its object on first use, and jnaFileEngineEnabled has only a getter.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import ch.dorvovex.mycloud.desktop.client.local.LFDStateService;
import ch.dorvovex.mycloud.desktop.client.util.credentialmanager.CredentialManager;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class Settings extends AbstractSettings {

    private String userid;
    private String clientid;
    /**
     * Kept here even when a credential manager also holds it: setBearerToken writes both,
     * setBearerTokenWithoutCredentialManager only this field.
     */
    private String bearerToken;
    private String syncDirectory;
    /**
     * Null until set; the getter returns this same list rather than a copy, so changes made
     * through it alter these settings.
     */
    private List<BackupDirectory> backupDirectories4;
    private long lastFullySyncedUploadDateTime;
    /**
     * Read and written through isFirstStartupDone and setFirstStartupDone, so the accessor name
     * differs from the field name.
     */
    private boolean firstStartup;
    private boolean statusPaused;
    private UserLanguage userLanguage;
    private String lastUsedVersion;
    private long lastFixEndlessLoopMaintenanceCall;

    private UserDetails userDetails;

    private SelectiveSyncSettings selectiveSyncSettings;

    private LogSenderSettings logSenderSettings;

    private ConsistencyState consistencyState;

    /**
     * A type nested in LFDStateService; like the other object-valued fields here it stays null
     * until a setter supplies it.
     */
    private LFDStateService.LFDStateSettings lfdStateSettings2;

    private AnalyticsSettings analyticsSettings;

    private InstallationTracking installationTracking2;

    private BackupSettings backupSettings;

    private MediaUploadEnabled mediaUploadEnabled;

    private ClientRegistrationSettings clientRegistrationSettings2;

    /**
     * A boxed Long, so unlike the primitive fields it can hold null, which the getter returns as
     * is; callers that unbox it must check first.
     */
    private Long fileSizeLimit;
    /**
     * Switched to true by setBearerToken when the credential manager accepts the token; within
     * this class only the plain setter turns it back to false.
     */
    private boolean useCredentialManager;

    private CredentialManager credentialManager;
    /**
     * A primitive int, so an unset value reads as 0 rather than null.
     */
    private int lastDateStorageAlmostFullAlertDischarged;

    private String exportDirectory;
    private ExportSettings exportSettings;
    /**
     * These two default to true, unlike the other boolean fields here, which start false.
     */
    private boolean usbDetectorEnabled = true;
    private boolean showPopupWarningDelete = true;
    /**
     * Has a getter but no setter in this class, so through these accessors it stays at its default
     * of false.
     */
    private boolean jnaFileEngineEnabled;
    private boolean etagEnabled;

    @JsonIgnore
    public CredentialManager getCredentialManager() {
        return credentialManager;
    }

    @JsonIgnore
    public void setCredentialManager(CredentialManager credentialManager) {
        this.credentialManager = credentialManager;
    }

    public boolean isUseCredentialManager() {
        return useCredentialManager;
    }

    public void setUseCredentialManager(boolean useCredentialManager) {
        this.useCredentialManager = useCredentialManager;
    }

    public ClientRegistrationSettings getClientRegistrationSettings2() {
        return clientRegistrationSettings2;
    }

    public void setClientRegistrationSettings2(ClientRegistrationSettings clientRegistrationSettings2) {
        this.clientRegistrationSettings2 = clientRegistrationSettings2;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    /**
     * Passes the token to the credential manager first when one is set; whatever that returns, the
     * token is then stored in the field as well. A true result turns useCredentialManager on, and
     * a false one leaves the flag unchanged.
     */
    public void setBearerToken(String bearerToken) {
        if (credentialManager != null) {
            boolean setBearerToken = credentialManager.setBearerToken(bearerToken);
            if (setBearerToken) {
                this.useCredentialManager = true;
            }
        }
        this.bearerToken = bearerToken;
    }

    /**
     * Stores the token only in this object; the credential manager and useCredentialManager are
     * left untouched.
     */
    public void setBearerTokenWithoutCredentialManager(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    public String getSyncDirectory() {
        return syncDirectory;
    }

    public void setSyncDirectory(String syncDirectory) {
        this.syncDirectory = syncDirectory;
    }

    public List<BackupDirectory> getBackupDirectories4() {
        return backupDirectories4;
    }

    public void setBackupDirectories4(List<BackupDirectory> backupDirectories4) {
        this.backupDirectories4 = backupDirectories4;
    }

    public long getLastFullySyncedUploadDateTime() {
        return lastFullySyncedUploadDateTime;
    }

    public void setLastFullySyncedUploadDateTime(long lastFullySyncedUploadDateTime) {
        this.lastFullySyncedUploadDateTime = lastFullySyncedUploadDateTime;
    }

    public boolean isFirstStartupDone() {
        return firstStartup;
    }

    public void setFirstStartupDone(boolean firstStartup) {
        this.firstStartup = firstStartup;
    }

    public boolean isStatusPaused() {
        return statusPaused;
    }

    public void setStatusPaused(boolean statusPaused) {
        this.statusPaused = statusPaused;
    }

    public UserLanguage getUserLanguage() {
        return userLanguage;
    }

    public void setUserLanguage(final UserLanguage userLanguage) {
        this.userLanguage = userLanguage;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public void setUserDetails(final UserDetails userDetails) {
        this.userDetails = userDetails;
    }

    public SelectiveSyncSettings getSelectiveSyncSettings() {
        return selectiveSyncSettings;
    }

    public void setSelectiveSyncSettings(SelectiveSyncSettings selectiveSyncSettings) {
        this.selectiveSyncSettings = selectiveSyncSettings;
    }

    public void setLogSenderSettings(LogSenderSettings logSenderSettings) {
        this.logSenderSettings = logSenderSettings;
    }

    public ConsistencyState getConsistencyState() {
        return consistencyState;
    }

    public void setConsistencyState(ConsistencyState consistencyState) {
        this.consistencyState = consistencyState;
    }

    public LFDStateService.LFDStateSettings getLFDStateSettings2() {
        return lfdStateSettings2;
    }

    public void setLFDStateSettings2(LFDStateService.LFDStateSettings lfdStateSettings) {
        this.lfdStateSettings2 = lfdStateSettings;
    }

    public AnalyticsSettings getAnalyticsSettings() {
        return analyticsSettings;
    }

    public void setAnalyticsSettings(AnalyticsSettings analyticsSettings) {
        this.analyticsSettings = analyticsSettings;
    }

    public LogSenderSettings getLogSenderSettings() {
        return logSenderSettings;
    }

    public String getLastUsedVersion() {
        return lastUsedVersion;
    }

    public void setLastUsedVersion(String lastUsedVersion) {
        this.lastUsedVersion = lastUsedVersion;
    }

    public InstallationTracking getInstallationTracking2() {
        return installationTracking2;
    }

    public void setInstallationTracking2(InstallationTracking installationTracking2) {
        this.installationTracking2 = installationTracking2;
    }

    public BackupSettings getBackupSettings() {
        return backupSettings;
    }

    public void setBackupSettings(BackupSettings backupSettings) {
        this.backupSettings = backupSettings;
    }

    public long getLastFixEndlessLoopMaintenanceCall() {
        return lastFixEndlessLoopMaintenanceCall;
    }

    public void setLastFixEndlessLoopMaintenanceCall(long lastFixEndlessLoopMaintenanceCall) {
        this.lastFixEndlessLoopMaintenanceCall = lastFixEndlessLoopMaintenanceCall;
    }

    public Long getFileSizeLimit() {
        return fileSizeLimit;
    }

    public void setFileSizeLimit(Long fileSizeLimit) {
        this.fileSizeLimit = fileSizeLimit;
    }

    public MediaUploadEnabled getMediaUploadEnabled() {
        return mediaUploadEnabled;
    }

    public void setMediaUploadEnabled(MediaUploadEnabled mediaUploadEnabled) {
        this.mediaUploadEnabled = mediaUploadEnabled;
    }

    public int getLastDateStorageAlmostFullAlertDischarged() {
        return lastDateStorageAlmostFullAlertDischarged;
    }

    public void setLastDateStorageAlmostFullAlertDischarged(int lastDateStorageAlmostFullAlertDischarged) {
        this.lastDateStorageAlmostFullAlertDischarged = lastDateStorageAlmostFullAlertDischarged;
    }

    public String getExportDirectory() {
        return exportDirectory;
    }

    public void setExportDirectory(String exportDirectory) {
        this.exportDirectory = exportDirectory;
    }

    /**
     * Creates an empty ExportSettings on the first call, so the result is never null; after
     * setExportSettings(null) the next call creates a fresh one.
     */
    public ExportSettings getExportSettings() {
        if (exportSettings == null) {
            exportSettings = new ExportSettings();
        }
        return exportSettings;
    }

    public void setExportSettings(ExportSettings exportSettings) {
        this.exportSettings = exportSettings;
    }

    public boolean isUsbDetectorEnabled() {
        return usbDetectorEnabled;
    }

    public void setUsbDetectorEnabled(boolean usbDetectorEnabled) {
        this.usbDetectorEnabled = usbDetectorEnabled;
    }

    public boolean isShowPopupWarningDelete() {
        return showPopupWarningDelete;
    }

    public void setShowPopupWarningDelete(boolean showPopupWarningDelete) {
        this.showPopupWarningDelete = showPopupWarningDelete;
    }

    public boolean isJnaFileEngineEnabled() {
        return jnaFileEngineEnabled;
    }

    public boolean isEtagEnabled() {
        return etagEnabled;
    }

    public void setEtagEnabled(boolean etagEnabled) {
        this.etagEnabled = etagEnabled;
    }
}
