/*
 * Describes each screen of the desktop client as a typed constant that pairs an FXML resource path
 * with its controller class, a flag saying whether the screen is shown, and an optional list of
 * setup actions. Several constants reuse one FXML file and differ only in that flag or in an
 * OPEN_TAB action naming a tab, so one view can be opened in different states. The type parameter
 * must implement ScreenController, whose init method takes the same flag and action list. All
 * fields are final, and BackupDirectoryController reads the path of BACKUP_DIRECTORY_PROBLEM from
 * here.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen;

import ch.dorvovex.mycloud.desktop.client.ui.screen.backupdirectory.BackupDirectoryController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.enjoy.EnjoyController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.existingfolder.ExistingFolderController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.exportincomplete.ExportIncompleteFilesController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.login.LoginController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.fileselector.FileSelectorController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photoalbum.PhotoAlbumController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photouploader.PhotoUploaderController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.restore.RestoreController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.restorefolder.RestoreFolderController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.ConfirmationController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.SettingsController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.syncdirectory.SyncDirectoryController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.syncdirectory.problem.ProblemController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.syncdirectory.warning.WarningController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.unsyncedfilesview.UnsyncedFilesController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.usbdetector.UsbDetectorController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.warningdelete.WarningDeleteController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.welcome.WelcomeController;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * T binds getControllerClass() to the concrete controller type, so code holding a
 * Screen<MainController> gets Class<MainController> back without a cast.
 */
public class Screen<T extends ScreenController> {

    /**
     * Screen does not override equals, so constants with the same path and controller, such as
     * MAIN_FOREGROUND and MAIN_BACKGROUND, are still distinct objects and compare unequal.
     */
    public static final Screen<WelcomeController> WELCOME = new Screen<>("/fxml/welcome/WelcomeView.fxml", WelcomeController.class, true);
    public static final Screen<LoginController> LOGIN = new Screen<>("/fxml/login/LoginView.fxml", LoginController.class, true);
    public static final Screen<MainController> MAIN_FOREGROUND = new Screen<>("/fxml/main/MainView.fxml", MainController.class, true);
    /**
     * Same view as MAIN_FOREGROUND plus one OPEN_TAB action whose detail, here "mediaUploadTab",
     * names the tab to select; the notes and settings variants follow the same pattern with their
     * own tab names.
     */
    public static final Screen<MainController> MAIN_FOREGROUND_WITH_MEDIAUPLOAD_TAB_SELECTED = new Screen<>("/fxml/main/MainView.fxml", MainController.class, true, Arrays.asList(new ScreenInitAction(ScreenInitActionType.OPEN_TAB, "mediaUploadTab")));
    public static final Screen<MainController> MAIN_FOREGROUND_WITH_NOTES_TAB_SELECTED = new Screen<>("/fxml/main/MainView.fxml", MainController.class, true, Arrays.asList(new ScreenInitAction(ScreenInitActionType.OPEN_TAB, "notesTab")));
    /**
     * Only constant built with show set to false, and it points at the same main view as the
     * foreground variants.
     */
    public static final Screen<MainController> MAIN_BACKGROUND = new Screen<>("/fxml/main/MainView.fxml", MainController.class, false);
    public static final Screen<SyncDirectoryController> SYNC_DIRECTORY = new Screen<>("/fxml/syncdirectory/SyncDirectoryView.fxml", SyncDirectoryController.class, true);
    public static final Screen<RestoreController> RESTORE = new Screen<>("/fxml/restore/RestoreView.fxml", RestoreController.class, true);
    public static final Screen<RestoreFolderController> RESTORE_FOLDER = new Screen<>("/fxml/restoreFolder/RestoreFolderView.fxml", RestoreFolderController.class, true);
    public static final Screen<WarningController> SYNC_DIRECTORY_WARNING = new Screen<>("/fxml/syncdirectory/warning/WarningView.fxml", WarningController.class, true);
    public static final Screen<ProblemController> SYNC_DIRECTORY_PROBLEM = new Screen<>("/fxml/syncdirectory/problem/ProblemView.fxml", ProblemController.class, true);
    public static final Screen<EnjoyController> ENJOY = new Screen<>("/fxml/enjoy/EnjoyView.fxml", EnjoyController.class, true);
    public static final Screen<SettingsController> SETTINGS = new Screen<>("/fxml/settings/SettingsView.fxml", SettingsController.class, true);
    public static final Screen<SettingsController> SETTINGS_WITH_BACKUP_TAB_SELECTED = new Screen<>("/fxml/settings/SettingsView.fxml", SettingsController.class, true, Arrays.asList(new ScreenInitAction(ScreenInitActionType.OPEN_TAB, "settingsBackupTab")));
    public static final Screen<ConfirmationController> CONFIRMATION = new Screen<>("/fxml/settings/ConfirmationView.fxml", ConfirmationController.class, true);
    public static final Screen<BackupDirectoryController> BACKUP_DIRECTORY_PROBLEM = new Screen<>("/fxml/backupdirectory/BackupDirectoryCheckView.fxml", BackupDirectoryController.class, true);
    public static final Screen<FileSelectorController> PHOTO_UPLOADER_FILE_SELECTOR = new Screen<>("/fxml/photouploader/FileSelectorView.fxml", FileSelectorController.class, true);
    public static final Screen<PhotoAlbumController> PHOTO_UPLOADER_ALBUM = new Screen<>("/fxml/photouploader/PhotoAlbumView.fxml", PhotoAlbumController.class, true);
    public static final Screen<PhotoUploaderController> PHOTO_UPLOADER = new Screen<>("/fxml/photouploader/PhotoUploaderView.fxml", PhotoUploaderController.class, true);
    public static final Screen<UnsyncedFilesController> UNSYNCEDFILESOVERVIEW = new Screen<>("/fxml/unsyncedfilesoverview/UnsyncedFilesOverview.fxml", UnsyncedFilesController.class, true);
    public static final Screen<ExistingFolderController> EXISTING_FOLDER = new Screen<>("/fxml/existingfolder/ExistingFolderView.fxml", ExistingFolderController.class, true);
    public static final Screen<SettingsController> SETTINGS_WITH_DATAEXPORT_TAB_SELECTED = new Screen<>("/fxml/settings/SettingsView.fxml", SettingsController.class, true, Arrays.asList(new ScreenInitAction(ScreenInitActionType.OPEN_TAB, "settingsExportTab")));
    public static final Screen<ExportIncompleteFilesController> EXPORT_INCOMPLETE_VIEW = new Screen<>("/fxml/exportincomplete/ExportIncomplete.fxml", ExportIncompleteFilesController.class, true);
    public static final Screen<UsbDetectorController> USB_DETECTOR = new Screen<>("/fxml/usbdetector/UsbDetectorView.fxml", UsbDetectorController.class, true);
    public static final Screen<WarningDeleteController> POPUP_DELETE_WARNING = new Screen<>("/fxml/warningDelete/PopupWarningDelete.fxml", WarningDeleteController.class, true);
    /**
     * Absolute classpath path starting at the root, as passed to Class.getResource by callers such
     * as BackupDirectoryController.
     */
    private final String fxmlPath;
    private final Class<T> controllerClass;
    private final boolean show;
    /**
     * Null for screens made with the three-argument constructor, so readers must check for null
     * before iterating; the constants build it with Arrays.asList, which gives a fixed-size list.
     */
    private final List<ScreenInitAction> screenInitActions;

