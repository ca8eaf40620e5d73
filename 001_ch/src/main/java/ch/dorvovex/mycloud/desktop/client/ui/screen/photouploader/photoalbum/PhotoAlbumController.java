/*
 * Runs the photo album picker window: init loads the FXML with Spring-created controllers, builds
 * and shows a separate fixed-size stage, then fetches the existing albums on a SwingWorker while a
 * spinner plays. The fetched albums fill a ListView through PhotoAlbumList and the cell factory,
 * and loadAlbumThumbNail feeds a shared queue that a small rotating set of SwingWorkers drains to
 * fetch preview images. The new-album row switches among three boxes (create button, text input,
 * chosen name), driven by the shared fields newAlbumName, newAlbumSelected and newAlbumHasError.
 * startUploadPhotos either creates the new album or takes the selected list item, hands the upload
 * to PhotoManager and returns to the main screen. UI changes made from worker threads are posted
 * with Platform.runLater.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photoalbum;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.photouploader.PhotoManager;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestAlbumDTO;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.SpinnerAnimation;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.PhotoUploaderProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.fileselector.DirectoryAndFiles;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class PhotoAlbumController implements ScreenController {

    private static final Logger LOG = LoggerFactory.getLogger(PhotoAlbumController.class);

    /**
     * Upper bound on the thumbnail SwingWorkers kept in thumbNailWorkerList; the round-robin index
     * wraps back to 0 when it reaches this value.
     */
    private static final int NUMBEROFTHUMBNAILLIBS = 10;

    @FXML
    public AnchorPane rootPane;
    @FXML
    public ListView<PhotoAlbumBean> photoAlbumView;

    private final JavaFXPlatformUtil javaFXPlatformUtil;
    private final LocalizationService localizationService;
    private final ApplicationContext applicationContext;
    private final RuntimeClientSettings runtimeClientSettings;
    private final Assets assets;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final PhotoUploaderProvider photoUploaderProvider;
    private final PhotoAlbumList photoAlbumList;
    private final PhotoAlbumListCellFactory photoAlbumListCellFactory;
    private final PhotoManager photoManager;
    private final MainController mainController;

    /**
     * Filled on the caller's thread and polled by several worker threads at once, so a concurrent
     * queue is used; each queued bean is handed to exactly one poll.
     */
    private final Queue<PhotoAlbumBean> thumbNailQueue = new ConcurrentLinkedQueue<>();
    /**
     * Grows by one worker per call until it holds NUMBEROFTHUMBNAILLIBS entries; after that, slots
     * are only replaced, never added.
     */
    private final List<SwingWorker<Boolean, Void>> thumbNailWorkerList = new ArrayList<>();

    @FXML
    private Label headerBoxLabel;
    @FXML
    private HBox createNewAlbumBox;
    @FXML
    private HBox newAlbumBoxInput;
    @FXML
    private HBox newAlbumBox;
    @FXML
    private TextField newAlbumNameInput;
    @FXML
    private ImageView newAlbumSelectedCheckbox;
    @FXML
    private StackPane createNewAlbumStackPane;
    @FXML
    private Label newAlbumLabel;
    @FXML
    private Button btnStartUploadPhotos;
    @FXML
    private Label errorLabel;
    @FXML
    private Label useFolderNameLabel;
    @FXML
    private VBox loadingSpinnerBox;
    @FXML
    private ImageView loadingSpinner;
    @FXML
    private VBox albumLoadingErrorBox;

    private Stage photoAlbumStage;
    /**
     * Slot in thumbNailWorkerList that the next runBackgroundWorker call looks at, kept in
     * 0..NUMBEROFTHUMBNAILLIBS-1; the workers also read it when they request a thumbnail.
     */
    private int currentThumbNailWorkerIndex;
    /**
     * True while the new-album row, not a list item, is the chosen upload target;
     * startUploadPhotos branches on it.
     */
    private boolean newAlbumSelected;
    /**
     * Last name accepted for the new album; the empty string means no name yet, and init resets it
     * to that.
     */
    private String newAlbumName;
    private Image checkMark;
    private Image checkMarkBlue;
    /**
     * Set by setError and cleared by clearError; newAlbumClick and the Escape handler use it to
     * decide what to show.
     */
    private Boolean newAlbumHasError = false;
    /**
     * Written on the SwingWorker thread once the albums are fetched and read in done(); if the
     * fetch throws, it keeps its old value.
     */
    private Boolean photoAlbumsLoadedSuccess = false;


    /**
     * Its listener copies every new value into useFolderNameLabel on the JavaFX thread, so the
     * value may be set from any thread.
     */
    private SimpleStringProperty proposedAlbumNameLabelText;

    /**
     * Spring supplies every collaborator through this constructor; nothing is loaded or shown
     * until init runs.
     */
    public PhotoAlbumController(LocalizationService localizationService,
                                JavaFXPlatformUtil javaFXPlatformUtil,
                                ApplicationContext applicationContext,
                                RuntimeClientSettings runtimeClientSettings,
                                Assets assets,
                                ApplicationEventPublisher applicationEventPublisher,
                                PhotoUploaderProvider photoUploaderProvider,
                                PhotoAlbumList photoAlbumList,
                                PhotoAlbumListCellFactory photoAlbumListCellFactory,
                                PhotoManager photoManager,
                                MainController mainController) {
        this.localizationService = localizationService;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
        this.applicationContext = applicationContext;
        this.runtimeClientSettings = runtimeClientSettings;
        this.assets = assets;
        this.applicationEventPublisher = applicationEventPublisher;
        this.photoUploaderProvider = photoUploaderProvider;
        this.photoAlbumList = photoAlbumList;
        this.photoAlbumListCellFactory = photoAlbumListCellFactory;
        this.photoManager = photoManager;
        this.mainController = mainController;
    }

    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {

        String fxmlPath = Screen.PHOTO_UPLOADER_ALBUM.getFxmlPath();
        newAlbumName = "";
        LOG.info("Change screen: {}", fxmlPath);

        // Returns before any JavaFX object is created, so photoAlbumStage and the images stay
        // unset in headless runs.
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return;
        }

        // Both images are loaded on each init; selectNewAlbum and setSelectedAlbum switch the
        // checkbox between the plain and the blue variant.
        checkMark = new Image("fxml/photouploader/images/check-mark-circle.png");
        checkMarkBlue = new Image("fxml/photouploader/images/check-mark-circle-blue.png");

        ResourceBundle bundle = localizationService.getResourceBundle();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // Use the Spring ApplicationContext to create the Controllers
        fxmlLoader.setControllerFactory(applicationContext::getBean);

        AnchorPane anchorPane;
        try {
            anchorPane = fxmlLoader.load();
        } catch (IOException e) {
            // A missing or broken FXML aborts init with the path in the message, before any stage
            // is built.
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }

        // Init Root Container
        Scene albumScene = new Scene(anchorPane);
        // A transparent fill keeps the scene from painting its own background, so only the root
        // pane's styling shows.
        albumScene.setFill(Color.TRANSPARENT);

        // The window opens at the position held by the provider and is then fixed at 558 by 746
        // and not resizable.
        Point windowPos = photoUploaderProvider.getWindowPosition();

        // Init Stage
        photoAlbumStage = new Stage();
        photoAlbumStage.setScene(albumScene);
        photoAlbumStage.initStyle(StageStyle.DECORATED);
        photoAlbumStage.toFront();
        photoAlbumStage.requestFocus();
        photoAlbumStage.setTitle(runtimeClientSettings.getApplicationName());
        photoAlbumStage.getIcons().add(assets.getIcon());
        // Closing the window through its title bar asks for the main screen instead of just hiding
        // this one.
        photoAlbumStage.setOnCloseRequest(event -> applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND));
        photoAlbumStage.setHeight(746);
        photoAlbumStage.setWidth(558);
        photoAlbumStage.setX(windowPos.x);
        photoAlbumStage.setY(windowPos.y);
        photoAlbumStage.setResizable(false);

        String headerText;
        // With 1 file the singular text is used; with 5 files the plural text has
        // %number_of_photos% replaced by "5".
        if(photoUploaderProvider.getNumberOfFiles() == 1) {
            headerText = localizationService.getString("photo_uploader_add_1_photo_to_album");
        } else {
            headerText = localizationService.getString("photo_uploader_add_x_photos_to_album");
            headerText = headerText.replace("%number_of_photos%", Integer.toString(photoUploaderProvider.getNumberOfFiles()));
        }
        headerBoxLabel.setText(headerText);

        // Escape is caught on the root pane, so it cancels the name edit wherever the focus is;
        // Enter only counts when the key event reaches the input box.
        rootPane.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                newAlbumNameInput_onEscape();
            }
        });

        newAlbumBoxInput.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                newAlbumNameInput_onEnter();
            }
        });

        // Hovering shows the checkbox and narrows the label from 370 to 344 so the now-managed
        // checkbox fits beside it; nothing changes while the name input is open.
        createNewAlbumStackPane.setOnMouseEntered(event -> {
            if(newAlbumBoxInput.isVisible()) {
                return;
            }
            createNewAlbumStackPane.setStyle("-fx-background-color: #eef3f6");
            newAlbumSelectedCheckbox.setVisible(true);
            newAlbumSelectedCheckbox.setManaged(true);
            newAlbumLabel.setMinWidth(344);
            newAlbumLabel.setMaxWidth(344);
        });

        // On leaving, the checkbox and the narrow label stay only if the new album is selected;
        // otherwise the label returns to 370.
        createNewAlbumStackPane.setOnMouseExited(event -> {
            createNewAlbumStackPane.setStyle("-fx-background-color: #ffffff");
            if(!newAlbumSelected) {
                newAlbumSelectedCheckbox.setVisible(false);
                newAlbumSelectedCheckbox.setManaged(false);
                newAlbumLabel.setMinWidth(370);
                newAlbumLabel.setMaxWidth(370);
            }
        });

        proposedAlbumNameLabelText = new SimpleStringProperty();
        proposedAlbumNameLabelText.addListener((observable, oldVal, newVal) -> {
            Platform.runLater(()-> useFolderNameLabel.setText(newVal));
        });

        // The stage is shown before loadAlbums so the spinner is visible while the albums are
        // fetched.
        photoAlbumStage.show();

        loadAlbums();

    }

    /**
     * Starts the spinner and runs getExistingAlbums off the JavaFX thread; done() then swaps the
     * spinner for either the list and new-album row or the error box. Each call, including
     * retries, builds a new worker.
     */
    private void loadAlbums() {
        final SwingWorker<Boolean, Void> getExistingAlbumsWorker = new SwingWorker<Boolean, Void>() {

            @Override
            public Boolean doInBackground() {
                return getExistingAlbums();
            }

            @Override
            public void done() {
                // done() runs on the Swing event thread; the view is changed on the JavaFX
                // application thread, after the list set by getExistingAlbums.
                Platform.runLater(() -> {
                loadingSpinnerBox.setVisible(false);
                // The list and the new-album row appear only after a fetch that returned normally;
                // an exception in the fetch leaves the flag unset and shows the error box, from
                // which retryLoadAlbums can start again.
                if(photoAlbumsLoadedSuccess) {
                    createNewAlbumStackPane.setVisible(true);
                    photoAlbumView.setVisible(true);
                    setProposedAlbumName();
                } else {
                    albumLoadingErrorBox.setVisible(true);
                    LOG.debug("Unable to load existing photo albums");
                }
                });
            }
        };

        playLoadingSpinnerAnimationForever();

        getExistingAlbumsWorker.execute();
    }

    /**
     * Builds the "use folder" hint: a proposed name of 45 characters becomes its first 40
     * characters plus "...", while 40 or fewer are kept whole, and the result replaces
     * %folderName% in the localized text.
     */
    private void setProposedAlbumName() {

        String albumName = getProposedAlbumName();
        albumName = albumName.length() > 40 ? (albumName.substring(0, 40) + "...") : albumName;

        String useFolderAsAlbumName = localizationService.getString("use_folder_as_album_name");
        useFolderAsAlbumName = useFolderAsAlbumName.replace("%folderName%", albumName);

        proposedAlbumNameLabelText.setValue(useFolderAsAlbumName);

    }


    /**
     * Puts the spinner back and hides the error box before fetching again, so the same done()
     * logic decides what shows next.
     */
    public void retryLoadAlbums() {
        loadingSpinnerBox.setVisible(true);
        albumLoadingErrorBox.setVisible(false);
        loadAlbums();
    }

    /**
     * Proposes the trimmed name of the selected files' parent folder, made unique: if "Holiday"
     * exists it tries "Holiday (2)", then "Holiday (3)" and so on, returning the first name the
     * provider reports as free.
     */
    private String getProposedAlbumName() {

        final DirectoryAndFiles directoryAndFiles = photoUploaderProvider.getSelectedDirectoryAndFiles();
        File pDir = directoryAndFiles.getParentDir();

        String albumName = pDir.getName().trim();
        String numberedName;

        int albumNameCounter = 2;

        if(photoUploaderProvider.albumNameExists(albumName)) {
            numberedName = albumName + " (" + albumNameCounter + ")";

            while (photoUploaderProvider.albumNameExists(numberedName)) {
                albumNameCounter++;
                numberedName = albumName + " (" + albumNameCounter + ")";
            }

            albumName = numberedName;
        }

        return albumName;
    }



    /**
     * Fetches the albums, sorts them and turns each into a PhotoAlbumBean, then posts the list
     * update to the JavaFX thread; exceptions from the provider leave this method and so end the
     * worker without setting the success flag.
     */
    private Boolean getExistingAlbums() {

        final List<PhotoAlbumBean> photoAlbumsToAdd = new ArrayList<>();
        String subLine;
        final List<RequestAlbumDTO> existingPhotoAlbums = photoUploaderProvider.getExistingAlbums();

        // Sorts the provider's list in place, ignoring case, so "apple" comes before "Banana"; the
        // returned list must be modifiable.
        existingPhotoAlbums.sort(Comparator.comparing(o -> o.getName(), String.CASE_INSENSITIVE_ORDER));
        for (RequestAlbumDTO photoAlbum : existingPhotoAlbums) {

            // The album with this identifier is never offered as an upload target.
            if (photoAlbum.getIdentifier().equals("Storage::Photos::Project::RecentlyUploaded")) {
                continue;
            }

            int numberOfElements = photoAlbum.getCount();
            // A count of 12 gives the elements text with %number_of_elements% replaced by "12"; a
            // count of 0 or less gives the empty-album text.
            if (numberOfElements > 0) {
                subLine = localizationService.getString("photo_uploader_elements");
                subLine = subLine.replace("%number_of_elements%", Integer.toString(photoAlbum.getCount()));
            } else {
                subLine = localizationService.getString("photo_uploader_album_empty");
            }

            // Only the first preview's identifier is passed to the bean; without previews the
            // fourth argument is null.
            if (photoAlbum.getPreviews() != null) {
                photoAlbumsToAdd.add(new PhotoAlbumBean(photoAlbum.getName(), subLine, photoAlbum.getIdentifier(), photoAlbum.getPreviews()[0].getIdentifier()));
            } else {
                photoAlbumsToAdd.add(new PhotoAlbumBean(photoAlbum.getName(), subLine, photoAlbum.getIdentifier(), null));
            }
        }

        // This runs on the SwingWorker background thread, so the list backing the ListView is
        // replaced on the JavaFX application thread.
        Platform.runLater(() -> {
        photoAlbumList.listProperty().setAll(photoAlbumsToAdd);
        photoAlbumView.setMouseTransparent(false);
        photoAlbumView.setFocusTraversable(false);

        initializePhotoAlbumView();
        });

        // The list update is only posted here, so it may still be pending; it is queued before
        // done() posts its own runnable, which keeps the two in order on the JavaFX thread.
        photoAlbumsLoadedSuccess = true;
        return true;

    }

    /**
     * Queues the bean first, so a worker that is already running can pick it up even when no new
     * worker is started.
     */
    public void loadAlbumThumbNail(PhotoAlbumBean item) {
        thumbNailQueue.add(item);
        runBackgroundWorker();
    }

    // Reuses up to NUMBEROFTHUMBNAILLIBS workers in round-robin; a slot only gets a new worker once its previous one is done
    private void runBackgroundWorker() {
        SwingWorker<Boolean, Void> currentWorker = null;

        // Until all slots are filled currentWorker stays null and a new worker always starts;
        // after that, the slot at the current index is reused only if its worker is DONE.
        if (thumbNailWorkerList.size() == NUMBEROFTHUMBNAILLIBS) {
            currentWorker = thumbNailWorkerList.get(currentThumbNailWorkerIndex);
        }
        LOG.debug("Current thumbnailer index {}", currentThumbNailWorkerIndex);

        if ((currentWorker == null) || (currentWorker.getState() == SwingWorker.StateValue.DONE)) {

            currentWorker = new SwingWorker<Boolean, Void>() {
                @Override
                public Boolean doInBackground() {

                    // Each worker keeps polling until the queue is empty, so one running worker
                    // also serves beans queued after it started.
                    for (PhotoAlbumBean item = thumbNailQueue.poll(); item != null; item = thumbNailQueue.poll()) {

                        // Beans without an eTag are dropped from the queue with no thumbnail and
                        // no loading flag.
                        final String eTag = item.eTagProperty().getValue();
                        if (eTag != null) {
                            item.setThumbNailLoading(true);
                            // Requests a 56 by 56 image; a null result clears the loading flag so
                            // the bean is no longer shown as loading.
                            final BufferedImage image = photoUploaderProvider.getThumbNail(eTag, 56, 56,
                                    currentThumbNailWorkerIndex);
                            if (image != null) {
                                final Image thumbNail = SwingFXUtils.toFXImage(image, null);
                                item.setAlbumThumbNail(thumbNail);
                                // The cell paints the thumbnail when this flag changes, so it is
                                // set on the JavaFX application thread.
                                final PhotoAlbumBean loadedItem = item;
                                Platform.runLater(() -> loadedItem.setIsThumbNailLoadedProperty(true));
                            } else {
                                item.setThumbNailLoading(false);
                            }
                        }
                    }
                    return true;
                }

                @Override
                public void done() {

                }
            };

            // The worker is started before it is stored; the list grows while it has fewer than
            // NUMBEROFTHUMBNAILLIBS entries and otherwise overwrites the current slot.
            currentWorker.execute();
            if (thumbNailWorkerList.size() < NUMBEROFTHUMBNAILLIBS) {
                thumbNailWorkerList.add(currentWorker);
            } else {
                thumbNailWorkerList.set(currentThumbNailWorkerIndex, currentWorker);
            }
        }
        // The index advances on every call, even when no worker was started, wrapping from 9 back
        // to 0.
        currentThumbNailWorkerIndex = currentThumbNailWorkerIndex == NUMBEROFTHUMBNAILLIBS - 1 ? 0
                : currentThumbNailWorkerIndex + 1;

    }


    /**
     * Gives the cell factory this controller and the localization service before attaching it,
     * then binds the view to the shared list property; this runs again after every successful
     * load.
     */
    private void initializePhotoAlbumView() {

        photoAlbumListCellFactory.setRestoreFolderController(this);
        photoAlbumListCellFactory.setLocalizationService(localizationService);
        photoAlbumView.setCellFactory(photoAlbumListCellFactory);
        photoAlbumView.setItems(photoAlbumList.listProperty());

    }

    /**
     * Called when an existing album is chosen. If the name input is still open, its text is first
     * committed: invalid characters or a taken name show an error, a non-empty name becomes the
     * shown new-album name, and an empty one brings back the create button. The new album is then
     * deselected and its checkbox reset.
     */
    public void setSelectedAlbum(PhotoAlbumCell cell) {

        if(newAlbumBoxInput.isVisible()) {
            // validate the typed in name and leave the input area
            String albumName = newAlbumNameInput.getText().trim();
            if(!isValidAlbumName(albumName)) {
                setError("photo_uploader_album_name_invalid_characters");
            } else {
                if (photoUploaderProvider.albumNameExists(albumName)) {
                    setError("photo_uploader_album_name_exists");
                } else {
                    clearError();
                }
            }
            newAlbumBoxInput.setVisible(false);
            if(!albumName.equals("")) {
                newAlbumName = albumName;
                newAlbumLabel.setText(newAlbumName);
                newAlbumBox.setVisible(true);
            } else {
                createNewAlbumBox.setVisible(true);
            }
        }
        newAlbumSelected = false;
        newAlbumSelectedCheckbox.setImage(checkMark);
        newAlbumSelectedCheckbox.setVisible(false);
        newAlbumSelectedCheckbox.setManaged(false);
        newAlbumLabel.setMinWidth(370);
        newAlbumLabel.setMaxWidth(370);

        // Passing true enables the button directly, because a list album is now the target.
        setUploadPhotosButtonDisabledState(true);

    }


    /**
     * Rejects any name containing / : * " \ ? # < > or |, so "a/b" fails while "Summer" and the
     * empty string pass.
     */
    private Boolean isValidAlbumName(String albumName) {
        // reject characters that are not allowed in album names
        String regex = "[/:*\"\\\\?#<>|]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(albumName);
        return !matcher.find();
    }


    /**
     * Shows the localized error in place of the "use folder" hint; the two labels are always
     * swapped together.
     */
    private void setError(String errorKey) {
        newAlbumHasError = true;
        String errorText = localizationService.getString(errorKey);
        errorLabel.setText(errorText);
        errorLabel.setVisible(true);
        useFolderNameLabel.setVisible(false);
    }

    private void clearError() {
        errorLabel.setVisible(false);
        useFolderNameLabel.setVisible(true);
        newAlbumHasError = false;
    }

    /**
     * Closes the window that holds rootPane and sets the MainController flag before the
     * screen-change event is published.
     */
    public void closeAlbumUploadWindowAndShowMainActivity(){
        Stage stage = (Stage) rootPane.getScene().getWindow();
        stage.close();
        mainController.alreadyInitialized = true;
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND_WITH_MEDIAUPLOAD_TAB_SELECTED);
    }


    private void showCreateNewAlbum() {
        createNewAlbumBox.setVisible(true);
        newAlbumBoxInput.setVisible(false);
        newAlbumBox.setVisible(false);
    }


    /**
     * The first click selects the new album; a click while it is already selected or showing an
     * error opens the input for editing instead.
     */
    public void newAlbumClick() {
        if(newAlbumHasError || newAlbumSelected) {
            showNewAlbumInput();
        }
        else {
            selectNewAlbum(true);
        }
    }



    /**
     * Selecting shows the blue check and clears the list selection so only one target is chosen;
     * deselecting hides the check and restores the 370 width. In both cases the button state is
     * then recomputed from the current selection.
     */
    private void selectNewAlbum(Boolean selected){
        newAlbumSelected = selected;
        //cancel all other selections
        if(newAlbumSelected) {
            newAlbumSelectedCheckbox.setImage(checkMarkBlue);
            photoAlbumView.getSelectionModel().clearSelection();
            // make visible
            newAlbumSelectedCheckbox.setVisible(true);
            newAlbumSelectedCheckbox.setManaged(true);
            newAlbumLabel.setMinWidth(344);
            newAlbumLabel.setMaxWidth(344);
        } else {
            newAlbumSelectedCheckbox.setVisible(false);
            newAlbumSelectedCheckbox.setManaged(false);
            newAlbumLabel.setMinWidth(370);
            newAlbumLabel.setMaxWidth(370);
            newAlbumSelectedCheckbox.setImage(checkMark);
        }
        setUploadPhotosButtonDisabledState(false);
    }


    /**
     * Prefills the input with the last accepted name, so Escape or an unchanged Enter keeps that
     * name.
     */
    public void showNewAlbumInput() {
        createNewAlbumBox.setVisible(false);
        newAlbumBoxInput.setVisible(true);
        newAlbumBox.setVisible(false);
        newAlbumNameInput.requestFocus();
        newAlbumNameInput.setText(newAlbumName);
    }



    private void showNewAlbum() {
        createNewAlbumBox.setVisible(false);
        newAlbumBoxInput.setVisible(false);
        newAlbumBox.setVisible(true);
    }



    public void pressNewAlbumNameOk() {
        newAlbumNameInput_onEnter();
    }


    /**
     * Uses the proposed unique folder name as the new album. If the provider now reports it as
     * taken, the error is shown and the album stays unselected; otherwise it is selected. The hint
     * is hidden in both cases, even after clearError showed it.
     */
    public void useFolderAsAlbumName() {

        final String albumName = getProposedAlbumName();

        newAlbumName = albumName;
        newAlbumLabel.setText(albumName);
        final boolean exists = photoUploaderProvider.albumNameExists(albumName);
        if (exists) {
            setError("photo_uploader_album_name_exists");
            showNewAlbum();
            selectNewAlbum(false);
        } else {
            clearError();
            showNewAlbum();
            selectNewAlbum(true);
        }
        useFolderNameLabel.setVisible(false);
    }



    /**
     * Commits the typed name. Empty text resets to the create button. Invalid characters show an
     * error and leave the input open. A taken name is shown unselected with an error, and a free
     * one is shown and selected.
     */
    private void newAlbumNameInput_onEnter() {

        // check if name exists
        String albumName = newAlbumNameInput.getText().trim();
        if(albumName.equals("")) {
            newAlbumName = "";
            showCreateNewAlbum();
            selectNewAlbum(false);
            clearError();
            return;
        }
        // The existence check runs before validation, but its result is used only once the name
        // has passed validation.
        Boolean exists = photoUploaderProvider.albumNameExists(albumName);

        if(!isValidAlbumName(albumName)) {
            setError("photo_uploader_album_name_invalid_characters");
            return;
        }

        if(exists) {
            setError("photo_uploader_album_name_exists");
        } else {clearError();}

        // setError has just set newAlbumHasError whenever exists is true, so this branch runs
        // exactly for taken names.
        if(newAlbumHasError && exists) {
            // show the name with the error but leave it unselected
            newAlbumName = albumName;
            newAlbumLabel.setText(newAlbumName);
            showNewAlbum();
            selectNewAlbum(false);
            return;
        } else {
            // show and select the new name
            newAlbumName = albumName;
            newAlbumLabel.setText(newAlbumName);
            clearError();
            showNewAlbum();
            selectNewAlbum(true);
        }

        // Reached only for a selected name: if the proposal is "Holiday", typing "Holiday" hides
        // the hint and typing "Beach" shows it.
        if(getProposedAlbumName().equals(newAlbumName)) {
            useFolderNameLabel.setVisible(false);
        } else {
            useFolderNameLabel.setVisible(true);
        }

    }


    /**
     * Leaves the input and goes back to the last accepted name, or to the create button if there
     * is none; text typed since then is not kept. With an error showing, the error stays only if
     * the restored name is still taken.
     */
    private void newAlbumNameInput_onEscape() {

        //If Editfield visible then cancel edit field
        if(!newAlbumBoxInput.isVisible()) {
            return;
        }
        //If in Error Mode
        if(newAlbumHasError) {
            //If Name in Edit Field
            if(!newAlbumName.equals("")) {
                newAlbumNameInput.setText(newAlbumName);
                showNewAlbum();
                if(!photoUploaderProvider.albumNameExists(newAlbumName)) {
                    clearError();
                }
            }
            else {
                newAlbumNameInput.setText("");
                clearError();
                showCreateNewAlbum();
            }
        }
        else {
            //If Name in Edit Field
            if(!newAlbumName.equals("")) {
                showNewAlbum();
            }
            //to show New Album Button Normally
            else {
                showCreateNewAlbum();
            }
        }
    }

    // forceEnabled enables the upload photos button regardless of the current selection
    private void setUploadPhotosButtonDisabledState(boolean forceEnabled) {

        if(forceEnabled) {
            btnStartUploadPhotos.setDisable(false);
            return;
        }

        // With neither the new album nor any list item selected the button is disabled; selecting
        // either one enables it.
        if(!newAlbumSelected && photoAlbumView.getSelectionModel().getSelectedItem() == null) {
            btnStartUploadPhotos.setDisable(true);
        } else {
            btnStartUploadPhotos.setDisable(false);
        }
    }

    /**
     * Uploads into either the newly created album or the selected list album, then closes the
     * window without waiting for the upload.
     */
    public void startUploadPhotos() {
        String albumIdentifier;
        String albumName;
        if(newAlbumSelected) {
            // create new album; a name taken meanwhile is shown as the name error
            try {
                // If creation fails with IllegalStateException, the name error is shown and the
                // window stays open, so the user can choose another name.
                albumIdentifier = photoUploaderProvider.createNewAlbum(newAlbumName);
            } catch (IllegalStateException e) {
                LOG.warn("Cannot create album: {}", e.getMessage());
                setError("photo_uploader_album_name_exists");
                return;
            }
            albumName = newAlbumName;
        } else {
            //get selected albums identifier
            PhotoAlbumBean selectedItem = photoAlbumView.getSelectionModel().getSelectedItem();
            albumIdentifier = selectedItem.albumIdentifierProperty().getValue();
            albumName = selectedItem.displayNameProperty().getValue();
        }

        // The upload's future completes on another thread; whenCompleteAsync logs the result or
        // exception and then calls runManager in either case.
        CompletableFuture<Boolean> addUploadResult = photoManager.addUpload(albumIdentifier, albumName, photoUploaderProvider.getSelectedDirectoryAndFiles());

        addUploadResult.whenCompleteAsync((a,t) -> {
            if (a != null) {
                LOG.info("Result: {}", a);
            }
            if (t != null) {
                LOG.info("Exception: ", t);
            }
            photoManager.runManager();
        });
        //closes the album upload window
        closeAlbumUploadWindowAndShowMainActivity();

    }

    private void playLoadingSpinnerAnimationForever() {
        // Plays a 104 by 104 spinner animation with a 900 ms cycle forever; each loadAlbums call
        // starts a new one.
        Animation animation = new SpinnerAnimation(loadingSpinner, new Dimension(104, 104), Duration.millis(900), 75, 75, 0, 0);
        animation.setCycleCount(Animation.INDEFINITE);
        animation.play();
    }

}
