/*
 * Shows a separate window listing files that were left out of syncing, each with a localized
 * reason and a time. init loads the screen's FXML with the current resource bundle and builds a
 * new stage. It then reads the finder's map of path to filter result, turns each entry into a bean
 * and puts the beans in the shared observable list behind the list view. Cells call back into
 * onPathClicked to open the file's folder. The language handlers save the new language, hide the
 * window, run init again and then rebuild the main view.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.unsyncedfilesview;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.os.filemanager.FileManagerService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OpenInBrowser;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.desktop.client.unsynced.FilterResultTimestamp;
import ch.dorvovex.mycloud.desktop.client.unsynced.UnsyncedFileFinder;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

/**
 * Spring bean that also serves as the FXML controller, because the loader's controller factory
 * looks up controllers in the application context.
 */
@Controller
public class UnsyncedFilesController implements ScreenController {

    private static final Logger LOG = LoggerFactory.getLogger(UnsyncedFilesController.class);

    private final ApplicationContext applicationContext;
    private final Assets assets;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final LocalizationService localizationService;
    private final SettingsProvider settingsProvider;
    private final RuntimeClientSettings runtimeClientSettings;
    private final JavaFXPlatformUtil javaFXPlatformUtil;
    private final MainController mainController;
    private final UnsyncedFilesList unsyncedFilesList;
    private final UnsyncedFilesListCellFactory unsyncedFilesListCellFactory;
    private final OpenInBrowser openInBrowser;
    private final FileManagerService fileManagerService;
    private final UnsyncedFileFinder unsyncedFileFinder;

    /**
     * Filled in by the FXML loader. init reads them right after load, so they can only be used
     * once a load has run.
     */
    @FXML
    public AnchorPane rootPane;

    @FXML
    public Text version;

    @FXML
    public Label computerName;

    @FXML
    public VBox unsyncedFileView;

    @FXML
    public ListView<UnsyncedFilesBean> unsyncedFilesListView;

    @FXML
    public ScrollPane unsyncedListScrollPane;

    /**
     * Replaced by a fresh stage on each init call; earlier stages are not kept here.
     */
    private Stage settingsStage;

    public UnsyncedFilesController(OpenInBrowser openInBrowser,
                                   UnsyncedFileFinder unsyncedFileFinder,
                                   ApplicationEventPublisher applicationEventPublisher,
                                   ApplicationContext applicationContext,
                                   Assets assets,
                                   LocalizationService localizationService,
                                   SettingsProvider settingsProvider,
                                   RuntimeClientSettings runtimeClientSettings,
                                   JavaFXPlatformUtil javaFXPlatformUtil,
                                   MainController mainController,
                                   UnsyncedFilesList unsyncedFilesList,
                                   UnsyncedFilesListCellFactory unsyncedFilesListCellFactory,
                                   FileManagerService fileManagerService) {
        this.unsyncedFileFinder = unsyncedFileFinder;
        this.applicationEventPublisher = applicationEventPublisher;
        this.applicationContext = applicationContext;
        this.assets = assets;
        this.localizationService = localizationService;
        this.settingsProvider = settingsProvider;
        this.runtimeClientSettings = runtimeClientSettings;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
        this.mainController = mainController;
        this.unsyncedFilesList = unsyncedFilesList;
        this.unsyncedFilesListCellFactory = unsyncedFilesListCellFactory;
        this.openInBrowser = openInBrowser;
        this.fileManagerService = fileManagerService;
    }

    /**
     * Loads the view, wires up the list and opens the window when show is true. With show false
     * the stage is fully built but stays hidden.
     */
    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        String fxmlPath = Screen.UNSYNCEDFILESOVERVIEW.getFxmlPath();
        LOG.info("Change screen: {}", fxmlPath);

