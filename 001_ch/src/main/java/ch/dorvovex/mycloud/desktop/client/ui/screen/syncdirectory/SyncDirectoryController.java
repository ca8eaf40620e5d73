/*
 * Controller for the screen where the user picks the local sync folder. init loads the FXML with
 * Spring-built controllers, sets the folder to "myCloud" under the user directory, and opens a
 * fixed-size, centered window; closing that window forces the application to exit. The chosen path
 * lives in syncDirectory. checkDirectory creates the folder if needed and hands over to next,
 * which publishes the choice and moves to the existing-folder screen when the remote tree has more
 * than one folder, otherwise to the enjoy screen. The language links rebuild the screen, and
 * changeAccount opens the browser login and then logs out.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.syncdirectory;

import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ClientRegistrator;
import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.os.browser.BrowserService;
import ch.dorvovex.mycloud.desktop.client.selectivesync.RemoteTreeReadException;
import ch.dorvovex.mycloud.desktop.client.selectivesync.SelectiveSyncDTO;
import ch.dorvovex.mycloud.desktop.client.selectivesync.SelectiveSyncService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserDetails;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
public class SyncDirectoryController implements ScreenController {

	private static final Logger LOG = LoggerFactory.getLogger(SyncDirectoryController.class);

	/**
	 * A Windows folder-settings file. Like .temp, it does not count as content when checking
	 * whether the chosen folder is empty.
	 */
	private static final String DESKTOP_INI_FILENAME = "Desktop.ini";

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private SettingsProvider settingsProvider;

	@Autowired
	private BrowserService browserService;

	@Autowired
	private Assets assets;

	@Autowired
	private RuntimeClientSettings runtimeClientSettings;

	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	@Autowired
	private LocalizationService localizationService;

	@Autowired
	private JavaFXPlatformUtil javaFXPlatformUtil;

	@Autowired
	private ClientRegistrator clientRegistrator;

	@Autowired
	private SelectiveSyncService selectiveSyncService;

	@FXML
	public AnchorPane rootPane;

	@FXML
	private ImageView syncDirectoryImage;

	@FXML
	public Label syncDirectoryLocationText;

	/**
	 * The current choice. Each init resets it to the default, setSyncDirectory replaces it, and
	 * checkDirectory, next and the location label read it.
	 */
	private Path syncDirectory;
	private Scene syncDirectoryScene;

	@FXML
	public Text emailContext;

	@Autowired
	private ApplicationLifeCycleManager applicationLifeCycleManager;

	@Override
	public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
		final String fxmlPath = Screen.SYNC_DIRECTORY.getFxmlPath();

		LOG.info("Change screen: {}", fxmlPath);

		// Returns before anything is loaded, so in headless mode no window is built and
		// checkBackupFeatureNow is not called.
		if (javaFXPlatformUtil.isHeadless()) {
			LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
			return;
		}

		final ResourceBundle bundle = localizationService.getResourceBundle();
		final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
		// use spring to inject controller
		fxmlLoader.setControllerFactory(controllerType -> applicationContext.getBean(controllerType));

		final AnchorPane anchorPane;
		try {
			anchorPane = fxmlLoader.load();
		} catch (IOException e) {
			// An IOException from loading is rethrown as an unchecked IllegalStateException, so
			// the rest of the screen is not built.
			throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
		}

		// Must be set before the label text is built, because that text reads the field. The
		// default also replaces an earlier choice after a language switch.
		this.syncDirectory = getDefaultSyncDirectory();
		this.syncDirectoryLocationText.setText(getSyncDirectoryLocationText(bundle));

		syncDirectoryScene = new Scene(anchorPane);
		syncDirectoryScene.setFill(Color.TRANSPARENT);

		final Stage syncDirectoryStage = new Stage();
		syncDirectoryStage.setScene(syncDirectoryScene);
		syncDirectoryStage.initStyle(StageStyle.DECORATED);

		syncDirectoryStage.setResizable(false);
		syncDirectoryStage.toFront();
		syncDirectoryStage.requestFocus();
		syncDirectoryStage.setTitle(runtimeClientSettings.getApplicationName());
		syncDirectoryStage.getIcons().add(assets.getIcon());

		initializeInformationEmail();

		// Closing this window requests a forced application exit instead of only hiding the
		// window.
		syncDirectoryStage.setOnCloseRequest(event -> {
			LOG.info("Exit on SyncDirectoryController");
			applicationEventPublisher.publishExitApplicationRequestEventWithForce();
		});

		syncDirectoryImage.setImage(getSyncDirectoryImage());

		centerOnScreen(syncDirectoryStage);

		if (show) {
			syncDirectoryStage.show();
		}
		applicationLifeCycleManager.checkBackupFeatureNow();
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

	/**
	 * Overlays the warning FXML on the current screen by adding it to the clicked node's scene
	 * root. That root must be an AnchorPane, or the cast fails.
	 */
	public void changeSyncDirectoryLocation(MouseEvent mouseEvent) {
		final String fxmlPath = Screen.SYNC_DIRECTORY_WARNING.getFxmlPath();

		final ResourceBundle bundle = localizationService.getResourceBundle();
		final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
		// use spring to inject controller
		fxmlLoader.setControllerFactory(controllerType -> applicationContext.getBean(controllerType));

		final AnchorPane warningPane;
		try {
			warningPane = fxmlLoader.load();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
		}

		Scene scene = ((Node) mouseEvent.getSource()).getScene();
		AnchorPane root = (AnchorPane) scene.getRoot();
		root.getChildren().add(warningPane);
	}

	public void next(MouseEvent mouseEvent) {
		// The selection is published before the remote tree is read. The read runs inside this
		// click handler, so the screen waits for it.
		applicationEventPublisher.publishSyncDirectorySelected(syncDirectory);
		boolean showExistingFolderWindow = remoteFolderAvailable();
		if (showExistingFolderWindow) {
			applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.EXISTING_FOLDER);
		} else {
			applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.ENJOY);
		}
	}

	/**
	 * Example: a folder holding only .temp and Desktop.ini has no content, and adding notes.txt
	 * makes the result true. Names are compared case-sensitively. A missing path, a plain file or
	 * a null listing gives false.
	 */
	private boolean directoryHasContent(Path syncDirectory) {
		if (Files.exists(syncDirectory) && Files.isDirectory(syncDirectory)) {
			File syncDirectoryFile = syncDirectory.toFile();
			File[] syncDirectoryFiles = syncDirectoryFile.listFiles();

			boolean hasContent = syncDirectoryFiles != null && Arrays.stream(syncDirectoryFiles)
				.anyMatch(f -> !f.getName().equals(".temp") && !f.getName().equals(DESKTOP_INI_FILENAME));
			return hasContent;
		}

		return false;
	}

	public void checkDirectory(MouseEvent mouseEvent) {
		LOG.info("checkDirectory after user click next");
		boolean hasContent = directoryHasContent(syncDirectory);
		LOG.info("syncDirectory: {} hasContent:{} ", syncDirectory.toString(), hasContent);
		// When the folder has content, the backup check runs and the label is refreshed; the
		// chosen path stays the same in both branches.
		if (hasContent) {
			applicationLifeCycleManager.checkBackupFeatureNow();
			if (settingsProvider.get().getBackupSettings().isEnabled()) {
				LOG.info("Backup is enabled, show restore screen");
			}
			setSyncDirectory(syncDirectory);
		}

		// Throws for a missing non-default folder or a failed mkdirs, so next is not reached in
		// those cases.
		createSyncDirectoryIfNecessary();
		next(mouseEvent);
	}

	public Path getSyncDirectory() {
		return syncDirectory;
	}

	public void setSyncDirectory(Path syncDirectory) {
		this.syncDirectory = syncDirectory;
		final ResourceBundle bundle = localizationService.getResourceBundle();
		this.syncDirectoryLocationText.setText(getSyncDirectoryLocationText(bundle));
	}

	/**
	 * Only the default folder may be created here; any other choice must already be a directory.
	 * If mkdirs returns false, for example because a plain file sits at the default path, this
	 * also ends in an IllegalStateException.
	 */
	private void createSyncDirectoryIfNecessary() {
		final File syncDirectoryFile = syncDirectory.toFile();
		final boolean syncDirectoryExists = syncDirectoryFile.isDirectory();
		final boolean isSelectedSyncDirectoryTheDefaultSyncDirectory = getDefaultSyncDirectory().equals(syncDirectory);

		if (!syncDirectoryExists && !isSelectedSyncDirectoryTheDefaultSyncDirectory) {
			throw new IllegalStateException("SyncDirectory does not exist but the directory validation passed somehow, syncDirectory: " + syncDirectory);
		}

		if (!syncDirectoryExists) {
			final boolean created = syncDirectoryFile.mkdirs();
			if (!created) {
				throw new IllegalStateException("Failed to create default SyncDirectory: " + syncDirectory);
			}
		}
	}

	private Image getSyncDirectoryImage() {
		final String classPath;
		if (SystemUtils.IS_OS_WINDOWS) {
			classPath = "fxml/syncdirectory/sync-directory-win.png";
		} else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
			classPath = "fxml/syncdirectory/sync-directory-mac.png";
		} else {
			// Only Windows and macOS (and Linux, standing in for it) are supported; on other
			// systems the screen fails to build.
			throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
		}

		return assets.getImage(classPath);
	}

	private String getSyncDirectoryLocationText(ResourceBundle bundle) {
		final String syncDirectoryLocationText = bundle.getString("sync_directory_location_text");
		// Fills in the placeholder: "Files go to %sync_directory_location%" with /home/u/myCloud
		// becomes "Files go to /home/u/myCloud". A missing bundle key makes getString throw
		// MissingResourceException.
		return syncDirectoryLocationText.replace("%sync_directory_location%", syncDirectory.toString());
	}

	private Path getDefaultSyncDirectory() {
		final Path userDirectory = runtimeClientSettings.getUserDirectory();
		// createSyncDirectoryIfNecessary compares the chosen path against this value to decide
		// whether it may create the folder.
		return userDirectory.resolve("myCloud");
	}

	/**
	 * Saves the language, hides the current window and rebuilds the screen through init, so all
	 * FXML text is loaded from the new resource bundle. A new Stage is created and shown each
	 * time.
	 */
	private void changeLanguage(MouseEvent mouseEvent, UserLanguage userLanguage) {
		settingsProvider.update(settings -> settings.setUserLanguage(userLanguage));
		((Node) mouseEvent.getSource()).getScene().getWindow().hide();
		init(true, null, Collections.emptyMap());
	}

	/**
	 * Centers by the root pane's preferred size, not the stage's measured size. With visual bounds
	 * of 1920x1040 and a 600x400 pane, x is 660 and y is 320.
	 */
	private void centerOnScreen(Stage stage) {
		final Rectangle2D primaryScreenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
		stage.setX((primaryScreenBounds.getWidth() - rootPane.getPrefWidth()) / 2);
		stage.setY((primaryScreenBounds.getHeight() - rootPane.getPrefHeight()) / 2);
	}

	private boolean remoteFolderAvailable() {
		SelectiveSyncDTO syncTree = null;
		try {
			syncTree = selectiveSyncService.getSelectiveSyncTree();
		} catch (RemoteTreeReadException e) {
			LOG.error("remoteFolderAvailable RemoteTreeReadException:{}", e.getMessage());
		}

		// Needs more than one remote folder: a size of 1 gives false, and 2 gives true. A read
		// failure leaves syncTree null and also gives false, so the flow goes to the enjoy screen.
		if (syncTree != null && syncTree.getRemoteFolders() != null && syncTree.getRemoteFolders().size() > 1) {
			LOG.info("remoteFolderAvailable: true size: {}", syncTree.getRemoteFolders().size());
			return true;
		}
		LOG.info("remoteFolderAvailable: false");
		return false;
	}

	private void initializeInformationEmail() {
		final UserDetails userDetails = settingsProvider.get().getUserDetails();

		// With no user details, the text keeps whatever the FXML set; a null or empty name clears
		// it.
		if (userDetails != null) {
			final String userName = userDetails.getUserName();
			if (userName != null && !userName.isEmpty()) {
				emailContext.setText(userName);
			} else {
				emailContext.setText("");
			}
		}
	}

	public void changeAccount() {
		final String baseLoginURI = runtimeClientSettings.getBaseLoginURI();
		String loginLanguage = "";
		// Adds a lang query from the lower-cased language, e.g. ?lang=de for a value printed as
		// DE. Without a saved language, the base login URI is used unchanged.
		if (settingsProvider != null && settingsProvider.get() != null && settingsProvider.get().getUserLanguage() != null) {
			loginLanguage = "?lang=" + StringUtils.lowerCase(settingsProvider.get().getUserLanguage().toString());
		}

		String loginUriString = UriComponentsBuilder.fromUriString(baseLoginURI + loginLanguage).build().toString();

		final URI uri = UriComponentsBuilder.fromUriString(loginUriString)
			.build()
			.toUri();
		LOG.info("openExternalLogin - uri {}", uri);
		browserService.open(uri);

		// The logout request is published only after the browser has been asked to open the login
		// page.
		applicationEventPublisher.publishLogoutUserRequest();

	}
}
