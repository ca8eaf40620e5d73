/*
 * Opens a window listing files whose export did not complete, each with a link to its place in the
 * web interface. init loads the FXML screen and builds a decorated, resizable stage. It then fills
 * the shared ExportIncompleteFilesList from ExportFailedFileList, wires the cell factory back to
 * this controller and binds the list view to the shared list. Finally it centers the stage and
 * shows it if asked. Cells call showInBrowser, which turns a row's RemoteFileInfo into a redirect
 * fragment for photos or backups.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.exportincomplete;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.ExportFileFailureType;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.dataexport.failedfiles.ExportFailedFileList;
import ch.dorvovex.mycloud.desktop.client.os.filemanager.FileManagerService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OpenInBrowser;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class ExportIncompleteFilesController implements ScreenController {
	private static final Logger LOG = LoggerFactory.getLogger(ExportIncompleteFilesController.class);
	private final ApplicationContext applicationContext;
	private final Assets assets;
	private final ApplicationEventPublisher applicationEventPublisher;
	private final LocalizationService localizationService;
	private final SettingsProvider settingsProvider;
	private final RuntimeClientSettings runtimeClientSettings;
	private final JavaFXPlatformUtil javaFXPlatformUtil;
	private final MainController mainController;
	private final ExportIncompleteFilesList exportIncompleteFilesList;
	private final ExportIncompleteFilesListCellFactory exportIncompleteFilesListCellFactory;
	private final OpenInBrowser openInBrowser;
	private final FileManagerService fileManagerService;
	private final ExportFailedFileList exportFailedFileList;

	@FXML
	public AnchorPane rootPane;
	@FXML
	public Text version;
	@FXML
	public Label computerName;
	@FXML
	public VBox failedFileView;
	@FXML
	public ListView<ExportIncompleteFileBean> exportIncompleteFilesListView;
	@FXML
	public ScrollPane exportIncompleteListScrollPane;
	private Stage settingsStage;

	public ExportIncompleteFilesController(OpenInBrowser openInBrowser, ApplicationEventPublisher applicationEventPublisher,
			ApplicationContext applicationContext, Assets assets, LocalizationService localizationService,
			SettingsProvider settingsProvider, RuntimeClientSettings runtimeClientSettings,
			JavaFXPlatformUtil javaFXPlatformUtil, MainController mainController,
			ExportIncompleteFilesList exportIncompleteFilesList, ExportIncompleteFilesListCellFactory exportIncompleteFilesListCellFactory,
			FileManagerService fileManagerService, ExportFailedFileList exportFailedFileList) {

		this.applicationEventPublisher = applicationEventPublisher;
		this.applicationContext = applicationContext;
		this.assets = assets;
		this.localizationService = localizationService;
		this.settingsProvider = settingsProvider;
		this.runtimeClientSettings = runtimeClientSettings;
		this.javaFXPlatformUtil = javaFXPlatformUtil;
		this.mainController = mainController;
		this.exportIncompleteFilesList = exportIncompleteFilesList;
		this.exportIncompleteFilesListCellFactory = exportIncompleteFilesListCellFactory;
		this.openInBrowser = openInBrowser;
		this.fileManagerService = fileManagerService;
		this.exportFailedFileList = exportFailedFileList;
	}

	@Override
	public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
		String fxmlPath = Screen.EXPORT_INCOMPLETE_VIEW.getFxmlPath();

		LOG.info("Change screen: {}", fxmlPath);

		// In headless mode nothing is loaded, so the @FXML fields stay unset and no window is
		// created.
		if (javaFXPlatformUtil.isHeadless()) {
			LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
			return;
		}

		ResourceBundle bundle = localizationService.getResourceBundle();
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
		// Controllers named in the FXML come from the Spring context; the code below uses this
		// object's @FXML fields, so the screen's controller must resolve to this same bean for
		// load to set them.
		fxmlLoader.setControllerFactory(applicationContext::getBean);
		AnchorPane anchorPane;
		try {
			anchorPane = fxmlLoader.<AnchorPane>load();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
		}

		Scene syncDirectoryScene = new Scene(anchorPane);
		settingsStage = new Stage();
		settingsStage.setScene(syncDirectoryScene);
		settingsStage.initStyle(StageStyle.DECORATED);
		settingsStage.setResizable(true);
		settingsStage.toFront();
		settingsStage.requestFocus();
		settingsStage.setTitle(runtimeClientSettings.getApplicationName());
		settingsStage.getIcons().add(assets.getIcon());
		// The close request publishes a change to the main foreground screen; the event is not
		// consumed, so the window still closes.
		settingsStage.setOnCloseRequest((WindowEvent event) -> {
			applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND);
		});
		settingsStage.setMinHeight(560);
		settingsStage.setMinWidth(558);

		// Runs before the items are set, but both use the same shared list, so rows added later in
		// displayFailedFilesList still reach the view.
		displayFailedFilesList();

		exportIncompleteFilesListView.setFocusTraversable(true);
		// The factory is a shared component, so it must receive this controller and the
		// localization service before the list view asks it for cells.
		exportIncompleteFilesListCellFactory.seExportIncompleteFilesController(this);
		exportIncompleteFilesListCellFactory.setLocalizationService(this.localizationService);
		exportIncompleteFilesListView.setCellFactory(exportIncompleteFilesListCellFactory);
		exportIncompleteFilesListView.setItems(exportIncompleteFilesList.listProperty());

		centerOnScreen(settingsStage);

		exportIncompleteListScrollPane.setVisible(true);
		exportIncompleteListScrollPane.setManaged(true);

		if (show) {
			settingsStage.show();
		}
	}

	/**
	 * Builds a web fragment from the row's RemoteFileInfo and hands it to openInBrowser; a null
	 * bean or null RemoteFileInfo returns at once. The photo and backup branches each append to
	 * baseWebURI, so a file marked as both gets both parts in that order. Any exception while
	 * building the path is logged by its message and nothing is opened.
	 */
	public void showInBrowser(ExportIncompleteFileBean item) {
		if (item == null || item.getRemoteFileInfo() == null) {
			return;
		}
		RemoteFileInfo rf = item.getRemoteFileInfo();
		String path = "";
		String baseWebURI = "";

		try {

			if (rf.isPhotoFile()) {
				path = rf.getPhotoIdentifier();
				baseWebURI = baseWebURI.concat("/#photos?preview=" + path);

			}

			if (rf.isBackupFile()) {
				// The backup top folder sits between the 4th and 5th '/' of the remote folder
				// path, or runs to the end if there is no 5th. If the 4th is missing, substring
				// throws and the catch below logs it.
				int indexMainFolderStart = StringUtils.ordinalIndexOf(rf.getRemoteFolderPath(), String.valueOf('/'), 4);
				int indexMainFolderEnd = StringUtils.ordinalIndexOf(rf.getRemoteFolderPath(), String.valueOf('/'), 5);
				if (indexMainFolderEnd == -1) {
					indexMainFolderEnd = rf.getRemoteFolderPath().length();
				}

				// If the folder name has no '_', the trimming below gets -1 from lastIndexOf and
				// substring throws, ending in the catch.
				String bkMainFolder = rf.getRemoteFolderPath().substring(indexMainFolderStart, indexMainFolderEnd);
				// drop everything from the last "_" of the backup folder name
				bkMainFolder = bkMainFolder.substring(0, StringUtils.lastIndexOf(bkMainFolder, "_"));

				// Same lookup as indexMainFolderEnd before its -1 replacement; the relative part
				// runs from the 5th '/' (included) to the end, or stays empty if there is none.
				int index = StringUtils.ordinalIndexOf(rf.getRemoteFolderPath(), String.valueOf('/'), 5);
				String relativepath = "";
				if (index != -1) {
					relativepath = rf.getRemoteFolderPath().substring(index);
				}
				// Example: remote folder /a/b/c/Docs_123/sub dir with computer name PC gives
				// bkMainFolder /Docs and relativepath /sub dir, so path is PC/Docs/sub%20dir and
				// the fragment is /#backup/PC/Docs/sub%20dir. Only spaces are escaped.
				path = rf.getBackupComputerName() + bkMainFolder + relativepath.replaceAll(" ", "%20");
				baseWebURI = baseWebURI.concat("/#backup/" + path);
			}

			// Metadata files never open a browser, even when a fragment was built above.
			if (rf.isMetadataFile()) {
				return;
			}

			openInBrowser.openBrowserWithRedirectUrl(baseWebURI);
		} catch (Exception e) {
			LOG.error("showInBrowser Exception: {}", e.getMessage());
		}

	}

	/**
	 * Centers using the root pane's preferred size rather than the stage's actual size: for visual
	 * bounds of 1920 by 1040 and a preferred size of 600 by 500, X is (1920-600)/2 = 660 and Y is
	 * (1040-500)/2 = 270.
	 */
	private void centerOnScreen(Stage stage) {
		Rectangle2D primaryScreenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
		stage.setX((primaryScreenBounds.getWidth() - rootPane.getPrefWidth()) / 2);
		stage.setY((primaryScreenBounds.getHeight() - rootPane.getPrefHeight()) / 2);
	}

	/**
	 * Turns each RemoteFileInfo from the failed-file list into a bean with localized reason and
	 * link texts, then replaces the shared list's contents with them.
	 */
	private void displayFailedFilesList() {

		ArrayList<RemoteFileInfo> failedFiles = exportFailedFileList.getErrorList();

		List<ExportIncompleteFileBean> collect = new ArrayList<ExportIncompleteFileBean>();

		for (RemoteFileInfo rf : failedFiles) {

			String remoteCompleteFilePath = rf.getRemoteCompleteFilePath();
			String fileName = rf.getFileName();

			ExportFileFailureType.Reason reason = ExportFileFailureType.Reason.GENERIC;

			String reasonText = "";
			String showText = "";
			if (rf.getFileFailureReason() != null) {
				reason = rf.getFileFailureReason();
			}
			switch (reason) {
			// A missing reason counts as GENERIC. GENERIC and NETWORK_ERROR share the network
			// message and are the only reasons that get link text. FILE_NOT_FOUND gets its own
			// message and no link text, and any other reason leaves both texts empty.
			case GENERIC:
			case NETWORK_ERROR:

				reasonText = localizationService.getString("export_window_failed_error_network");
				showText = localizationService.getString("export_window_failed_show_on_mycloud");

				break;
			case FILE_NOT_FOUND:

				reasonText = localizationService.getString("export_window_failed_error_file_not_found");

				break;
			default:
				break;

			}

			LOG.debug("fileName:{}  remoteCompleteFilePath: {}", fileName, remoteCompleteFilePath);

			// The link text goes into the bean's time slot, which the cell shows as the hyperlink
			// label.
			ExportIncompleteFileBean ei = new ExportIncompleteFileBean(remoteCompleteFilePath, fileName, reasonText,
					showText, rf);

			collect.add(ei);
		}
		// The clear happens at once, but the add goes through javaFXPlatformUtil.runLater, so it
		// may land after the refresh below.
		exportIncompleteFilesList.listProperty().clear();
		javaFXPlatformUtil.runLater(() -> exportIncompleteFilesList.listProperty().addAll(collect));
		exportIncompleteFilesListView.refresh();
	}

}
