/*
 * Drives the restore-folder screen, where the user picks which server-side backup folders to
 * continue in place or move to a new local directory. init loads the FXML into its own stage and
 * fills the shared list with one unchecked bean per folder from the restore service's client data.
 * Each checkbox click runs onFolderCheckboxClicked, which records the choice in the shared
 * BackupDirectoryStore continue or relocate lists. nextScreen then files every remaining folder as
 * an inactive continue entry, hands both lists to the takeover DTO and runs the partial takeover
 * in the background. After that it returns to the settings screen's backup tab.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.restorefolder;

import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponseData;
import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.backup.BackupProcessService;
import ch.dorvovex.mycloud.desktop.client.backup.results.BackupResultStatus;
import ch.dorvovex.mycloud.desktop.client.backup.results.PartlyTakeoverBackupResult;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.directorychecker.backup.BackupDirectoryCheckResult;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MaintenanceTaskEvent;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OpenInBrowser;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.backupdirectory.BackupDirectoryController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.BackupFolderBean;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.SafeCode;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.SafeRunner;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.BackupDirectoryStore;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.BackupHelper;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.ContinueBackupDirectoryStore;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.RelocateBackupDirectoryStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class RestoreFolderController implements ScreenController {
    private static final Logger LOG = LoggerFactory.getLogger(RestoreFolderController.class);
    @FXML
    public AnchorPane rootPane;
    @FXML
    public ListView<BackupFolderBean> restoreFolderView;
    @FXML
    public Label computerName;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    private LocalizationService localizationService;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private RuntimeClientSettings runtimeClientSettings;
    @Autowired
    private Assets assets;
    @Autowired
    private BackupHelper backupHelper;
    @Autowired
    private RestoreFolderService restoreFolderService;
    @Autowired
    private RestoreFolderList restoreFolderList;
    @Autowired
    private RestoreFolderListCellFactory restoreFolderListCellFactory;
    @Autowired
    private BackupDirectoryStore backupDirectoryStore;
    @Autowired
    private BackupDirectoryController backupDirectoryController;
    @Autowired
    private SafeRunner safeRunner;
    @Autowired
    private BackupProcessService backupProcessService;
    @Autowired
    private SettingsProvider settingsProvider;
    @Autowired
    private OpenInBrowser openInBrowser;

    @Value("${settings.go.to.web.path}")
    private String goToWebPath;

    @Override
    public void init(boolean show, final List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        // The FXML is loaded with the current locale's bundle, and Spring supplies the
        // controllers. The @FXML fields used further down are only set once load returns.
        final String fxmlPath = Screen.RESTORE_FOLDER.getFxmlPath();
        LOG.info("Change screen: {}", fxmlPath);
        ResourceBundle bundle = localizationService.getResourceBundle();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        fxmlLoader.setControllerFactory(applicationContext::getBean);
        AnchorPane anchorPane;
        try {
            anchorPane = fxmlLoader.load();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }

        // The transparent fill lets any transparent areas of the FXML root show through instead of
        // the default white scene background.
        Scene restoreScene = new Scene(anchorPane);
        restoreScene.setFill(Color.TRANSPARENT);

        Stage restoreStage = new Stage();
        restoreStage.setScene(restoreScene);
        restoreStage.initStyle(StageStyle.DECORATED);
        restoreStage.setResizable(false);
        restoreStage.toFront();
        restoreStage.requestFocus();
        restoreStage.setTitle(runtimeClientSettings.getApplicationName());
        restoreStage.getIcons().add(assets.getIcon());

        // Closing the window hides the stage and goes back to the settings backup tab. Nothing is
        // cleared from the backup directory store.
        restoreStage.setOnCloseRequest(event -> {
            LOG.info("Exit from RestoreFolderController");
            restoreStage.getScene().getWindow().hide();
            applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.SETTINGS_WITH_BACKUP_TAB_SELECTED, null);
        });

        // Each init makes fresh beans with active set to false, so reopening the screen (also
        // after a language change) shows every box unchecked.
        GetBackupFoldersResponseData.Client client = restoreFolderService.getClient();
        List<BackupFolderBean> foldersToAdd = new ArrayList<>();
        for (GetBackupFoldersResponseData.Client.BackupFolder backupFolder : client.backupFolders) {
            foldersToAdd.add(new BackupFolderBean(false, backupFolder.path, backupFolder.displayName));
        }

        restoreFolderList.listProperty().setAll(foldersToAdd);
        restoreFolderView.setMouseTransparent(false);
        restoreFolderView.setFocusTraversable(false);

        // centerOnScreen and initializeRestoreFolderView read rootPane, computerName and
        // restoreFolderView, so they can only run after the FXML has been loaded.
        centerOnScreen(restoreStage);
        initializeRestoreFolderView();
        if (show) {
            restoreStage.show();
        }
    }

    public void changeLanguageToDE(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.DE);
    }

    public void changeLanguageToEN(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.EN);
    }

    public void changeLanguageToFR(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.FR);
    }

    public void changeLanguageToIT(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.IT);
    }

    public void nextScreen(MouseEvent mouseEvent) {
        LOG.debug("show Enjoyscreen");
        /*
         * Check status of every backupfolder and to add the backup directory
         * to the correct category
         */
        restoreFolderService.getPartlyTakeoverBackupDTO().setRelocateBackupDirectoryStoreList(backupDirectoryStore.getRelocateBackupDirectoryStoreList());

        // Every server folder that is in neither list becomes a continue entry with false.
        // Example: server folders A, B and C, where A is relocated and B continued, add only C,
        // marked false.
        for (GetBackupFoldersResponseData.Client.BackupFolder backupFolder : restoreFolderService.getClient().backupFolders) {
            boolean found = false;
                //Check relocate directories
                for (RelocateBackupDirectoryStore item : backupDirectoryStore.getRelocateBackupDirectoryStoreList()) {
                    if(item.getPath().equals(backupFolder.path)){
                        found = true;
                        break;
                    }
                }
            if (!found) {
                for(ContinueBackupDirectoryStore item:backupDirectoryStore.getContinueBackupDirectoryStoreList()){
                    //Check continue directories
                    if(item.getPath().equals(backupFolder.path)){
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                backupDirectoryStore.getContinueBackupDirectoryStoreList().add(new ContinueBackupDirectoryStore(backupFolder.path, false));
            }
        }
        restoreFolderService.getPartlyTakeoverBackupDTO().setContinueBackupDirectoryStoreList(backupDirectoryStore.getContinueBackupDirectoryStoreList());
        // safeRunner runs runInBackground off the UI thread and the second method afterwards on
        // the UI thread, handing it any exception thrown. The anonymous class keeps the result in
        // a field so the UI step can read it.
        safeRunner.run(new SafeCode() {
            PartlyTakeoverBackupResult partlyTakeoverBackupResult;

            @Override
            public void runInBackground() {
                partlyTakeoverBackupResult = backupProcessService.partlyTakeoverBackup(restoreFolderService.getPartlyTakeoverBackupDTO());
                LOG.debug("takeoverBackupResult {}",partlyTakeoverBackupResult.getType());
            }

            @Override
            public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                // If the background step threw, the result field is still null, so this branch
                // must return before the result is read below.
                if(e!= null) {
                    //should not happen
                    LOG.error("Unexpected exception", e);
                    applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.SETTINGS_WITH_BACKUP_TAB_SELECTED, null);
                    return;
                }
                // A status other than OK is shown in a blocking dialog with the status name as its
                // detail text. The flow then goes on to the same maintenance event and screen
                // change as a success.
                if(partlyTakeoverBackupResult.getType() != BackupResultStatus.OK) {
                    backupDirectoryController.showAndWait(
                            localizationService.getString("restore_controller_restore_failed_message_box_title"),
                            localizationService.getString("restore_controller_restore_failed_message_box_message"),
                            partlyTakeoverBackupResult.getType().toString(),
                            null,
                            null,
                            localizationService.getString("ok_button"),
                            false);
                }
                // updateSettings is handed over as a maintenance task of type BACKUP_TAKEOVER and
                // runs only when that event is handled; it receives the takeover result and a null
                // uid.
                applicationEventPublisher.publishMaintenanceTaskEvent("updateSettingsExternal", () -> updateSettings(partlyTakeoverBackupResult, null , true), MaintenanceTaskEvent.MaintenanceType.BACKUP_TAKEOVER);
                applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.SETTINGS_WITH_BACKUP_TAB_SELECTED, null);
            }
        });

    }

    private synchronized void updateSettings(PartlyTakeoverBackupResult data, String uid, Boolean updateSettingsExternal)  {
        LOG.info("update BackupSettings uid: {}, data: {}", uid, data);
    }

    public void lastScreen(MouseEvent mouseEvent) {
        LOG.debug("show Restorescreen");
        // Going back throws away every continue and relocate choice made on this screen before the
        // restore screen is shown.
        backupDirectoryStore.clearLists();
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.RESTORE);
    }

    public void onGoToWebClickedRestoreFolderController(BackupFolderBean item) {
        // The web link is opened with the folder's current display name and the computer name from
        // the client data; the item's path is not used.
        String computerName = restoreFolderService.getClient().computerName;
        StringProperty backupDirectoryNameProperty = item.displayNameProperty();
        String backupDirectoryName = backupDirectoryNameProperty.get();
        openInBrowser.onWebIconClicked(backupDirectoryName, computerName);
    }

    public void onFolderCheckboxClicked(BackupFolderBean item) {
        // The bean's active flag already holds the checkbox's new state, so false means the user
        // has just unchecked the box.
        boolean newValue = item.activeProperty().getValue();
        List<ContinueBackupDirectoryStore> continueBackupDirectoryStoreList = backupDirectoryStore.getContinueBackupDirectoryStoreList();
        List<RelocateBackupDirectoryStore> relocateBackupDirectoryStoreList = backupDirectoryStore.getRelocateBackupDirectoryStoreList();
        if (!newValue) {
            String cBackupPath = item.pathProperty().getValue();
            // Unchecking removes the folder, matched by its server path, from both lists. removeIf
            // drops every match, while the continue loop below stops at the first one.
            relocateBackupDirectoryStoreList.removeIf(relocateStore -> relocateStore.getPath().compareTo(cBackupPath) == 0);
            for (ContinueBackupDirectoryStore continueStore : continueBackupDirectoryStoreList) {
                if (continueStore.getPath().compareTo(cBackupPath) == 0) {
                    // The loop breaks right after removing an element. Going on with the for-each
                    // iterator after a remove would throw ConcurrentModificationException.
                    continueBackupDirectoryStoreList.remove(continueStore);
                    break;
                }
            }
            item.activeProperty().set(false);
        } else {
            LOG.info("checkbox clicked item {}", item);
            String path = item.displayNameProperty().getValue();
            String backupPath = item.pathProperty().getValue();
            GetBackupFoldersResponseData.Client.BackupFolder backupFolderFromPath = restoreFolderService.getBackupFolderFromPath(backupPath);
            Path backupFolderPath = new File(backupFolderFromPath.localClientPath).toPath();
            // backupHelper decides, from the bean and the folder's recorded local client path,
            // whether the folder is continued in place or relocated, or whether the user cancelled
            // either choice.
            BackupHelper.BackupStatusUIActions backupStatus = backupHelper.continueBackup(item, backupFolderPath);
            switch (backupStatus) {
                case CONTINUE_BACKUP_DIRECTORY_EXISTS_OK: {
                    BackupDirectoryCheckResult backupDirectoryCheckResult = backupProcessService.validateAndPerformCommonChecksOnFileSystem(backupFolderPath);
                    // The continue entry is added and the box stays checked only if the
                    // file-system check on the existing local path passes.
                    if(backupDirectoryCheckResult.getType()==BackupResultStatus.OK) {
                        continueBackupDirectoryStoreList.add(new ContinueBackupDirectoryStore(backupPath, true));
                        item.activeProperty().set(true);
                        break;
                    }
                    // When the check fails, the message is shown and there is no break, so control
                    // falls through into the cancel case below, which removes the entry and
                    // unchecks the box.
                    backupHelper.displayMessageBasedOnStatus(backupDirectoryCheckResult.getType(), backupFolderPath, null);
                }
                // This case matches continue entries against the display name, not the server path
                // used elsewhere.
                case CONTINUE_BACKUP_DIRECTORY_EXISTS_CANCEL: {
                    for (ContinueBackupDirectoryStore continueStore : continueBackupDirectoryStoreList) {
                        if (continueStore.getPath().compareTo(path) == 0) {
                            continueBackupDirectoryStoreList.remove(continueStore);
                            break;
                        }
                    }
                    item.activeProperty().set(false);
                    break;
                }
                case RELOCATE_BACKUP_DIRECTORY_OK: {
                    // The screen is disabled while the modal directory chooser is open. Every path
                    // out of this case enables it again.
                    rootPane.setDisable(true);
                    DirectoryChooser directoryChooser = new DirectoryChooser();
                    File file = directoryChooser.showDialog(rootPane.getScene().getWindow());
                    // Cancelling the chooser unchecks the box and returns at once, so the list
                    // refresh and the status log below are skipped.
                    if (file == null) {
                        rootPane.setDisable(false);
                        item.activeProperty().set(false);
                        return;
                    }
                    Path userSelectedPath = file.toPath();
                    String newDirectoryName = userSelectedPath.getFileName() == null ? "" : userSelectedPath.getFileName().toString();
                    // The folder name is compared without regard to case. For display name
                    // "Documents", picking D:\Documents keeps that path, while picking D:\Backup
                    // gives D:\Backup\Documents. A root pick has no file name, counts as "", and
                    // gets the display name appended.
                    boolean isOldAndNewDirectoryTheSame = path.equalsIgnoreCase(newDirectoryName);
                    //The directory selection is different from the original. Add the directory name
                    Path newPath = isOldAndNewDirectoryTheSame ? userSelectedPath : userSelectedPath.resolve(path);
                    rootPane.setDisable(false);
                    BackupDirectoryCheckResult backupDirectoryCheckResult = backupProcessService.validateAndPerformCommonChecksOnFileSystem(newPath);
                    if(backupDirectoryCheckResult.getType()==BackupResultStatus.OK) {
                        // A relocate entry records the server path, the old local client path, the
                        // new local path and a display name that is unique among the client's
                        // folders. A failed check shows a message and adds no entry.
                        relocateBackupDirectoryStoreList.add(new RelocateBackupDirectoryStore(
                                backupPath,
                                backupFolderFromPath.localClientPath,
                                newPath.toString(),
                                getDisplayName(item.displayNameProperty().get(), newPath),
                                true));
                        item.activeProperty().set(true);
                        break;
                    }
                    backupHelper.displayMessageBasedOnStatus(backupDirectoryCheckResult.getType(), newPath, null);
                    break;
                }
                case RELOCATE_BACKUP_DIRECTORY_CANCEL: {
                    // Relocate entries are matched here by their old local path against the
                    // display name.
                    relocateBackupDirectoryStoreList.removeIf(relocateStore -> relocateStore.getOldLocalPath().compareTo(path) == 0);
                    item.activeProperty().set(false);
                    break;
                }
                default:
                    break;
            }
            LOG.info("BackupStatus {}", backupStatus);
        }
        // A refresh redraws the cells so any changes made to the beans and lists during this
        // handler are shown.
        restoreFolderView.refresh();
    }

    private void changeLanguage(MouseEvent mouseEvent, UserLanguage userLanguage) {
        // The language is saved first. Calling init again then rebuilds the whole screen, with the
        // new bundle, in a fresh stage.
        settingsProvider.update(settings -> settings.setUserLanguage(userLanguage));
        ((Node) (mouseEvent.getSource())).getScene().getWindow().hide();
        init(true, null, Collections.emptyMap());
    }

    private void centerOnScreen(Stage stage) {
        Rectangle2D primaryScreenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
        // The stage is placed from the root pane's preferred size, not its measured size, so it is
        // centered within the primary screen's visual bounds only if the two match.
        stage.setX((primaryScreenBounds.getWidth() - rootPane.getPrefWidth()) / 2);
        stage.setY((primaryScreenBounds.getHeight() - rootPane.getPrefHeight()) / 2);
    }

    private void initializeRestoreFolderView() {
        computerName.setText(restoreFolderService.getPartlyTakeoverBackupDTO().getComputerName());
        restoreFolderListCellFactory.setRestoreFolderController(this);
        restoreFolderListCellFactory.setLocalizationService(localizationService);
        restoreFolderView.setCellFactory(restoreFolderListCellFactory);
        restoreFolderView.setItems(restoreFolderList.listProperty());
    }

    /**
     * The last name element of the new path is kept as-is when it equals the old display name.
     * Otherwise the lowest free variant is chosen, where "used" means a case-insensitive match
     * against any of the client's folder display names.
     */
    private String getDisplayName(String oldName, Path newFullPath) {
        GetBackupFoldersResponseData.Client client = restoreFolderService.getClient();
        String posName = newFullPath.getName(newFullPath.getNameCount()-1).toString();
        if(posName.equals(oldName)){
            return oldName;
        }
        int i = 1;
        //get lowest unique name
        while(true) {
            // The first candidate is the bare name, then " (2)", " (3)" and so on. Example: with
            // "Photos" and "Photos (2)" already taken, "Photos (3)" is returned.
            String uniqueName=i==1? posName:posName + " (" + i +")";
            boolean used = client.backupFolders.stream().anyMatch(backupDirectory -> backupDirectory.displayName.equalsIgnoreCase(uniqueName));
            if(!used){
                return uniqueName;
            }
            i++;
        }
    }
}
