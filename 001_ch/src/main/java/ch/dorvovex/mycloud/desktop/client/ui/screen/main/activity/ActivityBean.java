/*
 * Holds the display state of one download, upload, delete or rename entry as JavaFX properties
 * that a list cell binds to. The constructor sets the icon, file name and absolute path once, then
 * reports zero progress. Callers push progress through setAlreadyTransferred and end the entry
 * with one of the terminal setters: finished, cancelled, failed, out of quota or file too large.
 * Each of these recomputes the progress value, bar visibility and status text. setStatus picks a
 * localized string by activity type, feature type and state flags, then fills its %size% or %time%
 * placeholder.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity;

import ch.dorvovex.mycloud.desktop.client.core.DateTimeService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.util.file.Activity;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;

import org.apache.commons.lang3.SystemUtils;

public class ActivityBean {
    private final DateTimeService dateTimeService;
    private final LocalizationService localizationService;
    private final FileExtensionIconService fileExtensionIconService;
    private final Activity.Type type;
    private final AbsoluteSyncPath absoluteDirectory;
    private final RelativeSyncPath relativePath;
    private final long size;
    /**
     * Byte offset subtracted from the transferred count before throughput is computed, so only
     * bytes beyond it add to the rate.
     */
    private final long from;
    /**
     * Start time in the unit of dateTimeService.now(). Throughput multiplies by 1000, so the rate
     * is per second when that unit is milliseconds.
     */
    private final long started;
    private final ActivityFeatureType featureType;

    /**
     * Zero means not finished: setStatus treats any nonzero value as finished. The cancel and
     * failure setters put it back to 0.
     */
    private long finished;
    /**
     * These four flags are read only in the UPLOAD branch of setStatus and in fileIsBeingUploaded.
     */
    private boolean cancelled;
    private boolean failed;
    private boolean outOfQuota;
    private boolean fileTooLarge;

    private SimpleObjectProperty<Node> iconProperty;
    private StringProperty fileNameProperty;
    private StringProperty absolutePathProperty;
    private BooleanProperty progressBarVisibleProperty;
    private StringProperty alreadyTransferredProperty;
    private StringProperty statusProperty;
    private DoubleProperty progressProperty;
    /**
     * Every terminal setter sets this to true; nothing in this class reads it.
     */
    private Boolean activityBeanAlreadyUsed = false;

    public ActivityBean(DateTimeService dateTimeService, LocalizationService localizationService,
            FileExtensionIconService fileExtensionIconService, Activity.Type type,
            AbsoluteSyncPath absoluteDirectory, RelativeSyncPath remoteFile,
            ActivityFeatureType featureType, long size, long from, long started) {
        this.featureType = featureType;
        this.dateTimeService = dateTimeService;
        this.localizationService = localizationService;
        this.fileExtensionIconService = fileExtensionIconService;
        this.type = type;
        this.absoluteDirectory = absoluteDirectory;
        this.relativePath = remoteFile;
        this.size = size;
        this.from = from;
        this.started = started;

        // relativePath and absoluteDirectory must already be assigned here. Because finished is
        // still 0, the setStatus call inside setAlreadyTransferred(0) yields the in-progress text.
        setIcon();
        setPath();
        setAlreadyTransferred(0);
    }

    /**
     * Example: "a/b" becomes "a\b" on Windows. On macOS and Linux, backslashes become forward
     * slashes. On any other OS the string is returned unchanged.
     */
    private static String getOSCorrectSlashes(String path) {
        if (SystemUtils.IS_OS_WINDOWS) {
            return path.replace("/", "\\");
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            return path.replace("\\", "/");
        } else {
            return path;
        }
    }

    public Boolean getActivityBeanAlreadyUsed() {
        return activityBeanAlreadyUsed;
    }

    public void setActivityBeanAlreadyUsed(Boolean activityBeanAlreadyUsed) {
        this.activityBeanAlreadyUsed = activityBeanAlreadyUsed;
    }

    public Activity.Type getType() {
        return type;
    }

    public RelativeSyncPath getRelativePath() {
        return relativePath;
    }

    public long getSize() {
        return size;
    }

    public long getStarted() {
        return started;
    }

    public long getFinished() {
        return finished;
    }

    /**
     * Example: size 200 and 50 transferred gives progress 0.25 with the bar shown. Directories,
     * DELETE, RENAME, and counts at or above size get -1.0, which a JavaFX ProgressBar shows as
     * indeterminate. The alreadyTransferred < size guard also keeps size 0 from being used as a
     * divisor; in that case the bar is hidden unless the type is DELETE or RENAME.
     */
    public void setAlreadyTransferred(long alreadyTransferred) {
        alreadyTransferredProperty().set(FileUtils.readableFileSize(alreadyTransferred));

        boolean isDirectory = relativePath.isDirectory();

        double progress = (!isDirectory) &&
                (type != Activity.Type.DELETE) &&
                (type != Activity.Type.RENAME) &&
                (alreadyTransferred < size) ? (double) alreadyTransferred / size : -1.0;

        progressProperty().set(progress);

        progressBarVisibleProperty().set(
                (type == Activity.Type.DELETE) ||
                        (type == Activity.Type.RENAME) ||
                        (alreadyTransferred < size));

        setStatus(type, size, alreadyTransferred);
    }

    /**
     * Stamps the finish with the current time from dateTimeService.
     */
    public void setTransferredFinished() {
        setTransferredFinished(dateTimeService.now());
        setActivityBeanAlreadyUsed(true);
    }

    /**
     * The order matters. setAlreadyTransferred(size) runs while finished is still 0, so its status
     * is still an in-progress text. The bar is then hidden outright, because DELETE and RENAME
     * would otherwise keep it visible. Only the final setStatus, after finished is assigned,
     * produces the "done at" text.
     */
    public void setTransferredFinished(long finished) {
        setAlreadyTransferred(size);
        setActivityBeanAlreadyUsed(true);
        progressBarVisibleProperty().set(false);
        this.finished = finished;
        setStatus(type, size, size);
    }

    /**
     * finished stays 0, so setStatus takes the not-finished paths. Only the UPLOAD branch reads
     * cancelled: a cancelled file gets fileIsBeingUploaded(0, 0, ""), and a cancelled directory
     * keeps its previous status. Other types fall through to their in-progress text.
     */
    public void setTransferredCancelled() {
        setActivityBeanAlreadyUsed(true);
        setAlreadyTransferred(size);
        progressBarVisibleProperty().set(false);
        this.finished = 0;
        this.cancelled = true;
        setStatus(type, 0, 0);
    }

    /**
     * outOfQuota and fileTooLarge are cleared so that an earlier specific failure cannot override
     * the generic failed text in fileIsBeingUploaded.
     */
    public void setTransferredFailed() {
        setActivityBeanAlreadyUsed(true);
        setAlreadyTransferred(size);
        progressBarVisibleProperty().set(false);
        this.finished = 0;
        this.failed = true;
        this.outOfQuota = false;
        this.fileTooLarge = false;
        setStatus(type, 0, 0);
    }

    /**
     * Progress is reset to 0 rather than size. For a file, that leaves progress at 0 and would
     * show the bar, so the bar is then hidden outright.
     */
    public void setOutOfQuota() {
        setActivityBeanAlreadyUsed(true);
        setAlreadyTransferred(0);
        progressBarVisibleProperty().set(false);
        this.finished = 0;
        this.failed = true;
        this.outOfQuota = true;
        this.fileTooLarge = false;
        setStatus(type, 0, 0);
    }

    /**
     * Same sequence as setOutOfQuota, except that fileTooLarge is the flag set, which selects the
     * too-large text for MEDIAUPLOAD.
     */
    public void setFileTooLarge() {
        setActivityBeanAlreadyUsed(true);
        setAlreadyTransferred(0);
        progressBarVisibleProperty().set(false);
        this.finished = 0;
        this.failed = true;
        this.outOfQuota = false;
        this.fileTooLarge = true;
        setStatus(type, 0, 0);
    }

    private void setIcon() {
        Canvas canvas = fileExtensionIconService.get(relativePath);
        iconProperty().set(canvas);
    }

    /**
     * The file name is the name of the relative path alone. The tooltip path joins the absolute
     * directory with the relative path through SyncPathConverter, then adjusts the slashes for the
     * OS.
     */
    private void setPath() {
        String remotePath = relativePath.getName();
        fileNameProperty().set(getOSCorrectSlashes(remotePath));
        absolutePathProperty().set(getOSCorrectSlashes(SyncPathConverter.absolutePath(absoluteDirectory, relativePath).asJavaPath().toString()));
    }

    /**
     * The parameters shadow the size field, so terminal setters can pass 0, 0 to get a zero-size
     * text. The finished state still comes from the field.
     */
    private void setStatus(Activity.Type type, long size, long alreadyTransferred) {
        boolean isDirectory = relativePath.isDirectory();
        boolean isFinished = finished != 0;

        // Example: from 1000, 3000 transferred and 500 elapsed gives (2000 * 1000) / 500 = 4000
        // bytes per unit. Math.max(1, …) avoids dividing by zero when now equals started.
        // Math.max(0, …) keeps the rate at zero while the count is below from.
        long throughput = (Math.max(0, alreadyTransferred - from) * 1000) / Math.max(1, dateTimeService.now() - started);

        if (type == Activity.Type.DOWNLOAD) {
            if (isFinished) {
                if (isDirectory) {
                    statusProperty().set(directoryWasDownloadedAt());
                } else {
                    statusProperty().set(fileWithSizeWasDownloadedAt(size));
                }
            } else if (isDirectory) {
                statusProperty().set(directoryIsBeingLoaded());
            } else {
                // The rate text is empty once the count reaches size.
                String throughputText = alreadyTransferred < size ? FileUtils.readableFileSize(throughput) + "/s" : "";
                statusProperty().set(fileIsBeingDownloaded(size, alreadyTransferred, throughputText));
            }
        } else if (type == Activity.Type.UPLOAD) {
            if (isFinished) {
                if (isDirectory) {
                    statusProperty().set(directoryWasUploadedAt());
                } else {
                    statusProperty().set(fileWithSizeWasUploadedAt(size));
                }
            } else if (cancelled) {
                if (!isDirectory) {
                    statusProperty().setValue(fileIsBeingUploaded(0, 0, ""));
                }
            } else if (failed && (outOfQuota || fileTooLarge)) {
                statusProperty().setValue(fileIsBeingUploaded(0, 0, ""));
            } else if (failed) {
                statusProperty().setValue(fileIsBeingUploaded(0, 0, ""));
            } else if (isDirectory) {
                statusProperty().set(directoryIsBeingUploaded());
            } else {
                String throughputText = alreadyTransferred < size ? FileUtils.readableFileSize(throughput) + "/s" : "";
                statusProperty().set(fileIsBeingUploaded(size, alreadyTransferred, throughputText));
            }
        } else if (type == Activity.Type.DELETE) {
            if (isFinished) {
                if (isDirectory) {
                    statusProperty().set(directoryIsDeleted());
                } else {
                    statusProperty().set(fileDeletedAt());
                }
            } else if (isDirectory) {
                statusProperty().set(directoryIsBeingDeleted());
            } else {
                statusProperty().set(fileIsBeingDeleted());
            }
        } else if (type == Activity.Type.RENAME) {
            if (isFinished) {
                if (isDirectory) {
                    statusProperty().set(directoryIsRenamed());
                } else {
                    statusProperty().set(fileRenamedAt());
                }
            } else if (isDirectory) {
                statusProperty().set(directoryIsBeingRenamed());
            } else {
                statusProperty().set(fileIsBeingRenamed());
            }
        } else {
            // Any other Activity.Type throws. This can also happen in the constructor, through
            // setAlreadyTransferred(0).
            throw new IllegalStateException("Unknown Type: " + type);
        }
    }

    /**
     * Each property getter creates its property on first use and then always returns the same
     * instance. Bindings made by a list cell therefore keep tracking later sets.
     */
    public SimpleObjectProperty<Node> iconProperty() {
        if (iconProperty == null) {
            iconProperty = new SimpleObjectProperty<>();
        }
        return iconProperty;
    }

    public StringProperty fileNameProperty() {
        if (fileNameProperty == null) {
            fileNameProperty = new SimpleStringProperty();
        }
        return fileNameProperty;
    }

    public StringProperty absolutePathProperty() {
        if (absolutePathProperty == null) {
            absolutePathProperty = new SimpleStringProperty();
        }
        return absolutePathProperty;
    }

    public StringProperty statusProperty() {
        if (statusProperty == null) {
            statusProperty = new SimpleStringProperty();
        }
        return statusProperty;
    }

    public StringProperty alreadyTransferredProperty() {
        if (alreadyTransferredProperty == null) {
            alreadyTransferredProperty = new SimpleStringProperty();
        }
        return alreadyTransferredProperty;
    }

    public DoubleProperty progressProperty() {
        if (progressProperty == null) {
            progressProperty = new SimpleDoubleProperty();
        }
        return progressProperty;
    }

    public BooleanProperty progressBarVisibleProperty() {
        if (progressBarVisibleProperty == null) {
            progressBarVisibleProperty = new SimpleBooleanProperty();
        }
        return progressBarVisibleProperty;
    }

    /**
     * Entries that are not yet finished are stamped with the start time; finished ones use the
     * finish time.
     */
    private String fileIsBeingDeleted() {
        return deletedAt(started);
    }

    private String directoryIsBeingDeleted() {
        return deletedAt(started);
    }

    private String fileDeletedAt() {
        return deletedAt(finished);
    }

    private String directoryIsDeleted() {
        return deletedAt(finished);
    }

    /**
     * The rename-in-progress text has no time placeholder filled in.
     */
    private String fileIsBeingRenamed() {
        return renaming();
    }

    private String directoryIsBeingRenamed() {
        return renaming();
    }

    private String fileRenamedAt() {
        return renamedAt(finished);
    }

    private String directoryIsRenamed() {
        return renamedAt(finished);
    }

    /**
     * Only MEDIAUPLOAD reads the state flags; SYNC and BACKUP return the same in-progress wording
     * in every state. The failure checks come first, then cancelled. Example: 200 of 200 bytes,
     * not cancelled, gives the finalizing text, while 50 of 200 gives the uploading text. Only
     * %size% is substituted.
     */
    private String fileIsBeingUploaded(long size, long alreadyTransferred, String throughputText) {
        String s;
        switch (featureType) {
            case SYNC:
                s = localizationService.getString("file_is_being_uploaded");
                break;
            case BACKUP:
                s = localizationService.getString("file_is_being_backed_up");
                break;
            case MEDIAUPLOAD:
                if (failed && this.outOfQuota) {
                    s = localizationService.getString("photo_uploader_upload_out_of_quota");
                } else if (failed && this.fileTooLarge) {
                    s = localizationService.getString("photo_uploader_file_too_large");
                } else if (failed) {
                    s = localizationService.getString("photo_uploader_upload_failed_text");
                } else if (!cancelled) {
                    if (alreadyTransferred == size) {
                        s = localizationService.getString("photo_uploader_finalizing_upload");
                    } else {
                        s = localizationService.getString("photo_uploader_file_is_being_uploaded");
                    }
                } else {
                    s = localizationService.getString("photo_uploader_upload_cancelled");
                }
                break;
            default:
                s = localizationService.getString("file_is_being_uploaded");
        }
        return s.replace("%size%", FileUtils.readableFileSize(size));

    }

    private String directoryIsBeingUploaded() {
        return localizationService.getString("directory_is_being_uploaded");
    }

    /**
     * The size argument is not used. Files and directories get the same uploaded-at text with the
     * finish time.
     */
    private String fileWithSizeWasUploadedAt(long size) {
        return uploadedAt(finished);
    }

    private String directoryWasUploadedAt() {
        return uploadedAt(finished);
    }

    private String fileIsBeingDownloaded(long size, long alreadyTransferred, String throughputText) {
        String s;
        switch (featureType) {
            case SYNC:
                s = localizationService.getString("file_is_being_downloaded");
                break;
            case BACKUP:
                s = localizationService.getString("file_is_being_restored");
                break;
            default:
                s = localizationService.getString("file_is_being_downloaded");
        }
        return s.replace("%size%", FileUtils.readableFileSize(size));
    }

    /**
     * BACKUP uses restore wording; SYNC and any other type use download wording.
     */
    private String directoryIsBeingLoaded() {
        switch (featureType) {
            case SYNC:
                return localizationService.getString("directory_is_being_downloaded");
            case BACKUP:
                return localizationService.getString("directory_is_being_restored");
            default:
                return localizationService.getString("directory_is_being_downloaded");
        }
    }

    private String fileWithSizeWasDownloadedAt(long size) {
        return downloadedAt(finished);
    }

    private String directoryWasDownloadedAt() {
        return downloadedAt(finished);
    }

    /**
     * BACKUP entries say archived instead of deleted. The given time is formatted by
     * localizationService and placed into %time%.
     */
    private String deletedAt(long time) {
        String s;
        switch (featureType) {
            case SYNC:
                s = localizationService.getString("deleted_at");
                break;
            case BACKUP:
                s = localizationService.getString("archived_at");
                break;
            default:
                s = localizationService.getString("deleted_at");
        }
        String dateAndTime = localizationService.formatDateTime(time);
        return s.replace("%time%", dateAndTime);
    }

    private String renamedAt(long time) {
        String s = localizationService.getString("renamed_at");
        String dateAndTime = localizationService.formatDateTime(time);
        return s.replace("%time%", dateAndTime);
    }

    private String renaming() {
        return localizationService.getString("renaming_at");
    }

    /**
     * MEDIAUPLOAD has its own finished text here, while downloadedAt and deletedAt treat it like
     * SYNC.
     */
    private String uploadedAt(long time) {
        String s;
        switch (featureType) {
            case SYNC:
                s = localizationService.getString("uploaded_at");
                break;
            case BACKUP:
                s = localizationService.getString("backed_up_at");
                break;
            case MEDIAUPLOAD:
                s = localizationService.getString("photo_uploader_uploaded_at");
                break;
            default:
                s = localizationService.getString("uploaded_at");
        }
        String dateAndTime = localizationService.formatDateTime(time);
        return s.replace("%time%", dateAndTime);
    }

    private String downloadedAt(long time) {
        String s;
        switch (featureType) {
            case SYNC:
                s = localizationService.getString("downloaded_at");
                break;
            case BACKUP:
                s = localizationService.getString("restored_at");
                break;
            default:
                s = localizationService.getString("downloaded_at");
        }
        String dateAndTime = localizationService.formatDateTime(time);
        return s.replace("%time%", dateAndTime);
    }
}
