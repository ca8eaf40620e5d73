/*
 * Runs the restore screen, where the user picks which earlier computer's backup to take over. init
 * asks the registration service for backup folders, retrying on failure, and turns each client
 * with folders into a RestoreComputerBean in the shared RestoreComputerList. It then loads the
 * FXML into a new stage centred on the primary screen. Clicking a computer makes it the only
 * selection, hands a PartlyTakeoverBackupDTO to RestoreFolderService and enables the next button.
 * nextScreen confirms that choice in a dialog before requesting the restore-folder screen, and a
 * language change saves the setting, hides the window and runs init again.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.restore;

import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponseData;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ComputerInfo;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ComputerInformationProvider;
import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.backup.PartlyTakeoverBackupDTO;
import ch.dorvovex.mycloud.desktop.client.backup.TakeoverBackupDTO;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.remote.writer.ClientRegistrationRestService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OpenInBrowser;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.backupdirectory.BackupDirectoryController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.restorefolder.RestoreFolderService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class RestoreController implements ScreenController {

  /**
   * Retry bound for init's backup query; with the do-while there, it allows up to four calls of
   * availableBackups.
   */
  private static final int COUNTER_GET_AVAILABE_BACKUP = 3;

  /**
   * Inline JavaFX CSS strings that useExistingBackup and onComputerIconClicked write into each
   * bean's style properties.
   */
  private static final String OPACITY_05 = "-fx-opacity: 0.5;";
  private static final String OPACITY_10 = "-fx-opacity: 1.0;";
  private static final String OPACITY_10_TEXTFILL_BLACK = "-fx-opacity: 1.0; -fx-text-fill: black;";
  private static final String CURSOR_HAND = "-fx-cursor: hand;";
  private static final Logger LOG = LoggerFactory.getLogger(RestoreController.class);

  @FXML
  public ScrollPane restoreComputerListScrollPane;

  @FXML
  public AnchorPane rootPane;

  @FXML
  public ListView<RestoreComputerBean> restoreComputerView;

  @FXML
  public Button nextScreenButton;

  @Autowired
  private SettingsProvider settingsProvider;

  @Autowired
  private LocalizationService localizationService;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private RuntimeClientSettings runtimeClientSettings;

  @Autowired
  private Assets assets;

  @Autowired
  private ApplicationEventPublisher applicationEventPublisher;

  @Autowired
  private ClientRegistrationRestService clientRegistrationRestService;

  @Autowired
  private RestoreComputerListCellFactory restoreComputerListCellFactory;

  @Autowired
  private RestoreComputerList restoreComputerList;

  @Autowired
  private BackupDirectoryController backupDirectoryController;

  @Autowired
  private ComputerInformationProvider computerInformationProvider;

  @Autowired
  private RestoreFolderService restoreFolderService;

  @Autowired
  private OpenInBrowser openInBrowser;

  /**
   * Beans built by the latest successful backup query; the same beans are placed in
   * restoreComputerList, whose list backs the view.
   */
  private List<RestoreComputerBean> clientsToAdd;

  /**
   * Language link handlers; each saves its language and rebuilds the whole screen through
   * changeLanguage.
   */
  public void changeLanguageToDE(final MouseEvent mouseEvent) {
    changeLanguage(mouseEvent, UserLanguage.DE);
  }

  public void changeLanguageToEN(final MouseEvent mouseEvent) {
    changeLanguage(mouseEvent, UserLanguage.EN);
  }

  public void changeLanguageToFR(final MouseEvent mouseEvent) {
    changeLanguage(mouseEvent, UserLanguage.FR);
  }

  public void changeLanguageToIT(final MouseEvent mouseEvent) {
    changeLanguage(mouseEvent, UserLanguage.IT);
  }

  @Override
  public void init(final boolean show,
                   final List<ScreenInitAction> additionalInitAction,
                   final Map<String, Object> data) {
    // The counter is incremented after each failed attempt is checked. If every call fails, the
    // calls happen at counter 0, 1, 2 and 3, the last test 3 < 3 ends the loop, counter ends at 4
    // and the error is logged. A success breaks out at once and leaves the counter unchanged.
    int counter = 0;
    do {
      if (availableBackups()) {
        break;
      }
    }
    while(counter++ < COUNTER_GET_AVAILABE_BACKUP);
    if (counter >= COUNTER_GET_AVAILABE_BACKUP) {
      LOG.error("failed to load available Backups");
    }


    // The backup query above only touches restoreComputerList, not the view, so it can run before
    // the FXML fields exist.
    final String fxmlPath = Screen.RESTORE.getFxmlPath();
    LOG.info("Change screen: {}", fxmlPath);

    final ResourceBundle bundle = localizationService.getResourceBundle();
    final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
    // Controllers named in the FXML are taken from the Spring context rather than newly
    // constructed, so they get their autowired dependencies.
    fxmlLoader.setControllerFactory(controllerClass -> applicationContext.getBean(controllerClass));

    final AnchorPane anchorPane;
    try {
      anchorPane = fxmlLoader.load();
    } catch (IOException e) {
      throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
    }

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
    // Closing the window does not end the application; it hides this stage and asks for the
    // settings screen with the backup tab selected.
    restoreStage.setOnCloseRequest(event -> {
      LOG.info("Exit from RestoreController");
      restoreStage.getScene().getWindow().hide();
      applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.SETTINGS_WITH_BACKUP_TAB_SELECTED, null);
    });

    // default state: nothing clickable
    restoreComputerView.setMouseTransparent(true);
    restoreComputerView.setFocusTraversable(false);

    // Uses rootPane's preferred size, so it must run after the FXML load above.
    centerOnScreen(restoreStage);
    initializeRestoreView();

    if (show) {
      restoreStage.show();
    }

    // The handler ignores its event, so null is passed. This undoes the default state above: the
    // list becomes clickable, every selection is cleared and the next button is disabled.
    useExistingBackup(null);
  }

  public void nextScreen(final MouseEvent mouseEvent) {
    // Takes the first bean flagged for restore. onComputerIconClicked keeps at most one flagged,
    // so this is the chosen computer.
    final Optional<RestoreComputerBean> first = restoreComputerView.getItems().stream().filter(b -> b.getRestoreProperty()).findFirst();
    if (first.isPresent()) {
      final Optional<ButtonType> buttonType = backupDirectoryController.showAndWait(localizationService.getString("restore_controller_meessage_box_title"),
        localizationService.getString("restore_controller_message_box_text").replace("%computer%", first.get().getComputerNameProperty().get()), "", "",
        localizationService.getString("cancel_button"), localizationService.getString("go_on_button"), true);

      // Treated as cancel when the dialog returns no button or one whose type code is "C". Any
      // other button lets the screen change go ahead.
      final boolean cancelButton = !buttonType.isPresent() || buttonType.get().getButtonData().getTypeCode().equals("C");
      if (cancelButton) {
        return;
      }
    }
    LOG.debug("show RestoreFolderscreen");
    // Also reached with nothing selected, but the next button stays disabled until a computer is
    // clicked.
    applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.RESTORE_FOLDER);
  }

  /**
   * Resets the list to its selectable state: no bean flagged for restore, full opacity, black text
   * and a hand cursor. The next button is disabled until a new pick is made.
   */
  public void useExistingBackup(final MouseEvent mouseEvent) {
    LOG.debug("clicked useExistingBackup");

    nextScreenButton.setDisable(true);
    restoreComputerView.setMouseTransparent(false);
    restoreComputerView.setFocusTraversable(true);

    restoreComputerView.getItems().forEach(it -> {
      it.setRestoreProperty(false);
      it.setListStyleProperty("");
      it.setComputerNameStyleProperty(OPACITY_10_TEXTFILL_BLACK);
      it.setComputerImageBoxStyleProperty(OPACITY_10);
      it.setMouseoverStyleProperty(CURSOR_HAND);
    });
  }

  public void onComputerIconClicked(RestoreComputerBean item) {
    LOG.debug("onComputerIconClicked");
    item.setRestoreProperty(true);

    // Uses reference equality, so exactly the clicked bean stays flagged and all others are
    // cleared.
    restoreComputerView.getItems().forEach(it -> {
      it.setRestoreProperty(it == item);
      it.setComputerNameStyleProperty(OPACITY_10_TEXTFILL_BLACK);
      it.setComputerImageBoxStyleProperty(OPACITY_10);
      it.setMouseoverStyleProperty(CURSOR_HAND);
    });
    // The DTO wraps the clicked bean's TakeoverBackupDTO, so it carries the selected backup's uid
    // together with this machine's details.
    restoreFolderService.setPartlyTakeoverBackupDTO(new PartlyTakeoverBackupDTO(item.getTakeoverBackupDTO()));
    nextScreenButton.setDisable(false);
  }

  public void openBackupDirectoryRestoreController(final MouseEvent mouseEvent) {
    openInBrowser.openBackupDirectory();
  }
  
  /**
   * The event source must be a Node inside a shown scene, because its window is hidden before init
   * builds a new stage.
   */
  private void changeLanguage(final MouseEvent mouseEvent, final UserLanguage userLanguage) {
    settingsProvider.update((final Settings settings) -> settings.setUserLanguage(userLanguage));
    ((Node) mouseEvent.getSource()).getScene().getWindow().hide();
    // Runs the full init again, including the backup query, so the new FXML is loaded with the
    // bundle for the updated language.
    init(true, null, Collections.emptyMap());
  }

  /**
   * Centres by preferred size rather than actual stage size. For example, a 1920-wide visual area
   * and a root pane preferring 800 give x = (1920 - 800) / 2 = 560.
   */
  private void centerOnScreen(Stage stage) {
    final Rectangle2D primaryScreenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
    stage.setX((primaryScreenBounds.getWidth() - rootPane.getPrefWidth()) / 2);
    stage.setY((primaryScreenBounds.getHeight() - rootPane.getPrefHeight()) / 2);
  }

  /**
   * Returns false, so that init retries, when the status is not OK, when data is null or when
   * there are no clients. Only a successful query changes state.
   */
  private boolean availableBackups() {
    final GetBackupFoldersResponse getBackupFoldersResponse = clientRegistrationRestService.getBackupFolders();
    if (getBackupFoldersResponse.getStatus() != GetBackupFoldersResponse.Status.OK) {
      LOG.warn("GetBackupFoldersResponse {} ", getBackupFoldersResponse);
      return false;
    }
    if (getBackupFoldersResponse.data == null) {
      LOG.warn("getBackupFoldersResponse.data  == null ");
      return false;
    }
    if (getBackupFoldersResponse.data.clients.isEmpty()) {
      LOG.info("No Backups available {}", getBackupFoldersResponse);
      return false;
    }

    // The full response goes to RestoreFolderService, while the list shown here holds only the
    // clients that have backup folders.
    restoreFolderService.setData(getBackupFoldersResponse.data);
    displayRestoreComputerList(getBackupFoldersResponse.data);
    LOG.info("available Backups: {}", getBackupFoldersResponse.data);
    // Purely diagnostic: it logs each client that has backup folders, walking from last to first.
    for (int i = getBackupFoldersResponse.data.clients.size() - 1; i >= 0; i--) {
      if (!getBackupFoldersResponse.data.clients.get(i).backupFolders.isEmpty()) {
        LOG.info("client: {} has backup data {}", getBackupFoldersResponse.data.clients.get(i).computerName, getBackupFoldersResponse.data.clients.get(i).backupFolders);
      }
    }
    return true;

  }

  private void initializeRestoreView() {
    restoreComputerView.setFocusTraversable(true);
    // The cell factory gets a reference to this controller before it is installed on the view.
    restoreComputerListCellFactory.setRestoreController(this);
    restoreComputerView.setCellFactory(restoreComputerListCellFactory);
    // Binds the view directly to the shared list property, so later setAll calls in
    // displayRestoreComputerList appear without re-binding.
    restoreComputerView.setItems(restoreComputerList.listProperty());
  }

  /**
   * A null client list leaves both the shown list and clientsToAdd unchanged. Otherwise clients
   * with empty backupFolders are dropped, and setAll replaces any earlier entries.
   */
  private void displayRestoreComputerList(final GetBackupFoldersResponseData response) {
    if (response.clients != null) {
      clientsToAdd = response
        .clients
        .stream()
        .filter(c -> !c.backupFolders.isEmpty())
        .map(this::map2RestoreComputerBean)
        .collect(Collectors.toList());
      restoreComputerList.listProperty().setAll(clientsToAdd);
    }
  }

  /**
   * The bean starts unselected and shows the remote client's computer name. Its TakeoverBackupDTO
   * pairs that client's uid with this machine's name, serial number, MAC address and user name,
   * which are read again for every client.
   */
  private RestoreComputerBean map2RestoreComputerBean(final GetBackupFoldersResponseData.Client client) {
    final ComputerInfo computerInfo = computerInformationProvider.getComputerInfo();
    return new RestoreComputerBean(
      false,
      client.computerName,
      new TakeoverBackupDTO(
        client.uid,
        computerInfo.computerName,
        computerInfo.serialNumber,
        computerInfo.macAddress,
        computerInfo.userName)
    );
  }
}
