/*
 * Drives the window where the user chooses what the photo uploader should upload. init loads the
 * FXML into a new fixed-size stage and asks for a folder at once; it then either shows the window
 * with a summary or, if the dialog is cancelled, requests the screen the user came from. The
 * chosen folder is scanned recursively into a DirectoryAndFiles, and setPageElements reads that to
 * pick the header text and buttons. openFileBrowser instead lets the user pick single files from
 * one folder, replacing that selection. next hands the selection and the window position to
 * PhotoUploaderProvider before requesting the album screen.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.fileselector;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MouseClickEvent;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.PhotoUploaderProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.usbdetector.UsbDetectorController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.MouseClickEventUtils;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class FileSelectorController implements ScreenController {

    private static final Logger LOG = LoggerFactory.getLogger(FileSelectorController.class);
    /**
     * Alternation of lower-case extensions shared by both filters in this class. Each filter
     * applies it case-insensitively, so "IMG_1.JPG" and "clip.Mov" both pass.
     */
    private static final String ACCEPTED_IMAGE_FILETYPES = "jpeg|jpg|png|heic|gif|tif|tiff|bmp|mp4|mov|m4v|hevc|wmv";

    @FXML
    public AnchorPane rootPane;
    @FXML
    private Label labelHeaderTextLabel;
    @FXML
    private Text uploaderExplanationText;
    @FXML
    private Text noFolderStructureText;
    @FXML
    private RadioButton radioUploadSelected;
    @FXML
    private RadioButton radioSelectPhotos;
    @FXML
    private Button btnContinue;
    @FXML
    private Button btnOpenDirectoryBrowser;
    @FXML
    private HBox continueOrSelectButtonHBox;

    @Autowired
    private JavaFXPlatformUtil javaFXPlatformUtil;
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
    private PhotoUploaderProvider photoUploaderProvider;
    @Autowired
    private UsbDetectorController usbDetectorController;

    private Stage photoUploaderStage;
    private File selectedRootDir;
    private DirectoryAndFiles selectedDirectoryAndFiles;

    private boolean preselectedDriveMode;
    private String preselectedDriveLetter;
    private String preselectedDriveLabel;

    /**
     * Static, so it is shared by every instance; init sets it and reads it to decide which screen
     * a cancelled folder dialog returns to.
     */
    private static boolean isProviderPhotoUploader = true;

    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        var fxmlPath = Screen.PHOTO_UPLOADER_FILE_SELECTOR.getFxmlPath();
        LOG.info("Change screen: {}", fxmlPath);

        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return;
        }

        // Drive mode needs both keys. When either key is missing, all drive fields are reset, so
        // values from an earlier drive-mode call never carry over.
        if (data != null && data.containsKey("driveLetter") && data.containsKey("driveLabel")) {
            final var driveLetter = (String) data.get("driveLetter");
            final var driveLabel = (String) data.get("driveLabel");
            LOG.info("Preselecting drive: driveLetter = {}, driveLabel = {}", driveLetter, driveLabel);
            this.preselectedDriveLetter = driveLetter;
            this.preselectedDriveLabel = driveLabel;
            this.preselectedDriveMode = true;
            // Marks that a cancelled folder dialog should lead back to the USB detector instead of
            // the photo uploader screen.
            isProviderPhotoUploader = false;
        } else {
            this.preselectedDriveMode = false;
            isProviderPhotoUploader = true;
            this.preselectedDriveLetter = "";
            this.preselectedDriveLabel = "";

        }

        var bundle = localizationService.getResourceBundle();
        var fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // Controllers named in the FXML are taken from the Spring context instead of being created
        // by FXMLLoader.
        fxmlLoader.setControllerFactory(applicationContext::getBean);
        AnchorPane anchorPane;
        try {
            anchorPane = fxmlLoader.load();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }

        final var uploadPhotoScene = new Scene(anchorPane);
        uploadPhotoScene.setFill(Color.TRANSPARENT);
        this.photoUploaderStage = new Stage();
        this.photoUploaderStage.setScene(uploadPhotoScene);
        this.photoUploaderStage.initStyle(StageStyle.DECORATED);
        this.photoUploaderStage.toFront();
        this.photoUploaderStage.requestFocus();
        this.photoUploaderStage.setTitle(this.runtimeClientSettings.getApplicationName());
        this.photoUploaderStage.getIcons().add(this.assets.getIcon());
        // Closing the window by its frame requests the main screen, the same target as
        // cancelUpload.
        this.photoUploaderStage
                .setOnCloseRequest(event -> applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND));

        this.photoUploaderStage.setHeight(746d);
        this.photoUploaderStage.setWidth(558d);
        this.photoUploaderStage.setResizable(false);

        // Requires the provider to already hold a window position; a null position throws here.
        // centerOnScreen may then replace this position.
        final var windowPos = photoUploaderProvider.getWindowPosition();
        this.photoUploaderStage.setX(windowPos.x);
        this.photoUploaderStage.setY(windowPos.y);

        final var me = MouseClickEventUtils.getMouseEventFromDataMap(data);
        centerOnScreen(this.photoUploaderStage, me);

        // The folder dialog opens before the stage is ever shown. The window appears only after a
        // folder is chosen, so the page elements are filled before the user first sees it.
        if (this.openDirectoryBrowser(true)) {
            this.setPageElements();
            this.photoUploaderStage.show();
        } else {
            final Screen<? extends ScreenController> screenContr = isProviderPhotoUploader ? Screen.PHOTO_UPLOADER : Screen.USB_DETECTOR;
            // In drive mode the original data, including the drive keys, goes back with the
            // request, so the USB detector can receive the same drive again.
            if (this.preselectedDriveMode)
                applicationEventPublisher.publishChangeScreenUserRequestEvent(screenContr, data);
            else
                applicationEventPublisher.publishChangeScreenUserRequestEvent(screenContr);
        }

    }

    public void openFileBrowser() {
        final var fileChooser = new FileChooser();
        // selectedRootDir is the last folder chosen in the directory dialog, so the file dialog
        // starts there.
        fileChooser.setInitialDirectory(selectedRootDir);
        // "All Files" lets any file be picked. Files whose extension is not accepted are dropped
        // afterwards by the regex filter below.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JPEG Image", "*.jpg", "*.jpeg"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Image", "*.png"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("HEIC Image", "*.heic"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("GIF Image", "*.gif"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TIFF Image", "*.tif", "*.tiff"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("BMP Image", "*.bmp"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("MPEG-4 Video File", "*.mp4"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Apple QuickTime Movie", "*.mov"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("iTunes Video File", "*.m4v"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("HEVC Video File", "*.hevc"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Windows Media Video", "*.wmv"));

        final var files = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());

        if (files != null && !files.isEmpty()) {

            // check if all selected files have the same root dir:
            final var firstParent = files.get(0).getParentFile();
            // A file without a parent fails this check too. A mixed selection is rejected as a
            // whole, leaving the previous selection and page unchanged.
            final var allHaveSameParent = files.stream().allMatch(f -> f.getParentFile() != null && f.getParentFile()
                    .equals(firstParent));
            if (!allHaveSameParent) {
                LOG.warn("Selected files have different parents! This is not allowed.");
                return;
            }
            selectedDirectoryAndFiles = new DirectoryAndFiles(firstParent);

            // Inline (?i:) flag gives the same case-insensitive match as countFilesAndFolders.
            // String.matches needs the whole absolute path to match, hence the leading ".+".
            // Example: "C:\pics\a.PNG" is kept and "C:\pics\notes.txt" is dropped.
            final var re = "(?i:.+\\.(" + ACCEPTED_IMAGE_FILETYPES + ")$)";
            final var filesFiltered = files.stream().filter(s -> s.getAbsolutePath().matches(re)).collect(Collectors.toList());
            // Only files are added, so the directory count stays 0 and setPageElements never shows
            // the several-folders text for a file selection.
            filesFiltered.stream().forEach(f -> selectedDirectoryAndFiles.addFile(f));
            setPageElements();
            // After single files are chosen, the upload option is selected and relabelled, so the
            // next click on next goes on to the album screen.
            radioUploadSelected.setSelected(true);
            radioSelectPhotos.setSelected(false);
            String radioButtonText = localizationService.getString("photo_uploader_radio_upload_single_files");
            radioUploadSelected.setText(radioButtonText);
        }

    }

    private boolean pathExists(String pathAsString) {
        Path path = Path.of(pathAsString);
        return Files.exists(path);
    }

    /**
     * Returns true only when a folder was chosen. On cancel it returns false and keeps the
     * previous selectedDirectoryAndFiles, although selectedRootDir has already been cleared.
     */
    private boolean openDirectoryBrowser(boolean show) {
        final var directoryChooser = new DirectoryChooser();
        // Cleared first so that, outside drive mode or when the drive is gone, the dialog opens at
        // the platform default instead of an earlier folder.
        selectedRootDir = null;

        if (this.preselectedDriveMode) {
            if (pathExists(this.preselectedDriveLetter))
                selectedRootDir = new File(this.preselectedDriveLetter);
            else
                LOG.warn("Falling back to default directory, as preselected drive is no longer available");
        }

        if (selectedRootDir != null)
            directoryChooser.setInitialDirectory(selectedRootDir);

        final var dir = directoryChooser.showDialog(rootPane.getScene().getWindow());

        if (dir != null) {
            selectedRootDir = dir;
            this.selectedDirectoryAndFiles = countFilesAndFolders(dir);
            return true;
        }

        return false;
    }

    /**
     * Used when the user asks to choose a folder again; a cancelled dialog leaves the page as it
     * was.
     */
    public void openDirectoryBrowser() {
        if (this.openDirectoryBrowser(false))
            this.setPageElements();
    }

    /**
     * Must run after a selection exists, since every branch reads selectedDirectoryAndFiles. The
     * defaults set first are undone only in the zero-files case, which hides continue and offers
     * the folder dialog instead.
     */
    public void setPageElements() {
        continueOrSelectButtonHBox.setVisible(true);
        btnContinue.setVisible(true);
        btnOpenDirectoryBrowser.setVisible(false);
        btnContinue.setManaged(true);
        String headerText;
        if (this.selectedDirectoryAndFiles.getFileCount() == 0) {
            headerText = localizationService.getString("photo_uploader_no_photos_found");
            noFolderStructureText.setVisible(false);
            continueOrSelectButtonHBox.setVisible(false);
            btnContinue.setVisible(false);
            btnContinue.setManaged(false);
            btnOpenDirectoryBrowser.setVisible(true);
        } else if (this.selectedDirectoryAndFiles.getFileCount() == 1) {
            headerText = localizationService.getString("photo_uploader_1_foto");
            noFolderStructureText.setVisible(false);
        } else if (this.selectedDirectoryAndFiles.getFileCount() > 1 && this.selectedDirectoryAndFiles.getDirCount() <= 1) {
            headerText = localizationService.getString("photo_uploader_n_fotos_1_folder");
            noFolderStructureText.setVisible(false);
        } else {
            headerText = localizationService.getString("photo_uploader_n_fotos_n_folders");
            noFolderStructureText.setVisible(true);
        }

        // Localized texts carry %number_of_photos% and %number_of_folders% placeholders. Texts
        // without them are left unchanged.
        headerText = headerText.replace("%number_of_photos%", Integer.toString(this.selectedDirectoryAndFiles.getFileCount()));
        headerText = headerText.replace("%number_of_folders%", Integer.toString(this.selectedDirectoryAndFiles.getDirCount()));
        var explanationText = this.selectedDirectoryAndFiles.getFileCount() == 0 ?
                localizationService.getString("photo_uploader_no_photos_found_explanation") :
                localizationService.getString("photo_uploader_add_photos_to_album_explanation");

        labelHeaderTextLabel.setText(headerText);
        uploaderExplanationText.setText(explanationText);
    }

    private DirectoryAndFiles countFilesAndFolders(@NotNull File dir) {
        final var fileFilter = new RegexFileFilter(
                ".+\\.(" + ACCEPTED_IMAGE_FILETYPES + ")$",
                Pattern.CASE_INSENSITIVE
        );
        // DirectoryFileFilter.INSTANCE makes the listing recurse into every subdirectory. The
        // result includes the starting directory and every subdirectory, even ones with no
        // matching files, and each of them raises the directory count.
        final var filesAndDirs = FileUtils.listFilesAndDirs(dir, fileFilter, DirectoryFileFilter.INSTANCE);
        final var countResult = new DirectoryAndFiles(dir);
        for (final var currentF : filesAndDirs) {
            countResult.addFile(currentF);
        }
        return countResult;
    }

    /**
     * Closes the window that holds this page and requests the main screen.
     */
    public void cancelUpload() {
        final var stage = (Stage) rootPane.getScene().getWindow();
        stage.close();
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND);
    }

    public void next() {
        if (this.radioUploadSelected.isSelected()) {
            // The provider always gets this screen's selection, in drive mode too, so a later
            // upload never reuses the files of an earlier one.
            // Saving the position lets the next screen open where this window was.
            photoUploaderProvider.setWindowPosition(new Point((int) photoUploaderStage.getX(), (int) photoUploaderStage.getY()));
            photoUploaderProvider.setSelectedDirectoryAndFiles(selectedDirectoryAndFiles);
            applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.PHOTO_UPLOADER_ALBUM);
        } else if (this.radioSelectPhotos.isSelected()) {
            this.openFileBrowser();
        }
    }

    private void centerOnScreen(Stage stage, MouseClickEvent me) {
        // Uses the first screen containing the click point; a click on a monitor unplugged since
        // lies on no screen, and the position is then left as it is.
        List<javafx.stage.Screen> screensWithClick = me == null || !me.isMultipleScreen() ? List.of()
                : javafx.stage.Screen.getScreensForRectangle(me.getX(), me.getY(), 1, 1);
        if (!screensWithClick.isEmpty()) {
            var tScreen = screensWithClick.get(0);
            // Centres by the root pane's preferred size, not the stage's set size. Example: a
            // screen with minX 1920, width 1920 and a preferred width of 558 gives x = 1920 +
            // (1920 − 558) / 2 = 2601.
            stage.setX(tScreen.getVisualBounds().getMinX() + (tScreen.getVisualBounds().getWidth() - rootPane.getPrefWidth()) / 2);
            stage.setY(tScreen.getVisualBounds().getMinY() + (tScreen.getVisualBounds().getHeight() - rootPane.getPrefHeight()) / 2);
        }
    }
}
