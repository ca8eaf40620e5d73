/*
 * Builds a decorated, fixed-size warning popup from FXML each time init runs, fills its text with
 * the edition's trash retention days and centers it on the screen of the last multi-screen click.
 * The button handlers close the window holding rootPane and ask for the main foreground screen;
 * one of them first saves a setting so the popup is not asked again. popupStage and the remembered
 * click persist across init calls, so a new init closes the earlier popup and can reuse an earlier
 * click for placement.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.warningdelete;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MouseClickEvent;
import ch.dorvovex.mycloud.desktop.client.os.filemanager.FileManagerService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OpenInBrowser;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.MouseClickEventUtils;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class WarningDeleteController implements ScreenController  {

	private static final Logger LOG = LoggerFactory.getLogger(WarningDeleteController.class );

	@FXML
	public AnchorPane rootPane;
	@FXML
	private Text warningDeletePopupTitle;
	@FXML
	private Text warningDeletePopupText;

	@Autowired
	private JavaFXPlatformUtil javaFXPlatformUtil;
	@Autowired
	private LocalizationService localizationService;
	@Autowired
	private FileManagerService fileManagerService;
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private RuntimeClientSettings runtimeClientSettings;
	@Autowired
	private SettingsProvider settingsProvider;
	@Autowired
	private Assets assets;
	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;
	@Autowired
	private OpenInBrowser openInBrowser;
	@Autowired
	private EditionChecker editionChecker;

	private Stage popupStage;
	/**
	 * Lets a later init with no click data still center on that screen; it is cleared whenever
	 * only one screen is present.
	 */
	private MouseClickEvent previousMouseClickInMultiScreen = null;

	@Override
	public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map< String, Object > data ) {

		// popupStage is replaced further down, so an earlier popup still showing is closed here
		// rather than left open and no longer tracked.
		if (popupStage != null && popupStage.isShowing()) {
			popupStage.close();
			LOG.info("Closed previous warning popup.");
		}

		if ( Screen.POPUP_DELETE_WARNING.isShow()) {
			LOG.info("Already is show");
		}
		String fxmlPath = Screen.POPUP_DELETE_WARNING.getFxmlPath();

		LOG.info("Change screen: {}", fxmlPath);

		// Headless runs return before any FXML loading or stage creation, leaving popupStage as it
		// was.
		if (javaFXPlatformUtil.isHeadless()) {
			LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
			return;
		}

		// load the localization bundle
		ResourceBundle bundle = localizationService.getResourceBundle();
		// create the fxml loader
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
		// use the spring context to instantiate the controllers
		fxmlLoader.setControllerFactory(this.applicationContext::getBean);

		AnchorPane anchorPane;
		// Any load failure, checked or not, is rethrown as IllegalStateException carrying the FXML
		// path, so init stops before a new stage is built.
		try {
				anchorPane = fxmlLoader.load();
		} catch (IOException e) {
			throw new IllegalStateException("IOException Failed to load screen: " + fxmlPath, e);
		} catch (Exception e) {
			throw new IllegalStateException("Exception Failed to load screen: " + fxmlPath, e);
		}

		Scene uploadPhotoScene = new Scene(anchorPane);

		// Make visible only the anchor pane
		uploadPhotoScene.setFill(Color.TRANSPARENT);

		popupStage = new Stage();
		popupStage.setScene(uploadPhotoScene);
		popupStage.initStyle(StageStyle.DECORATED);

		popupStage.toFront();
		popupStage.requestFocus();
		popupStage.setTitle(runtimeClientSettings.getApplicationName());
		popupStage.getIcons().add(assets.getIcon());
		// Closing through the window frame requests the main foreground screen, as cancelSkip
		// does.
		popupStage.setOnCloseRequest( event -> {
			applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND);
		});

		popupStage.setHeight(456);
		popupStage.setWidth(558);
		popupStage.setResizable(false);

		// The one-argument lookup passes no fallback, so with no click in data me is null and
		// centerOnScreen relies on previousMouseClickInMultiScreen.
		MouseClickEvent me = MouseClickEventUtils.getMouseEventFromDataMap( data );
		centerOnScreen(popupStage, me);

		// With no retention limit from the edition, %RETENTION_TIME% is replaced by an empty
		// string.
		String maxRetentionTrashDays  = (editionChecker.getMaxRetentionTrashDays()!= null)?""+editionChecker.getMaxRetentionTrashDays():"";
		String subTitleText = localizationService.getString("popup_warning_delete_files_text");
		subTitleText = subTitleText.replace("%RETENTION_TIME%",maxRetentionTrashDays );
		warningDeletePopupText.setText(subTitleText);

		// With show false the stage is built, sized and positioned but stays hidden.
		if ( show ) {
			javaFXPlatformUtil.runLater(() -> {
				popupStage.show();
				// briefly toggle always-on-top to bring the popup to the front
				popupStage.setAlwaysOnTop(true);
				popupStage.setAlwaysOnTop(false);
			});
		}
	}

	public void cancelSkip(){
		// Closes whichever window holds rootPane, not popupStage directly, then requests the main
		// foreground screen.
		Stage stage = (Stage) rootPane.getScene().getWindow();
		stage.close();
		applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND);
	}

	public void openWebFolder() {
		openInBrowser.openBrowserWithTag("/#trash/");
	}

	public void notAskAgain() {
		// The setting is saved before cancelSkip closes the window.
		settingsProvider.update(settings -> settings.setShowPopupWarningDelete(false));
		LOG.debug("set ShowPopupWarningDelete notAskAgain.");
		cancelSkip();
	}

	/**
	 * Centers the stage on the screen of the last mouse click made in a multi-screen setup.
	 * @param stage
	 * @param me
	 */
	private void centerOnScreen( Stage stage, MouseClickEvent me )
	{
		if ( me!= null && me.isMultipleScreen()) {
			previousMouseClickInMultiScreen = me;
		}
		// Runs after the assignment above, so on a single screen even a fresh multi-screen click
		// is dropped and no centering takes place.
		if (  javafx.stage.Screen.getScreens().size() == 1 ) {
			previousMouseClickInMultiScreen = null;
		}

		// A click on a monitor unplugged since lies on no screen; the position is then left as it is.
		List<javafx.stage.Screen> screensWithClick = previousMouseClickInMultiScreen == null ? List.of()
				: javafx.stage.Screen.getScreensForRectangle(previousMouseClickInMultiScreen.getX(),previousMouseClickInMultiScreen.getY(),1,1);
		// A 1 by 1 rectangle at the click finds the screen that holds it; when several match, the
		// first one is used.
		if ( !screensWithClick.isEmpty() ) {

			javafx.stage.Screen tScreen = screensWithClick.get(0);

			// Centering uses rootPane's preferred size, not the stage's 558 by 456: a screen with
			// minX 1920, width 1920 and a preferred width of 558 gives x = 1920 + (1920 - 558) / 2
			// = 2601.
			stage.setX(tScreen.getVisualBounds().getMinX() + (tScreen.getVisualBounds().getWidth() - rootPane.getPrefWidth())/2);
			stage.setY(tScreen.getVisualBounds().getMinY() + (tScreen.getVisualBounds().getHeight() - rootPane.getPrefHeight())/2);
		}


	}

}