    /**
     * Form for screens without setup actions; it delegates with null, not an empty list.
     */
    public Screen(String fxmlPath, Class<T> controllerClass, boolean show) {
        this(fxmlPath, controllerClass, show, null);
    }

    public Screen(String fxmlPath, Class<T> controllerClass, boolean show, List<ScreenInitAction> screenInitActions) {
        this.fxmlPath = fxmlPath;
        this.controllerClass = controllerClass;
        this.show = show;
        this.screenInitActions = screenInitActions;
    }

    public String getFxmlPath() {
        return fxmlPath;
    }

    public Class<T> getControllerClass() {
        return controllerClass;
    }

    public boolean isShow() {
        return show;
    }

    /**
     * Returns the stored list itself, so every caller of a constant sees the same instance; adding
     * to it throws UnsupportedOperationException because Arrays.asList lists are fixed-size.
     */
    public List<ScreenInitAction> getScreenInitActions() {
        return screenInitActions;
    }

    @Override
    public String toString() {
        // JSON_STYLE leaves out the class name, so the object passed as "Screen" never appears and
        // the first pair, "Screen" with an empty value, labels the output, e.g.
        // {"Screen":"","fxmlPath":"/fxml/login/LoginView.fxml",...}.
        return new ToStringBuilder("Screen", ToStringStyle.JSON_STYLE)
                .append("Screen", "")
                .append("fxmlPath", fxmlPath)
                .append("controllerClass", controllerClass)
                .append("show", show)
                .append("screenInitActions", screenInitActions)
                .toString();
    }
}
