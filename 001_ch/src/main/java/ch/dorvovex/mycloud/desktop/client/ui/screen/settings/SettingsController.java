/*
 * Drives the desktop client's settings window: it loads the settings FXML into a new stage, fills
 * the profile, backup, selective-sync and data-export tabs, and reacts to user clicks, a scheduled
 * backup refresh and data-export engine events. Slow work such as remote tree reads, backup
 * changes, quota lookups and engine status queries runs away from the JavaFX thread through
 * SafeRunner, plain worker threads or a Task, and the results are applied back on the UI thread.
 * Each tab keeps its own view state: backupSettingsStatus for the backup list, a
 * spinner/tree/error/empty state for the selective-sync tree, and the static exportType plus
 * currentAvailableAction for the export section. Checkbox changes in the sync tree are cascaded by
 * hand, with ignoreTreeEvents muting the item handlers during programmatic changes. init creates
 * the stage and fills the controls, so the other UI methods only work after it has run;
 * refreshBackupList checks for this itself.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponse;
import ch.dorvovex.mycloud.desktop.client.api.IdentityMeResponse;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ComputerInfo;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ComputerInformationProvider;
import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.backup.BackupDirectoryInfo;
import ch.dorvovex.mycloud.desktop.client.backup.BackupProcessService;
import ch.dorvovex.mycloud.desktop.client.backup.BackupStatus;
import ch.dorvovex.mycloud.desktop.client.backup.results.BackupResultStatus;
import ch.dorvovex.mycloud.desktop.client.backup.results.ContinueBackupResult;
import ch.dorvovex.mycloud.desktop.client.backup.results.RelocateDirectoryResult;
import ch.dorvovex.mycloud.desktop.client.backup.results.StopBackupResult;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.core.AutoStopStartEngineService;
import ch.dorvovex.mycloud.desktop.client.dataexport.DataExportEngine;
import ch.dorvovex.mycloud.desktop.client.dataexport.DataExportService;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.DataExportEngineStatus;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.ExportType;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportChangedEventState;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportEngineStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportEngineWarningEvent;
import ch.dorvovex.mycloud.desktop.client.directorychecker.backup.BackupDirectoryCheckResult;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MouseClickEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UsbEngineChangeState;
import ch.dorvovex.mycloud.desktop.client.os.autostartup.AutoStartupService;
import ch.dorvovex.mycloud.desktop.client.os.filemanager.FileManagerService;
import ch.dorvovex.mycloud.desktop.client.os.notification.NotificationService;
import ch.dorvovex.mycloud.desktop.client.os.notification.NotificationUtil;
import ch.dorvovex.mycloud.desktop.client.os.systemtray.SystemTrayIconService;
import ch.dorvovex.mycloud.desktop.client.path.DfsComparator;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.RestResponse;
import ch.dorvovex.mycloud.desktop.client.quota.QuotaUsageV2DTO;
import ch.dorvovex.mycloud.desktop.client.quota.QuotaV2Service;
import ch.dorvovex.mycloud.desktop.client.quota.RequestQuotaV2Response;
import ch.dorvovex.mycloud.desktop.client.remote.writer.ClientRegistrationRestService;
import ch.dorvovex.mycloud.desktop.client.selectivesync.RemoteTreeReadException;
import ch.dorvovex.mycloud.desktop.client.selectivesync.SelectiveSyncDTO;
import ch.dorvovex.mycloud.desktop.client.selectivesync.SelectiveSyncService;
import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;
import ch.dorvovex.mycloud.desktop.client.setting.ClientRegistrationSettings;
import ch.dorvovex.mycloud.desktop.client.setting.ExportSettings;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserDetails;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OpenInBrowser;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitActionType;
import ch.dorvovex.mycloud.desktop.client.ui.screen.backupdirectory.BackupDirectoryController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.SpinnerAnimation;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.BackupHelper;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.MouseClickEventUtils;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;
import ch.dorvovex.mycloud.desktop.client.util.ListenerHandle;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.controlsfx.control.ToggleSwitch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;

/**
 * Registered as a Spring controller bean; init passes applicationContext::getBean as the FXML
 * controller factory, so the controller the settings FXML asks for is taken from the Spring
 * context.
 */
