/*
 * Drives the popup main window that sits by the system tray icon. It builds the JavaFX stage from
 * FXML once, places it near the last tray click, and keeps its tabs, status bars, activity and
 * notes lists and settings menu in step with the application. Spring event listeners take
 * transfer, conflict, engine, upload and unsynced-file events; list updates go to the FX thread
 * through javaFXPlatformUtil.runLater, and the stored engine and upload states drive the spinners.
 * User actions such as pause, resume, exit, logout and opening other screens or browser pages
 * become published requests, and a running data export asks for confirmation first. Quota usage
 * and storage alerts are fetched on daemon threads and applied on the FX thread, and two scheduled
 * jobs add notes for a newer installer version or a non-native JVM on ARM Windows; init must run
 * first because it builds the view that every @FXML field and mainStage depend on.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import ch.dorvovex.mycloud.desktop.client.api.IdentityMeResponse;
import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.backup.BackupSettingsChecker;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.dataexport.DataExportService;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.AlertStorageIsFullChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.AlertUnsyncedFileChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ChangedEventState;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.EngineStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MediaUploadStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MouseClickEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UnsyncedFilesNotesTabEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.WebSocketReaderStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.ConflictUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.MediaUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.MediaUploadTransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.RemoteFileUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.TransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.os.filemanager.FileManagerService;
import ch.dorvovex.mycloud.desktop.client.os.systemtray.SystemTrayIconService;
import ch.dorvovex.mycloud.desktop.client.photouploader.PhotoManager;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.RestResponse;
import ch.dorvovex.mycloud.desktop.client.quota.QuotaUsageV2DTO;
import ch.dorvovex.mycloud.desktop.client.quota.QuotaV2Service;
import ch.dorvovex.mycloud.desktop.client.quota.RequestQuotaV2Response;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserDetails;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OpenInBrowser;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitActionType;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity.ActivityBean;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity.ActivityListCellFactory;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity.FilesActivitiesList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.mediaupload.MediaUploadActivitiesList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.note.NoteBean;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.note.NoteCell;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.note.NoteListCellFactory;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.note.NotesList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.ConfirmationController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.CanvasUtils;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.MouseClickEventUtils;
import ch.dorvovex.mycloud.desktop.client.unsynced.UnsyncedFileFinder;
import ch.dorvovex.mycloud.desktop.client.util.DateUtils;
import ch.dorvovex.mycloud.desktop.client.util.IdeaUtils;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;
import ch.dorvovex.mycloud.desktop.client.util.OSArchitectureChecker;
import ch.dorvovex.mycloud.desktop.client.util.OSUtils;
import ch.dorvovex.mycloud.desktop.client.util.SystemInfo;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.launcher.Variables;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;

@Controller
@EnableScheduling
public class MainController implements ScreenController {
    private static final Logger LOG = LoggerFactory.getLogger(MainController.class);
    /**
     * Offset in pixels from the right edge of a screen's visual bounds to the stage's left edge.
     * It is also the minimum that getDistanceFromRightBorder returns, so the stage's left edge is
     * never closer than this to the right edge.
     */
    private static final int DEFAULT_X_DISTANCE_FROM_RIGHT_BORDER = 365;
    /**
     * Added to the click's distance from the right edge, which moves the stage a little to the
     * right of the click; getDistanceFromRightBorder traces values.
     */
    private static final int X_DISTANCE_FROM_RIGHT_INCREMENT = 65;

    private final ApplicationContext applicationContext;
    private final FileManagerService fileManagerService;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final SettingsProvider settingsProvider;
    private final SystemTrayIconService systemTrayIconService;
    private final LocalizationService localizationService;
    private final ActivityListCellFactory activityListCellFactory;
    private final NoteListCellFactory noteListCellFactory;
    private final Assets assets;
    private final CanvasUtils canvasUtils;
    private final RuntimeClientSettings runtimeClientSettings;
    private final FilesActivitiesList filesActivitiesList;
    private final MediaUploadActivitiesList mediaUploadActivitiesList;
    private final NotesList notesList;
    private final FilesStatusBarService filesStatusBarService;
    private final MediaUploadStatusBarService mediaUploadStatusBarService;
    private final NotesStatusBarService notesStatusBarService;
    private final PhotoManager photoManager;
    private final EditionChecker editionChecker;
    private final BackupSettingsChecker backupSettingsChecker;
    private final JavaFXPlatformUtil javaFXPlatformUtil;
    private final OpenInBrowser openInBrowser;
    private final QuotaV2Service quotaV2Service;
    /**
     * Consulted by pause, exit and askContinueActionWithExportRunning to find out whether an
     * export is running, and used by pause to stop it.
     */
    private DataExportService dataExportService;

    /**
     * Last successful quota response. The background tasks in getQuotaAsyncV2 and
     * checkStorageAlmostFull write it, and setQuotaV2 reads it on the FX thread.
     */
    private QuotaUsageV2DTO quotaUsageV2DTO;
    /**
     * Usage text from the last successful quota fetch. The next menu opening shows it at once
     * while a fresh fetch runs, and it stays empty until the first success.
     */
    private String quotaMenuSectionUsageText = "";

    @FXML
    public Label dorvovexLogoImageLabel;

    @FXML
    public Label menuFolderIcon;

    @FXML
    public Label menuFilesIcon;

    @FXML
    public Label menuSettingsIcon;

    @FXML
    public Label backUpIcon;

    @FXML
    public Label mediaUploadIcon;

    @FXML
    public Pane mainSettingPane;

    @FXML
    public Label quotaMenuFileTypePhotosCircle;

    @FXML
    public Label quotaMenuFileTypePhotosText;

    @FXML
    public Label quotaMenuOthersTypeText;

    @FXML
    public Label pauseMenuItem;

    @FXML
    public Label resumeMenuItem;

    @FXML
    public Label filesStatusBarIcon;

    @FXML
    public Label notesStatusBarIcon;

    @FXML
    public ImageView filesStatusBarSpinner;

    @FXML
    public Label filesStatusText;

    @FXML
    public Label filesStatusText2;

    @FXML
    public Label notesStatusText;

    @FXML
    public Label notesStatusText2;

    @FXML
    public Label notesLinkToUnsyncedFileView;

    @FXML
    public Label filesLinkToUnsyncedFileView;

    @FXML
    public Label mediaUploadStatusBarIcon;

    @FXML
    public Label mediaUploadCancelButton;

    @FXML
    public ImageView mediaUploadStatusBarSpinner;

    @FXML
    public Label mediaUploadStatusText;

    @FXML
    public Label mediaUploadStatusText2;

    @FXML
    public ScrollPane filesActivitiesListScrollPane;

    @FXML
    public ScrollPane mediaUploadActivitiesListScrollPane;

    @FXML
    public VBox noFileActivitiesVbox;

    @FXML
    public VBox noMediaUploadActivitiesVbox;

    @FXML
    public ListView<ActivityBean> filesActivitiesListView;

    @FXML
    public ListView<ActivityBean> mediaUploadActivitiesListView;

    @FXML
    public TabPane mainTabPane;

    @FXML
    public Tab notesTab;

    @FXML
    public Tab activitiesTab;

    @FXML
    public Tab mediaUploadTab;

    @FXML
    public ScrollPane notesListScrollPane;

    @FXML
    public VBox noNotesVbox;

    @FXML
    public ListView<NoteBean> notesListView;

    @FXML
    public Pane filesStatusBarActivities;

    @FXML
    public Pane notesStatusBarActivities;

    @FXML
    public Pane mediaUploadStatusBar;

    @FXML
    public Label quotaMenuSectionName;

    @FXML
    public Label quotaMenuSectionUsage;

    @FXML
    public HBox quotaMenuSectionGraphPhotos;

    @FXML
    public HBox quotaMenuSectionGraphFiles;

    @FXML
    public HBox quotaMenuSectionGraphOthers;

    @FXML
    public HBox quotaMenuSectionStorageFull;

    @FXML
    public Pane alertStatusBar;

    @FXML
    public Label alertStatusBarText;

    @FXML
    public Label alertStatusBarIcon;

    @FXML
    public Label alertStatusBarIconClose;

    @FXML
    public Label alertStatusBarLinkTo;

    @FXML
    public ImageView filesEmptyListImage2;

    /**
     * Field-injected by Spring, unlike the constructor dependencies; it shows the modal
     * confirmation dialogs for media upload cancel, the upload-busy notice and the export
     * questions.
     */
    @Autowired
    private ConfirmationController confirmationController;

    /**
     * Pause and resume menu flags; pausedClient and onEngineStateChangedEvent set them together.
     */
    private final SimpleBooleanProperty pauseMenuItemVisibleProperty;
    private final SimpleBooleanProperty pauseMenuItemDisabledProperty;
    private final SimpleBooleanProperty resumeMenuItemDisabledProperty;
    /**
     * Widths of the three quota bar segments. initViewJustOnce binds them to the HBoxes' prefWidth
     * and setQuotaV2 sets them, so writing a value resizes its bar.
     */
    private final SimpleDoubleProperty quotaMenuSectionGraphPhotosProperty;
    private final SimpleDoubleProperty quotaMenuSectionGraphFilesProperty;
    private final SimpleDoubleProperty quotaMenuSectionGraphOthersProperty;


    /**
     * Null until initViewJustOnce has finished; getMainStageIsShowing checks for that.
     */
    private Stage mainStage;
    /**
     * init sets this after the first build. initViewJustOnce and both scheduled jobs read it, so
     * the view is built once and the jobs do nothing before the window exists.
     */
    public boolean alreadyInitialized;
    private SpinnerAnimation filesSpinnerAnimation;
    private SpinnerAnimation mediaUploadSpinnerAnimation;
    /**
     * True while a modal dialog from this controller is open. The focus listener in
     * initViewJustOnce then does not auto-hide the main window when focus moves to the dialog.
     */
    private boolean childWindowOpen;

    /**
     * Last states from the engine and media upload events. The focus listener reads them to
     * restart spinners and pick a tab when the window gains focus.
     */
    private ChangedEventState mediaUploaderState;
    private ChangedEventState fileUploaderState;

    /**
     * Last known tray click. It is reused for placing this window and passed on to other screens
     * when a request carries no click of its own.
     */
    private MouseClickEvent previousMouseClickInMultiScreen = null;
    /**
     * While true, the tab listener in init shows the alert status bar instead of the selected
     * tab's own bar.
     */
    public boolean isOnActiveStatusBarAlertStorageAlmostFull = false;

    private final UnsyncedFileFinder unsyncedFileFinder;
    /**
     * Whether the unsynced-files alert is on; onUnsyncedFileStatusEvent ignores events that repeat
     * this value.
     */
    private Boolean unsyncedFilesExists = false;
    private final RemoteKnownState remoteKnownState;
    /**
     * Static and only ever switched from false to true, so once the feature has been seen,
     * checkForInstallUpdate stops querying the editions for it.
     */
    private static boolean isFeatureNewUpdateFlowEnabled = false;

    @Autowired
    public MainController(ApplicationContext applicationContext,
                          FileManagerService fileManagerService,
                          ApplicationEventPublisher applicationEventPublisher,
                          SettingsProvider settingsProvider,
                          SystemTrayIconService systemTrayIconService,
                          LocalizationService localizationService,
                          ActivityListCellFactory activityListCellFactory,
                          NoteListCellFactory noteListCellFactory,
                          Assets assets,
                          CanvasUtils canvasUtils,
                          RuntimeClientSettings runtimeClientSettings,
                          FilesActivitiesList filesActivitiesList,
                          MediaUploadActivitiesList mediaUploadActivitiesList,
                          NotesList notesList,
                          FilesStatusBarService filesStatusBarService,
                          MediaUploadStatusBarService mediaUploadStatusBarService,
                          NotesStatusBarService notesStatusBarService,
                          PhotoManager photoManager,
                          EditionChecker editionChecker,
                          BackupSettingsChecker backupSettingsChecker,
                          JavaFXPlatformUtil javaFXPlatformUtil,
                          OpenInBrowser openInBrowser,
                          QuotaV2Service quotaV2Service,
                          UnsyncedFileFinder unsyncedFileFinder,
                          RemoteKnownState remoteKnownState,
                          DataExportService dataExportService) {
        this.applicationContext = applicationContext;
        this.fileManagerService = fileManagerService;
        this.applicationEventPublisher = applicationEventPublisher;
        this.settingsProvider = settingsProvider;
        this.systemTrayIconService = systemTrayIconService;
        this.localizationService = localizationService;
        this.activityListCellFactory = activityListCellFactory;
        this.noteListCellFactory = noteListCellFactory;
        this.assets = assets;
        this.canvasUtils = canvasUtils;
        this.runtimeClientSettings = runtimeClientSettings;
        this.filesActivitiesList = filesActivitiesList;
        this.mediaUploadActivitiesList = mediaUploadActivitiesList;
        this.notesList = notesList;
        this.filesStatusBarService = filesStatusBarService;
        this.mediaUploadStatusBarService = mediaUploadStatusBarService;
        this.notesStatusBarService = notesStatusBarService;
        this.photoManager = photoManager;
        this.editionChecker = editionChecker;
        this.backupSettingsChecker = backupSettingsChecker;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
        this.openInBrowser = openInBrowser;
        this.quotaV2Service = quotaV2Service;
        this.unsyncedFileFinder = unsyncedFileFinder;
        this.remoteKnownState = remoteKnownState;
        this.dataExportService = dataExportService;
        // Defaults match the not-paused state: the pause item is visible and both items are
        // enabled. The quota bars start at zero width until setQuotaV2 runs.
        pauseMenuItemVisibleProperty = new SimpleBooleanProperty(true);
        pauseMenuItemDisabledProperty = new SimpleBooleanProperty(false);
        resumeMenuItemDisabledProperty = new SimpleBooleanProperty(false);

        quotaMenuSectionGraphPhotosProperty = new SimpleDoubleProperty(0);
        quotaMenuSectionGraphFilesProperty = new SimpleDoubleProperty(0);
        quotaMenuSectionGraphOthersProperty = new SimpleDoubleProperty(0);


    }

    /**
     * Runs each time the main screen is requested. It builds or moves the stage, creates the tray
     * icon, records a version change, fits the tabs to the edition, optionally shows the window,
     * reapplies a stored pause, adds the tab listener, runs the extra init actions and then
     * refreshes the storage and unsynced-file alerts.
     */
    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        String fxmlPath = Screen.MAIN_FOREGROUND.getFxmlPath();
        LOG.info("Change screen: {}, show: {}", fxmlPath, show);
        // In headless mode no stage or FXML fields exist, so every later step would fail.
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return;
        }
        // Must come first: it loads the FXML that fills every @FXML field used below and creates
        // mainStage, which the tray icon needs.
        this.initViewJustOnce(data);
        systemTrayIconService.createSystemTrayIcon(this.mainStage);
        checkVersion();
        if (editionChecker.isMediaUploadEnabled()) {
            mediaUploadIcon.setVisible(true);
            mediaUploadIcon.setManaged(true);
            // Replaces the first style class, so mainTabPane must already have at least one; the
            // three-tab or two-tab style matches the number of tabs that remain.
            mainTabPane.getStyleClass().set(0, "main-tab-pane-3");
        } else {
            // With media upload off, the tab is removed from the pane and the icon is made
            // unmanaged so it takes no layout space.
            mainTabPane.getTabs().remove(mediaUploadTab);
            mediaUploadIcon.setVisible(false);
            mediaUploadIcon.setManaged(false);
            mainTabPane.getStyleClass().set(0, "main-tab-pane-2");
        }
        // Only switches the icon on; with backup off, the icon keeps whatever visibility it
        // already has.
        if (editionChecker.isBackupEnabled()) {
            backUpIcon.setVisible(true);
            backUpIcon.setManaged(true);
        }
        if (show) {
            // Showing is queued on the FX thread; bringFocusToAppOnMac then runs its macOS
            // activation step after the stage is up.
            javaFXPlatformUtil.runLater(() -> {
                mainStage.show();
                mainStage.toFront();
                bringFocusToAppOnMac();

            });
        }
        // A pause stored in an earlier session is reapplied to the UI only; persistPause is false
        // because the setting already says paused.
        boolean isPausedInSettingsFile = settingsProvider.get()
                .isStatusPaused();
        if (isPausedInSettingsFile) {
            pausedClient(false);
        }

        // Switches which status bar sits under the tabs when the selected tab changes. While the
        // storage alert is active, the id is overridden, so every tab switch keeps the alert bar:
        // going from notesTab to activitiesTab hides all three bars instead of showing the files
        // bar.
        mainTabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
                    String idNewPane = newTab.getId();
                    if (isOnActiveStatusBarAlertStorageAlmostFull){
                        LOG.info("User in isOnActiveStatusBarAlertStorageAlmostFull - Alert on in the panel");
                        idNewPane = "alertStatusBar";
                    }
                    // Tab ids come from the FXML; an id that matches no case leaves the bars as
                    // they were.
                    switch (idNewPane) {
                        case "alertStatusBar":
                            filesStatusBarActivities.setVisible(false);
                            filesStatusBarActivities.setManaged(false);
                            mediaUploadStatusBar.setVisible(false);
                            mediaUploadStatusBar.setManaged(false);
                            notesStatusBarActivities.setVisible(false);
                            notesStatusBarActivities.setManaged(false);
                            alertStatusBar.setVisible(true);
                            mainTabPane.setPrefHeight(MainConstants.MAIN_TABPANEL_PREFHEIGHT);
                            break;
                        case "activitiesTab":
                            filesStatusBarActivities.setVisible(true);
                            filesStatusBarActivities.setManaged(true);
                            mediaUploadStatusBar.setVisible(false);
                            mediaUploadStatusBar.setManaged(false);
                            notesStatusBarActivities.setVisible(false);
                            notesStatusBarActivities.setManaged(false);
                            mainTabPane.setPrefHeight(MainConstants.MAIN_TABPANEL_PREFHEIGHT);
                            break;
                        case "mediaUploadTab":
                            filesStatusBarActivities.setVisible(false);
                            filesStatusBarActivities.setManaged(false);
                            mediaUploadStatusBar.setVisible(true);
                            mediaUploadStatusBar.setManaged(true);
                            notesStatusBarActivities.setVisible(false);
                            notesStatusBarActivities.setManaged(false);
                            mainTabPane.setPrefHeight(MainConstants.MAIN_TABPANEL_PREFHEIGHT);
                            break;
                        case "notesTab":
                            filesStatusBarActivities.setVisible(false);
                            filesStatusBarActivities.setManaged(false);
                            mediaUploadStatusBar.setVisible(false);
                            mediaUploadStatusBar.setManaged(false);
                            notesStatusBarActivities.setVisible(true);
                            notesStatusBarActivities.setManaged(true);
                            mainTabPane.setPrefHeight(MainConstants.MAIN_TABPANEL_PREFHEIGHT);
                    }


                }
        );


        // The actions run after the listener is attached, so an OPEN_TAB action also switches the
        // status bar.
        if (additionalInitAction != null) {
            additionalInitAction.forEach(this::executeAdditionalInitAction);
        }
        alreadyInitialized = true;
        // Runs after alreadyInitialized is set. It fetches the quota on a background thread and
        // may show the alert bar.
        checkStorageAlmostFull();

        // Clears a leftover unsynced-files alert when the finder no longer sees any such files;
        // the finder is checked for null before it is used.
        if (unsyncedFilesExists && unsyncedFileFinder != null && !unsyncedFileFinder.doUnsyncedFilesStillExist()) {
            removeUnsyncedFilesAlert();
        }

    }

    /**
     * Only OPEN_TAB is handled; other action types are ignored, and so are unknown tab ids.
     */
    private void executeAdditionalInitAction(ScreenInitAction initAction) {
        if (initAction.getInitActionType() == ScreenInitActionType.OPEN_TAB) {
            Optional<Tab> tab = fromTabIdToTabObject(initAction.getActionDetail());
            tab.ifPresent(this::selectTab);
        }
    }

    private void selectTab(Tab t) {
        mainTabPane.getSelectionModel().select(t);
    }

    /**
     * Maps the FXML tab ids to the injected Tab fields. An unknown id gives an empty Optional, so
     * callers can use ifPresent.
     */
    private Optional<Tab> fromTabIdToTabObject(String tabId) {
        switch (tabId) {
            case "activitiesTab":
                return Optional.ofNullable(activitiesTab);
            case "mediaUploadTab":
                return Optional.ofNullable(mediaUploadTab);
            case "notesTab":
                return Optional.ofNullable(notesTab);
            default:
                return Optional.empty();
        }

    }

    /**
     * Puts the UI into the paused state: it clears the pause-item flag and gives the files status
     * icon a resume tooltip and a click handler that resumes. With persistPause true, the pause is
     * also written to the settings, as happens when an engine event asks for it.
     */
    private void pausedClient(boolean persistPause) {
        pauseMenuItemVisibleProperty.set(false);
        pauseMenuItemDisabledProperty.set(false);
        resumeMenuItemDisabledProperty.set(false);
        if (persistPause) {
            settingsProvider.update(settings -> settings.setStatusPaused(true));
        }
        String resumeToolTip = localizationService.getString("menu_resume");
        Tooltip resumeTooltip = new Tooltip();
        resumeTooltip.setText(resumeToolTip);
        resumeTooltip.setShowDelay(null);
        filesStatusBarIcon.setTooltip(resumeTooltip);
        // The handler stays until onEngineStateChangedEvent sees a running state or
        // onWebSocketReaderStateChangedEvent sees no internet; both replace it with an empty
        // handler.
        filesStatusBarIcon.setOnMouseClicked((event) -> {
            LOG.info("Resumed sync");
            resume();
            applicationEventPublisher.publishUserClickEvent("general/files", "sync_resumed");
        });
    }

    /**
     * These listeners may be called from threads other than the FX thread. Updates to the lists
     * behind the ListViews are therefore queued with runLater, and synchronized makes the
     * listeners on this bean run one at a time.
     */
    @EventListener(TransferUIEvent.class)
    public synchronized void onTransferUIEventAbstract(TransferUIEvent transferUIEvent) {
        javaFXPlatformUtil.runLater(() -> filesActivitiesList.onTransferUIEventAbstract(transferUIEvent));

    }

    @EventListener(MediaUploadTransferUIEvent.class)
    public synchronized void onMediaUploadTransferUIEventAbstract(MediaUploadTransferUIEvent transferUIEvent) {
        javaFXPlatformUtil.runLater(() -> mediaUploadActivitiesList.onMediaUploadTransferUIEventAbstract(transferUIEvent));
        // An out-of-quota event clears childWindowOpen, so focus loss hides the main window again.
        if (transferUIEvent.getEventType() == MediaUploadTransferUIEvent.EventType.MEDIA_UPLOAD_OUT_OF_QUOTA) {
            childWindowOpen = false;
        }
    }

    @EventListener(RemoteFileUIEvent.class)
    public synchronized void onRemoteFileUIEvent(RemoteFileUIEvent remoteFileUIEvent) {
        javaFXPlatformUtil.runLater(() -> filesActivitiesList.onRemoteFileUIEvent(remoteFileUIEvent));
    }

    @EventListener(ConflictUIEvent.class)
    public synchronized void onConflictUI(ConflictUIEvent conflictUIEvent) {
        javaFXPlatformUtil.runLater(() -> notesList.onConflictHappenedOrIgnoredFileFound(conflictUIEvent));
    }

    @EventListener(MediaUIEvent.class)
    public synchronized void onMediaEvent(MediaUIEvent mediaUIEvent) {
        javaFXPlatformUtil.runLater(() -> notesList.onMediaEvent(mediaUIEvent));
    }

    @EventListener(WebSocketReaderStateChangedEvent.class)
    public synchronized void onWebSocketReaderStateChangedEvent(WebSocketReaderStateChangedEvent webSocketReaderStateChangedEvent) {
        if (javaFXPlatformUtil.isHeadless()) {
            return;
        }

        // Only DISCONNECTED_NO_INTERNET matters here: it removes the resume tooltip and click
        // while offline, and other states leave the icon unchanged.
        boolean isOffline = webSocketReaderStateChangedEvent.getState() == WebSocketReaderStateChangedEvent.State.DISCONNECTED_NO_INTERNET;
        if (isOffline) {
            filesStatusBarIcon.setTooltip(null);
            filesStatusBarIcon.setOnMouseClicked((event) -> {});
        }
    }

    /**
     * Follows the sync engine. PAUSED goes through pausedClient, while IDLE or BUSY restores the
     * running look and clears the stored pause. The files spinner plays for INITIALIZING or BUSY
     * and stops for any other state, so INITIALIZING starts the spinner but changes neither the
     * menu state nor the settings.
     */
    @EventListener(EngineStateChangedEvent.class)
    public synchronized void onEngineStateChangedEvent(EngineStateChangedEvent engineStateChangedEvent) {
        if (javaFXPlatformUtil.isHeadless()) {
            return;
        }

        fileUploaderState = engineStateChangedEvent.getState();

        boolean isPaused = fileUploaderState == ChangedEventState.PAUSED;
        boolean isRunning = (fileUploaderState == ChangedEventState.IDLE || fileUploaderState == ChangedEventState.BUSY);
        if (isPaused) {
            pausedClient(engineStateChangedEvent.isPersistPaused());
        } else if (isRunning) {
            pauseMenuItemVisibleProperty.set(true);
            pauseMenuItemDisabledProperty.set(false);
            resumeMenuItemDisabledProperty.set(false);
            // Running clears the stored pause, so after a restart init comes up unpaused.
            settingsProvider.update(settings -> settings.setStatusPaused(false));
            LOG.debug("set Paused to false");
            filesStatusBarIcon.setTooltip(null);
            filesStatusBarIcon.setOnMouseClicked((event) -> {});
        }
        boolean startSpinner = (fileUploaderState == ChangedEventState.INITIALIZING || fileUploaderState == ChangedEventState.BUSY);
        if (startSpinner) {
            // The null checks cover events that arrive before initViewJustOnce has created the
            // animations.
            if (filesSpinnerAnimation != null) {
                filesSpinnerAnimation.play();
            }
        } else {
            if (filesSpinnerAnimation != null) {
                filesSpinnerAnimation.stop();
            }
        }
    }

    /**
     * Only BUSY plays the media spinner here; INITIALIZING does not, unlike in the files handler.
     * IDLE or BUSY clears the icon's tooltip and click handler.
     */
    @EventListener(MediaUploadStateChangedEvent.class)
    public synchronized void onMediaUploadStateChangedEvent(MediaUploadStateChangedEvent mediaUploadStateChangedEvent) {
        if (javaFXPlatformUtil.isHeadless()) {
            return;
        }
        mediaUploaderState = mediaUploadStateChangedEvent.getState();
        boolean isRunning = (mediaUploaderState == ChangedEventState.IDLE || mediaUploaderState == ChangedEventState.BUSY);
        if (isRunning) {
            mediaUploadStatusBarIcon.setTooltip(null);
            mediaUploadStatusBarIcon.setOnMouseClicked((event) -> {});
        }
        boolean startSpinner = mediaUploaderState == ChangedEventState.BUSY;
        if (startSpinner) {
            if (mediaUploadSpinnerAnimation != null) {
                mediaUploadSpinnerAnimation.play();
            }
        } else {
            if (mediaUploadSpinnerAnimation != null) {
                mediaUploadSpinnerAnimation.stop();
            }
        }
    }

    /**
     * Refreshes the usage line and bars in the settings menu. The label is bound to the task's
     * message. The task first posts the cached text so the label is not blank during the request;
     * then, on HTTP 200, it stores the response, builds the new text on the FX thread and decides
     * the storage warning styling. Any other status changes nothing, and the label keeps the
     * cached text. The binding is removed when the task succeeds or fails, so the label can be set
     * normally again.
     */
    private void getQuotaAsyncV2() {

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {

                if (!quotaMenuSectionUsageText.equals(""))
                    updateMessage(quotaMenuSectionUsageText);

                RestResponse<RequestQuotaV2Response> usage = quotaV2Service.getUsageV2();
                if (usage.statusCode == 200) {
                    quotaUsageV2DTO = usage.response.getQuotaUsageV2DTO();
                    // setQuotaV2 touches scene nodes and bound properties, so it runs on the FX
                    // thread; its result also becomes the new cached text.
                    javaFXPlatformUtil.runLater(() -> {
                        quotaMenuSectionUsageText = setQuotaV2();
                        updateMessage(quotaMenuSectionUsageText);
                    });

                    // The warning needs the upselling feature and a usage percentage above
                    // QUOTA_PERCENTAGE_IS_ALMOST_FULL, but a full storage turns it on even without
                    // the feature. updateCssSettingsQuotaStorageSection queues its node changes
                    // with runLater, so this worker thread never changes nodes itself.
                    boolean showAlertStorageAlmostFull = isFeatureUpsellingEnabled() && (quotaUsageV2DTO.getUsagePercentage() > MainConstants.QUOTA_PERCENTAGE_IS_ALMOST_FULL);
                    boolean storageIsFull = quotaUsageV2DTO.isStorageFull();
                    if(storageIsFull)
                        showAlertStorageAlmostFull=true;

                    updateCssSettingsQuotaStorageSection(showAlertStorageAlmostFull, storageIsFull);

                }
                return null;
            }
        };
        task.setOnSucceeded(event -> {
            quotaMenuSectionUsage.textProperty().unbind();
        });
        task.setOnFailed(event -> {
            quotaMenuSectionUsage.textProperty().unbind();
        });

        // Bound before the thread starts so that the first updateMessage reaches the label.
        quotaMenuSectionUsage.textProperty().bind(task.messageProperty());

        // A daemon thread, so a slow request does not keep the JVM running at exit.
        Thread thread = new Thread(task, "QuotaCheckerThread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Builds the text "used / limit" followed by the localized label, and sets the bar widths from
     * the stored quotaUsageV2DTO. Negative byte counts are clamped to zero; storageLimit is not.
     * Each bar is its share of storageLimit times QUOTA_BAR_WIDTH, cut to an int: with a 100 GB
     * limit and 25 GB of files, the files bar is a quarter of QUOTA_BAR_WIDTH. The others bar
     * combines backup and safe. Without an edition list or a primary edition, nothing changes and
     * an empty string is returned, which becomes the label text.
     */
    private String setQuotaV2() {
        String storage_usage_text_used = localizationService.getString("storage_usage_text_used");
        String quotaMenuSectionUsageText = "";

        long totalBytes = quotaUsageV2DTO.getTotalBytes();
        totalBytes = totalBytes<0?0L: totalBytes;
        String sTotalBytes = formatSize(totalBytes);

        long storageLimit = quotaUsageV2DTO.getStorageLimit();
        String sStorageLimit = formatSize(storageLimit);

        long storagePhotos = quotaUsageV2DTO.getQuotaUsageV2PhotosDTO().getTotalBytes();
        storagePhotos = storagePhotos<0?0L: storagePhotos;
        String sStorageTypePhotos = formatSize(storagePhotos);

        long storageFiles = quotaUsageV2DTO.getQuotaUsageV2DriveDTO().getTotalBytes();
        storageFiles = storageFiles<0?0L: storageFiles;
        String sStorageTypeFiles = formatSize(storageFiles);


        long backupFiles = quotaUsageV2DTO.getQuotaUsageV2BackupDTO().getTotalBytes();
        backupFiles = backupFiles<0?0L: backupFiles;
        String sStorageTypeBackup = formatSize(storageFiles + backupFiles);

        long safeFiles = quotaUsageV2DTO.getQuotaUsageV2SafeDTO().getTotalBytes();
        safeFiles = safeFiles<0?0L: safeFiles;


        Optional<List<IdentityMeResponse.Edition>> editionList = editionChecker.getEditionList();

        if (editionList.isPresent()) {
            List<IdentityMeResponse.Edition> editions = editionList.get();
            Optional<IdentityMeResponse.Edition> primary = editions.stream().filter(edition -> edition.getType().equals("primary")).findFirst();

            if (primary.isPresent()) {
                double standardPerc;
                int standardBarLenght;
                // With unlimited photos, photos neither count toward the shown total nor get a
                // bar. With 10 GB of files, 2 GB of backup, 1 GB of safe and 50 GB of photos, the
                // total covers the 13 GB rather than 63 GB.
                if(primary.get().getUnlimitedPhotos()) {
                    //use as main quota and do not record for photos quota
                    quotaMenuFileTypePhotosCircle.setVisible(false);
                    quotaMenuFileTypePhotosCircle.setManaged(false);
                    quotaMenuFileTypePhotosText.setVisible(false);
                    quotaMenuFileTypePhotosText.setManaged(false);

                    quotaMenuSectionGraphPhotosProperty.setValue(0);
                    totalBytes = storageFiles + backupFiles + safeFiles;
                    sTotalBytes = formatSize(totalBytes);
                }
                else {
                    quotaMenuFileTypePhotosCircle.setVisible(true);
                    quotaMenuFileTypePhotosCircle.setManaged(true);
                    quotaMenuFileTypePhotosText.setVisible(true);
                    quotaMenuFileTypePhotosText.setManaged(true);

                    standardPerc = (double)(storagePhotos) / (double) (storageLimit);
                    standardBarLenght = (int) (standardPerc * MainConstants.QUOTA_BAR_WIDTH);
                    quotaMenuSectionGraphPhotosProperty.setValue(standardBarLenght);
                }

                standardPerc = (double)(storageFiles) / (double) (storageLimit);
                standardBarLenght = (int) (standardPerc * MainConstants.QUOTA_BAR_WIDTH);
                quotaMenuSectionGraphFilesProperty.setValue(standardBarLenght);

                standardPerc = (double)(backupFiles + safeFiles) / (double) (storageLimit);
                standardBarLenght = (int) (standardPerc * MainConstants.QUOTA_BAR_WIDTH);
                quotaMenuSectionGraphOthersProperty.setValue(standardBarLenght);

                quotaMenuSectionUsageText = sTotalBytes + " / " + sStorageLimit + " " + storage_usage_text_used;
            }
            else{
                LOG.error("No editionList available for quotaview in menu");
            }
        }

        return quotaMenuSectionUsageText;
    }



    /**
     * Click handler for the menu overlay. Only a click whose target is the overlay pane itself,
     * with id mainSettingPane, closes the menu; clicks on its child nodes have other ids or none
     * and are ignored.
     */
    public void menuOutsideClick(Event event) {
        Node clickedNode = (Node) event.getTarget();
        String id = clickedNode.getId();

        if (id != null && id.equals("mainSettingPane")) {
            showSettingsMenu();
        }
    }

    /**
     * Toggles the settings menu. Closing only swaps the icon and hides the pane. Opening also logs
     * the click, fills in the user's name when details exist, starts a quota refresh and shows
     * either pause or resume according to the stored pause flag.
     */
    public void showSettingsMenu() {
        if (mainSettingPane.isVisible()) {
            canvasUtils.setGraphic("fxml/main/menu-hamburger.png", menuSettingsIcon);
            mainSettingPane.setVisible(false);
            return;
        }
        //On Show:
        canvasUtils.setGraphic("fxml/main/menu-hamburger-close.png", menuSettingsIcon);
        mainSettingPane.setVisible(true);
        applicationEventPublisher.publishUserClickEvent("general/topmenu", "settingspane_opened");
        UserDetails userDetails = settingsProvider.get().getUserDetails();
        if(userDetails!=null) {
            String firstName = userDetails.getFirstName();
            String lastName = userDetails.getLastName();
            String fullName = firstName + " " + lastName;
            quotaMenuSectionName.setText(fullName);
        }
        getQuotaAsyncV2();

        if(settingsProvider.get().isStatusPaused()) {
            pauseMenuItem.setVisible(false);
            pauseMenuItem.setManaged(false);
            resumeMenuItem.setVisible(true);
            resumeMenuItem.setManaged(true);
        }else{
            pauseMenuItem.setVisible(true);
            pauseMenuItem.setManaged(true);
            resumeMenuItem.setVisible(false);
            resumeMenuItem.setManaged(false);
        }
    }



    /**
     * Formats a byte count for the quota line. The thresholds are decimal (1000, 1e6, 1e9, 1e12)
     * while the divisors are powers of 1024, with one decimal place. For example, 1,500,000,000
     * passes the 1e9 test and gives 1.5e9 / 1024³ ≈ 1.397, shown as "1.4" with the GB key. The MB
     * and KB branches divide as longs before formatting, so 1,500,000 gives 1,500,000 / 1,048,576
     * = 1 and shows "1". Below 1000, the raw count is printed with a fixed B suffix.
     */
    private String formatSize(Long size) {
        if (size == null) {
            return "";
        }
        if (size >= 1000000000000L) {
            return new DecimalFormat("#.#").format(size / (1024 * 1024 * 1024 * 1024D)) + " " + localizationService.getString("storage_usage_text_tb");
        }
        if (size >= 1000000000) {
            return new DecimalFormat("#.#").format(size / (1024 * 1024 * 1024D)) + " " + localizationService.getString("storage_usage_text_gb");
        }

        if (size >= 1000000) {
            return new DecimalFormat("#.#").format(size / (1024 * 1024)) + " " + localizationService.getString("storage_usage_text_mb");
        }

        if (size >= 1000) {

            return new DecimalFormat("#.#").format(size / (1024)) + " " + localizationService.getString("storage_usage_text_kb");
        }

        return size + "  B";
    }



    /**
     * Pauses sync at the user's request. If an export is running, the user must confirm first, and
     * declining leaves everything as it is. Otherwise the menu switches to resume and the pause
     * request is published on its own daemon thread, so the caller does not wait for it. An export
     * that is still running is then paused and stopped as well.
     */
    public synchronized void pause() {
        if(dataExportService.isEngineRunning()) {
            boolean confirmActionPause = continueWithPauseActionWithExportRunning();
            if(!confirmActionPause) {
                LOG.info("pause request ignored for export in progress");

                return;
            }
        }

        pauseMenuItem.setVisible(false);
        pauseMenuItem.setManaged(false);
        resumeMenuItem.setVisible(true);
        resumeMenuItem.setManaged(true);

        Thread workerThread = new Thread(() -> {
            applicationEventPublisher.publishUserPauseRequest();
        });
        workerThread.setName("PauseClientThread");
        workerThread.setDaemon(true);
        workerThread.start();
        applicationEventPublisher.publishUserClickEvent("general/settingspane", "sync_paused");

        // Checked again after the dialog. It is reached either after confirmation or with no
        // export running, in which case nothing happens here.
        if(dataExportService.isEngineRunning()) {
            dataExportService.pauseAndStopEngine();
        }
    }

    public void resumeFromSettingsPane() {
        resume();
        applicationEventPublisher.publishUserClickEvent("general/settingspane", "sync_resumed");
    }

    /**
     * Resumes sync. When the credential manager is in use and no bearer token is stored, logout
     * runs instead. Otherwise the menu flips back to pause and the resume request is published on
     * a daemon thread.
     */
    public synchronized void resume() {
        if (settingsProvider.get().isUseCredentialManager()) {
            if (StringUtils.isEmpty(settingsProvider.get().getBearerToken())) {
                LOG.info("maincontroller resume - missing BearerToken - call logout - isUseCredentialManager: {}", settingsProvider.get().isUseCredentialManager());
                logout();
                return;
            }
        }

        pauseMenuItem.setVisible(true);
        pauseMenuItem.setManaged(true);
        resumeMenuItem.setVisible(false);
        resumeMenuItem.setManaged(false);
        Thread workerThread = new Thread(() -> {
            applicationEventPublisher.publishUserResumeRequest();
        });
        workerThread.setName("ResumeClientThread");
        workerThread.setDaemon(true);
        workerThread.start();
    }

    /**
     * Starts the background backup checks, hides the main window and requests the settings screen,
     * passing the cached tray click as that screen's data.
     */
    public void openSettings() {
        this.editionChecker.checkBackupFeatureInTheBackground();
        this.backupSettingsChecker.checkNewBackupSettingsNowInTheBackground();
        this.menuSettingsIcon.getScene().getWindow().hide();
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.SETTINGS, MouseClickEventUtils.getDataAsMap(this.previousMouseClickInMultiScreen));
        applicationEventPublisher.publishUserClickEvent("general/settingspane", "settings_opened");
    }

    public void openUnSyncedFilesOverview() {
        this.menuSettingsIcon.getScene().getWindow().hide();
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.UNSYNCEDFILESOVERVIEW);
    }

    /**
     * Paths.get needs a non-null string, so the sync directory must be set in the settings before
     * this action runs.
     */
    public void openSyncDirectory() {
        final Settings settings = settingsProvider.get();
        final String syncDirectoryString = settings.getSyncDirectory();
        final Path syncDirectory = Paths.get(syncDirectoryString);

        fileManagerService.open(syncDirectory);
        applicationEventPublisher.publishUserClickEvent("general/topmenu", "mycloud_folder_opened");

    }

    public void openBrowserMainController() {
        openInBrowser.openBrowser();
        applicationEventPublisher.publishUserClickEvent("general/topmenu", "webclient_opened");
    }

    public void openSupportHelpMainController() {
        openInBrowser.openSupportHelp(null);
        applicationEventPublisher.publishUserClickEvent("general/settingspane", "help_opened");
    }

    public void openSubscriptionMainControllerFromBadge() {
        openInBrowser.openSubscriptionPage();
        applicationEventPublisher.publishUserClickEvent("general/settingspane", "subscription_page_opened_from_badge");
    }

    public void openSubscriptionMainControllerFromMenuEntry() {
        openInBrowser.openSubscriptionPage();
        applicationEventPublisher.publishUserClickEvent("general/settingspane", "subscription_page_opened_from_menu_entry");
    }

    /**
     * Quitting with an export running needs confirmation. Otherwise the exit request is published
     * before the stage is closed.
     */
    public void exit() {
        if(dataExportService.isEngineRunning()) {
            boolean continueWithExit = continueWithExitLogoutActionWithExportRunning();
            if(!continueWithExit) {
                LOG.info("exit request ignored for export in progress");
                return;
            }
        }


        LOG.info("Exit on MainController");
        applicationEventPublisher.publishUserClickEvent("general/settingspane", "client_terminated");
        applicationEventPublisher.publishExitApplicationRequestEvent();
        mainStage.close();
    }

    /**
     * The menu is closed and the storage alerts are cleared first, so the next session starts
     * without them. Then the screen is hidden, logout is requested and the tray icon is removed;
     * init creates it again.
     */
    public void logout() {
        LOG.info("Logout from MainController");
        hideSettingsMenu();
        cleanStorageAlerts();
        applicationEventPublisher.publishHideScreenUserRequest();
        applicationEventPublisher.publishLogoutUserRequest();
        systemTrayIconService.removeSystemTrayIcon();
    }

    /**
     * Builds the view without click data, so placement falls back to the cached click.
     */
    public void initViewJustOnce() {
        initViewJustOnce(null);
    }

    /**
     * Reads the click from the data, with the cached click as the fallback, and caches any
     * non-null result for later placement.
     */
    private MouseClickEvent getMouseClickEventFromDataOrCache(Map<String, Object> data) {
        MouseClickEvent me = MouseClickEventUtils.getMouseEventFromDataMap(data, previousMouseClickInMultiScreen);
        if (me != null) {
            previousMouseClickInMultiScreen = me;
        }
        return me;
    }

    /**
     * Turns the empty files placeholder into an all-synchronized view: spacer regions and the
     * image are resized, the image is swapped, label text is replaced and centered, and buttons
     * are hidden. It only rewrites the children the placeholder already has.
     */
    private void setAllFileSyncGraphics() {
        for (javafx.scene.Node node : noFileActivitiesVbox.getChildren()) {
            if (node instanceof Region) {
                ((Region) node).setPrefHeight(41);
            }
            if (node instanceof ImageView) {
                ((ImageView) node).setFitHeight(144);
                ((ImageView) node).setImage(new Image("fxml/main/tab-background-notes.png"));
            }
            if (node instanceof Label) {
                ((Label) node).setText(localizationService.getString("all_data_has_been_synchronized"));
                ((Label) node).setAlignment(Pos.CENTER);
            }
            if (node instanceof Button) {
                ((Button) node).setVisible(false);
            }
        }
    }

    /**
     * Builds the main window once; later calls only move it near the click. The early return
     * depends on alreadyInitialized, which init sets after calling this.
     */
    public void initViewJustOnce(Map<String, Object> data) {
        MouseClickEvent me = getMouseClickEventFromDataOrCache(data);

        if (this.alreadyInitialized) {
            this.putStageIntoCorner(this.mainStage, me);
            return;
        }

        ResourceBundle bundle = localizationService.getResourceBundle();
        String fxmlPath = Screen.MAIN_FOREGROUND.getFxmlPath();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // Controllers named in the FXML are taken from the Spring context rather than created by
        // the loader, so they are the managed beans with their dependencies.
        fxmlLoader.setControllerFactory(applicationContext::getBean);

        AnchorPane shadowPane;

        try {
            shadowPane = fxmlLoader.load();
            shadowPane.setStyle("-fx-background-color: transparent");
        } catch (IOException e) {
            // A load failure reaches the caller as an unchecked exception.
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }

        Stage mainStage = new Stage();
        Scene mainScene = new Scene(shadowPane);
        // A transparent scene fill and stage style let the transparent shadowPane appear as a
        // borderless popup.
        mainScene.setFill(Color.TRANSPARENT);
        mainStage.setScene(mainScene);
        mainStage.initStyle(StageStyle.TRANSPARENT);
        mainStage.setResizable(false);
        mainStage.toFront();
        mainStage.setTitle(runtimeClientSettings.getApplicationName());
        mainStage.getIcons()
                .add(assets.getIcon());
        mainStage.setAlwaysOnTop(true);
        putStageIntoCorner(mainStage, me);

        // Focus drives auto-hide. A minimized window is restored first. Losing focus while shown
        // hides the screen and stops both spinners, unless a child dialog has set childWindowOpen.
        // Any other focus change replays the stored states: the files spinner for INITIALIZING or
        // BUSY and the media spinner for BUSY, each also selecting its own tab. If both are busy,
        // the media check runs second, so mediaUploadTab ends up selected.
        mainStage.focusedProperty()
                .addListener((observable, oldValue, newValue) -> {
                    boolean focusLost = !newValue;
                    if (mainStage.isIconified()) {
                        LOG.debug("mainStage.focusedProperty mainStage.isIconified -> setIconified(false)");
                        mainStage.setIconified(false);
                    }
                    if (focusLost && mainStage.isShowing() && !this.childWindowOpen) {
                        // No null check here: the animations are created further down in this
                        // method, before the stage is stored in mainStage and shown.
                        filesSpinnerAnimation.stop();
                        mediaUploadSpinnerAnimation.stop();
                        applicationEventPublisher.publishHideScreenUserRequest();

                    }else{

                        boolean startFileSpinner = (fileUploaderState == ChangedEventState.INITIALIZING || fileUploaderState == ChangedEventState.BUSY);
                        boolean startMediaSpinner = mediaUploaderState == ChangedEventState.BUSY;

                        if (startFileSpinner) {
                            if (filesSpinnerAnimation!=null) {
                                filesSpinnerAnimation.play();
                                Optional<Tab> tab = fromTabIdToTabObject("activitiesTab");
                                tab.ifPresent(this::selectTab);
                            }
                        } else {
                            if (filesSpinnerAnimation != null) {
                                filesSpinnerAnimation.stop();
                            }
                        }

                        if (startMediaSpinner) {
                            if (mediaUploadSpinnerAnimation !=null) {
                                mediaUploadSpinnerAnimation.play();
                                Optional<Tab> tab = fromTabIdToTabObject("mediaUploadTab");
                                tab.ifPresent(this::selectTab);
                            }
                        } else {
                            if (mediaUploadSpinnerAnimation != null) {
                                mediaUploadSpinnerAnimation.stop();
                            }
                        }
                    }
                });


        // Icons get a normal and a hover image. The alert icon uses one image for both and keeps
        // the default cursor; the close icon switches to the hand cursor.
        canvasUtils.setGraphic("fxml/images-common/mycloud-restricted-primary-cmyk.png", dorvovexLogoImageLabel);
        setGraphicsForIcon(menuFolderIcon, "fxml/main/mycloud-folder.png", "fxml/main/mycloud-folder-hover.png");
        setGraphicsForIcon(menuFilesIcon, "fxml/main/menu-files.png", "fxml/main/menu-files-hover.png");
        setGraphicsForIcon(backUpIcon, "fxml/main/computer-backup.png", "fxml/main/computer-backup-hover.png");
        setGraphicsForIcon(mediaUploadIcon, "fxml/main/photo-uploader.png", "fxml/main/photo-uploader-hover.png");

        setGraphicsForIcon(mediaUploadCancelButton, "fxml/main/cancel-upload.png", "fxml/main/cancel-upload-hover.png");

        setGraphicsForToggleIcon(menuSettingsIcon);

        setGraphicsForIcon(alertStatusBarIcon, "fxml/main/statusbar-alert-attention.png", "fxml/main/statusbar-alert-attention.png",false);
        setGraphicsForIcon(alertStatusBarIconClose, "fxml/main/statusbar-alert-close.png", "fxml/main/statusbar-alert-close.png"); //hide popup


        // The cancel button and the spinner show exactly when the matching status icon is hidden,
        // so hiding the icon switches the bar to the busy look.
        mediaUploadCancelButton.visibleProperty().bind(Bindings.not(mediaUploadStatusBarIcon.visibleProperty()));

        this.quotaMenuSectionGraphPhotos.prefWidthProperty().bind(quotaMenuSectionGraphPhotosProperty);
        this.quotaMenuSectionGraphFiles.prefWidthProperty().bind(quotaMenuSectionGraphFilesProperty);
        this.quotaMenuSectionGraphOthers.prefWidthProperty().bind(quotaMenuSectionGraphOthersProperty);

        filesStatusBarSpinner.visibleProperty()
                .bind(Bindings.not(filesStatusBarIcon.visibleProperty()));

        mediaUploadStatusBarSpinner.visibleProperty()
                .bind(Bindings.not(mediaUploadStatusBarIcon.visibleProperty()));

        // From here on, the status bar services drive these text and visibility properties.
        filesStatusBarService.bind(filesStatusText.textProperty(), filesStatusText2.textProperty(), filesStatusBarIcon, filesStatusBarIcon.visibleProperty(), filesStatusText2.visibleProperty(), filesLinkToUnsyncedFileView.visibleProperty());
        mediaUploadStatusBarService.bind(mediaUploadStatusText.textProperty(), mediaUploadStatusText2.textProperty(), mediaUploadStatusBarIcon, mediaUploadStatusBarIcon.visibleProperty());
        notesStatusBarService.bind(notesStatusText.textProperty(), notesStatusText2.textProperty(), notesStatusBarIcon, notesStatusBarIcon.visibleProperty(), notesStatusText2.visibleProperty(), notesLinkToUnsyncedFileView.visibleProperty());

        // Checked only here, before the empty-state bindings: with no activities but entries in
        // the remote log, the placeholder shows the all-synchronized view.
        if(filesActivitiesList.isEmpty() && remoteKnownState.oplogContainsItems()) {
            setAllFileSyncGraphics();
        }
        // Each list pane and its placeholder are bound as opposites: an empty list shows the
        // placeholder and any item shows the scroll pane. Managed is bound as well, so the hidden
        // one takes no space.
        noFileActivitiesVbox.managedProperty()
                .bind(Bindings.isEmpty(filesActivitiesList));
        noFileActivitiesVbox.visibleProperty()
                .bind(Bindings.isEmpty(filesActivitiesList));

        noMediaUploadActivitiesVbox.managedProperty()
                .bind(Bindings.isEmpty(mediaUploadActivitiesList));
        noMediaUploadActivitiesVbox.visibleProperty()
                .bind(Bindings.isEmpty(mediaUploadActivitiesList));

        filesActivitiesListScrollPane.managedProperty()
                .bind(Bindings.isNotEmpty(filesActivitiesList));
        filesActivitiesListScrollPane.visibleProperty()
                .bind(Bindings.isNotEmpty(filesActivitiesList));

        mediaUploadActivitiesListScrollPane.managedProperty()
                .bind(Bindings.isNotEmpty(mediaUploadActivitiesList));
        mediaUploadActivitiesListScrollPane.visibleProperty()
                .bind(Bindings.isNotEmpty(mediaUploadActivitiesList));

        this.noNotesVbox.managedProperty()
                .bind(Bindings.isEmpty(notesList.listProperty()));
        this.noNotesVbox.visibleProperty()
                .bind(Bindings.isEmpty(notesList.listProperty()));

        this.notesListScrollPane.managedProperty()
                .bind(Bindings.isNotEmpty(notesList.listProperty()));
        this.notesListScrollPane.visibleProperty()
                .bind(Bindings.isNotEmpty(notesList.listProperty()));


        this.filesActivitiesListView.setFocusTraversable(false);
        this.filesActivitiesListView.setCellFactory(activityListCellFactory);
        this.filesActivitiesListView.setItems(filesActivitiesList);
        this.filesActivitiesListView.setFixedCellSize(50);

        // With fixed cell heights, the ListView is sized to its content, so 4 activities × 50 =
        // 200 px, and it grows as items arrive inside its ScrollPane.
        filesActivitiesListView.prefHeightProperty()
                .bind(Bindings.size(filesActivitiesListView.getItems())
                        .multiply(filesActivitiesListView.getFixedCellSize()));

        this.mediaUploadActivitiesListView.setFocusTraversable(false);
        this.mediaUploadActivitiesListView.setCellFactory(activityListCellFactory);
        this.mediaUploadActivitiesListView.setItems(mediaUploadActivitiesList);
        this.mediaUploadActivitiesListView.setFixedCellSize(50);

        mediaUploadActivitiesListView.prefHeightProperty()
                .bind(Bindings.size(mediaUploadActivitiesListView.getItems())
                        .multiply(mediaUploadActivitiesListView.getFixedCellSize()));


        // The notes tab graphic shows the canvas that notesList provides for new notes, and
        // notesList is given the tab's selected state.
        this.notesTab.graphicProperty()
                .bind(notesList.numberOfNewNotesCanvasProperty());

        this.notesList.bindTabSelectedProperty(this.notesTab.selectedProperty());

        this.notesListView.setFocusTraversable(false);
        this.notesListView.setCellFactory(noteListCellFactory);
        this.notesListView.setItems(notesList.listProperty());
        this.notesListView.setFixedCellSize(66);

        // Notes rows are 66 px high, so 3 notes give 198 px.
        notesListView.prefHeightProperty()
                .bind(Bindings.size(notesListView.getItems())
                        .multiply(notesListView.getFixedCellSize()));


        // Both spinners are created playing and loop; state events and the focus listener stop or
        // replay them later.
        filesSpinnerAnimation = new SpinnerAnimation(filesStatusBarSpinner,
                new Dimension(54, 54),
                Duration.millis(900),
                75,
                75,
                0,
                0);
        filesSpinnerAnimation.setCycleCount(SpinnerAnimation.INDEFINITE);
        filesSpinnerAnimation.play();

        mediaUploadSpinnerAnimation = new SpinnerAnimation(mediaUploadStatusBarSpinner,
                new Dimension(54, 54),
                Duration.millis(900),
                75,
                75,
                0,
                0);
        mediaUploadSpinnerAnimation.setCycleCount(SpinnerAnimation.INDEFINITE);
        mediaUploadSpinnerAnimation.play();

        // Every hide resets the selection to the first tab, so the next showing starts there
        // unless an init action or the focus listener picks another tab.
        mainStage.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> notesTab.getTabPane().getSelectionModel().selectFirst());

        // Assigned last, after all wiring; until then getMainStageIsShowing returns false.
        this.mainStage = mainStage;
    }

    /**
     * Finds the distance from the screen's right edge (maxX of its visual bounds) at which to
     * place the stage's left edge, never less than minimumValue. For a screen with maxX 1920, a
     * click at x 1000 gives 1920 − 1000 + 65 = 985, and a click at 1800 gives 185, raised to 365.
     * A negative x, meaning a screen left of the primary, uses |x − 65| instead: x = −1500 gives
     * 1565, and x = −100 gives 165, raised to 365.
     */
    private int getDistanceFromRightBorder(javafx.stage.Screen scrWithClick, int xClick,
                                           int minimumValue) {
        int width = (int) scrWithClick.getVisualBounds().getMaxX();

        int distanceClickFromRightBorder = width - xClick
                + MainController.X_DISTANCE_FROM_RIGHT_INCREMENT;
        if (xClick < 0) {
            distanceClickFromRightBorder = Math.abs(xClick
                    - MainController.X_DISTANCE_FROM_RIGHT_INCREMENT);
        }
        if (distanceClickFromRightBorder < minimumValue) {
            return minimumValue;
        } else {
            return distanceClickFromRightBorder;
        }
    }

    /**
     * On Windows the window is pinned to the bottom-right of the primary screen. On macOS it is
     * anchored at the top, near the click on the screen that was clicked; Linux takes the macOS
     * placement. Other systems keep whatever position the stage has.
     */
    private void putStageIntoCorner(Stage mainStage, MouseClickEvent me) {
        Rectangle2D primaryScreenBounds = javafx.stage.Screen.getPrimary()
                .getVisualBounds();

        // The Windows branch ignores the click: subtracting MAIN_STAGE_HEIGHT puts the window's
        // bottom on the bottom of the primary visual bounds, 365 px in from the right edge.
        if (SystemUtils.IS_OS_WINDOWS) {
            mainStage.setY(primaryScreenBounds.getMinY() + primaryScreenBounds.getHeight() - MainConstants.MAIN_STAGE_HEIGHT);
            mainStage.setX(primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth() - DEFAULT_X_DISTANCE_FROM_RIGHT_BORDER);
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            int distanceFromRightBorder = DEFAULT_X_DISTANCE_FROM_RIGHT_BORDER;

            // A missing click falls back to the cached one.
            if (me == null && previousMouseClickInMultiScreen != null) {
                me = previousMouseClickInMultiScreen;
            }

            // Uses the screen containing a 1×1 rectangle at the click. A click on a monitor
            // unplugged since lies on no screen and takes the primary screen below.
            List<javafx.stage.Screen> screensWithClick = me == null ? List.of()
                    : javafx.stage.Screen.getScreensForRectangle(me.getX(), me.getY(), 1, 1);
            // Placement on the clicked screen only runs with more than one screen; a single
            // screen, or a click that lies on no screen, takes the primary-screen branch. For a
            // second screen with minX 1920 and width 1920, a click at x 3700 gives 3840 − 3700 +
            // 65 = 205, raised to 365, so X = 1920 + 1920 − 365 = 3475, and Y is 5 px below that
            // screen's top.
            if (!screensWithClick.isEmpty() && javafx.stage.Screen.getScreens().size() > 1) {
                javafx.stage.Screen scrWithClick = screensWithClick.get(0);

                LOG.debug("VisualBounds().getMinX() {} - getVisualBounds().getWidth(): {}: - click x:{} , bord Distance Right: {}",
                        scrWithClick.getVisualBounds().getMinX(),
                        scrWithClick.getVisualBounds().getWidth(),
                        me.getX(),
                        (scrWithClick.getVisualBounds().getWidth()-me.getX()));

                distanceFromRightBorder = getDistanceFromRightBorder(scrWithClick, me.getX(), DEFAULT_X_DISTANCE_FROM_RIGHT_BORDER);
                LOG.debug("position for menu calculated: {}",distanceFromRightBorder);
                mainStage.setX(
                        scrWithClick.getVisualBounds().getMinX() + scrWithClick.getVisualBounds().getWidth() - distanceFromRightBorder);
                mainStage.setY(
                        scrWithClick.getVisualBounds().getMinY() + 5);

            } else {
                // Primary branch: the top of the primary screen, with X taken from the click when
                // there is one, otherwise 365 px in from the right edge.
                mainStage.setY(primaryScreenBounds.getMinY());

                if (me != null) {
                    distanceFromRightBorder = getDistanceFromRightBorder(javafx.stage.Screen.getPrimary(), me.getX(), DEFAULT_X_DISTANCE_FROM_RIGHT_BORDER);
                }

                mainStage.setX(primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth() - distanceFromRightBorder);
            }
        }
    }

    private void setGraphicsForIcon(Labeled labeled, String normalIconFile, String hoverIconFile) {
        setGraphicsForIcon(labeled, normalIconFile, hoverIconFile, true);
    }

    /**
     * Shows the normal image and swaps to the hover image while the pointer is over the label. The
     * hand cursor on enter is optional, but leaving always resets the default cursor.
     */
    private void setGraphicsForIcon(Labeled labeled, String normalIconFile, String hoverIconFile,boolean changeCursorOnEnter) {
        canvasUtils.setGraphic(normalIconFile, labeled);

        labeled.setOnMouseEntered(event -> {
            canvasUtils.setGraphic(hoverIconFile, labeled);
            if(changeCursorOnEnter)
                labeled.setCursor(Cursor.HAND);
        });

        labeled.setOnMouseExited(event -> {
            canvasUtils.setGraphic(normalIconFile, labeled);
            labeled.setCursor(Cursor.DEFAULT);
        });
    }

    //Different from other because we have an hamburger that changes.
    private void setGraphicsForToggleIcon(Labeled labeled){
        // No hover handlers: showSettingsMenu and hideSettingsMenu swap between the hamburger and
        // close images instead.
        canvasUtils.setGraphic("fxml/main/menu-hamburger.png", labeled);

        labeled.setCursor(Cursor.HAND);
    }

    /**
     * macOS only, and skipped when IdeaUtils.isStartedFromIdea reports true. Otherwise it runs
     * osascript with "activate application" and the configured application name on a daemon
     * thread, which keeps the external command off the FX thread that called it.
     */
    private void bringFocusToAppOnMac() {
        if (SystemUtils.IS_OS_MAC_OSX) {

            final boolean isStartedFromIdea = IdeaUtils.isStartedFromIdea();
            if (isStartedFromIdea) {
                LOG.info("Bring focus to app workaround is skipped, app is running within Idea");
                return;
            }

            // workaround to bring focus to application
            Thread bringFocusToAppWorkerThread = new Thread(() -> {
                String applicationName = this.runtimeClientSettings.getApplicationName();
                String[] command = { "osascript", "-e", "activate application \"" + applicationName + "\"" };
                OSUtils.executeCommand("Bring focus to app", command);
            });
            bringFocusToAppWorkerThread.setDaemon(true);
            bringFocusToAppWorkerThread.setName("BringFocusToAppThread");
            bringFocusToAppWorkerThread.start();
        }
    }

    /**
     * Stores the running core version in the settings when it differs from the stored one. A first
     * run, with no stored version, only stores it; any later change also queues a notes entry for
     * the new version. An unchanged version returns before anything is written.
     */
    private void checkVersion() {

        String lastUsedVersion = this.settingsProvider.get()
                .getLastUsedVersion();
        String currentVersionNumber = this.runtimeClientSettings.getCoreVersion();


        if (currentVersionNumber.equals(lastUsedVersion)) {
            return;
        }

        this.settingsProvider.update(settings -> settings.setLastUsedVersion(currentVersionNumber));

        if (lastUsedVersion == null || lastUsedVersion.isEmpty()) {
            return;
        }
        javaFXPlatformUtil.runLater(() -> this.notesList.onNewVersionInstalled(currentVersionNumber));
    }

    /**
     * Like openSettings, but opens with the backup tab selected and skips the edition backup
     * check.
     */
    public void openSettingsWithBackupTabSelected() {
        this.backupSettingsChecker.checkNewBackupSettingsNowInTheBackground();
        this.menuSettingsIcon.getScene().getWindow().hide();
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.SETTINGS_WITH_BACKUP_TAB_SELECTED, MouseClickEventUtils.getDataAsMap(this.previousMouseClickInMultiScreen));
        applicationEventPublisher.publishUserClickEvent("general/topmenu", "computerbackup_opened");
    }

    /**
     * With an upload running, only the busy dialog appears. Otherwise the uploader screen opens
     * with the cached click and the media tab is selected.
     */
    public void selectPhotosForUpload(MouseEvent mouseEvent) {
        if (this.photoManager.hasUploadInProgress()) {
            this.showAlreadyUploadingDialog();
        } else {
            applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.PHOTO_UPLOADER, MouseClickEventUtils.getDataAsMap(this.previousMouseClickInMultiScreen));
            applicationEventPublisher.publishUserClickEvent("general/topmenu", "mediauploader_opened");
            Optional<Tab> tab = fromTabIdToTabObject("mediaUploadTab");
            tab.ifPresent(this::selectTab);
        }
    }

    /**
     * Asks for confirmation before cancelling a running upload, and does nothing when no upload is
     * running. childWindowOpen is set around the modal dialog so that the focus loss it causes
     * does not hide the main window. Only an OK_DONE button cancels; closing the dialog any other
     * way leaves the upload running.
     */
    public void cancelMediaUpload() {
        if (this.photoManager.hasUploadInProgress()) {
            childWindowOpen = true;
            final String title = this.localizationService.getString("photo_uploader_cancel_upload_title");
            final String text = this.localizationService.getString("photo_uploader_cancel_upload_text");
            final String action = this.localizationService.getString("photo_uploader_cancel_upload_confirm");
            final String cancel = this.localizationService.getString("photo_uploader_cancel_upload_cancel");

            Optional<ButtonType> buttonType = confirmationController.showAndWait(title, text, action, cancel);
            if (buttonType.isPresent() && confirmationController.isButtonDataEqualsTo(buttonType, ButtonBar.ButtonData.OK_DONE)) {
                this.photoManager.cancelCurrentUpload(true);
            }
            childWindowOpen = false;
        }


    }

    /**
     * Single-button busy notice; childWindowOpen is cleared only when the dialog returns OK_DONE.
     */
    private void showAlreadyUploadingDialog() {
        childWindowOpen = true;
        final String title = this.localizationService.getString("photo_uploader_upload_busy_title");
        final String text = this.localizationService.getString("photo_uploader_upload_busy_text");
        final String action = this.localizationService.getString("ok_button");

        Optional<ButtonType> buttonType = confirmationController.showAndWaitWithoutCancelButton(title, text, action);
        if (buttonType.isPresent() && confirmationController.isButtonDataEqualsTo(buttonType, ButtonBar.ButtonData.OK_DONE)) {
            childWindowOpen = false;
        }
    }


    /**
     * Refreshes the storage alert on a daemon thread. Without the upselling feature, or with a
     * non-200 response, both flags stay false and the alert is switched off. A full storage also
     * leaves isStorageAlmostFull false and takes the off branch, unlike in getQuotaAsyncV2. Almost
     * full turns on the tray alert and the note, and also the status bar unless the user dismissed
     * it within the hidden-days window.
     */
    private void checkStorageAlmostFull() {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                boolean isStorageAlmostFull =false;
                boolean storageIsFull = false;
                if(isFeatureUpsellingEnabled()) {
                    RestResponse<RequestQuotaV2Response> usage = quotaV2Service.getUsageV2();
                    if (usage.statusCode == 200) {
                        quotaUsageV2DTO = usage.response.getQuotaUsageV2DTO();
                        storageIsFull = quotaUsageV2DTO.isStorageFull();
                        if(!storageIsFull)
                            isStorageAlmostFull = (quotaUsageV2DTO.getUsagePercentage() > MainConstants.QUOTA_PERCENTAGE_IS_ALMOST_FULL) ;
                    }
                }
                LOG.info("checkStorageAlmostFull isStorageAlmostFull: {} storageIsFull: {}",isStorageAlmostFull, storageIsFull);
                // Queued before the set-to-true below, so on the FX thread the flag is first reset
                // and then set again only when the bar is to be shown.
                javaFXPlatformUtil.runLater(() -> isOnActiveStatusBarAlertStorageAlmostFull = false);
                if(isStorageAlmostFull) {
                    systemTrayIconService.onAlertStorageIsFullChangedEvent(AlertStorageIsFullChangedEvent.alertIsOn());
                    javaFXPlatformUtil.runLater(notesList::addAlertStorageAlmostFull);
                    if(!isUserInHiddenDaysForTheStorageAlert()) {
                        javaFXPlatformUtil.runLater(() -> {
                            isOnActiveStatusBarAlertStorageAlmostFull = true;
                            if (!alertStatusBar.isVisible()) {
                                alertStatusBar.setVisible(true);
                            }
                        });
                    }
                }else{
                    systemTrayIconService.onAlertStorageIsFullChangedEvent(AlertStorageIsFullChangedEvent.alertIsOff());
                    javaFXPlatformUtil.runLater(notesList::removeAlertStorageAlmostFull);
                    javaFXPlatformUtil.runLater(() -> {
                        if (alertStatusBar.isVisible()) {
                            alertStatusBar.setVisible(false);
                        }
                    });
                }


                return null;
            }
        };
        task.setOnSucceeded(event -> LOG.debug("QuotaAlertCheckerThread SUCCEDED"));
        task.setOnFailed(event -> LOG.debug("QuotaAlertCheckerThread FAILED"));
        Thread thread = new Thread(task, "QuotaAlertCheckerThread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * True only when there is a primary edition and the upselling feature is present in the
     * edition list; no edition list gives false.
     */
    private boolean isFeatureUpsellingEnabled() {
        Optional<List<IdentityMeResponse.Edition>> editionList = editionChecker.getEditionList();
        if (editionList.isPresent()) {
            Optional<IdentityMeResponse.Edition> primary = editionList.get().stream().filter(edition -> edition.getType().equals("primary")).findFirst();

            if (primary.isPresent() && IdentityMeResponse.isFeaturePresent(editionList.get(), IdentityMeResponse.FEATURE_UPSELLING_ENABLED)) {
                LOG.debug("featureUpsellingEnabled present");
                return true;
            }
        }

        return false;
    }

    /**
     * Applies the storage warning styling to the settings menu on the FX thread. The first child
     * of quotaMenuSectionStorageFull must be a Label; its text uses the full or almost-full key
     * and is set only when it differs. The tagged section nodes and their plain labels toggle the
     * warning style classes. When the warning is off, the banner is hidden and collapsed with zero
     * height and a negative top inset.
     */
    private void updateCssSettingsQuotaStorageSection(boolean isStorageAlmostFull, boolean storageIsFull) {

        LOG.info("enter updateCssSettingsQuotaStorageSection  isStorageAlmostFull: {} storageIsFull; {}", isStorageAlmostFull, storageIsFull);

        Runnable myRunnable = new Runnable() {

            @Override
            public void run() {
                LOG.debug("Runnable updateCssSettingsQuotaStorageSection isStorageAlmostFull: {} storageIsFull; {}", isStorageAlmostFull, storageIsFull);
                String keyStorageInfo = storageIsFull ? "storage_is_full_info" : "storage_almost_full_info_short";

                Label lblQuotaMenuStorage = (Label) quotaMenuSectionStorageFull.getChildren().get(0);
                if (!lblQuotaMenuStorage.getText().equals(localizationService.getString(keyStorageInfo))) {
                    lblQuotaMenuStorage.setText(localizationService.getString(keyStorageInfo));
                }

                final List<Node> nodes = canvasUtils.getAllChildrenByIdTag(mainSettingPane,2,"tagSectionStorage");
                List<Node> labels = getLabels(nodes);

                quotaMenuSectionStorageFull.setVisible(isStorageAlmostFull);
                canvasUtils.toggleStyleForNodes(nodes, "quota-menu-section-storage-almost-full", isStorageAlmostFull);
                canvasUtils.toggleStyleForNodes(labels, "quota-menu-section-storage-almost-full-white-label", isStorageAlmostFull);
                quotaMenuSectionStorageFull.setPrefHeight(isStorageAlmostFull ? 20 : 0);
                quotaMenuSectionStorageFull.setPadding(new Insets(isStorageAlmostFull ? 7 : -30, 10, 10, 20));
            }
        };

        this.javaFXPlatformUtil.runLater(myRunnable);
    }

    /**
     * Collects the direct Label children of each node, skipping labels whose text contains "●";
     * each node must be a Parent for the cast.
     */
    private List<Node> getLabels(List<Node> nodes) {
        List<Node> labels = new ArrayList<>();
        for (Node n : nodes) {
            labels.addAll(((Parent) n).getChildrenUnmodifiable().filtered(item -> item instanceof Label && !((Label) item).getText().contains("●")));
        }
        return labels;
    }

    public void openBrowserStorageArea() {
        openInBrowser.getSettingsStoragePageUrl();
    }

    /**
     * Dismissing stores today's date, which opens the hidden-days window checked by
     * isUserInHiddenDaysForTheStorageAlert. The status bar of the current tab is shown again
     * directly, since reselecting the same tab fires no change.
     */
    public void closeStatusBarPanelAlert(MouseEvent mouseEvent) {
        isOnActiveStatusBarAlertStorageAlmostFull = false;
        settingsProvider.update(s -> s.setLastDateStorageAlmostFullAlertDischarged(DateUtils.getCurrentDateISO()));
        alertStatusBar.setVisible(false);
        // Needs a selected tab. The bars are set from its id with the same mapping the tab
        // listener uses.
        String idSelectedPane = mainTabPane.getSelectionModel().getSelectedItem().getId();
        filesStatusBarActivities.setVisible("activitiesTab".equals(idSelectedPane));
        filesStatusBarActivities.setManaged("activitiesTab".equals(idSelectedPane));
        mediaUploadStatusBar.setVisible("mediaUploadTab".equals(idSelectedPane));
        mediaUploadStatusBar.setManaged("mediaUploadTab".equals(idSelectedPane));
        notesStatusBarActivities.setVisible("notesTab".equals(idSelectedPane));
        notesStatusBarActivities.setManaged("notesTab".equals(idSelectedPane));
        Optional<Tab> tab = fromTabIdToTabObject(idSelectedPane);
        tab.ifPresent(this::selectTab);
    }

    /**
     * Decides whether the storage alert bar stays hidden after a dismissal. A stored value of 0
     * means never dismissed, so it is not hidden. Otherwise it stays hidden while the day
     * difference is at most STATUS_BAR_STORAGE_ALMOST_FULL_POPUP_HIDDEN_DAYS: if that value were
     * N, a dismissal N days ago still hides the bar, and one N + 1 days ago shows it again.
     */
    private boolean isUserInHiddenDaysForTheStorageAlert() {
        if(settingsProvider.get()!=null && settingsProvider.get().getLastDateStorageAlmostFullAlertDischarged()!=0){

            int lastDate = settingsProvider.get().getLastDateStorageAlmostFullAlertDischarged();
            int dayDiff = DateUtils.getDaysDifferenceFromToday(lastDate);
            if(dayDiff> MainConstants.STATUS_BAR_STORAGE_ALMOST_FULL_POPUP_HIDDEN_DAYS) {
                LOG.info("StorageAlmostFull AlertPopup Hidden Days *Ended*  last date: {} diffDays: {}", lastDate,  dayDiff);
                return false;
            }
            else{
                return true;
            }
        }

        return false;
    }

    /**
     * Closes the menu if it is open and never opens it, so logout can call it whatever the menu
     * state.
     */
    public void hideSettingsMenu(){
        if(mainSettingPane.isVisible()) {
            canvasUtils.setGraphic("fxml/main/menu-hamburger.png", menuSettingsIcon);
            mainSettingPane.setVisible(false);
        }
    }

    /**
     * Clears every storage warning: the alert bar, the queued menu styling and the queued notes
     * entry removal. It then resets notesList and calls its cleanCircle right away, which runs
     * before the queued removal.
     */
    public void cleanStorageAlerts(){
        if(alertStatusBar.isVisible())
            alertStatusBar.setVisible(false);

        updateCssSettingsQuotaStorageSection(false, false);
        javaFXPlatformUtil.runLater(notesList::removeAlertStorageAlmostFull);
        notesList.reset();
        notesList.cleanCircle();
    }


    /**
     * Keeps the tray's unsynced-files alert in step. Events that repeat the current value are
     * ignored. Otherwise the finder is asked directly, so the event only triggers a check: an
     * event saying files exist while the finder finds none ends with the alert off and the flag
     * false.
     */
    @EventListener(UnsyncedFilesNotesTabEvent.class)
    public synchronized void onUnsyncedFileStatusEvent(UnsyncedFilesNotesTabEvent event) {
        final boolean unsyncedFilesAvailableFromEvent = event.isUnsyncedFilesAvailable();
        if (unsyncedFilesAvailableFromEvent == unsyncedFilesExists) {
            return;
        }
        unsyncedFilesExists = unsyncedFilesAvailableFromEvent;

        // Check if unsyncedFiles are still there
        if (unsyncedFileFinder != null && unsyncedFileFinder.doUnsyncedFilesStillExist()) {
            systemTrayIconService.onAlertUnsyncedFileChangedEvent(AlertUnsyncedFileChangedEvent.alertIsOn());
        }else{
            removeUnsyncedFilesAlert();
        }
    }

    /**
     * Switches the tray alert off, clears the flag and refreshes the notes status bar.
     */
    private void removeUnsyncedFilesAlert() {
        systemTrayIconService.onAlertUnsyncedFileChangedEvent(AlertUnsyncedFileChangedEvent.alertIsOff());
        unsyncedFilesExists = false;
        notesStatusBarService.updateStatusBar();
    }

    /**
     * Runs every 30 minutes (1000 × 60 × 30 = 1,800,000 ms), first 30 s after startup. It does
     * nothing before init has run, in headless mode, or while the new update flow feature is
     * absent.
     */
    @Scheduled(fixedRate = 1000L * 60L * 30L, initialDelay = 1000L * 30L)
    private void checkForInstallUpdate()  {
        if (!this.alreadyInitialized || javaFXPlatformUtil.isHeadless()) {
            return;
        }

        if (!isFeatureNewUpdateFlowEnabled) {
            isFeatureNewUpdateFlowEnabled = isFeatureNewUpdateFlowEnabled();
        }
        if (!isFeatureNewUpdateFlowEnabled) {
            return;
        }

        try {
            // The updates URL comes from the install4j compiler variable; if it names
            // updates8.xml, the build.updateHost system property replaces it, with ".." as the
            // default.
            String updateUrl = Variables.getCompilerVariable("sys.updatesUrl");
            if (updateUrl.contains("updates8.xml")) {
                updateUrl = System.getProperty("build.updateHost", "..");
            }
            LOG.debug("CHECK UPDATE updateUrl {} ",updateUrl);
            if (updateUrl == null || updateUrl.isEmpty()) {
                LOG.error("CHECK UPDATE updateUrl is empty ");
                return;
            }

            UpdateDescriptor updateDescriptor = UpdateChecker.getUpdateDescriptor(updateUrl, ApplicationDisplayMode.GUI);

            // Only the first descriptor entry is compared. When it is newer than the running core
            // version, its version goes to the static NoteCell flag and a notes entry is queued on
            // the FX thread. addInfoNewVersionAvailable is called again on every run while the
            // entry stays newer.
            if (updateDescriptor.getEntries() != null && updateDescriptor.getEntries().length>0) {
                UpdateDescriptorEntry updateDescriptorEntry = updateDescriptor.getEntries()[0];
                final String currentVersionNumber = this.runtimeClientSettings.getCoreVersion();
                String newVersionNumber = updateDescriptorEntry.getNewVersion();
                LOG.info("CHECK UPDATE currentVersion: {} - newVersion: {} - updateUrl: {}", currentVersionNumber, newVersionNumber,updateUrl);

                boolean isNewVersionAvailable = UpdateChecker.isVersionGreaterThan(newVersionNumber, currentVersionNumber);

                if(isNewVersionAvailable) {
                    LOG.debug("CHECK UPDATE currentVersionNumber: {} - newVersionNumber {} ", currentVersionNumber, newVersionNumber);
                    NoteCell.setNewReleaseVersionAvailable(newVersionNumber);
                    javaFXPlatformUtil.runLater(() -> this.notesList.addInfoNewVersionAvailable(newVersionNumber));
                }
            }
        } catch (IOException | UserCanceledException e) {
            // Failures are logged, and the next scheduled run tries again.
            LOG.error("CHECK UPDATE Failed to check update version: IllegalStateException {} ", e,e.getMessage());
        }

    }

    /**
     * Unlike isFeatureUpsellingEnabled, this needs no primary edition, only the feature flag in
     * the edition list.
     */
    private boolean isFeatureNewUpdateFlowEnabled() {
        Optional<List<IdentityMeResponse.Edition>> editionList = this.editionChecker.getEditionList();
        if (editionList.isPresent() && IdentityMeResponse.isFeaturePresent(editionList.get(), IdentityMeResponse.FEATURE_NEW_UPDATE_FLOW_ENABLED)) {
            LOG.debug("newUpdateFlowEnabled present");
            return true;
        }

        return false;
    }

    /**
     * The caller must check isPresent first, because get() on an empty Optional throws.
     */
    private boolean isButtonDataEqualsTo(Optional<ButtonType> buttonType, ButtonBar.ButtonData buttonData) {
        return buttonType.get().getButtonData().equals(buttonData);
    }

    /**
     * These two methods only choose the localization keys for the exit-or-logout and pause
     * wording, then return askContinueActionWithExportRunning's answer.
     */
    public boolean continueWithExitLogoutActionWithExportRunning () {
        String titleKey= "main_export_running_exit_alert_title";
        String textKey = "main_export_running_exit_alert_text";
        String cancelKey = "main_export_running_exit_alert_proceed";
        String actionKey = "main_export_running_exit_alert_stop";

        return askContinueActionWithExportRunning(titleKey, textKey, actionKey, cancelKey);
    }

    public boolean continueWithPauseActionWithExportRunning () {
        String titleKey= "settings_export_stop_sync_alert_title";
        String textKey = "settings_export_stop_sync_alert_text";
        String cancelKey = "settings_export_stop_sync_alert_proceed";
        String actionKey = "settings_export_stop_sync_alert_stop";

        return askContinueActionWithExportRunning(titleKey, textKey, actionKey, cancelKey);
    }


    /**
     * Asks whether to go ahead while an export is running, and returns false at once when no
     * export is running. Otherwise it hides the main window and shows the localized dialog with
     * the cached click passed along. It returns true only for a button whose data is OK_DONE, and
     * false for any other way of closing the dialog.
     */
    public boolean askContinueActionWithExportRunning(String titleKey, String textKey, String actionKey, String cancelKey) {
        if(!dataExportService.isEngineRunning()){
            return false;
        }
        this.menuSettingsIcon.getScene().getWindow().hide();

        final String title = localizationService.getString(titleKey);
        final String text = localizationService.getString(textKey);
        final String action = localizationService.getString(actionKey);
        final String cancel = localizationService.getString(cancelKey);

        Optional<ButtonType> buttonType = confirmationController.showAndWait(title, text, action, cancel, previousMouseClickInMultiScreen);
        if (buttonType.isPresent() && isButtonDataEqualsTo(buttonType, ButtonBar.ButtonData.OK_DONE)) {
            return true;
        }
        return false;
    }

    /**
     * Runs 40 s after startup, later than the first update check. On Windows with an ARM processor
     * and a JVM that is not ARM-native, it queues a notes entry; otherwise it only writes the log
     * line.
     */
    @Scheduled(initialDelay = 1000L * 40L)
    private void checkForArmArchitecture()  {
        if (!this.alreadyInitialized || javaFXPlatformUtil.isHeadless()) {
            return;
        }

        LOG.info("checkForArmArchitecture");

        if (SystemUtils.IS_OS_WINDOWS && SystemInfo.isProcessorArchitectureArm() && !OSArchitectureChecker.isArm()) {
            LOG.warn("checkForArmArchitecture: Running on Windows: JVM is not native for ARM CPU. Performance or compatibility issues may occur");
            javaFXPlatformUtil.runLater(notesList::onVersionWindowsArmAvailable);
        }

    }

    /**
     * False until initViewJustOnce has stored the stage.
     */
    public boolean getMainStageIsShowing() {
        if(mainStage == null)
            return  false;

        return this.mainStage.isShowing();
    }
}
