/*
 * Renders an ActivityBean in a list as an icon, file name, status line and progress bar.
 * updateItem binds each control to the bean's properties and unbinds them when the cell empties or
 * is reused. Hovering over a download or upload whose path lies inside the configured sync
 * directory shows a sharing icon. Clicking that icon requests a share, copies the resulting link
 * to the clipboard and shows a notification. Clicking the text opens the entry's path in the
 * system file manager. The item field holds the bean last passed to updateItem, and every mouse
 * handler reads it.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity;

import ch.dorvovex.mycloud.desktop.client.api.CreateShareResult;
import ch.dorvovex.mycloud.desktop.client.os.clipboard.ClipboardService;
import ch.dorvovex.mycloud.desktop.client.os.filemanager.FileManagerService;
import ch.dorvovex.mycloud.desktop.client.os.notification.NotificationService;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.remote.writer.RemoteSharingCommandService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.sharing.CreateShareResponseDTO;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.util.file.Activity;

import java.io.File;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityCell extends ListCell<ActivityBean> {

    private static final Logger LOG = LoggerFactory.getLogger(ActivityCell.class);

    /**
     * These images are loaded once for the class and shared by all cells.
     */
    private static final Image SHARING_ICON = new Image("fxml/main/sharing_normal.png");
    private static final Image SHARING_ICON_HOVER = new Image("fxml/main/sharing_mouse_over.png");

    private final Label type = new Label();
    private final Label relativePath = new Label();
    private final Label status = new Label();
    private final ProgressBar progressBar = new ProgressBar();
    private final VBox root = new VBox();
    private final FileManagerService fileManagerService;
    private final SettingsProvider settingsProvider;
    private final RuntimeClientSettings runtimeClientSettings;
    private final ImageView imvSharing = new ImageView();
    /**
     * Reassigned on each updateItem call, to null when the cell is empty.
     */
    private ActivityBean item;

    public ActivityCell(FileManagerService fileManagerService,
                        SettingsProvider settingsProvider,
                        RemoteSharingCommandService remoteSharingCommandService,
                        ClipboardService clipboardService,
                        LocalizationService localizationService,
                        NotificationService notificationService,
                        RuntimeClientSettings runtimeClientSettings) {
        this.fileManagerService = fileManagerService;
        this.settingsProvider = settingsProvider;
        this.runtimeClientSettings = runtimeClientSettings;

        setPadding(new Insets(5, 0, 0, 0));

        HBox imvSharingBox = new HBox();
        imvSharingBox.getChildren().add(imvSharing);
        imvSharingBox.setStyle("-fx-cursor: hand");
        // The share request runs synchronously inside this click handler. On OK, the link is the
        // base web URI, then "/s/", then the returned link id. All texts are fetched before the
        // request, so the success and error notifications share one lookup.
        imvSharingBox.setOnMouseClicked(event -> {
            RelativeSyncPath relativePath = item.getRelativePath();
            String sharing_title = localizationService.getString("notification_sharing_title");
            String sharing_text = localizationService.getString("notification_sharing_text").replace("FILENAME", relativePath.getName());
            String sharing_title_error = localizationService.getString("notification_sharing_error_title");
            String sharing_text_error = localizationService.getString("notification_sharing_error_text");
            // Clearing first means a failed share leaves the clipboard empty rather than holding
            // an earlier link.
            clipboardService.put(""); // Reset the clipboard

            CreateShareResult shareResult = remoteSharingCommandService.createShare(relativePath);
            switch (shareResult.status) {
                case OK:
                    notificationService.showNotification(sharing_title, sharing_text);
                    String baseWebURI = runtimeClientSettings.getBaseWebURI();
                    CreateShareResponseDTO dto = new CreateShareResponseDTO(baseWebURI + "/s/" + shareResult.linkId);
                    String link = dto.getLink();
                    LOG.info("Share link create, relativePath: {}, link: ", relativePath, link);
                    clipboardService.put(link);
                    break;
                case AUTHORIZATION_FAILED:
                case UNKNOWN_PROBLEM:
                    LOG.warn("Failed to create share, response: {}", shareResult);
                    notificationService.showErrorNotification(sharing_title_error, sharing_text_error);
                    break;
                default:
                    // Any status other than the three handled ones throws.
                    throw new IllegalStateException("Unhandled status: " + shareResult);
            }
        });

        relativePath.setMaxWidth(280);
        relativePath.setPadding(new Insets(0, 0, 0, 12));
        relativePath.getStyleClass().add("list-cell-relative-path");
        status.setPadding(new Insets(0, 0, 0, 12));
        status.getStyleClass().add("list-cell-status");

        // The progress bar stretches to the full width of the root box.
        progressBar.prefWidthProperty().bind(root.widthProperty());

        HBox filenameLine = new HBox(relativePath);
        VBox textBox = new VBox(filenameLine, status);
        textBox.setPrefWidth(280);

        HBox typeAndTextBox = new HBox(type, textBox, imvSharingBox);
        typeAndTextBox.setPadding(new Insets(0, 3, 0, 3));

        root.setPrefWidth(320);

        // The minimum row height is applied on macOS only.
        if (SystemUtils.IS_OS_MAC) {
            root.setMinHeight(52);
        }

        root.getChildren().addAll(typeAndTextBox, progressBar);

        textBox.setOnMouseClicked(event -> showInFileManager(event));

        // One tooltip is shared by three labels. updateItem binds its text to the bean's absolute
        // path, so hovering over any of them shows that path.
        Tooltip tooltip = new Tooltip();
        tooltip.setShowDelay(new Duration(200));
        type.setTooltip(tooltip);
        relativePath.setTooltip(tooltip);
        status.setTooltip(tooltip);

        // Entering the row shows the sharing icon, and leaving it hides it again. The type and
        // text handlers also call showSharing, so moving back from the hovered icon restores the
        // normal image.
        root.onMouseEnteredProperty().set(event -> showSharing(event));
        root.onMouseExitedProperty().set(event -> hideSharing(event));

        type.setOnMouseEntered(event -> showSharing(event));
        textBox.setOnMouseEntered(event -> showSharing(event));

        // highlight the icon on hover
        imvSharingBox.setOnMouseEntered(event -> showHoverSharing(event));

    }

    /**
     * Cells are reused for different beans. Each control is unbound from the previous bean and
     * bound to the new one, so later property changes reach only the current item. The empty
     * branch unbinds everything so a blank cell no longer follows the old bean.
     */
    @Override
    protected void updateItem(ActivityBean item, boolean empty) {
        super.updateItem(item, empty);
        this.item = item;
        if (!empty && item != null) {
            setText(null);
            setGraphic(root);
            type.setPadding(new Insets(8, 0, 2, 10));
            type.graphicProperty().unbind();
            type.graphicProperty().bind(item.iconProperty());
            relativePath.textProperty().unbind();
            relativePath.textProperty().bind(item.fileNameProperty());
            relativePath.getTooltip().textProperty().unbind();
            relativePath.getTooltip().textProperty().bind(item.absolutePathProperty());
            status.textProperty().unbind();
            status.textProperty().bind(item.statusProperty());
            progressBar.visibleProperty().unbind();
            progressBar.visibleProperty().bind(item.progressBarVisibleProperty());
            progressBar.progressProperty().unbind();
            progressBar.progressProperty().bind(item.progressProperty());
        } else {
            setText(null);
            setGraphic(null);
            type.graphicProperty().unbind();
            relativePath.textProperty().unbind();
            relativePath.getTooltip().textProperty().unbind();
            status.textProperty().unbind();
            progressBar.visibleProperty().unbind();
            progressBar.progressProperty().unbind();
        }
    }

    /**
     * The icon appears only for DOWNLOAD and UPLOAD entries whose absolute path string starts with
     * the sync directory setting. In every other case this method leaves the icon as it is.
     */
    private void showSharing(MouseEvent mouseEvent) {
        if (item == null) {
            return;
        }
        if (item.getType() == Activity.Type.DOWNLOAD || item.getType() == Activity.Type.UPLOAD) {
            String absolutePath = item.absolutePathProperty().getValue();
            boolean isSync = absolutePath.startsWith(settingsProvider.get().getSyncDirectory());
            if (isSync) {
                imvSharing.setImage(SHARING_ICON);
                imvSharing.setVisible(true);
                imvSharing.setDisable(false);
            }
        }
    }

    private void showHoverSharing(MouseEvent mouseEvent) {
        imvSharing.setImage(SHARING_ICON_HOVER);
    }

    /**
     * The icon is disabled as well as hidden.
     */
    private void hideSharing(MouseEvent mouseEvent) {
        imvSharing.setVisible(false);
        imvSharing.setDisable(true);
    }

    /**
     * Does nothing for an empty cell; otherwise opens the path held in the bean's absolute path
     * property.
     */
    private void showInFileManager(MouseEvent mouseEvent) {

        ActivityBean tmpItem = item;

        if (tmpItem == null) {
            return;
        }

        fileManagerService.open(new File(item.absolutePathProperty().getValue()).toPath());
    }
}