        // Without a display no stage can be created, so the method returns before it touches any
        // UI.
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return;
        }

        ResourceBundle bundle = localizationService.getResourceBundle();

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // Controllers named in the FXML are taken from the Spring context instead of being created
        // by the loader.
        fxmlLoader.setControllerFactory(applicationContext::getBean);

        AnchorPane anchorPane;
        try {
            anchorPane = fxmlLoader.load();
        } catch (IOException e) {
            // A missing or unreadable FXML file becomes an unchecked exception that carries the
            // path.
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }
        Scene syncDirectoryScene = new Scene(anchorPane);

        // this is the popup stage
        settingsStage = new Stage();
        settingsStage.setScene(syncDirectoryScene);
        settingsStage.initStyle(StageStyle.DECORATED);
        settingsStage.setResizable(true);
        settingsStage.toFront();
        settingsStage.requestFocus();
        settingsStage.setTitle(runtimeClientSettings.getApplicationName());
        settingsStage.getIcons().add(assets.getIcon());

        // Closing this window returns to the main screen
        settingsStage.setOnCloseRequest(event ->
                applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND)
        );

        // The window can be resized, but not below 896 by 560 pixels.
        settingsStage.setMinHeight(560);
        settingsStage.setMinWidth(896);

        // Must run after load, because it refreshes the injected list view.
        displayUnsyncedFilesList();

        unsyncedFilesListView.setFocusTraversable(true);
        // The factory needs the controller and the localization service before the view asks it
        // for cells, so both setters come before setCellFactory.
        unsyncedFilesListCellFactory.setUnsyncedFilesController(this);

        unsyncedFilesListCellFactory.setLocalizationService(localizationService);

        unsyncedFilesListView.setCellFactory(unsyncedFilesListCellFactory);

        // The view shows the shared list itself. Later changes to that list, including the
        // deferred addAll in displayUnsyncedFilesList, therefore appear without setting the items
        // again.
        unsyncedFilesListView.setItems(unsyncedFilesList.listProperty());

        // Uses the root pane's preferred size, which is known after load even though the stage has
        // not been shown yet.
        centerOnScreen(settingsStage);

        unsyncedListScrollPane.setVisible(true);
        unsyncedListScrollPane.setManaged(true);

        if (show) {
            settingsStage.show();
        }

    }

    /**
     * Each language handler saves the language and reopens this window through changeLanguage. It
     * then clears the main controller's flag so that initViewJustOnce builds the main view again
     * after the new language is saved.
     */
    public void changeLanguageToDE(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.DE);
        mainController.alreadyInitialized = false;
        mainController.initViewJustOnce();
    }

    public void changeLanguageToEN(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.EN);
        mainController.alreadyInitialized = false;
        mainController.initViewJustOnce();
    }

    public void changeLanguageToFR(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.FR);
        mainController.alreadyInitialized = false;
        mainController.initViewJustOnce();
    }

    public void changeLanguageToIT(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.IT);
        mainController.alreadyInitialized = false;
        mainController.initViewJustOnce();
    }

    /**
     * Opens the help page about unsynced files; the mouse event is not read.
     */
    public void goToUnsyncedFileHelpSite(MouseEvent mouseEvent) {
        openInBrowser.openUnsyncedFilesHelpPage();
    }

    /**
     * Opens the folder that holds the file, not the file itself: for "/data/docs/a.txt" the file
     * manager gets "/data/docs". A path with only one element has no parent, so null is passed on.
     */
    public void onPathClicked(UnsyncedFilesBean item) {
        final String path = item.fullPathProperty().getValue();
        final Path filePath = new File(path).toPath();

        fileManagerService.open(filePath.getParent());
    }

    /**
     * The event source must be a node inside a scene. Its window is hidden, and init builds a new
     * stage using the bundle obtained after the setting change and shows it at once.
     */
    private void changeLanguage(MouseEvent mouseEvent, UserLanguage userLanguage) {
        settingsProvider.update(settings -> settings.setUserLanguage(userLanguage));
        ((Node) mouseEvent.getSource()).getScene().getWindow().hide();
        init(true, null, Collections.emptyMap());
    }

    /**
     * Centers by preferred size, not by the stage's actual size. With visual bounds of 1920 by
     * 1040 and a preferred size of 896 by 560, the stage goes to x 512, y 240.
     */
    private void centerOnScreen(Stage stage) {
        Rectangle2D primaryScreenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
        stage.setX((primaryScreenBounds.getWidth() - rootPane.getPrefWidth()) / 2);
        stage.setY((primaryScreenBounds.getHeight() - rootPane.getPrefHeight()) / 2);
    }

    /**
     * Builds one row bean and turns the filter result into localized reason text from the current
     * bundle.
     */
    private UnsyncedFilesBean map2UnsyncedFilesBean(String path,
                                                    FilterResultTimestamp filterResultTimestamp) {

        // getString throws MissingResourceException when a key is absent from this bundle.
        ResourceBundle bundle = localizationService.getResourceBundle();

        String reason = "";
        final boolean isFolder = filterResultTimestamp.isDir();

        // the bundle key is derived from the filter result name
        final String code = "unsynced_file_reason_" + filterResultTimestamp.getFileFilterResult().toString().toLowerCase();

        switch (code) {

            // Only the ignored-name case has a separate folder text; every other reason uses the
            // same text for files and folders.
            case "unsynced_file_reason_ignored_name":
                reason = bundle.getString("unsynced_file_reason_ignored_name");
                if (isFolder) {
                    reason = bundle.getString("unsynced_folder_reason_ignored_name");
                }
                break;
            case "unsynced_file_reason_ignored_name_spaces":
                reason = bundle.getString("unsynced_file_reason_ignored_name_spaces");
                break;
            case "unsynced_file_reason_ignored_file_attributes":
                reason = bundle.getString("unsynced_file_reason_ignored_file_attributes");
                break;
            case "unsynced_file_reason_ignored_path_file_length":
                reason = bundle.getString("unsynced_file_reason_ignored_path_file_length");
                break;
            case "unsynced_file_reason_ignored_file_size":
                reason = bundle.getString("unsynced_file_reason_ignored_file_size");
                break;
            case "unsynced_file_reason_selective_sync_ignore":
                reason = bundle.getString("unsynced_file_reason_selective_sync_ignore");
                break;
            case "unsynced_file_reason_out_of_local_disk":
                reason = bundle.getString("unsynced_file_reason_out_of_local_disk");
                break;
            case "unsynced_file_reason_out_of_remote_quota":
                reason = bundle.getString("unsynced_file_reason_out_of_remote_quota");
                break;
            // An unknown result is logged and leaves the reason empty, so the row still appears.
            default:
                LOG.error("case not catched");
                break;
        }
        // The time string is passed on exactly as the finder returns it.
        return new UnsyncedFilesBean(path,
                reason,
                filterResultTimestamp.getDateTime(),
                false);
    }

    /**
     * Rebuilds the shared list from the finder's current map; rows follow the map's iteration
     * order.
     */
    private void displayUnsyncedFilesList() {

        final Map<String, FilterResultTimestamp> unsyncedFiles = unsyncedFileFinder.getUnsyncedFiles();

        final List<UnsyncedFilesBean> collect = unsyncedFiles.entrySet().stream()
                .map(e -> map2UnsyncedFilesBean(e.getKey(), e.getValue()))
                .collect(Collectors.toList());

        // The clear takes effect at once on the calling thread, while the new beans are added
        // later through runLater. The list therefore stays empty until that queued task runs, and
        // the refresh below sees the cleared list.
        unsyncedFilesList.listProperty().clear();
        javaFXPlatformUtil.runLater(() -> unsyncedFilesList.listProperty().addAll(collect));
        unsyncedFilesListView.refresh();

    }

}
