/*
 * Remembers the last photo and complete download dates and the export directory for each kind. The
 * dates are boxed Long and every field is null until set, so readers must handle null; reset in
 * FileBasedSettingsProvider sets the whole object to null rather than a fresh instance.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

public class ExportSettings {

    private Long lastPhotoDownloadDate;
    private Long lastCompleteDownloadDate;
    private String lastPhotoExportDirectory;
    private String lastCompleteExportDirectory;

    public Long getLastPhotoDownloadDate() {
        return lastPhotoDownloadDate;
    }

    public void setLastPhotoDownloadDate(Long lastPhotoDownloadDate) {
        this.lastPhotoDownloadDate = lastPhotoDownloadDate;
    }

    public Long getLastCompleteDownloadDate() {
        return lastCompleteDownloadDate;
    }

    public void setLastCompleteDownloadDate(Long lastCompleteDownloadDate) {
        this.lastCompleteDownloadDate = lastCompleteDownloadDate;
    }

    public String getLastPhotoExportDirectory() {
        return lastPhotoExportDirectory;
    }

    public void setLastPhotoExportDirectory(String lastPhotoExportDirectory) {
        this.lastPhotoExportDirectory = lastPhotoExportDirectory;
    }

    public String getLastCompleteExportDirectory() {
        return lastCompleteExportDirectory;
    }

    public void setLastCompleteExportDirectory(String lastCompleteExportDirectory) {
        this.lastCompleteExportDirectory = lastCompleteExportDirectory;
    }
}