@Controller
public class SettingsController implements ScreenController {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsController.class);
    /**
     * The controls below are filled by matching fx:id values when init loads the settings FXML;
     * before that they are null, which is why refreshBackupList checks tabPane for null.
     */
    @FXML
    public AnchorPane rootPane;

    @FXML
    public VBox myProfile;

    @FXML
    public BorderPane myCloudFolder;

    @FXML
    public BorderPane myCloudBackup;

    @FXML
    public BorderPane myCloudExport;

    @FXML
    public Text initials;

    @FXML
    public Text fullName;

    @FXML
    public Text userNameTitle;

    @FXML
    public Text userNameContext;

    @FXML
    public Text emailTitle;

    @FXML
    public Text emailContext;

    @FXML
    public Hyperlink storageLocation;

    @FXML
    public Hyperlink exportLocation;

    @FXML
    public Label exportLocationLabel;

    @FXML
    public Separator separatorUsbDetectorHBox;

    @FXML
    public Hyperlink exportLocationDownloadChange;

    @FXML
    public ToggleSwitch toggleStartUpOptionSwitch;

    @FXML
    public ToggleSwitch toggleUsbDetectorEnabledOptionSwitch;

    @FXML
    public Text version;

    @FXML
    public TreeView<String> tree;

    @FXML
    public VBox errorLoadingTree;

    @FXML
    public Hyperlink tryAgain;

    @FXML
    public VBox emptyTree;

    @FXML
    public HBox applyBar;

    @FXML
    public Button applyButton;

    @FXML
    public CheckBox unselectAllCheckBox;

    @FXML
    public Label selectiveSyncIsSavedLabel;

    @FXML
    public VBox loadingSpinnerBox;

    @FXML
    public VBox loadingSpinnerBoxForBackup;

    @FXML
    public TabPane tabPane;

    @FXML
    public Tab settingsBackupTab;

    @FXML
    public Tab settingsInformationTab;

    @FXML
    public Tab settingsExportTab;

    @FXML
    public Tab settingsSyncTab;

    @FXML
    public ScrollPane backupListScrollPane;

    @FXML
    public ListView<BackupFolderBean> backupListView;

    @FXML
    public Button addBackupFolderButton;

    @FXML
    public Button importPreviousBackupsButton;

    @FXML
    public Button feedBackButton;

    @FXML
    public Label computerName;

    @FXML
    public ImageView computerIcon;

    @FXML
    public ImageView insiderLogo;

    @FXML
    public Tab unsyncedFilesOverviewTitle;

    @FXML
    public Tab unsyncedFilesOverviewItemName;

    @FXML
    public VBox itemname;

    @FXML
    public Tab unsyncedFilesOverviewItemMessage;

    @FXML
    public VBox itemmessages;

    @FXML
    public Tab unsyncedFilesOverviewItemDate;

    public VBox itemdate;


    @FXML
    public ImageView exportAllPauseContinueImageBtm;

    @FXML
    public ImageView exportPhotoPauseContinueImageBtm;

    @FXML
    public ImageView exportAllCancelRetryImageBtm;

    @FXML
    public ImageView exportPhotoCancelRetryImageBtm;

    @FXML
    private ImageView loadingSpinner;  // selective sync tab

    @FXML
    private ImageView loadingSpinnerForBackup;  // backup tab

    @FXML
    public Button startDataDownloadButton;

    @FXML
    public Button startDataDownloadPhotoButton;

    @FXML
    public Text exportAllTotalSizeText;

    @FXML
    public Text exportAllLastDownloadText;

    @FXML
    public Text exportPhotoTotalSizeText;

    @FXML
    public Text exportPhotoLastDownloadText;

    @FXML
    public ProgressBar exportPhotoProgressBar;

    @FXML
    public ProgressBar exportAllProgressBar;

    @FXML
    public Text exportAllStatusText;

    @FXML
    public VBox exportAllStatusImageCompleted;

    @FXML
    public VBox exportPhotoStatusImageCompleted;

    @FXML
    public Text exportPhotoStatusText;

    @FXML
    public VBox exportAllProgressSection;

    @FXML
    public VBox exportPhotoProgressSection;

    @FXML
    public VBox exportDownloadBottomSection;

    @FXML
    public VBox exportDownloadBottomDoNotQuiteSection;

    @FXML
    public VBox exportDownloadBottomPhotoSection;

    @FXML
    public VBox exportDownloadBottomPhotoDoNotQuiteSection;

    @FXML
    public ImageView exportDownloadAlertTooltip;

    @FXML
    public ImageView exportDownloadPhotoAlertTooltip;

    @FXML
    public Tooltip exportDownloadAlertTooltipValue;

    @FXML
    public Tooltip exportDownloadAlertTooltipValuePhoto;

    @FXML
    public Hyperlink exportAllLastDownloadViewLink;

    @FXML
    public Hyperlink exportPhotoLastDownloadViewLink;

    @FXML
    public Text exportPhotoProgressStatusBottomText;

    @FXML
    public Text exportAllProgressStatusBottomText;

    @FXML
    public Tooltip exportAllPauseContinueImageBtmTooltipValue;

    @FXML
    public Tooltip exportAllCancelRetryImageBtmTooltipValue;

    @FXML
    public Tooltip exportPhotoPauseContinueImageBtmTooltipValue;

    @FXML
    public Tooltip exportPhotoCancelRetryImageBtmTooltipValue;

    @FXML
    public HBox usbDetectorHBox;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private Assets assets;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    private SelectiveSyncService selectiveSyncService;

    @Autowired
    private AutoStartupService autoStartupService;

    @Autowired
    private AutoStopStartEngineService autoStopStartEngineService;

    @Autowired
    private NotificationService notificationService;

    /**
     * As its callers use it, runs runInBackground away from the UI thread and then
     * runOnUiThreadAfterBackgroundJobIsCompleted with the thrown exception, or null when none was
     * thrown; fields of each anonymous SafeCode carry results from the first step to the second.
     */
    @Autowired
    private SafeRunner safeRunner;

    @Autowired
    private LocalizationService localizationService;

    @Autowired
    private SettingsProvider settingsProvider;

    @Autowired
    private RuntimeClientSettings runtimeClientSettings;

    @Autowired
    private FileManagerService fileManagerService;

    /**
     * Modal confirmation dialogs; callers disable rootPane around them and act only on an OK_DONE
     * answer.
     */
    @Autowired
    private ConfirmationController confirmationController;

    @Autowired
    private SystemTrayIconService systemTrayIconService;

    @Autowired
    private EditionChecker editionChecker;

    @Autowired
    private JavaFXPlatformUtil javaFXPlatformUtil;

    @Autowired
    private BackupProcessService backupProcessService;

    @Autowired
    private BackupDirectoryController backupDirectoryController;

    @Autowired
    private ClientRegistrationRestService clientRegistrationRestService;

    @Autowired
    private ComputerInformationProvider computerInformationProvider;

    @Autowired
    private BackupFolderListCellFactory backupFolderListCellFactory;

    @Autowired
    private BackupFolderList backupFolderList;

    @Autowired
    private BackupHelper backupHelper;

    @Autowired
    private MainController mainController;

    @Autowired
    private OpenInBrowser openInBrowser;

    @Autowired
    private QuotaV2Service quotaV2Service;

    @Autowired
    private DataExportService dataExportService;

    @Autowired
    private AwaitUtils awaitUtils;

    @Value("${settings.go.to.web.path}")
    private String goToWebPath;

    /**
     * Starts true so the setSelected and setIndeterminate calls made while
     * initializeSelectiveSyncTab builds the tree are not taken as user edits; it is set false once
     * the tree is built, and set true again around every programmatic cascade so the item handlers
     * do not react to their own changes.
     */
    private AtomicReference<Boolean> ignoreTreeEvents = new AtomicReference<>(true);
    /**
     * Maps each CheckBoxTreeItem back to the sync path it shows; ExcludedFolderFinder reads it
     * when changes are applied. It is recreated empty on every init before the tree is loaded.
     */
    private Map<TreeItem<String>, RelativeSyncPath> relativeSyncPathMap;
    /**
     * Selects what showHideControlsForBackup displays: SPINNER shows only the spinner, OK shows
     * the folder list and the add button. It is set before every call to that method.
     */
    private BackupSettingsStatus backupSettingsStatus = BackupSettingsStatus.OK;
    /**
     * Created anew by every init; null before the first init, which refreshBackupList treats as
     * nothing to refresh.
     */
    private Stage settingsStage;
    /**
     * The click that opened the window, kept so later confirmation dialogs open on the same
     * monitor.
     */
    private MouseClickEvent previousMouseClickInMultiScreen = null;
    /**
     * Wraps the listener on the select-all checkbox so it can be detached while that checkbox is
     * set from code and replaced when the tree is rebuilt.
     */
    private ListenerHandle<Boolean> handleMyCloudSyncCheckBox = null;
    private DataExportHelper dataExportHelper = new DataExportHelper();
    /**
     * Static, so the type of the last started export (ALL or PHOTO) is shared by all instances and
     * outlives a reopened window. It is null until a download starts or checkDataEngineStatus
     * recovers it from the engine; the label, bar and button updaters pick their controls by it.
     */
    private static ExportType.Type exportType = null;
    /**
     * Formats a millisecond timestamp as day.month.year hour:minute; updateLastExportDate keeps
     * only the first ten characters, which this pattern makes the date part.
     */
    private static final SimpleDateFormat iso8601Formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Decides what exportAllStatusActionLink does on the next click; NULL makes the click do
     * nothing. Set by checkDataEngineStatus, engine ALERT events and startEngineForDataDownload.
     */
    private static AvailableAction currentAvailableAction = AvailableAction.NULL;
    /**
     * Minimum height given to rootPane on Windows only, where the USB detector row is shown.
     */
    double additionalHorizontalPanelForUsbDetector = 620;

    /**
     * fixedDelay starts each run 5000 ms after the previous one ends; runs happen on a scheduler
     * thread, not on the JavaFX thread.
     */
    @Scheduled(fixedDelay = 5000)
    public void refreshBackupList() {
        // Nothing to refresh before init has created the stage and loaded the controls, or in
        // headless runs where init returns early.
        if (javaFXPlatformUtil.isHeadless() || settingsStage == null || tabPane == null) {
            return;
        }
        // do nothing if edition does not have backup capability
        if (!editionChecker.isBackupEnabled()) {
            return;
        }
        try {
            // Refreshes only while the window is showing with the backup tab selected; an
            // exception from these checks or from the directory query is caught and logged below.
            boolean backupTabIsShown = settingsStage.isShowing() && tabPane.isVisible() && tabPane.isManaged() && tabPane.getSelectionModel().getSelectedItem().equals(settingsBackupTab);
            if (backupTabIsShown) {
                // The directory query and mapping run here on the scheduler thread; only the
                // finished beans are handed to the UI thread.
                List<BackupFolderBean> updatedLines = backupProcessService.getBackupDirectories().stream()
                        .map(this::map2BackupFolderBean)
                        .collect(Collectors.toList());
                // updateBackupFoldersList changes JavaFX controls, so it is queued onto the FX
                // thread.
                javaFXPlatformUtil.runLater(() -> updateBackupFoldersList(updatedLines));
            }
        } catch (Exception e) {
            LOG.warn("SettingsView not visible", e);
        }
    }

    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        String fxmlPath = Screen.SETTINGS.getFxmlPath();
        LOG.info("Change screen: {}", fxmlPath);
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return; // do not initialize the unnecessary fxml for testing
        }

        ResourceBundle bundle = localizationService.getResourceBundle();
        // The bundle from LocalizationService supplies the %key texts in the FXML, so a language
        // change needs a fresh load, which changeLanguage does by calling init again.
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(fxmlPath), bundle);
        // Controllers requested by the FXML come from the Spring context, so they arrive with
        // their @Autowired services.
        fxmlLoader.setControllerFactory(applicationContext::getBean);
        AnchorPane anchorPane;
        try {
            // Loading fills the @FXML controls used from here on; an I/O failure is turned into an
            // unchecked exception.
            anchorPane = fxmlLoader.load();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }

        Scene syncDirectoryScene = new Scene(anchorPane);
        syncDirectoryScene.setFill(Color.TRANSPARENT);

        // Every init builds a new stage; the previous one is not reused.
        settingsStage = new Stage();
        settingsStage.setScene(syncDirectoryScene);
        settingsStage.initStyle(StageStyle.DECORATED);
        settingsStage.setResizable(true);
        settingsStage.toFront();
        settingsStage.requestFocus();
        settingsStage.setTitle(runtimeClientSettings.getApplicationName());
        settingsStage.getIcons().add(assets.getIcon());
        // Closing the window asks for the main screen instead of just closing this one.
        settingsStage.setOnCloseRequest(event -> applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND));
        settingsStage.setMinHeight(560);
        settingsStage.setMinWidth(896);

        // Select all check box
        unselectAllCheckBox.setSelected(true);

        // The click position, when the data map holds one, picks the monitor the window is centred
        // on.
        MouseClickEvent me = MouseClickEventUtils.getMouseEventFromDataMap(data);
        centerOnScreen(settingsStage, me);

        initializeInformationTab();
        // The USB detector row only applies on Windows; elsewhere it is collapsed to zero height
        // and its separator hidden so no gap remains.
        usbDetectorHBox.setVisible(SystemUtils.IS_OS_WINDOWS);
        if (SystemUtils.IS_OS_WINDOWS) {
            rootPane.setMinHeight(additionalHorizontalPanelForUsbDetector);
        } else {
            usbDetectorHBox.setMinHeight(0);
            usbDetectorHBox.setMaxHeight(0);
            separatorUsbDetectorHBox.setVisible(false);
        }
        // The backup and export tabs may each remove themselves from tabPane here, so this happens
        // before init actions try to select a tab.
        initializeBackupTab();
        initializeExportTab();
        // Both spinners animate for the window's lifetime; only their visibility decides whether
        // they are seen.
        playLoadingSpinnerAnimationForever();
        // Apply stays disabled until a user edit in the tree enables it.
        applyButton.setDisable(true);
        selectiveSyncIsSavedLabel.setVisible(false);


        // Reset just before the tree load fills it, so items from an earlier window are not kept.
        relativeSyncPathMap = new HashMap<>();
        showSpinnerAndRetrieveRemoteTree();


        if (show) {
            settingsStage.show();
        }

        // The retry link goes through the same spinner and load path as the first load.
        tryAgain.setOnAction(event -> showSpinnerAndRetrieveRemoteTree());
        // detect tab changed
        tabPane.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {
                    // Tab ids map to a local index and then to an analytics event; the index is
                    // only a key for the second switch, not the tab position. Selecting the sync
                    // tab also checks for stale exclusions, and the export tab refreshes the
                    // engine status.
                    LOG.info("Settings Tab changed to: {}, id: {}", newValue.getText(), newValue.getId());
                    String id = newValue.getId();
                    int tabIndex = -1;
                    switch (id) {
                        case "settingsExportTab": tabIndex = 3; break;
                        case "settingsBackupTab": tabIndex = 0; break;
                        case "settingsSyncTab": tabIndex = 2; break;
                        case "settingsInformationTab": tabIndex = 1; break;
                        default: break;
                    }
                    switch (tabIndex) {
                        case 0:
                            applicationEventPublisher.publishUserClickEvent("general/settings", "computer_backup_tab_selected");
                            break;
                        case 1:
                            applicationEventPublisher.publishUserClickEvent("general/settings", "my_profile_tab_selected");
                            break;
                        case 2: {
                            checkExcludedDirsInconsistency();
                            applicationEventPublisher.publishUserClickEvent("general/settings", "mycloud_folder_tab_selected");
                            break;
                        }
                        case 3: {
                            checkDataEngineStatus(false);
                            applicationEventPublisher.publishUserClickEvent("general/settings", "export_data_tab_selected");
                            break;
                        }
                        default: break;
                    }
                });
        // Init actions run last so an OPEN_TAB action selects a tab after the listener above is
        // attached; selecting the sync or export tab this way also triggers that listener's
        // checks.
        if (additionalInitAction != null) {
            additionalInitAction.forEach(this::executeAdditionalInitAction);
        }

    }

    /**
     * After changeLanguage has reloaded this window, the main view is rebuilt too: its once-only
     * flag is cleared before initViewJustOnce is called. The other three language methods do the
     * same.
     */
    public void changeLanguageToDE(MouseEvent mouseEvent) {
        applicationEventPublisher.publishUserClickEvent("general/settings", "language_changed_to_de");
        changeLanguage(mouseEvent, UserLanguage.DE);
        mainController.alreadyInitialized = false;
        mainController.initViewJustOnce();
    }

    public void changeLanguageToEN(MouseEvent mouseEvent) {
        applicationEventPublisher.publishUserClickEvent("general/settings", "language_changed_to_en");
        changeLanguage(mouseEvent, UserLanguage.EN);
        mainController.alreadyInitialized = false;
        mainController.initViewJustOnce();
    }

    public void changeLanguageToFR(MouseEvent mouseEvent) {
        applicationEventPublisher.publishUserClickEvent("general/settings", "language_changed_to_fr");
        changeLanguage(mouseEvent, UserLanguage.FR);
        mainController.alreadyInitialized = false;
        mainController.initViewJustOnce();
    }

    public void changeLanguageToIT(MouseEvent mouseEvent) {
        applicationEventPublisher.publishUserClickEvent("general/settings", "language_changed_to_it");
        changeLanguage(mouseEvent, UserLanguage.IT);
        mainController.alreadyInitialized = false;
        mainController.initViewJustOnce();
    }

    /**
     * The window is disabled while the modal dialog is open; %email% in the warning is replaced
     * only when user details are known, and only OK_DONE leads to logout.
     */
    public void connectAnotherAccount() {
        rootPane.setDisable(true);

        String title = localizationService.getString("connect_another_account_confirmation_title");
        String text = localizationService.getString("connect_another_account_confirmation_warning");
        UserDetails userDetails = settingsProvider.get().getUserDetails();
        if (userDetails != null) {
            text = text.replace("%email%", userDetails.getEmail());
        }

        String action = localizationService.getString("connect_another_account_confirmation_action");
        String cancel = localizationService.getString("connect_another_account_confirmation_cancel");

        Optional<ButtonType> buttonType =
                confirmationController.showAndWait(title, text, action, cancel, previousMouseClickInMultiScreen);

        if(buttonType.isPresent() && isButtonDataEqualsTo(buttonType, ButtonBar.ButtonData.OK_DONE)) {
            logoutAndHide();
        }
        rootPane.setDisable(false);
    }

    /**
     * Changing the storage location is done by logging out, after the same confirmation flow as
     * connectAnotherAccount.
     */
    public void changeStorageLocation() {
        rootPane.setDisable(true);

        String title = localizationService.getString("change_storage_location_confirmation_title");
        String text = localizationService.getString("change_storage_location_confirmation_warning");
        String action = localizationService.getString("change_storage_location_confirmation_action");
        String cancel = localizationService.getString("change_storage_location_confirmation_cancel");

        Optional<ButtonType> buttonType =
                confirmationController.showAndWait(title, text, action, cancel, previousMouseClickInMultiScreen);

        if(buttonType.isPresent() && isButtonDataEqualsTo(buttonType, ButtonBar.ButtonData.OK_DONE)) {
            logoutAndHide();
        }
        rootPane.setDisable(false);
    }

    public void openSyncFolder() {
        String syncDirectory = settingsProvider.get().getSyncDirectory();
        fileManagerService.open(Paths.get(syncDirectory));
    }

    public void applySelectiveSyncChanges() {
        // Tree and Apply are disabled first so the exclusion list computed from the checkboxes
        // cannot change while it is being saved.
        applyButton.setDisable(true);
        tree.setDisable(true);

        // Walks the tree and uses relativeSyncPathMap to turn unchecked items into sync paths.
        ExcludedFolderFinder excludedFolderFinder = new ExcludedFolderFinder(tree, relativeSyncPathMap);
        List<RelativeSyncPath> excludedFolders = excludedFolderFinder.find();

        showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.SPINNER);
        // apply & save the selective sync settings
        safeRunner.run(new SafeCode() {
            @Override
            public void runInBackground() {
                selectiveSyncService.updateExcludedFolders(excludedFolders);
            }

            @Override
            public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                // Runs whether saving failed or not: the tree comes back in both cases, and the
                // saved label appears only when e is null.
                showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.TREE);
                tree.setDisable(false);
                applicationEventPublisher.publishUserClickEvent("general/settings/mycloudfolder", "settings_applied");

                boolean updateExcludedFoldersFinished = e == null;
                if (updateExcludedFoldersFinished) {
                    selectiveSyncIsSavedLabel.setVisible(true);
                } else {
                    LOG.error("Unexpected exception occurred.", e);
                    notificationService.showWarning("Confirmation", "Unable to save selective sync settings.");
                }
            }
        });
    }

    public void showLegalSettingsController() {
        openInBrowser.showLegal();
        applicationEventPublisher.publishUserClickEvent("general/settings/profile", "legal_notice_opened");
    }

    public void showTermsSettingsController() {
        openInBrowser.showTerms();
        applicationEventPublisher.publishUserClickEvent("general/settings/profile", "terms_of_use_opened");
    }

    public void addBackupFolder(MouseEvent mouseEvent) {
        //Before Adding the Directory checking for enough space
        RestResponse<RequestQuotaV2Response> usage = quotaV2Service.getUsageV2();
        if (usage.statusCode == 200) {
            QuotaUsageV2DTO quotaUsageV2DTO = usage.response.getQuotaUsageV2DTO();
            boolean storageIsFull = quotaUsageV2DTO.isStorageFull();
            if (storageIsFull) {
                LOG.warn("add Backup Directory Failed - storageIsFull");
                displayMessageBasedOnState(BackupResultStatus.STORAGE_IS_FULL, null, null);
                return;
            }
        }

        // The window is disabled while the directory chooser is open.
        rootPane.setDisable(true);
        Window window = ((Node) mouseEvent.getSource()).getScene().getWindow();
        DirectoryChooser directoryChooser = new DirectoryChooser();
        File dir = directoryChooser.showDialog(window);
        rootPane.setDisable(false);

        // User cancelled choose dialog
        if (dir == null) {
            return;
        }

        // The spinner replaces the list until the background add has finished.
        backupSettingsStatus = BackupSettingsStatus.SPINNER;
        showHideControlsForBackup();

        safeRunner.run(new SafeCode() {
            private Path path;
            private BackupDirectoryCheckResult addBackupDirectoryValidationResult;

            @Override
            public void runInBackground() {
                path = dir.toPath();
                addBackupDirectoryValidationResult = backupProcessService.addBackupDirectory(path);
            }

            @Override
            public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                if (e != null) {
                    LOG.error("Unexpected exception", e);
                } else {
                    if (addBackupDirectoryValidationResult.getType() != (BackupResultStatus.OK)) {
                        LOG.warn("add Backup Directory Failed {}", addBackupDirectoryValidationResult);
                        // For a parent or sub-directory conflict the message also names the folder
                        // that is already backed up.
                        if (addBackupDirectoryValidationResult.getType().equals(BackupResultStatus.PARENT_DIRECTORY_OF) || addBackupDirectoryValidationResult.getType().equals(BackupResultStatus.SUBDIRECTORY_OF)) {
                            displayMessageBasedOnState(addBackupDirectoryValidationResult.getType(), path, addBackupDirectoryValidationResult.getAlreadyBackedUpToString());
                        } else {
                            displayMessageBasedOnState(addBackupDirectoryValidationResult.getType(), path, null);
                        }
                    } else {
                        displayFoldersAndStopSpinner();
                    }
                }
            }

        });


        // Published once the add has been started, whatever its outcome.
        applicationEventPublisher.publishUserClickEvent("general/settings/computerbackup", "backup_folder_added");
    }

    public void onFolderIconClicked(BackupFolderBean item) {
        String path = item.pathProperty().getValue();
        Path folderPath = new File(path).toPath();
        fileManagerService.open(folderPath);
    }

    public void onFolderCheckboxClicked(BackupFolderBean item) {
        // The bean's active flag already holds the state after the click: false means the user
        // unticked the row (stop), true means ticked it (continue).
        boolean newValue = item.activeProperty().getValue();

        if (!newValue) {
            stopBackingUp(item);
        } else {
            continueBackup(item);
        }
    }

    public void selectiveSyncHelpSettingsController() {
        openInBrowser.selectiveSyncHelp();
        applicationEventPublisher.publishUserClickEvent("general/settings/mycloudfolder", "learn_more_opened");
    }

    public void backupHelpSettingsController() {
        openInBrowser.backupHelp();
        applicationEventPublisher.publishUserClickEvent("general/settings/computerbackup", "learn_more_opened");
    }

    public void backUpFeedbackSettingsController() {
        openInBrowser.backUpFeedback();
    }

    public void openBackupDirectorySettingsController() {
        openInBrowser.openBackupDirectory();
        applicationEventPublisher.publishUserClickEvent("general/settings/computerbackup", "show_all_backups_opened");
    }

    /**
     * Flips the registration based on the current OS registration state, not on the switch value;
     * synchronized so two quick toggles run one after the other.
     */
    public synchronized void toggleStartUpOption() {
        if (!autoStartupService.isApplicationRegistered()) {
            autoStartupService.registerApplication();
            applicationEventPublisher.publishUserClickEvent("general/settings/profile", "autostart_enabled");
        } else {
            autoStartupService.unregisterApplication();
            applicationEventPublisher.publishUserClickEvent("general/settings/profile", "autostart_disabled");
        }
    }

    /**
     * The web view is located by the folder's display name together with the registered computer
     * name.
     */
    public void onWebIconClickedSettingsController(BackupFolderBean item) {
        Settings settings = settingsProvider.get();
        ClientRegistrationSettings clientRegistrationSettings2 = settings.getClientRegistrationSettings2();
        String computerName = clientRegistrationSettings2.getComputerName();
        StringProperty backupDirectoryNameProperty = item.displayNameProperty();
        String backupDirectoryName = backupDirectoryNameProperty.get();
        openInBrowser.onWebIconClicked(backupDirectoryName, computerName);
        applicationEventPublisher.publishUserClickEvent("general/settings/computerbackup", "show_backup_in_web_opened");
    }

    public void onTrashIconClicked(BackupFolderBean item) {
        // Works on the list view's selected row; with no selection nothing happens.
        BackupFolderBean selectedRow = backupListView.getSelectionModel().getSelectedItem();

        if (selectedRow != null) {
            String folderName = selectedRow.displayNameProperty().get();
            // Long names are cut to 50 characters for the dialog; see checkLength.
            String folderNameCut = checkLength(folderName, 50);

            // Ask user if he really wants to delete the backup dir.
            String title = localizationService.getString("backup_delete_folder_title");
            String message = localizationService.getString("backup_delete_folder_message");
            String message2 = localizationService.getString("backup_delete_folder_message2");
            message = message.replace("%folder%", folderNameCut);
            Optional<ButtonType> buttonType = backupDirectoryController.showAndWaitDanger(title, message, message2, null, localizationService.getString("cancel_button"), localizationService.getString("backup_delete_folder_button"), true);
            // JavaFX ButtonData type codes: "C" is CANCEL_CLOSE and "O" is OK_DONE. Only OK_DONE
            // removes the folder.
            boolean cancelButton = buttonType.isPresent() && buttonType.get().getButtonData().getTypeCode().equals("C");
            if (cancelButton) {
                return;
            }

            boolean ok = buttonType.isPresent() && buttonType.get().getButtonData().getTypeCode().equals("O");
            if (ok) {
                String folder = selectedRow.pathProperty().get();
                removeBackupDirectory(folder);
                applicationEventPublisher.publishUserClickEvent("general/settings/computerbackup", "backup_folder_deleted");
            }
        }
    }

    private void executeAdditionalInitAction(ScreenInitAction initAction) {
        // Only OPEN_TAB is handled; an unknown tab id gives an empty Optional and nothing is
        // selected.
        if (initAction.getInitActionType() == ScreenInitActionType.OPEN_TAB) {
            Optional<Tab> tab = fromTabIdToTabObject(initAction.getActionDetail());
            tab.ifPresent(this::selectTab);
        }
    }

    private void selectTab(Tab t) {
        tabPane.getSelectionModel().select(t);
    }

    /**
     * @param tabId Id of the Tab (as formatted in settings.fxml)
     * @return Tab  with given tabId, if exists, or empty optional
     */
    private Optional<Tab> fromTabIdToTabObject(String tabId) {
        switch (tabId) {
            case "settingsBackupTab":
                return Optional.ofNullable(settingsBackupTab);
            case "settingsInformationTab":
                return Optional.ofNullable(settingsInformationTab);
            case "settingsSyncTab":
                return Optional.ofNullable(settingsSyncTab);
            case "settingsExportTab":
                return Optional.ofNullable(settingsExportTab);
            default:
                return Optional.empty();
        }
    }

    private void initializeBackupTab() {
        ClientRegistrationSettings clientRegistrationSettings2 = settingsProvider.get().getClientRegistrationSettings2();
        // Registered means settings hold a client registration with a uid; without one there is no
        // computer name to show.
        boolean clientIsNotYetRegistered = (clientRegistrationSettings2 == null || clientRegistrationSettings2.getUid() == null);

        if (clientIsNotYetRegistered) {
            LOG.warn("Client is not yet registered.");
        }

        // remove Backup Tab for service editions which do not support it
        if(editionChecker.isBackupEnabled() && !clientIsNotYetRegistered) {
            // The backup tab is also removed while the client is not registered, not only for
            // editions without backup.
            computerName.setText(clientRegistrationSettings2.getComputerName());

            computerIcon.setPreserveRatio(true);
            computerIcon.setFitWidth(22);

            backupListView.setFocusTraversable(true);

            // Set before setCellFactory so the cells the list creates already have the controller
            // and localization service.
            backupFolderListCellFactory.setSettingsController(this);
            backupFolderListCellFactory.setLocalizationService(localizationService);

            backupListView.setCellFactory(backupFolderListCellFactory);
            // The list view shows backupFolderList's observable list directly, so setAll on that
            // list redraws the rows.
            backupListView.setItems(backupFolderList.listProperty());

            // Starts hidden; displayBackupFoldersList reveals it only when no local backup folder
            // exists and another computer has backups.
            importPreviousBackupsButton.setVisible(false);
            importPreviousBackupsButton.setPrefWidth(-1);
            importPreviousBackupsButton.setMinWidth(-1);

            // Spinner until the first background load in displayBackupFoldersList switches the
            // status to OK.
            backupSettingsStatus = BackupSettingsStatus.SPINNER;

            displayBackupFoldersList();
            showHideControlsForBackup();
        } else {
            tabPane.getTabs().remove(settingsBackupTab);
        }
    }

    private void removeBackupDirectory(String folder) {
        backupSettingsStatus = BackupSettingsStatus.SPINNER;
        showHideControlsForBackup();

        safeRunner.run(new SafeCode() {
            @Override
            public void runInBackground() {
                backupProcessService.removeBackupDirectory(new File(folder).toPath());
            }

            // The UI step runs the same way whether or not the removal threw: spinner off, list
            // reloaded.
            @Override
            public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                backupSettingsStatus = BackupSettingsStatus.OK;
                showHideControlsForBackup();
                displayBackupFoldersList();
            }
        });
    }

    private void displayBackupFoldersList() {
        // Loads the directories on a daemon thread, which does not keep the JVM alive, then swaps
        // the list and ends the spinner state on the FX thread.
        Thread displayBackupFoldersListWorker = new Thread(() -> {
            List<BackupFolderBean> linesToAdd = backupProcessService.getBackupDirectories().stream()
                    .map(this::map2BackupFolderBean)
                    .collect(Collectors.toList());

            javaFXPlatformUtil.runLater(() -> {
                backupSettingsStatus = BackupSettingsStatus.OK;
                showHideControlsForBackup();
                backupFolderList.listProperty().setAll(linesToAdd);
                // An empty local list is the only case in which importing earlier backups is
                // offered.
                if (linesToAdd.isEmpty()) enablePreviousBackupsButton();
            });
        });
        displayBackupFoldersListWorker.setName("DisplayBackupFoldersListWorker");
        displayBackupFoldersListWorker.setDaemon(true);
        displayBackupFoldersListWorker.start();
    }

    private void enablePreviousBackupsButton() {
        // A backup counts as importable when its client has a computer name different from this
        // computer's and at least one backup folder; the first such client makes the button
        // visible. Anything but an OK response with data leaves the button hidden.
        ComputerInfo computerInfo = computerInformationProvider.getComputerInfo();
        GetBackupFoldersResponse getBackupFoldersResponse = clientRegistrationRestService.getBackupFolders();
        if (getBackupFoldersResponse.getStatus() == GetBackupFoldersResponse.Status.OK && getBackupFoldersResponse.data !=null && !getBackupFoldersResponse.data.clients.isEmpty()) {
            LOG.info("available Backups: {}", getBackupFoldersResponse.data);
            for (int i = getBackupFoldersResponse.data.clients.size()-1; i >= 0 ; --i) {
                //a backup is available only if: (1) it is from a different computer and
                //                               (2) at least 1 folder was backed up
                if (!getBackupFoldersResponse.data.clients.get(i).backupFolders.isEmpty()
                        && !computerInfo.computerName.equals(getBackupFoldersResponse.data.clients.get(i).computerName)) {
                    importPreviousBackupsButton.setVisible(true);
                    break;
                }
            }
        } else LOG.debug("GetBackupFoldersResponse not contains data {} ", getBackupFoldersResponse);
    }

    private void updateBackupFoldersList(List<BackupFolderBean> updatedLines) {
        // Rows are matched by display name; only size and status text and style are copied in
        // place, so the active checkbox and row order stay as they are and new directories are not
        // added here.
        backupFolderList.listProperty().forEach(backupFolderBean -> {
            for (BackupFolderBean updatedLine : updatedLines) {
                if (backupFolderBean.displayNameProperty().get().equals(updatedLine.displayNameProperty().get())) {
                    backupFolderBean.sizeProperty().set(updatedLine.sizeProperty().get());
                    backupFolderBean.statusTextProperty().set(updatedLine.statusTextProperty().get());
                    backupFolderBean.statusTextStyleProperty().set(updatedLine.statusTextStyleProperty().get());
                    break;
                }
            }
        });

        // Cells are redrawn because bean properties changed in place; displayFoldersAndStopSpinner
        // then queues a full reload as well.
        backupListView.refresh();

        displayFoldersAndStopSpinner();
    }

    private BackupFolderBean map2BackupFolderBean(BackupDirectoryInfo backupDirectoryInfo) {
        // A row is active unless its backup is STOPPED; a null size yields an empty size text.
        String sSize = formatSize(backupDirectoryInfo.getSize());
        String statusText = getStatusText(backupDirectoryInfo);
        String statusTextStyle = getStatusTextStyle(backupDirectoryInfo);
        return new BackupFolderBean(
                backupDirectoryInfo.getBackupStatus() != BackupStatus.STOPPED,
                backupDirectoryInfo.getPath(),
                backupDirectoryInfo.getDisplayName(),
                sSize,
                statusText,
                statusTextStyle
        );
    }

    private String getStatusText(BackupDirectoryInfo backupDirectoryInfo) {
        // Only BACKING_UP, UP_TO_DATE and STOPPED are handled; any other status throws. Example: a
        // percentage of 42.57 is formatted with "#.#" as "42.6" and shown after the localized text
        // as " (42.6%)".
        switch (backupDirectoryInfo.getBackupStatus()) {
            case BACKING_UP:
                if (backupDirectoryInfo.getPercentage() != null) {
                    String percentage = new DecimalFormat("#.#").format(backupDirectoryInfo.getPercentage());
                    return localizationService.getString("settings_backup_list_status_backing_up") + " (" + percentage + "%)";
                } else {
                    return localizationService.getString("settings_backup_list_status_backing_up");
                }
            case UP_TO_DATE:
                return localizationService.getString("settings_backup_list_status_up_to_date");
            case STOPPED:
                return localizationService.getString("settings_backup_list_stopped");
            default:
                throw new UnsupportedOperationException("Not yet implemented. " + backupDirectoryInfo.getBackupStatus());
        }
    }

    private String getStatusTextStyle(BackupDirectoryInfo backupDirectoryInfo) {
        // BACKING_UP and STOPPED share one style, UP_TO_DATE gets its own colour; other statuses
        // throw as in getStatusText.
        switch (backupDirectoryInfo.getBackupStatus()) {
            case BACKING_UP:
            case STOPPED:
                return "-fx-font-family: 'TheSans B4 SemiLight';" +
                        "-fx-font-size: 16;" +
                        "-fx-text-fill: #333333;";
            case UP_TO_DATE:
                return "-fx-font-family: 'TheSans B4 SemiLight';" +
                        "-fx-font-size: 16;" +
                        "-fx-text-fill: #25b252;" +
                        "-fx-color: #25b252;";
            default:
                throw new UnsupportedOperationException("Not yet implemented. " + backupDirectoryInfo.getBackupStatus());
        }
    }

    private String formatSize(Long size) {
        // Thresholds are decimal (1,000 / 1,000,000 / 1,000,000,000) while the divisors are powers
        // of 1024; only the GB branch divides by a double, the MB and KB branches divide whole
        // numbers. Example: 5,500,000 bytes takes the MB branch, 5,500,000 / 1,048,576 = 5, giving
        // "5 MB"; 2,500,000,000 bytes gives 2.33, shown as "2.3 GB".
        if (size == null) {
            return "";
        } else if (size >= 1_000_000_000L) {
            return new DecimalFormat("#.#").format(size / (1024 * 1024 * 1024.0)) + " GB";
        } else if (size >= 1_000_000) {
            return new DecimalFormat("#.#").format(size / (1024 * 1024)) + " MB";
        } else if (size >= 1_000) {
            return new DecimalFormat("#.#").format(size / 1024) + " KB";
        } else {
            return size + " B";
        }
    }

    private void showSpinnerAndRetrieveRemoteTree() {
        // The spinner covers the tab until the background read has finished.
        showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.SPINNER);

        safeRunner.run(new SafeCode() {
            SelectiveSyncDTO syncTree;

            @Override
            public void runInBackground() throws Exception {
                syncTree = selectiveSyncService.getSelectiveSyncTree();
            }

            @Override
            public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                boolean syncTreeLoadFinished = e == null;

                if (syncTreeLoadFinished) {
                    // A remote list of a single entry is treated as just the root, so the
                    // empty-tree pane is shown instead of a tree.
                    if (syncTree.getRemoteFolders().size() == 1 ) {
                        showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.EMPTY_TREE);
                    } else {
                        // The TREE state is shown before the tree is built; forceTreeAlignement
                        // then queues a refresh after the build.
                        showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.TREE);
                        initializeSelectiveSyncTab(syncTree);
                        forceTreeAlignement();
                    }
                } else {
                    showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.ERROR);
                    // A failed remote read is logged as a warning and anything else as an error;
                    // in both cases the error pane with its retry link is shown.
                    if (e instanceof RemoteTreeReadException) {
                        LOG.warn("RemoteTreeReadException occurred", e);
                    } else {
                        LOG.error("Unexpected error occurred", e);
                    }
                }
            }
        });
    }

    private void checkExcludedDirsInconsistency() {
        // Runs each time the sync tab is selected: it rereads the tree in the background and, when
        // settings exclude folders that exist neither locally nor remotely, asks the user to drop
        // them.
        safeRunner.run(new SafeCode() {
            SelectiveSyncDTO syncTree;

            @Override
            public void runInBackground() throws Exception {
                syncTree = selectiveSyncService.getSelectiveSyncTree();
            }

            @Override
            public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                boolean syncTreeLoadFinished = e == null;

                if (syncTreeLoadFinished) {
                    List<RelativeSyncPath> listExcludedNotExistLocallyAndNotInRemote = selectiveSyncService.getExcludedDirsFromSettingsThatDoesNotExistLocallyAndRemotely(syncTree.getRemoteFolders());
                    boolean excludedNotExistLocallyAndNotInRemote = !listExcludedNotExistLocallyAndNotInRemote.isEmpty();
                    if (excludedNotExistLocallyAndNotInRemote) {
                        showDialogUpdateSelectiveSync(listExcludedNotExistLocallyAndNotInRemote);
                    }
                } else {
                    showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.ERROR);
                    if (e instanceof RemoteTreeReadException) {
                        LOG.warn("RemoteTreeReadException occurred", e);
                    } else {
                        LOG.error("Unexpected error occurred", e);
                    }
                }
            }
        });
    }

    private void stopBackingUp(BackupFolderBean item) {
        String title = localizationService.getString("settings_backup_list_message_title_stop");
        String message = localizationService.getString("settings_backup_list_message_stop");
        String folderName = item.displayNameProperty().get();
        message = message.replace("%folder%", checkLength(folderName, 36));
        // The dialog shows the folder name cut to 36 characters.
        Optional<ButtonType> buttonType = backupDirectoryController.showAndWait(title, message, null, null, localizationService.getString("cancel_button"), localizationService.getString("ok_button"), true);

        // Cancel ticks the checkbox again because the click already unticked it. An empty result
        // matches neither branch, so the row stays unticked and no stop is sent.
        boolean cancelButton = buttonType.isPresent() && buttonType.get().getButtonData().getTypeCode().equals("C");
        if (cancelButton) {
            // reset state of the checkbox
            item.activeProperty().set(true);
            return;
        }

        boolean ok = buttonType.isPresent() && buttonType.get().getButtonData().getTypeCode().equals("O");
        if (ok) {
            backupSettingsStatus = BackupSettingsStatus.SPINNER;
            showHideControlsForBackup();

            safeRunner.run(new SafeCode() {
                private StopBackupResult stopBackupResult;

                @Override
                public void runInBackground() {
                    // The path is read from the bean inside the background step.
                    String path = item.pathProperty().getValue();
                    Path folderPath = new File(path).toPath();
                    stopBackupResult = backupProcessService.stopBackup(folderPath);
                }

                @Override
                public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                    if (e != null) {
                        LOG.error("Unexpected exception", e);
                    } else {
                        if (stopBackupResult.getType() != (BackupResultStatus.OK)) {
                            displayMessageBasedOnState(stopBackupResult.getType(), null, null);
                        } else {
                            displayFoldersAndStopSpinner();
                        }
                    }
                }
            });
        }
    }

    private void continueBackup(BackupFolderBean item) {
        // Branches on what now sits at the saved path: a directory is resumed after a conflict
        // check and a merge confirmation, and a missing path leads to relocation.
        String path = item.pathProperty().getValue();
        Path folderPath = new File(path).toPath();
        boolean localPathExistsAsFile = folderPath.toFile().isFile();
        if (localPathExistsAsFile) {
            // Conflict: Remote name is taken by file!
            LOG.warn("Cannot continue backup, name is taken by a file!, path: {}", path);
            // TODO: error message
        } else {
            boolean localPathExistsAsDirectory = folderPath.toFile().isDirectory();
            if (localPathExistsAsDirectory) {
                // "if there is a backup conflict, do NOT proceed!"
                if(hasBackupConflict(item)){return;}
                continueIfDirectoryExists(item);
            } else {
                // the local folder is gone: let the user pick a new location
                relocateAndContinueDirectory(item, folderPath);
            }
        }
    }

    private String checkLength(String folderName, int length) {
        // Cuts to length - 3 characters plus "...", so the result is exactly length characters
        // long. Example: "abcdefgh" with length 6 gives "abc..."; strings no longer than length
        // are returned unchanged.
        if (folderName.length() > length) {
            return StringUtils.substring(folderName, 0, length - 3) + "...";
        }

        return folderName;
    }

    /**
     * checks if two directories have the same parent
     * @return true if have the same parent
     */
    private boolean haveSameParent(String path1, String path2) {
        try {
            // A path without a parent, such as a filesystem root, never matches.
            File parent1 = new File(path1).getParentFile();
            File parent2 = new File(path2).getParentFile();
            return (parent1 != null && parent1.equals(parent2));
        } catch (Exception ex) {
            LOG.error("Error checking parent directories for conflictingBackups", ex);
        }
        return false;
    }


    /**
     * "if there is a backup conflict, do NOT proceed!"
     *  Parent directory or subdirectory of backup directory
     * @return true-> conflict exists and no process should continue.
     */
    private boolean hasBackupConflict(BackupFolderBean item) {
        // check all backups especially for
        // folder conflicts (parent directory or subdirectory)

        List<BackupDirectory> backupDirs = settingsProvider.get().getBackupDirectories4();
        // check only for running backups where the resumed is not contained
        String selectedDir = item.pathProperty().get();
        List<BackupDirectory> conflictingBackups = new ArrayList<>();
        for (BackupDirectory bd : backupDirs) {
            // Stopped backups and the entry being resumed are not compared.
            if (bd.isStopped() || selectedDir.equals(bd.getPath())) continue;

            LOG.debug("check path: {} against selectedDir: {}", bd.getPath(), selectedDir);
            //check if one parent directory of the new or a sub directory
            if (bd.getPath().startsWith(selectedDir) || selectedDir.startsWith(bd.getPath())) {
                // Plain string prefixes also catch siblings such as "/a/photos" and "/a/photos2";
                // the same-parent check drops those, while "/a" and "/a/b" (parents "/" and "/a")
                // remain a conflict.
                if (!haveSameParent(bd.getPath(), selectedDir))
                    conflictingBackups.add(bd);
            }
        }

        if (!conflictingBackups.isEmpty()) {
            // Only the first conflict is reported to the user.
            BackupDirectory conflicting = conflictingBackups.get(0);
            //take name of the original conflicting foldername and new backup name
            final String conflictingBackupName = conflicting.getName();
            final String selectedBackupName = item.displayNameProperty().get();

            String title = localizationService.getString("settings_backup_list_message_conflict_title");
            String message;
            //is parent directory smaller than selected path length --> is a subfolder
            if (conflicting.getPath().length() < selectedDir.length()) {
                // A shorter conflicting path means the selected folder lies inside it, e.g.
                // conflicting "/a" and selected "/a/b" gives the child message.
                message = localizationService.getString("settings_backup_list_message_conflict_is_child_text");
            } else
                message = localizationService.getString("settings_backup_list_message_conflict_is_parent_text");

            message = message
                    .replace("%conflictingBackupName%", conflictingBackupName)
                    .replace("%selectedBackupName%", selectedBackupName);

            //only present OK button with key [child| parent] "folder: backup"
            backupDirectoryController.showAndWait(
                    title, message,
                    null, null, null,
                    localizationService.getString("settings_backup_list_message_conflict_button_ok"),
                    false);
            //reset check box
            item.activeProperty().set(false);
            return true;
        }
        return false;
    }

    private void continueIfDirectoryExists(BackupFolderBean item) {
        String title = localizationService.getString("settings_backup_list_message_title_continue_merge");
        String message = localizationService.getString("settings_backup_list_message_continue_merge");
        String folderName = item.displayNameProperty().get();
        message = message.replace("%folder%", checkLength(folderName, 36));
        Optional<ButtonType> buttonType = backupDirectoryController.showAndWait(title, message, null, null, localizationService.getString("cancel_button"), localizationService.getString("settings_backup_list_message_continue_merge_button"), true);

        // Unlike stopBackingUp, a closed dialog with no result counts as cancel here, so get()
        // below is reached only when a value is present.
        boolean cancelButton = !buttonType.isPresent() || buttonType.get().getButtonData().getTypeCode().equals("C");
        if (cancelButton) {
            // reset state of the checkbox
            item.activeProperty().set(false);
            return;
        }

        boolean ok = buttonType.get().getButtonData().getTypeCode().equals("O");
        if (ok) {
            backupSettingsStatus = BackupSettingsStatus.SPINNER;
            showHideControlsForBackup();

            safeRunner.run(new SafeCode() {
                private ContinueBackupResult continueBackupResult;

                @Override
                public void runInBackground() {
                    String path = item.pathProperty().getValue();
                    Path folderPath = new File(path).toPath();
                    continueBackupResult = backupProcessService.continueBackup(folderPath);
                }

                @Override
                public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                    if (e != null) {
                        LOG.error("Unexpected exception", e);
                    } else {
                        if (continueBackupResult.getType() != (BackupResultStatus.OK)) {
                            displayMessageBasedOnState(continueBackupResult.getType(), null, null);
                        } else {
                            displayFoldersAndStopSpinner();
                        }
                    }
                }
            });
        }
    }

    private void displayMessageBasedOnState(BackupResultStatus type, Path path, String folder) {
        // Leaves the spinner, shows BackupHelper's message for any non-OK status, then reloads the
        // list. path and folder may be null; only the parent or sub-directory case passes a
        // folder.
        backupSettingsStatus = BackupSettingsStatus.OK;
        showHideControlsForBackup();

        boolean showErrorScreen = type != BackupResultStatus.OK;
        if (showErrorScreen) {
            backupHelper.displayMessageBasedOnStatus(type, path, folder);
        }

        displayBackupFoldersList();
    }

    private void displayFoldersAndStopSpinner() {
        // Shared final step after a successful backup action: spinner off, list reloaded in the
        // background.
        backupSettingsStatus = BackupSettingsStatus.OK;
        showHideControlsForBackup();
        displayBackupFoldersList();
    }

    private void relocateAndContinueDirectory(BackupFolderBean item, Path oldPath) {
        String title = localizationService.getString("backup_restore_not_existing_folder_title");
        String message = localizationService.getString("backup_restore_not_existing_folder_message");
        String message2 = localizationService.getString("backup_restore_not_existing_folder_message2");
        String folderName = item.displayNameProperty().get();
        // Names are cut to 18 characters for this dialog.
        String folderNameCut = checkLength(folderName, 18);
        message = message.replace("%folder%", folderNameCut);
        message2 = message2.replace("%folder%", folderNameCut);
        Optional<ButtonType> buttonType = backupDirectoryController.showAndWait(title, message, message2, null, localizationService.getString("cancel_button"), localizationService.getString("select_sync_directory_button"), true);

        boolean cancelButton = buttonType.isPresent() && buttonType.get().getButtonData().getTypeCode().equals("C");
        if (cancelButton) {
            // reset state of the checkbox
            item.activeProperty().set(false);
            return;
        }

        boolean okButton = buttonType.isPresent() && buttonType.get().getButtonData().getTypeCode().equals("O");
        if (okButton) {

            rootPane.setDisable(true);
            DirectoryChooser directoryChooser = new DirectoryChooser();
            rootPane.setDisable(false);

            File file = directoryChooser.showDialog(rootPane.getScene().getWindow());
            if (file == null) {
                item.activeProperty().set(false);
                return;
            }

            Path userSelectedPath = file.toPath();
            // getFileName is null for a filesystem root; the empty name then never equals the old
            // name.
            String newDirectoryName = userSelectedPath.getFileName() == null ? "" : userSelectedPath.getFileName().toString();
            // If the picked folder already has the old name (case ignored) it is used as is;
            // otherwise the old name is appended. Example: old "Photos", picking "/mnt/d/photos"
            // gives "/mnt/d/photos", picking "/mnt/d" gives "/mnt/d/Photos".
            boolean isOldAndNewDirectoryTheSame = folderName.equalsIgnoreCase(newDirectoryName);
            Path newPath = isOldAndNewDirectoryTheSame ? userSelectedPath : userSelectedPath.resolve(folderName);

            backupSettingsStatus = BackupSettingsStatus.SPINNER;
            showHideControlsForBackup();

            safeRunner.run(new SafeCode() {
                private RelocateDirectoryResult relocateDirectoryResult;

                @Override
                public void runInBackground() {
                    relocateDirectoryResult = backupProcessService.relocateDirectory(oldPath, newPath);
                }

                @Override
                public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                    if (e != null) {
                        LOG.error("Unexpected exception", e);
                    } else {
                        // Any relocation result other than ok shows a generic error; the list is
                        // reloaded in both cases.
                        if (relocateDirectoryResult.getType() != RelocateDirectoryResult.ok().getType()) {
                            String title = localizationService.getString("backup_realocate_error_title");
                            String message = localizationService.getString("backup_realocate_error_message");
                            String message2 = localizationService.getString("backup_realocate_error_message2");
                            backupDirectoryController.showAndWait(title, message, message2, null, null, localizationService.getString("ok_button"), false);
                        }
                        displayFoldersAndStopSpinner();
                    }
                }
            });
        }
    }

    private void playLoadingSpinnerAnimationForever() {
        Animation animationSelectiveSync = new SpinnerAnimation(loadingSpinner, new Dimension(104, 104), Duration.millis(900), 75, 75, 0, 0);
        // A cycle count of -1 is Animation.INDEFINITE, so both spinners loop for as long as the
        // window exists.
        animationSelectiveSync.setCycleCount(-1);
        animationSelectiveSync.play();

        Animation animationBackup = new SpinnerAnimation(loadingSpinnerForBackup, new Dimension(104, 104), Duration.millis(900), 75, 75, 0, 0);
        animationBackup.setCycleCount(-1);
        animationBackup.play();
    }

    private void showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus status) {
        // Exactly one of spinner, tree (with apply bar and select-all), error pane or empty-tree
        // pane is shown; managed follows visible so hidden parts take no layout space.
        boolean showSpinner = status == SelectiveSyncSettingsStatus.SPINNER;
        boolean showTree = status == SelectiveSyncSettingsStatus.TREE;
        boolean showError = status == SelectiveSyncSettingsStatus.ERROR;
        boolean showEmptyTree = status == SelectiveSyncSettingsStatus.EMPTY_TREE;

        loadingSpinnerBox.setVisible(showSpinner);
        loadingSpinnerBox.setManaged(showSpinner);
        applyBar.setVisible(showTree);
        applyBar.setManaged(showTree);
        errorLoadingTree.setVisible(showError);
        errorLoadingTree.setManaged(showError);
        emptyTree.setVisible(showEmptyTree);
        emptyTree.setManaged(showEmptyTree);
        tree.setVisible(showTree);
        tree.setManaged(showTree);
        unselectAllCheckBox.setVisible(showTree);
        unselectAllCheckBox.setManaged(showTree);


        if (showTree) {
            forceTreeAlignement();
        }
    }

    private void forceTreeAlignement() {
        // a refresh makes sure that the check boxes are correctly aligned
        Platform.runLater(() -> tree.refresh());
    }


    private void showHideControlsForBackup() {
        // Any status other than SPINNER and OK hides all three controls.
        boolean showSpinner = backupSettingsStatus == BackupSettingsStatus.SPINNER;
        boolean showBackupFolders = backupSettingsStatus == BackupSettingsStatus.OK;
        boolean showAddFolderButton = backupSettingsStatus == BackupSettingsStatus.OK;

        loadingSpinnerBoxForBackup.setVisible(showSpinner);
        loadingSpinnerBoxForBackup.setManaged(showSpinner);
        backupListScrollPane.setVisible(showBackupFolders);
        backupListScrollPane.setManaged(showBackupFolders);
        addBackupFolderButton.setVisible(showAddFolderButton);
        addBackupFolderButton.setManaged(showAddFolderButton);
    }

    private void changeLanguage(MouseEvent mouseEvent, UserLanguage userLanguage) {
        // The language is saved first so the reload picks up the new bundle; the current window is
        // hidden and init(true, ...) builds and shows a new one without click data, so it is
        // centred on the primary screen.
        settingsProvider.update(settings -> settings.setUserLanguage(userLanguage));
        ((Node) mouseEvent.getSource()).getScene().getWindow().hide();
        init(true, null, Collections.emptyMap());
    }

    private void initializeInformationTab() {
        UserDetails userDetails = settingsProvider.get().getUserDetails();
        emailTitle.setText(localizationService.getString("settings_email_title"));
        userNameTitle.setText(localizationService.getString("settings_username_title"));
        if (userDetails != null) {  //otherwise maybe it's not fully logged in
            String firstName = userDetails.getFirstName();
            String lastName = userDetails.getLastName();
            String email = userDetails.getEmail();
            String userName = userDetails.getUserName();
            // Initials come from the first letters of the non-empty names, upper-cased with
            // Locale.ENGLISH so the result does not depend on the default locale. Example: "jane"
            // and "doe" give "JD" and "jane doe"; a first name "jane" alone gives "J".
            if (firstName != null && !firstName.isEmpty() && lastName != null && !lastName.isEmpty()) {
                initials.setText((firstName.substring(0, 1) + lastName.substring(0, 1)).toUpperCase(Locale.ENGLISH));
                fullName.setText(firstName + " " + lastName);
            } else if (firstName != null && !firstName.isEmpty()) {
                initials.setText(firstName.substring(0, 1).toUpperCase(Locale.ENGLISH));
                fullName.setText(firstName);
            } else if (lastName != null && !lastName.isEmpty()) {
                initials.setText(lastName.substring(0, 1).toUpperCase(Locale.ENGLISH));
                fullName.setText(lastName);
            } else {
                initials.setText("");
                fullName.setText("");
            }

            if (userName != null && !userName.isEmpty()) {
                userNameContext.setText(userName);
            } else {
                userNameContext.setText("");
            }
            if (email != null && !email.isEmpty()) {
                emailContext.setText(email);
            } else {
                emailContext.setText("");
            }
        } else {
            LOG.warn("userDetails should not be null.");
        }

        String syncDirectory = settingsProvider.get().getSyncDirectory();
        storageLocation.setText(syncDirectory);
        // The switch mirrors the current OS registration, not a stored setting.
        toggleStartUpOptionSwitch.setSelected(autoStartupService.isApplicationRegistered());
        version.setText(getVersionText());
        // The USB detector state is read only on Windows, where its row is visible.
        if(SystemUtils.IS_OS_WINDOWS){
            Settings settings = settingsProvider.get();
            toggleUsbDetectorEnabledOptionSwitch.setSelected(settings.isUsbDetectorEnabled());
        }
    }

    private List<RelativeSyncPath> merge(List<RelativeSyncPath> remoteFolders, List<RelativeSyncPath> unsyncedFolders) {
        // Keeps every remote folder and adds excluded folders the remote list lacks, so they still
        // appear, unchecked, in the tree. Remote folders come first; sorting is left to the
        // caller.
        List<RelativeSyncPath> remoteAndLocallyExcludedFolders = new ArrayList<>(remoteFolders);
        unsyncedFolders.forEach(excludedFolder -> {
            if (!remoteFolders.contains(excludedFolder)) {
                remoteAndLocallyExcludedFolders.add(excludedFolder);
            }
        });

        return remoteAndLocallyExcludedFolders;
    }

    private void initializeSelectiveSyncTab(SelectiveSyncDTO syncTree) {
        List<RelativeSyncPath> remoteFolders = syncTree.getRemoteFolders();
        List<RelativeSyncPath> unsyncedFolders = syncTree.getUnsyncedFolders();
        List<RelativeSyncPath> remoteAndLocallyExcludedFolders = merge(remoteFolders, unsyncedFolders);

        // The stack walk below relies on this order placing every folder after its parent, and
        // takes the first entry as the root path.
        List<RelativeSyncPath> sortedRemoteAndLocallyExcludedFolders = remoteAndLocallyExcludedFolders.stream()
                .sorted(new DfsComparator())
                .collect(Collectors.toList());

        // Independent items do not propagate check state on their own; cascading is done by
        // clearOrSetSubTree and updateAncestors instead. The "Root" label is what isCheckBoxRoot
        // looks for.
        CheckBoxTreeItem<String> root = new CheckBoxTreeItem<>("Root");
        root.setIndependent(true);
        root.setSelected(false);
        // Set up before the loop so the select-all checkbox starts in a state matching the
        // exclusions.
        createMyCloudCheckBoxListener(unsyncedFolders, sortedRemoteAndLocallyExcludedFolders);

        Deque<RelativeSyncPath> openFolders = new ArrayDeque<>();
        Deque<CheckBoxTreeItem<String>> openTreeItems = new ArrayDeque<>();
        // The two stacks hold the chain from root to the last added folder and are always pushed
        // and popped together.
        openFolders.push(sortedRemoteAndLocallyExcludedFolders.get(0));
        openTreeItems.push(root);
        relativeSyncPathMap.put(root, sortedRemoteAndLocallyExcludedFolders.get(0));
        for (int i = 1; i < sortedRemoteAndLocallyExcludedFolders.size(); i++) {
            RelativeSyncPath folder = sortedRemoteAndLocallyExcludedFolders.get(i);

            // Pops closed branches until the top of the stack is this folder's parent. Both stacks
            // are popped together so a folder and its tree item stay paired. A folder whose parent
            // is not on the stack is skipped.
            if (!openFolders.contains(folder.getParent())) {
                continue;
            }
            while (!folder.getParent().equals(openFolders.peek())) {
                if (!openFolders.isEmpty()) {
                    openFolders.pop();
                }
                if (!openTreeItems.isEmpty()) {
                    openTreeItems.pop();
                }
            }

            CheckBoxTreeItem<String> folderTreeItem = new CheckBoxTreeItem<>(folder.getName());
            folderTreeItem.setIndependent(true);
            folderTreeItem.addEventHandler(CheckBoxTreeItem.TreeModificationEvent.ANY, event -> {
                // Programmatic changes are skipped through ignoreTreeEvents, and only selection
                // changes are handled.
                if (ignoreTreeEvents.get()) {
                    return;
                }
                CheckBoxTreeItem.TreeModificationEvent<String> e =
                        (CheckBoxTreeItem.TreeModificationEvent<String>) event;
                if (!e.wasSelectionChanged()) {
                    return;
                }

                // A user change enables Apply and hides the saved label, then pushes the new state
                // down the subtree and recomputes every ancestor, with item events muted
                // meanwhile.
                applyButton.setDisable(false);
                selectiveSyncIsSavedLabel.setVisible(false);
                ignoreTreeEvents.set(true);
                clearOrSetSubTree(e.getTreeItem(), e.getTreeItem().isSelected());
                updateAncestors((CheckBoxTreeItem<String>) e.getTreeItem().getParent());
                ignoreTreeEvents.set(false);
            });

            // Three start states: inside an excluded path the item is unchecked; containing an
            // excluded path further down it is indeterminate; otherwise it is checked.
            if (isExcluded(folder, syncTree.getUnsyncedFolders())) {
                folderTreeItem.setSelected(false);
                CheckBoxTreeItem<String> it = (CheckBoxTreeItem<String>) folderTreeItem.getParent();
                while (it != null && !it.isIndeterminate() && it.isSelected()) {
                    it = (CheckBoxTreeItem<String>) it.getParent();
                }
            } else if (isPartlyExcluded(folder, syncTree.getUnsyncedFolders())) {
                folderTreeItem.setIndeterminate(true);
            } else {
                folderTreeItem.setSelected(true);
            }

            // The new item becomes the top of both stacks, since the next sorted folder may be its
            // child.
            openTreeItems.peek().getChildren().add(folderTreeItem);
            openFolders.push(folder);
            openTreeItems.push(folderTreeItem);
            relativeSyncPathMap.put(folderTreeItem, folder);
        }

        tree.setRoot(root);
        root.setExpanded(true);
        tree.setShowRoot(false);

        Image image = getFolderImage();
        // The folder icon is set as the checkbox's own graphic so it sits between box and text;
        // empty cells clear text and graphic because cells are reused.
        tree.setCellFactory(treeView ->
                new CheckBoxTreeCell<String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        if (!empty && item != null) {

                            ImageView folderImageView = new ImageView(image);
                            setText(item);
                            CheckBox checkbox = (CheckBox) getGraphic();
                            // The id lets stylesheets target these checkboxes.
                            checkbox.setId("selective-sync-checkbox");
                            checkbox.setGraphic(folderImageView);
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                }
        );

        // User edits in the tree only count from here on.
        ignoreTreeEvents.set(false);
    }

    private void showDialogUpdateSelectiveSync(List<RelativeSyncPath> listExcludedNotExistLocallyAndNotInRemote) {
        // Only a confirm button is offered. With exclusions in settings the vanished ones are
        // pruned and the tree reloaded; with none, the tree is rebuilt from existing directories
        // and applied at once. Errors are logged and the window re-enabled either way.
        rootPane.setDisable(true);

        String title = localizationService.getString("selective_sync_dialog_view_update_title");
        String text = localizationService.getString("selective_sync_dialog_view_update_text");
        String action = localizationService.getString("selective_sync_dialog_view_update_button_confirm");

        Optional<ButtonType> buttonType =
                confirmationController.showAndWaitWithoutCancelButton(title, text, action);

        if(buttonType.isPresent() && isButtonDataEqualsTo(buttonType, ButtonBar.ButtonData.OK_DONE)) {
            try {
                List<RelativeSyncPath> excludedDirSettings = selectiveSyncService.getExcludedDirsFromSettings();
                if(excludedDirSettings!= null && !excludedDirSettings.isEmpty()) {
                    updateExcludedDirForSelectiveSync(listExcludedNotExistLocallyAndNotInRemote, excludedDirSettings);
                }else {
                    initializeSelectiveSyncTab(selectiveSyncService.getSelectiveSyncTreeWithOnlyExistingDirectories());
                    applySelectiveSyncChanges();
                }
            } catch (RemoteTreeReadException re) {
                LOG.error("showDialogUpdateSelectiveSync RemoteTreeReadException: {}", re.getMessage());
                re.printStackTrace();
            } catch (Exception e) {
                LOG.error("showDialogUpdateSelectiveSync: {}", e.getMessage());
                e.printStackTrace();
            }
        }
        rootPane.setDisable(false);
    }

    private boolean isButtonDataEqualsTo(Optional<ButtonType> buttonType, ButtonBar.ButtonData buttonData) {
        // Callers check isPresent first; get() here expects a value.
        return buttonType.get().getButtonData().equals(buttonData);
    }

    private void createMyCloudCheckBoxListener(List<RelativeSyncPath> excludedFoldersExist, List<RelativeSyncPath> remoteAndLocallyExcludedFolders) {

        // Ticking or unticking select-all sets the whole tree to that state with item events
        // muted, then redraws it.
        ChangeListener<Boolean> listener = (observable, oldValue, newValue) -> {
            ignoreTreeEvents.set(true);
            clearOrSetSubTree((CheckBoxTreeItem<String>) tree.getRoot(), newValue);
            ignoreTreeEvents.set(false);
            tree.refresh();
        };
        // A previous handle is detached so a rebuilt tree does not leave two listeners on the
        // checkbox.
        if (handleMyCloudSyncCheckBox != null) {
            handleMyCloudSyncCheckBox.detach();
        }
        handleMyCloudSyncCheckBox = new ListenerHandle<>(unselectAllCheckBox.selectedProperty(), listener);

        // Any exclusion makes select-all indeterminate; if no non-root folder remains outside the
        // exclusions it becomes plainly unticked instead.
        if (excludedFoldersExist != null && !excludedFoldersExist.isEmpty()) {
            unselectAllCheckBox.setIndeterminate(true);
        }

        if (excludedFoldersExist != null && remoteAndLocallyExcludedFolders != null && !remoteAndLocallyExcludedFolders.isEmpty()) {
            boolean zeroFolderSelected = true;
            for (RelativeSyncPath folder : remoteAndLocallyExcludedFolders) {
                // Folders without path segments, i.e. the root, are ignored.
                if (!folder.getPathSegments().isEmpty() && !isExcluded(folder, excludedFoldersExist)) {
                    zeroFolderSelected = false;
                    break;
                }
            }

            if (zeroFolderSelected) {
                unselectAllCheckBox.setSelected(false);
                unselectAllCheckBox.setIndeterminate(false);
            }
        }
        // Attached last so the setup writes above do not trigger the listener.
        handleMyCloudSyncCheckBox.attach();
    }

    private void updateAncestors(CheckBoxTreeItem<String> item) {
        // Recomputes item from its children and recurses to the root; item has at least one child
        // because it is the parent of the item that changed.
        if (item == null) {
            return;
        }

        CheckBoxTreeItem<String> firstChild = (CheckBoxTreeItem<String>) item.getChildren().get(0);
        boolean indeterminate = firstChild.isIndeterminate();
        boolean selected = firstChild.isSelected();

        // the item becomes indeterminate as soon as its children differ in state
        for (TreeItem<String> child : item.getChildren()) {
            CheckBoxTreeItem<String> checkedChild = (CheckBoxTreeItem<String>) child;
            // The result is indeterminate when any child is indeterminate or a child's checked
            // state differs from the first child's. Example: children checked and unchecked give
            // indeterminate; all checked give a checked item.
            if (checkedChild.isIndeterminate()) {
                indeterminate = true;
                break;
            } else if (checkedChild.isSelected() && selected) {
                indeterminate = indeterminate || false;
            } else if (checkedChild.isSelected() && !selected) {
                indeterminate = true;
                break;
            } else if ((checkedChild.isSelected() || selected) && !(checkedChild.isSelected() && selected)) {
                indeterminate = true;
                break;
            }
        }

        // A checked item whose children are all unchecked also becomes indeterminate; an unchecked
        // item with all children unchecked stays unchecked.
        if (indeterminate || (item.isSelected() && !selected)) {
            item.setIndeterminate(true);
        } else {
            item.setIndeterminate(false);
            if (selected) {
                item.setSelected(true);
            }
        }

        // At the root, the select-all checkbox is brought in line with it.
        if (isCheckBoxRoot(item)) {
            updateMyCloudCheckBox(item);
        }

        updateAncestors((CheckBoxTreeItem<String>) item.getParent());
    }

    private void clearOrSetSubTree(CheckBoxTreeItem<String> treeItem, boolean clearOrSet) {
        // Clears indeterminate and gives every item in the subtree the same state; reaching the
        // root also enables Apply for the select-all path.
        treeItem.setIndeterminate(false);
        treeItem.setSelected(clearOrSet);

        if (isCheckBoxRoot(treeItem)) {
            applyButton.setDisable(false);
        }

        for (TreeItem<String> child : treeItem.getChildren()) {
            clearOrSetSubTree((CheckBoxTreeItem<String>) child, clearOrSet);
        }
    }

    private boolean isExcluded(RelativeSyncPath folder, List<RelativeSyncPath> unsyncedFolders) {
        // True when folder lies under any unsynced path, as RelativeSyncPath.isChildOf defines it.
        for (RelativeSyncPath unsyncedFolder : unsyncedFolders) {
            if (folder.isChildOf(unsyncedFolder)) {
                return true;
            }
        }

        return false;
    }

    private boolean isPartlyExcluded(RelativeSyncPath folder, List<RelativeSyncPath> unsyncedFolders) {
        // The reverse test: true when some unsynced path lies under folder, so only part of it is
        // excluded.
        for (RelativeSyncPath unsyncedFolder : unsyncedFolders) {
            if (unsyncedFolder.isChildOf(folder)) {
                return true;
            }
        }

        return false;
    }

    private Image getFolderImage() {
        return assets.getImage("fxml/settings/images/folder.png");
    }

    private String getVersionText() {
        // Application name and core version; any environment other than "prod" is appended, for
        // example "test".
        String versionText = runtimeClientSettings.getApplicationName() + " " + runtimeClientSettings.getCoreVersion();
        String environment = runtimeClientSettings.getEnvironment();
        boolean isProd = "prod".equals(environment);
        if (!isProd) {
            versionText += " " + environment;
        }

        return versionText;
    }

    private void centerOnScreen(Stage stage, MouseClickEvent me) {
        previousMouseClickInMultiScreen = me;

        // Takes the first screen touching a 1x1 rectangle at the click point. Without a click, or
        // with one on a monitor unplugged since, the window is centred on the primary screen.
        List<javafx.stage.Screen> screensWithClick = me == null ? List.of()
                : javafx.stage.Screen.getScreensForRectangle(me.getX(), me.getY(), 1, 1);
        if (screensWithClick.isEmpty()) {
            Rectangle2D primaryScreenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
            stage.setX((primaryScreenBounds.getWidth() - rootPane.getPrefWidth()) / 2);
            stage.setY((primaryScreenBounds.getHeight() - rootPane.getPrefHeight()) / 2);
        } else {
            javafx.stage.Screen tScreen = screensWithClick.get(0);
            // Centres by rootPane's preferred size within the screen's visual bounds. Example: a
            // screen at minX 1920 with width 1920 and a preferred width of 900 gives x = 1920 +
            // (1920 - 900) / 2 = 2430.
            stage.setX(tScreen.getVisualBounds().getMinX() + (tScreen.getVisualBounds().getWidth() - rootPane.getPrefWidth()) / 2);
            stage.setY(tScreen.getVisualBounds().getMinY() + (tScreen.getVisualBounds().getHeight() - rootPane.getPrefHeight()) / 2);
        }
    }

    private void logoutAndHide() {

        DataExportEngineStatus status = dataExportService.getEngineStatus();
        // An export that is active and not already stopping or completed is ended before logout.
        if (status.isRunning() &&
               status.getEngineStatus() != DataExportEngine.Status.STOPPING
                && status.getEngineStatus() != DataExportEngine.Status.COMPLETED) {
            LOG.info("DataExportEngineStatus status:{}", status);
            // When the engine is working the user must confirm; declining cancels the whole
            // logout.
            if (dataExportService.isEngineRunning()) {
                //need to pause engine, user have to confirm it
                boolean continueWithLogout = mainController.continueWithExitLogoutActionWithExportRunning();
                if (!continueWithLogout) {
                    LOG.info("logout request ignored for export in progress");
                    return;
                }
            }
            // Pause first, wait 1000 ms, then stop and wait 300 ms; these waits run on the calling
            // thread.
            dataExportService.pauseEngine();
            awaitUtils.sleep(1000);
            dataExportService.stopEngine();
            awaitUtils.sleep(300);
            applicationEventPublisher.publishUserClickEvent("general/settings/export", "action_export_cancelled");
        }
        // The UI is then torn down and hiding and logout are requested through events.
        mainController.hideSettingsMenu();
        mainController.cleanStorageAlerts();
        applicationEventPublisher.publishHideScreenUserRequest();
        applicationEventPublisher.publishLogoutUserRequest();
        systemTrayIconService.removeSystemTrayIcon();
        NotificationUtil.hideDialog();
    }

    private void updateMyCloudCheckBox(CheckBoxTreeItem<String> root) {
        // Detached while the root's state is copied so the select-all listener does not cascade
        // the change back over the whole tree.
        handleMyCloudSyncCheckBox.detach();

        LOG.debug("root is isIndeterminate: {}   is selected: {}", root.isIndeterminate(), root.isSelected());
        unselectAllCheckBox.setIndeterminate(root.isIndeterminate());
        unselectAllCheckBox.setSelected(root.isSelected());

        handleMyCloudSyncCheckBox.attach();
    }

    private boolean isCheckBoxRoot(CheckBoxTreeItem<String> item) {
        // Finds the hidden root by the "Root" label initializeSelectiveSyncTab gives it; a leaf
        // never counts.
        return !item.isLeaf() && item.getValue().equals("Root");
    }

    private void initializeExportTab() {
        if (isFeatureDataExportEnabled()) {
            LOG.debug("isFeatureDataExportEnabled: true");

            //Initialize location default if empty
            Settings set = settingsProvider.get();
            String exportDirectory = set.getExportDirectory();
            // An empty export directory gets the default path; the settings write is queued on the
            // FX thread.
            if (!StringUtils.isNotEmpty(exportDirectory)) {
                Path dataExport = dataExportHelper.getDefaultExportDirectory(runtimeClientSettings);
                javaFXPlatformUtil.runLater(() -> settingsProvider.update(settings -> settings.setExportDirectory(dataExport.toString())));
            }

            //Total size data to download
            showExportLastError(false, "", null);
            updateLastExportDate();
            getQuotaAsyncV2();
            // The location controls stay hidden; the folder is chosen when a download starts.
            exportLocation.setVisible(false);
            exportLocationLabel.setVisible(false);
            exportLocationDownloadChange.setVisible(false);

        } else {
            LOG.debug("isFeatureDataExportEnabled: false");
            tabPane.getTabs().remove(settingsExportTab);
        }
    }

    private void updateLastExportDate() {
        ExportSettings set = settingsProvider.get().getExportSettings();
        // Without export settings nothing is shown.
        if (set == null) return;

        Long allLastDownload = set.getLastCompleteDownloadDate();
        Long exportPhotoLastDownload = set.getLastPhotoDownloadDate();

        if (allLastDownload != null)
            exportAllLastDownloadText.setText(iso8601Formatter.format(allLastDownload).substring(0, 10));
        if (exportPhotoLastDownload != null)
            exportPhotoLastDownloadText.setText(iso8601Formatter.format(exportPhotoLastDownload).substring(0, 10));

        String lastCompleteExportDirectory = set.getLastCompleteExportDirectory();
        String lastPhotoExportDirectory = set.getLastPhotoExportDirectory();

        // Each view link stays visible only if its last export directory is set and still exists
        // on disk.
        exportAllLastDownloadViewLink.setVisible(true);
        if (StringUtils.isEmpty(lastCompleteExportDirectory) || !lastExportFolderExist(lastCompleteExportDirectory))
            exportAllLastDownloadViewLink.setVisible(false);

        exportPhotoLastDownloadViewLink.setVisible(true);
        if (StringUtils.isEmpty(lastPhotoExportDirectory) || !lastExportFolderExist(lastPhotoExportDirectory))
            exportPhotoLastDownloadViewLink.setVisible(false);

    }

    public void openExportFolder() {
        String exportDirectory = settingsProvider.get().getExportDirectory();
        if (StringUtils.isNotEmpty(exportDirectory))
            fileManagerService.open(Paths.get(exportDirectory));
    }

    public void openLastExportFolder(String latestExportDirectory) {
        if (StringUtils.isEmpty(latestExportDirectory))
            return;

        File expDir = new File(latestExportDirectory);
        if (expDir.exists())
            fileManagerService.open(Paths.get(latestExportDirectory));
    }

    public void changeExportLocation(MouseEvent mouseEvent) {
        selectDataExportDirectory(mouseEvent, null);
    }

    public void openMyCloudWebClient() {
        openInBrowser.openBrowser();
    }

    public void goToMyCloudFolderTab() {
        tabPane.getSelectionModel().select(1);
    }

    public void openWebMyData() {
        openInBrowser.showMyData();
    }


    public void exportAllStatusActionLink(MouseEvent mouseEvent) {
        LOG.info("click exportAllStatusActionLink, currentAvailableAction {}", currentAvailableAction);
        // VIEW opens the latest export folder; CANCEL and CONTINUE both stop the engine and show
        // the closing state with both icons hidden; RETRY restarts the last export type through
        // the normal start path, which opens the folder chooser first.
        if (currentAvailableAction == AvailableAction.NULL) {
            return;
        }

        switch (currentAvailableAction) {
            case VIEW: {
                String latestExportDirectory = dataExportService.getLatestExportDirectory();
                openLastExportFolder(latestExportDirectory);
                break;
            }
            case CANCEL:
            case CONTINUE: {
                dataExportService.stopEngine();
                applicationEventPublisher.publishUserClickEvent("general/settings/export", "action_export_cancelled");
                //Updating view stop
                String statusText = localizationService.getString("settings_export_closing");
                updateExportProgressLabel(DataExportChangedEventState.STOPPING, exportType, statusText);
                updateExportProgressButtons(DataExportChangedEventState.STOPPING, exportType, false, false, false, false);
                break;
            }
            case RETRY: {
                if (exportType == ExportType.Type.PHOTO)
                    startDataDownloadPhoto(null);
                if (exportType == ExportType.Type.ALL)
                    startDataDownload(null);
                break;
            }
            default:
                break;
        }

    }

    private boolean isFeatureDataExportEnabled() {
        // Export is enabled only when the edition list is known and contains the data-export
        // feature.
        Optional<List<IdentityMeResponse.Edition>> editionList = editionChecker.getEditionList();
        if (editionList.isPresent() && IdentityMeResponse.isFeaturePresent(editionList.get(), IdentityMeResponse.FEATURE_DATA_EXPORT_ENABLED)) {
            LOG.debug("newUpdateFlowEnabled present");
            return true;
        }
        return false;
    }

    public void selectDataExportDirectory(MouseEvent mouseEvent, ExportType.Type exportType) {

        // Cancelling the chooser changes nothing. The chosen folder is saved on the FX thread;
        // when a type is given the download is started again with checks on, which is the second
        // half of startDataDownloadOnButtonClick.
        DirectoryChooser directoryChooser = new DirectoryChooser();
        Window window = rootPane.getScene().getWindow();
        File exportDirectoryFile = directoryChooser.showDialog(window);
        if (exportDirectoryFile == null) {
            return;
        }

        Path exportDirectory = fixUserSelectedMyCloudExportDirectory(exportDirectoryFile);
        javaFXPlatformUtil.runLater(() -> {
            settingsProvider.update(settings -> settings.setExportDirectory(exportDirectory.toString()));
            String storedExportDirectory = settingsProvider.get().getExportDirectory();
            LOG.debug("-_>  {}", storedExportDirectory);
            if (exportType == null) {
                return;
            }
            startDataDownloadOnButtonClick(null, exportType, true);

        });
    }

    private Path fixUserSelectedMyCloudExportDirectory(File userSelectedExportDirectoryFile) {
        return userSelectedExportDirectoryFile.toPath();
    }


    private void startEngineForDataDownload(ExportType.Type exportType) {
        // Clears the action so link clicks are ignored until a status check sets one, starts the
        // engine for the type, then forces the running layout with checkDataEngineStatus(true).
        currentAvailableAction = AvailableAction.NULL;
        switch (exportType) {
            case ALL:
                dataExportService.startDownloadBackups();
                break;
            case PHOTO:
                dataExportService.startDownloadPhoto();
                break;
            default:
                break;
        }
        checkDataEngineStatus(true);
    }

    private void startDataDownloadOnButtonClick(MouseEvent mouseEvent, ExportType.Type exportTypeSelected, boolean checkForEnoughStorageSpace) {
        // Two passes: a button click (check false) first asks for a folder, and the chooser calls
        // back here with check true, which tests space, then writability, then connectivity and
        // shows the first failure, or starts the engine. If the engine is already running only its
        // status is refreshed.
        LOG.info("enter startDataDownloadOnButtonClick: {}", exportTypeSelected);
        showExportLastError(false, "", null);

        DataExportEngineStatus status = dataExportService.getEngineStatus();
        LOG.debug("status {}", status);
        if (status.isRunning()) {
            checkDataEngineStatus(false);
        } else {
            // Recorded before any check so error tooltips and a later retry target this type.
            exportType = exportTypeSelected;
            if (checkForEnoughStorageSpace) {
                if (!checkAvailableFolderAndDiskSpace(exportType)) {
                    //showError
                    warningNotEnoughStorageSpace(exportType);
                } else if (!checkFolderIsWritable(exportType)) {
                    String alertIsWritable = localizationService.getString("settings_export_destination_folder_error");
                    showExportLastError(true, alertIsWritable, exportType);
                } else if (!isSystemOnline()) {
                    String noConnectionError = localizationService.getString("add_backup_directory_network_issue_text");
                    showExportLastError(true, noConnectionError, exportType);
                } else {
                    //start engine!
                    startEngineForDataDownload(exportType);
                }
            } else {
                //first need to choose the folder, then we repeat this method again with options: true
                selectDataExportDirectory(mouseEvent, exportType);
            }
        }
        LOG.debug("exit startDataDownloadOnButtonClick {}", exportTypeSelected);
    }

    private boolean isSystemOnline() {
        // An unknown (null) connection state counts as online; only DOWN blocks a start.
        AutoStopStartEngineService.InternetConnectionState internetConnectionState = autoStopStartEngineService.getInternetConnectionState();
        if (internetConnectionState != null) {
            if(internetConnectionState == AutoStopStartEngineService.InternetConnectionState.DOWN) {
                return false;
            }
        }
        return true;
    }

    public void exportPhotoLastDownloadViewOpenFolder(MouseEvent mouseEvent) {
        String latestExportDirectory = settingsProvider.get().getExportSettings().getLastPhotoExportDirectory();
        openLastExportFolder(latestExportDirectory);
    }

    public void exportAllLastDownloadViewOpenFolder(MouseEvent mouseEvent) {
        String latestExportDirectory = settingsProvider.get().getExportSettings().getLastCompleteExportDirectory();
        openLastExportFolder(latestExportDirectory);
    }

    public void startDataDownload(MouseEvent mouseEvent) {
        startDataDownloadOnButtonClick(mouseEvent, ExportType.Type.ALL, false);
        applicationEventPublisher.publishUserClickEvent("general/settings/export", "action_export_alldata");
    }

    public void startDataDownloadPhoto(MouseEvent mouseEvent) {
        startDataDownloadOnButtonClick(mouseEvent, ExportType.Type.PHOTO, false);
        applicationEventPublisher.publishUserClickEvent("general/settings/export", "action_export_photos");
    }


    private void checkDataEngineStatus(boolean force) {
        // Reads the engine status in the background and lays out the export tab on the FX thread.
        // force true takes the running branch even when the engine does not report running yet, as
        // right after a start.
        if (!isFeatureDataExportEnabled()) return;
        safeRunner.run(new SafeCode() {
            SelectiveSyncDTO syncTree;
            DataExportEngineStatus status;

            @Override
            public void runInBackground() throws Exception {
                status = dataExportService.getEngineStatus();
            }

            @Override
            public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                // On error both progress sections are hidden and the next link click becomes a
                // retry.
                if (e != null) {
                    LOG.info(" status {} e {}", status, e);
                    showHydeProgressSection(false, ExportType.Type.PHOTO);
                    showHydeProgressSection(false, ExportType.Type.ALL);
                    currentAvailableAction = AvailableAction.RETRY;
                }
                String colBack = "-fx-background-color: #1781E3";
                String progressBarProgressCompleted = "-fx-accent: #25B252";
                String progressBarInProgress = "-fx-accent: #1781E3";

                // Not running: lay out by final status, restore the start buttons, and show the
                // last alert unless the export completed.
                if (!force && !status.isRunning()) {
                    switch (status.getEngineStatus()) {
                        case NOT_INITIALIZED:
                        case STOPPED:
                            showHydeProgressSection(false, null);
                            break;
                        case COMPLETED:
                            switch (exportType) {
                                case ALL:
                                    exportAllProgressBar.setStyle(progressBarProgressCompleted);
                                    showHydeBottomDoNotQuiteSection(false, exportType);
                                    break;
                                case PHOTO:
                                    exportPhotoProgressBar.setStyle(progressBarProgressCompleted);
                                    showHydeBottomDoNotQuiteSection(false, exportType);
                                    break;
                                default:
                                    break;
                            }
                            updateLastExportDate();
                            currentAvailableAction = AvailableAction.VIEW;
                            break;
                        case ALERT:
                            LOG.warn("checkDataEngineStatus status {} ", status);
                            break;
                        case IDLE:
                            LOG.debug("checkDataEngineStatus status {} ", status);
                            break;
                        default:
                            break;
                    }
                    enableDownloadButtons();


                    if (StringUtils.isNotEmpty(status.getLastAlertMessage())
                            && status.getEngineStatus() != DataExportEngine.Status.COMPLETED) {
                        String lastAlertMessage = status.getLastAlertMessage();
                        // Alert messages holding a localization key (containing
                        // "settings_export_last") are translated; other texts are shown as they
                        // are.
                        if (StringUtils.isNotEmpty(lastAlertMessage) && lastAlertMessage.toLowerCase().contains("settings_export_last")) {
                            lastAlertMessage = localizationService.getString(lastAlertMessage);
                        }
                        showExportLastError(true, lastAlertMessage, status.getLastAlertMessageExportType());
                    }

                    // Both bars at zero means nothing progressed in this window, so both sections
                    // stay hidden.
                    if ((exportPhotoProgressBar.getProgress()+exportAllProgressBar.getProgress()) == 0)
                        showHydeProgressSection(false, null);


                } else {
                    // is running
                    currentAvailableAction = AvailableAction.CANCEL;
                    // A paused engine gets CONTINUE, any other running state CANCEL.
                    if (status.getEngineStatus().equals(DataExportEngine.Status.PAUSED))
                        currentAvailableAction = AvailableAction.CONTINUE;
                    colBack = "-fx-background-color: #99B6EC";

                    // A reopened window has no exportType yet, so it is taken from the engine.
                    if (exportType == null)
                        exportType = status.getProcessType(); //recover after launch Settings

                    // The active type's progress section is shown and the other's hidden, and the
                    // other type's start button gets the busy background.
                    switch (exportType) {
                        case ALL:
                            startDataDownloadPhotoButton.setStyle(colBack);
                            exportAllProgressBar.setStyle(progressBarInProgress);
                            showHydeProgressSection(true, ExportType.Type.ALL);
                            showHydeProgressSection(false, ExportType.Type.PHOTO);
                            break;
                        case PHOTO:
                            startDataDownloadButton.setStyle(colBack);
                            exportPhotoProgressBar.setStyle(progressBarInProgress);
                            showHydeProgressSection(true, ExportType.Type.PHOTO);
                            showHydeProgressSection(false, ExportType.Type.ALL);
                            break;
                        default:
                            break;
                    }
                    updateProgressBarIfRequired(force, status);

                    if (status.getEngineStatus().equals(DataExportEngine.Status.IDLE)) {
                        LOG.debug("Status.IDLE");
                    }

                }
            }


        });
    }

    private void updateProgressBarIfRequired(boolean force, DataExportEngineStatus status) {
        // Acts only for non-forced checks with recorded progress. IDLE shows an empty paused
        // label; PAUSED shows paused text and buttons; otherwise the stored percentage is shown
        // only while both bars are still at zero. Example: window reopened with the engine at 37,
        // bars at 0, so the label reads downloading and the bar 0.37.
        String statusText = null;
        String statusTextLink = null;
        String pauseTextLink = null;

        if (!force && status.getLastRegisteredProgress() != 0) {
            switch (status.getEngineStatus()) {
                case IDLE:
                    updateExportProgressLabel(DataExportChangedEventState.PAUSED, exportType, "");
                    updateExportProgressBarNoEvent(status.getLastRegisteredProgress());
                    break;
                case PAUSED:
                    statusText = localizationService.getString("settings_export_paused");
                    updateExportProgressLabelWithStatus(DataExportChangedEventState.PAUSED, exportType, statusText, status.isLastPausedWasForced(), null);
                    updateExportProgressBarNoEvent(status.getLastRegisteredProgress());
                    updateExportProgressButtons(DataExportChangedEventState.PAUSED, exportType, true, false, true, true);
                    break;
                default:
                    if (!force && status.getLastRegisteredProgress() > 0 &&
                            exportPhotoProgressBar.getProgress() == 0 && exportAllProgressBar.getProgress() == 0) {
                        statusText = localizationService.getString("settings_export_downloading");
                        updateExportProgressLabel(DataExportChangedEventState.PROGRESS, exportType, statusText);
                        updateExportProgressBarNoEvent(status.getLastRegisteredProgress());
                    }

                    break;

            }


        }
    }

    public void showHydeProgressSection(boolean visible, ExportType.Type statusSectionToShow) {
        // A null type addresses both types. A type's progress section and its start button are
        // shown alternately, and the bottom area switches to its do-not-quit text while progress
        // is shown.
        if (statusSectionToShow == null || statusSectionToShow == ExportType.Type.ALL) {
            exportAllProgressSection.setVisible(visible);
            exportAllProgressSection.setManaged(visible);
            startDataDownloadButton.setVisible(!visible);
            startDataDownloadButton.setManaged(!visible);
        }
        if (statusSectionToShow == null || statusSectionToShow == ExportType.Type.PHOTO) {
            exportPhotoProgressSection.setVisible(visible);
            exportPhotoProgressSection.setManaged(visible);
            startDataDownloadPhotoButton.setVisible(!visible);
            startDataDownloadPhotoButton.setManaged(!visible);
        }
        showHydeBottomDoNotQuiteSection(visible, statusSectionToShow);
    }

    private void showHydeBottomDoNotQuiteSection(boolean visible, ExportType.Type statusSectionToShow) {
        // For each targeted type, visible shows the do-not-quit bottom section and hides the
        // normal one.
        if (statusSectionToShow == null || statusSectionToShow == ExportType.Type.ALL) {
            exportDownloadBottomSection.setVisible(!visible);
            exportDownloadBottomSection.setManaged(!visible);
            exportDownloadBottomDoNotQuiteSection.setVisible(visible);
            exportDownloadBottomDoNotQuiteSection.setManaged(visible);
        }
        if (statusSectionToShow == null || statusSectionToShow == ExportType.Type.PHOTO) {
            exportDownloadBottomPhotoSection.setVisible(!visible);
            exportDownloadBottomPhotoSection.setManaged(!visible);
            exportDownloadBottomPhotoDoNotQuiteSection.setVisible(visible);
            exportDownloadBottomPhotoDoNotQuiteSection.setManaged(visible);
        }
    }

    private void getQuotaAsyncV2() {
        // Fetches usage on a daemon thread. Negative byte counts are clamped to 0, and both totals
        // go to dataExportService, which the disk-space check reads later. Example: photos
        // 2,500,000,000 and backups -1 (clamped to 0) give "2.3 GB" for both labels. A start
        // button is disabled when its total is 0; a non-200 answer changes nothing.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                RestResponse<RequestQuotaV2Response> usage = quotaV2Service.getUsageV2();
                if (usage.statusCode == 200) {
                    QuotaUsageV2DTO quotaUsageV2DTO = usage.response.getQuotaUsageV2DTO();
                    long storagePhotos = quotaUsageV2DTO.getQuotaUsageV2PhotosDTO().getActiveBytes();
                    storagePhotos = (storagePhotos < 0) ? 0L : storagePhotos;
                    String sStoragePhotos = formatSize(storagePhotos);
                    long backupFiles = quotaUsageV2DTO.getQuotaUsageV2BackupDTO().getActiveBytes();
                    backupFiles = backupFiles < 0 ? 0L : backupFiles;
                    String sStoragePhotosAndBackupFiles = formatSize(storagePhotos + backupFiles);
                    dataExportService.setTotalExpectedSize(storagePhotos, backupFiles);

                    final long photosBytes = storagePhotos;
                    final long totalBytes = storagePhotos + backupFiles;
                    javaFXPlatformUtil.runLater(() -> {
                        exportAllTotalSizeText.setText(sStoragePhotosAndBackupFiles);
                        exportPhotoTotalSizeText.setText(sStoragePhotos);
                        startDataDownloadPhotoButton.setDisable(photosBytes == 0);
                        startDataDownloadButton.setDisable(totalBytes == 0);
                    });
                }
                return null;
            }
        };
        task.setOnFailed(
                event -> LOG.warn("error onQuotaAsyncV2 {} ", event.toString()
                ));
        Thread thread = new Thread(task, "QuotaCheckerThread");
        thread.setDaemon(true);
        thread.start();
    }


    @EventListener(classes = {DataExportEngineStateChangedEvent.class})
    public synchronized void onDataExportEngineEventAbstract(DataExportEngineStateChangedEvent engineEvent) {

        // Maps engine states to the status text, icons and bars of the current exportType;
        // PROGRESS events are left out of the info log.
        String status = engineEvent.getState().toString();
        if (engineEvent.getState() != DataExportChangedEventState.PROGRESS) {
            LOG.info("EventListener - Data export Event {} ", status);
        }
        String statusText = null;
        // Button flags are: pause/continue shown, pause icon (else play), cancel/retry shown,
        // cancel icon (else retry). BUSY and PROGRESS show pause and cancel, PAUSED play and
        // cancel, ALERT only retry, and the other handled states hide both.
        switch (engineEvent.getState()) {
            case INITIALIZING:
                updateViewStatusImage(false, exportType);
                statusText = localizationService.getString("settings_export_preparing");
                updateExportProgressLabel(engineEvent.getState(), exportType, statusText);
                updateExportProgressButtons(engineEvent.getState(), exportType, false, false, false, false);

                break;
            case BUSY:
                statusText = localizationService.getString("settings_export_downloading");
                updateExportProgressLabel(engineEvent.getState(), exportType, statusText);
                updateExportProgressButtons(engineEvent.getState(), exportType, true, true, true, true);
                break;
            case STOPPING:
                statusText = localizationService.getString("settings_export_closing");
                updateExportProgressLabel(engineEvent.getState(), exportType, statusText);
                updateExportProgressButtons(engineEvent.getState(), exportType, false, false, false, false);
                break;
            case PROGRESS:
                statusText = localizationService.getString("settings_export_downloading");
                updateExportProgressLabel(engineEvent.getState(), exportType, statusText);
                updateExportProgressButtons(engineEvent.getState(), exportType, true, true, true, true);
                updateExportProgressBar(engineEvent);
                break;
            case STOPPED:
                showHydeProgressSection(false, null);
                enableDownloadButtons();
                break;
            case COMPLETED:
                statusText = localizationService.getString("settings_export_downloaded");
                updateExportProgressLabel(engineEvent.getState(), exportType, statusText);
                updateExportProgressButtons(engineEvent.getState(), exportType, false, false, false, false);
                updateViewStatusImage(true, exportType);
                break;
            case ALERT:
                // ALERT makes the next link click a retry.
                currentAvailableAction = AvailableAction.RETRY;
                statusText = localizationService.getString("notes_data_export_failed");
                updateExportProgressLabelWithStatus(engineEvent.getState(), exportType, statusText, false, engineEvent.getWarningEvent().getWarningType());
                updateExportProgressButtons(engineEvent.getState(), exportType, false, false, true, false);
                break;
            case PAUSING:
                statusText = localizationService.getString("settings_export_pausing");
                updateExportProgressLabel(engineEvent.getState(), exportType, statusText);
                updateExportProgressButtons(engineEvent.getState(), exportType, false, false, false, false);
                break;
            case PAUSED:
                statusText = localizationService.getString("settings_export_paused");
                updateExportProgressLabelWithStatus(engineEvent.getState(), exportType, statusText, engineEvent.isForced(), null);
                updateExportProgressButtons(engineEvent.getState(), exportType, true, false, true, true);
                break;
            default:
                break;
        }
    }

    private void enableDownloadButtons() {
        // While the paused flag is set in settings both start buttons are disabled instead.
        // Otherwise enabled buttons get the normal background; disabled ones are left as they are.
        if(isGeneralEnginePaused()){
            disableDownloadButtons();
            return;
        }
        String colBack = "-fx-background-color: #1781E3";
        if (!startDataDownloadButton.isDisabled())
            startDataDownloadButton.setStyle(colBack);
        if (!startDataDownloadPhotoButton.isDisabled())
            startDataDownloadPhotoButton.setStyle(colBack);

    }

    private void updateExportProgressBarNoEvent(int percentComplete) {
        // The bar is chosen by the static exportType on the FX thread.
        javaFXPlatformUtil.runLater(() -> {
            ProgressBar progressBarToUpdate = null;
            switch (exportType) {
                case ALL:
                    progressBarToUpdate = exportAllProgressBar;
                    break;
                case PHOTO:
                    progressBarToUpdate = exportPhotoProgressBar;
                    break;
                default:
                    break;
            }
            updateProgressBar(progressBarToUpdate, percentComplete);
        });

    }

    public void updateExportProgressBar(DataExportEngineStateChangedEvent engineEvent) {
        int percentComplete = engineEvent.getPercentageOfCompletedEvents();
        updateExportProgressBarNoEvent(percentComplete);
    }

    private void updateIconAndTooltip(ImageView imageView, String classPathPngFile, Tooltip tooltip, String keyTooltip, String classPathPngFileOver) {
        // A path without a URL scheme is looked up on the class path by the JavaFX Image
        // constructor. With a hover image, mouse enter and exit swap between the two; the tooltip
        // text comes from the localization key.
        if (imageView == null) return;

        Image newImage = new Image(classPathPngFile);
        imageView.setImage(newImage);
        if (StringUtils.isNotEmpty(classPathPngFileOver)){
        imageView.setOnMouseEntered(event -> {
            imageView.setImage(new Image(classPathPngFileOver));
        });
        imageView.setOnMouseExited(event -> {
            imageView.setImage(new Image(classPathPngFile));
        });
        } 
        String messageProgressBottom = localizationService.getString(keyTooltip);
        tooltip.setText(messageProgressBottom);
    }

    public void updateExportProgressButtons(DataExportChangedEventState state, ExportType.Type exportType, boolean pauseContinueVisible, boolean pauseStateOn, boolean cancelRetryVisible, boolean cancelStateOn) {
        javaFXPlatformUtil.runLater(() -> {
            switch (exportType) {
                case ALL:
                    exportAllPauseContinueImageBtm.setVisible(pauseContinueVisible);
                    if (pauseContinueVisible) {
                        if (pauseStateOn) {
                            updateIconAndTooltip(exportAllPauseContinueImageBtm, "fxml/settings/images/export_btn_pause.png", exportAllPauseContinueImageBtmTooltipValue, "settings_export_pause_btn_tooltip", "fxml/settings/images/export_btn_pause_over.png");
                        } else {
                            updateIconAndTooltip(exportAllPauseContinueImageBtm, "fxml/settings/images/export_btn_play.png", exportAllPauseContinueImageBtmTooltipValue, "settings_export_resume_btn_tooltip", "fxml/settings/images/export_btn_play_over.png");
                        }
                    }
                    exportAllCancelRetryImageBtm.setVisible(cancelRetryVisible);
                    if (cancelRetryVisible) {
                        if (cancelStateOn) {
                            updateIconAndTooltip(exportAllCancelRetryImageBtm, "fxml/settings/images/export_btn_cancel.png", exportAllCancelRetryImageBtmTooltipValue, "settings_export_cancel_btn_tooltip", "fxml/settings/images/export_btn_cancel_over.png");
                        }else {
                            updateIconAndTooltip(exportAllCancelRetryImageBtm, "fxml/settings/images/export_btn_retry.png", exportAllCancelRetryImageBtmTooltipValue, "settings_export_retry_btn_tooltip", "fxml/settings/images/export_btn_retry_over.png"); 
                        }
                    }
                    break;
                case PHOTO:
                    exportPhotoPauseContinueImageBtm.setVisible(pauseContinueVisible);
                    if (pauseContinueVisible) {
                        if (pauseStateOn) {
                            updateIconAndTooltip(exportPhotoPauseContinueImageBtm, "fxml/settings/images/export_btn_pause.png", exportPhotoPauseContinueImageBtmTooltipValue, "settings_export_pause_btn_tooltip", "fxml/settings/images/export_btn_pause_over.png");
                        } else {
                            updateIconAndTooltip(exportPhotoPauseContinueImageBtm, "fxml/settings/images/export_btn_play.png", exportPhotoPauseContinueImageBtmTooltipValue, "settings_export_resume_btn_tooltip", "fxml/settings/images/export_btn_play_over.png");
                        }
                    }
                    exportPhotoCancelRetryImageBtm.setVisible(cancelRetryVisible);
                    if (cancelRetryVisible) {
                        if (cancelStateOn) {
                            updateIconAndTooltip(exportPhotoCancelRetryImageBtm, "fxml/settings/images/export_btn_cancel.png", exportPhotoCancelRetryImageBtmTooltipValue, "settings_export_cancel_btn_tooltip", "fxml/settings/images/export_btn_cancel_over.png");
                        }else {
                            updateIconAndTooltip(exportPhotoCancelRetryImageBtm, "fxml/settings/images/export_btn_retry.png", exportPhotoCancelRetryImageBtmTooltipValue, "settings_export_retry_btn_tooltip", "fxml/settings/images/export_btn_retry_over.png");
                        }
                    }
                    break;
                default:
                    break;
            }

        });
    }

    public void updateExportProgressLabel(DataExportChangedEventState state, ExportType.Type exportType, String statusText) {
        updateExportProgressLabelWithStatus(state, exportType, statusText, false, null);
    }

    public void updateExportProgressLabelWithStatus(DataExportChangedEventState state, ExportType.Type exportType, String statusText, boolean forcedStatus, DataExportEngineWarningEvent.WarningType warningType) {
        // Sets the section's status text, then per state: INITIALIZING hides and zeroes both bars,
        // BUSY and PROGRESS set the do-not-quit text, STOPPED and COMPLETED re-run
        // checkDataEngineStatus, ALERT marks the bars and shows the error tooltip, PAUSED shows
        // the paused text or its forced variant.
        javaFXPlatformUtil.runLater(() -> {
            Text bottomStatusText = null;
            switch (exportType) {
                case ALL:
                    exportAllStatusText.setText(statusText);
                    bottomStatusText = exportAllProgressStatusBottomText;
                    break;
                case PHOTO:
                    exportPhotoStatusText.setText(statusText);
                    bottomStatusText = exportPhotoProgressStatusBottomText;
                    break;
                default:
                    break;
            }

            String messageProgressBottom = null;
            switch (state) {
                case INITIALIZING:
                    exportPhotoProgressBar.setVisible(false);
                    exportPhotoProgressBar.setProgress(0);
                    exportAllProgressBar.setVisible(false);
                    exportAllProgressBar.setProgress(0);
                    break;
                case BUSY:
                    messageProgressBottom = localizationService.getString("settings_export_do_not_quit");
                    break;
                case PROGRESS:
                    messageProgressBottom = localizationService.getString("settings_export_do_not_quit");
                    break;
                case STOPPED:
                    checkDataEngineStatus(false);
                    break;
                case COMPLETED:
                    checkDataEngineStatus(false);
                    break;
                case ALERT:
                    messageProgressBottom = localizationService.getString("settings_export_state_alert_network");
                    String message = localizationService.getString("settings_export_last_download_error");
                    // The incomplete-download message replaces the generic error only for a
                    // DOWNLOAD_INCOMPLETE warning.
                    if (warningType != null && warningType == DataExportEngineWarningEvent.WarningType.DOWNLOAD_INCOMPLETE) {
                        message = localizationService.getString("settings_export_last_download_incomplete_error");
                    }
                    updateProgressBarForAlert(exportType);
                    updateSectionForAlert(exportType, message);
                    break;
                case PAUSED:
                    messageProgressBottom = localizationService.getString("settings_export_state_paused");
                    if (forcedStatus) {
                        messageProgressBottom = localizationService.getString("settings_export_state_paused_forced");
                    }
                    break;
                default:
                    break;

            }
            // States that set no bottom message leave the bottom text as it was.
            if (bottomStatusText != null && messageProgressBottom != null)
                bottomStatusText.setText(messageProgressBottom);
        });
    }

    private void updateSectionForAlert(ExportType.Type exportType, String message) {
        // Shows the error tooltip, restores the start buttons and switches the bottom area back
        // from do-not-quit.
        showExportLastError(true, message, exportType);
        enableDownloadButtons();
        showHydeBottomDoNotQuiteSection(false, exportType);
    }

    private void updateProgressBarForAlert(ExportType.Type exportType) {
        String progressBarError = "-fx-accent: #CF4A0C";
        switch (exportType) {
            case PHOTO:
                exportPhotoProgressBar.setStyle(progressBarError);
                exportPhotoProgressBar.setProgress(100);
            case ALL:
                exportAllProgressBar.setStyle(progressBarError);
                exportAllProgressBar.setProgress(100);
                break;
            default:
                break;
        }
    }

    private void updateProgressBar(ProgressBar pb, int percentComplete) {
        if (!pb.isVisible())
            pb.setVisible(true);
        // Percent to fraction: 37 becomes 0.37; the tooltip shows the raw 37.
        double perc = 0;
        if (percentComplete != 0)
            perc = (percentComplete / 100.0);
        pb.setProgress(perc);
        pb.setTooltip(new Tooltip("" + percentComplete));
    }

    private void showExportLastError(boolean visible, String message, ExportType.Type statusSectionToShow) {

        // A null type addresses both types; the message is written only when showing, so hiding
        // keeps the old text.
        if (statusSectionToShow == null || statusSectionToShow == ExportType.Type.ALL) {
            exportDownloadAlertTooltip.setVisible(visible);
            exportDownloadAlertTooltip.setManaged(visible);
            if (visible) {
                exportDownloadAlertTooltipValue.setText(message);
            }
        }
        if (statusSectionToShow == null || statusSectionToShow == ExportType.Type.PHOTO) {
            exportDownloadPhotoAlertTooltip.setVisible(visible);
            exportDownloadPhotoAlertTooltip.setManaged(visible);
            if (visible) {
                exportDownloadAlertTooltipValuePhoto.setText(message);
            }
        }
    }

    private boolean checkFolderIsWritable(ExportType.Type exportType) {
        String exportDirectory = settingsProvider.get().getExportDirectory();
        Path expDirPath = Paths.get(exportDirectory);
        if (!Files.isWritable(expDirPath)) {
            LOG.warn("exportDirectory: {} is not writable!", exportDirectory);
            return false;
        }
        return true;
    }

    private boolean checkAvailableFolderAndDiskSpace(ExportType.Type exportType) {
        String exportDirectory = settingsProvider.get().getExportDirectory();
        File expDir = new File(exportDirectory);
        Path expDirPath = Paths.get(exportDirectory);

        String defaultExportDirectory = dataExportHelper.getDefaultExportDirectoryAsString(runtimeClientSettings);
        LOG.debug("checkAvailableFolderAndDiskSpace - exportDirectory {} defaultExportDirectory {}  same: {}", exportDirectory, defaultExportDirectory, exportDirectory.equalsIgnoreCase(defaultExportDirectory));

        // Fails only when the expected size exceeds usable space; equal sizes pass.
        // File.getUsableSpace returns 0 for a path that names no partition, so a missing folder
        // fails whenever anything is expected. Example: 3,000,000,000 expected against
        // 2,000,000,000 usable gives false.
        long totalExpectedSize = dataExportService.getTotalExpectedSize(exportType);
        long usableSpace = expDir.getUsableSpace();
        boolean isPathWritable = Files.isWritable(expDirPath);
        LOG.info("checkAvailableDiskSpace - totalExpectedSize {} usableSpace: {} exportDirectory: {}  isSpaceOk? {}, isPathWritable: {}", totalExpectedSize, usableSpace, exportDirectory, (totalExpectedSize < usableSpace), isPathWritable);

        if (totalExpectedSize > usableSpace) {
            return false;
        }
        return true;
    }

    public void warningNotEnoughStorageSpace(ExportType.Type exportType) {

        // Offers to pick another folder; doing so restarts the download with all checks through
        // selectDataExportDirectory.
        long totalExpectedSize = dataExportService.getTotalExpectedSize(exportType);
        String stotalExpectedSize = formatSize(totalExpectedSize);

        rootPane.setDisable(true);

        String title = localizationService.getString("settings_export_warning_not_enough_space_title");
        String text = localizationService.getString("settings_export_warning_not_enough_space_text");
        if (stotalExpectedSize != null) {
            text = text.replace("%space%", stotalExpectedSize);
        }

        String action = localizationService.getString("settings_export_warning_not_enough_space_button_change");
        String cancel = localizationService.getString("settings_export_cancel_download");

        Optional<ButtonType> buttonType =
                confirmationController.showAndWait(title, text, action, cancel, previousMouseClickInMultiScreen);

        if (buttonType.isPresent() && isButtonDataEqualsTo(buttonType, ButtonBar.ButtonData.OK_DONE)) {
            selectDataExportDirectory(null, exportType);
        }
        rootPane.setDisable(false);
    }

    @EventListener(classes = {DataExportEngineWarningEvent.class})
    public synchronized void onDataExportEngineWarningEvent(DataExportEngineWarningEvent warningEvent) {

        // Shows an error tooltip for the current exportType and sends an analytics event.
        // NETWORK_OFFLINE and DOWNLOAD_INCOMPLETE only log and return; the ALERT branch of
        // updateExportProgressLabelWithStatus has its own incomplete-download text.
        DataExportEngineWarningEvent.WarningType type = warningEvent.getWarningType();
        String details = warningEvent.getDetails();
        String message = "";
        if (type == DataExportEngineWarningEvent.WarningType.OUT_OF_LOCAL_DISK) {
            LOG.info("onDataExportEngineWarningEvent DataExportEngineWarningEvent  OUT_OF_LOCAL_DISK {} ", details);
            message = localizationService.getString("notes_out_of_local_disk");
        } else if (type == DataExportEngineWarningEvent.WarningType.TRANSFER_FAILED) {
            LOG.info("onDataExportEngineWarningEvent DataExportEngineWarningEvent  TRANSFER_FAILED {} ", details);
            message = localizationService.getString("settings_export_last_download_error");
        } else if (type == DataExportEngineWarningEvent.WarningType.NETWORK_OFFLINE) {
            LOG.info("onDataExportEngineWarningEvent DataExportEngineWarningEvent NETWORK_OFFLINE {} ", details);
            message = "-";
            return;
        } else if (type == DataExportEngineWarningEvent.WarningType.DOWNLOAD_INCOMPLETE) {
            LOG.info("onDataExportEngineWarningEvent DataExportEngineWarningEvent DOWNLOAD_INCOMPLETE {} ", details);
            message = localizationService.getString("settings_export_last_download_incomplete_error");
            return;
        } else {
            LOG.info("onDataExportEngineWarningEvent DataExportEngineWarningEvent  {} ", details);
            message = localizationService.getString("settings_export_last_download_error");
        }

        if (exportType != null) {
            if (exportType == ExportType.Type.ALL) {
                applicationEventPublisher.publishUserClickEvent("general/settings/export", "action_error_export_alldata");
            }
            if (exportType == ExportType.Type.PHOTO) {
                applicationEventPublisher.publishUserClickEvent("general/settings/export", "action_error_export_photos");
            }
        }

        showExportLastError(true, message, exportType);

    }

    private void updateViewStatusImage(boolean showCompletedCheckImage, ExportType.Type exportType) {
        // Showing the completed image (20 wide) narrows the status box from 170 to 150, so 20 +
        // 150 keeps the same 170 total.
        javaFXPlatformUtil.runLater(() -> {
            VBox exportImageCompleted = null;
            VBox pauseContinueVBox = null;
            switch (exportType) {
                case ALL:
                    exportImageCompleted = exportAllStatusImageCompleted;
                    pauseContinueVBox = ((VBox) exportAllStatusText.getParent());
                    break;
                case PHOTO:
                    exportImageCompleted = exportPhotoStatusImageCompleted;
                    pauseContinueVBox = ((VBox) exportPhotoStatusText.getParent());
                    break;
                default:
                    break;
            }

            exportImageCompleted.setVisible(showCompletedCheckImage);
            exportImageCompleted.setManaged(showCompletedCheckImage);

            if (showCompletedCheckImage) {
                exportImageCompleted.setMinWidth(20);
                exportImageCompleted.setPrefWidth(20);
                pauseContinueVBox.setPrefWidth(150);
                pauseContinueVBox.setMinWidth(150);
            } else {
                exportImageCompleted.setMinWidth(0);
                exportImageCompleted.setPrefWidth(0);
                pauseContinueVBox.setPrefWidth(170);
                pauseContinueVBox.setMinWidth(170);
            }

        });

    }

    public boolean lastExportFolderExist(String latestExportDirectory) {
        if (StringUtils.isEmpty(latestExportDirectory))
            return false;

        File expDir = new File(latestExportDirectory);
        return expDir.exists();
    }

    public void importPreviousBackups(MouseEvent mouseEvent) {
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.RESTORE);
    }

    public void exportAllStatusActionLinkPause(MouseEvent mouseEvent) {
        // PAUSED continues and BUSY pauses; clicks in any other state do nothing.
        DataExportEngineStatus status = dataExportService.getEngineStatus();
        LOG.info("click exportAllStatusActionLinkPause, engine status: {}", status);
        switch (status.getEngineStatus()) {
            case PAUSED:
                LOG.debug("click exportAllStatusActionLinkPause, engine info: {}", status.getInfo());
                dataExportService.continueEngine();
                applicationEventPublisher.publishUserClickEvent("general/settings/export", "action_export_continued");
                break;
            case BUSY:
                callExportEngineToPause();
                break;
            default:
                break;
        }

    }

    private void callExportEngineToPause() {
        // The pausing label is queued before the engine is asked to pause, with a 100 ms wait
        // between the two.
        String statusText = localizationService.getString("settings_export_pausing");
        updateExportProgressLabel(DataExportChangedEventState.PAUSING, exportType, statusText);
        awaitUtils.sleep(100);
        dataExportService.pauseEngine();
    }

    public void openExportIncompleteFilesList(MouseEvent mouseEvent) {
        // The source checks only affect logging; both tooltips open the same incomplete-files
        // screen.
        LOG.debug("click openExportIncompleteFilesList, mouseEvent: {}", mouseEvent.getSource());
        if (mouseEvent.getSource().equals(exportDownloadPhotoAlertTooltip)) {
            LOG.info("click openExportIncompleteFilesList source: exportDownloadPhotoAlertTooltip");
        }
        if (mouseEvent.getSource().equals(exportDownloadAlertTooltip)) {
            LOG.info("click openExportIncompleteFilesList source: exportDownloadAlertTooltip");
        }
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.EXPORT_INCOMPLETE_VIEW);
    }

    /**
     * Removes every excluded setting that equals or lies below a vanished path. For example,
     * vanished "a/b" removes "a/b" and "a/b/c", but not "a/d".
     */
    private void updateExcludedDirForSelectiveSync(List<RelativeSyncPath> listExcludedNotExistLocallyAndNotInRemote, List<RelativeSyncPath> excludedDirSettings) {
        LOG.info("enter updateExcludedDirForSelectiveSync   size listExcludedNotExist: {}  excludedDirSettings: {}"
                , listExcludedNotExistLocallyAndNotInRemote.size(), excludedDirSettings.size());
        List<RelativeSyncPath> excludedDirToBeRemoved = new ArrayList<>();
        boolean update = false;


        for (RelativeSyncPath pathToRemove : listExcludedNotExistLocallyAndNotInRemote) {
            for (RelativeSyncPath excludedDir : excludedDirSettings) {
                // Only settings at or below the vanished path itself are removed.
                LOG.debug("pathToRemove: {} - excludedDir {}", pathToRemove, excludedDir);
                if (excludedDir.equals(pathToRemove) || excludedDir.isChildOf(pathToRemove)) {
                    excludedDirToBeRemoved.add(excludedDir);
                    update = true;//need to do update but first remove other stuff
                }
            }
        }
        // Removal happens after the scan so excludedDirSettings is not changed while being
        // iterated; the tree is reloaded below even when nothing was removed.
        if (update) {
            int sizeBefore = excludedDirSettings.size();
            for (RelativeSyncPath relPathToRemove : excludedDirToBeRemoved) {
                excludedDirSettings.remove(relPathToRemove);
            }

            LOG.debug("excludedDirSettings size before: {}  after: {}", sizeBefore, excludedDirSettings.size());
            selectiveSyncService.updateExcludedFolders(excludedDirSettings);
        }
        showSpinnerAndRetrieveRemoteTree();
    }

    private boolean isGeneralEnginePaused() {
        if (settingsProvider.get()
                .isStatusPaused()) {
            return true;
        }
        return false;
    }

    private void disableDownloadButtons() {
        startDataDownloadPhotoButton.setDisable(true);
        startDataDownloadButton.setDisable(true);
    }

    /**
     * What exportAllStatusActionLink does next; NULL means the click is ignored.
     */
    public enum AvailableAction {
        NULL, VIEW, CANCEL, RETRY, CONTINUE
    }

    public synchronized void toggleUsbDetectorEnabledOption() {
        // Only a real change is saved; the START or STOP event is published inside the settings
        // update.
        Settings setting = settingsProvider.get();
        boolean currentValue = setting.isUsbDetectorEnabled();
        boolean newValue = toggleUsbDetectorEnabledOptionSwitch.isSelected();

        if(currentValue != newValue){
            settingsProvider.update(settings -> {
                settings.setUsbDetectorEnabled(newValue);
                UsbEngineChangeState newState = newValue ? UsbEngineChangeState.START : UsbEngineChangeState.STOP;
                applicationEventPublisher.publishUsbEngineChangeStateEvent(newState);
            });
        }
    }
}
