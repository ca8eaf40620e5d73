/*
 * Draws one row of the backup-folder settings list: a checkbox, a folder icon, the display name, a
 * status label, a web icon and a trash icon, laid out left to right. The constructor builds the
 * controls once per cell and wires clicks to SettingsController. updateItem then moves the
 * bindings to whichever BackupFolderBean the reused cell shows at the moment. The handlers read
 * the item field when the click happens, so they always act on the bean currently shown rather
 * than the one the cell was built for.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class BackupFolderCell extends ListCell<BackupFolderBean> {
    private final VBox root;
    private final Label folderName = new Label();
    private final Label statusText = new Label();
    private final CheckBox folderCheckBox;

    /**
     * The bean currently shown; it is updated in updateItem and read by every click handler and by
     * the next updateItem to remove the old checkbox binding.
     */
    private BackupFolderBean item;

    /**
     * Builds the node tree once; the list view reuses the cell for many beans, so nothing here
     * depends on a particular item.
     */
    public BackupFolderCell(SettingsController settingsController, LocalizationService localizationService) {
        root = new VBox();
        folderCheckBox = new CheckBox();

        HBox backupList = new HBox();
        HBox checkBox = new HBox();
        HBox folderImageBox = new HBox();
        HBox webImageBox = new HBox();
        HBox trashImageBox = new HBox();
        HBox folderBox = new HBox();
        HBox statusBox = new HBox();

        ImageView folderImage = new ImageView();
        Image folderIcon = new Image("fxml/settings/images/backup-folder.png");
        folderImage.setImage(folderIcon);
        folderImage.setPreserveRatio(true);

        ImageView webImage = new ImageView();
        Image webIcon = new Image("fxml/settings/images/web.png");
        webImage.setImage(webIcon);
        webImage.setPreserveRatio(true);

        Tooltip webImageToolTip = new Tooltip();
        webImageToolTip.setShowDelay(new Duration(200));
        webImageToolTip.setText(localizationService.getString("go_to_web_symbol"));
        Tooltip.install(webImageBox, webImageToolTip);

        ImageView trashImage = new ImageView();
        Image trashIcon = new Image("fxml/settings/images/trash.png");
        trashImage.setImage(trashIcon);
        trashImage.setPreserveRatio(true);

        folderName.getStyleClass().add("backup-list-foldername");

        HBox folderNameBoxClick = new HBox();
        folderNameBoxClick.getChildren().add(folderName);
        folderNameBoxClick.setPrefHeight(35);
        // The hand cursor is set on mouse enter and never reset; it only applies while the pointer
        // is over this box.
        folderNameBoxClick.setOnMouseEntered(event -> {
            folderNameBoxClick.setStyle("-fx-cursor: hand;");
        });
        folderNameBoxClick.setOnMouseClicked(event -> {
            settingsController.onFolderIconClicked(item);
        });

        HBox folderImageBoxClick = new HBox();
        folderImageBoxClick.getChildren().add(folderImage);
        folderImageBoxClick.setOnMouseEntered(event -> {
            folderImageBoxClick.setStyle("-fx-cursor: hand;");
        });
        // The handler sits on the outer padded box, not on the inner box with the image, so clicks
        // on the inner box bubble up to it and clicks in the padding also count.
        folderImageBox.setOnMouseClicked(event -> {
            settingsController.onFolderIconClicked(item);
        });

        HBox webImageBoxClick = new HBox();
        webImageBoxClick.getChildren().add(webImage);
        webImageBoxClick.setOnMouseEntered(event -> {
            webImageBoxClick.setStyle("-fx-cursor: hand;");
            // Hovering swaps in the hover image; the exit handler below loads the normal image
            // again, and each swap creates a new Image object.
            webImage.setImage(new Image("fxml/settings/images/web-hover.png"));
        });
        webImageBoxClick.setOnMouseExited(event -> {
            webImage.setImage(new Image("fxml/settings/images/web.png"));
        });
        // As with the folder icon, the click handler sits on the outer box, and the tooltip is
        // installed on that box too.
        webImageBox.setOnMouseClicked(event -> {
            settingsController.onWebIconClickedSettingsController(item);
        });

        HBox trashImageBoxClick = new HBox();
        trashImageBoxClick.getChildren().add(trashImage);
        trashImageBoxClick.setOnMouseEntered(event -> {
            trashImageBoxClick.setStyle("-fx-cursor: hand;");
            trashImage.setImage(new Image("fxml/settings/images/trash-hover.png"));
        });
        trashImageBoxClick.setOnMouseExited(event -> {
            trashImage.setImage(new Image("fxml/settings/images/trash.png"));
        });
        trashImageBox.setOnMouseClicked(event -> {
            settingsController.onTrashIconClicked(item);
        });

        // Fixed minimum and preferred widths (25, 450 and 200 px) keep the columns aligned from
        // row to row, whatever the name or status length.
        checkBox.setPrefWidth(25);
        checkBox.setMinWidth(25);
        folderBox.setPrefWidth(450);
        folderBox.setMinWidth(450);
        statusBox.setPrefWidth(200);
        statusBox.setMinWidth(200);

        // The controller is notified on mouse click only. Changes to the selection itself reach
        // the bean through the bidirectional binding set up in updateItem.
        folderCheckBox.setOnMouseClicked(event -> {
            settingsController.onFolderCheckboxClicked(item);
        });
        folderCheckBox.setIndeterminate(false);
        folderCheckBox.setId("folder-checkbox");
        folderCheckBox.setScaleX(1.35);
        folderCheckBox.setScaleY(1.35);
        checkBox.getChildren().add(folderCheckBox);
        checkBox.setPadding(new Insets(2, 0, 0, 8));

        folderImageBox.getChildren().add(folderImageBoxClick);
        folderImageBox.setPadding(new Insets(3, 0, 0, 8));

        webImageBox.getChildren().add(webImageBoxClick);
        webImageBox.setPadding(new Insets(0, 18, 0, 8));

        trashImageBox.getChildren().add(trashImageBoxClick);
        trashImageBox.setPadding(new Insets(0, 0, 0, 8));

        Tooltip trashImageToolTip = new Tooltip();
        trashImageToolTip.setShowDelay(new Duration(200));
        trashImageToolTip.setText(localizationService.getString("backup_delete_folder"));
        Tooltip.install(trashImageBox, trashImageToolTip);

        folderBox.getChildren().add(folderNameBoxClick);
        folderBox.setPadding(new Insets(1, 50, 0, 8));

        // The tooltip text is left empty here; updateItem binds it to the bean's path, so hovering
        // the name shows the full path.
        Tooltip tooltip = new Tooltip();
        tooltip.setShowDelay(new Duration(200));
        folderName.setTooltip(tooltip);

        statusBox.getChildren().add(statusText);
        statusBox.setPadding(new Insets(1, 0, 0, 0));

        // The order of this call sets the column order of the row: checkbox, folder icon, name,
        // status, web icon, trash icon.
        backupList.getChildren().addAll(checkBox, folderImageBox, folderBox, statusBox, webImageBox, trashImageBox);
        backupList.setPrefWidth(750);
        root.setAlignment(Pos.CENTER_LEFT);
        root.setFillWidth(true);
        root.getChildren().addAll(backupList);
    }

    @Override
    protected void updateItem(BackupFolderBean item, boolean empty) {
        // The previous bean is captured before the field is overwritten, so its bidirectional
        // checkbox binding can be removed. Without this, the checkbox would stay linked to the old
        // bean, and toggling it would also change that bean's active flag.
        final BackupFolderBean oldItem = this.item;
        super.updateItem(item, empty);
        this.item = item;
        if (oldItem != null) {
            folderCheckBox.selectedProperty().unbindBidirectional(oldItem.activeProperty());
        }
        // A cell is shown only when it is not empty and has a non-null item; every other case
        // clears the graphic.
        if (!empty && item != null) {
            setText(null);
            setGraphic(root);
            folderCheckBox.selectedProperty().bindBidirectional(item.activeProperty());
            // Each one-way binding is cleared before being bound to the new bean's property.
            folderName.textProperty().unbind();
            folderName.textProperty().bind(item.displayNameProperty());
            folderName.getTooltip().textProperty().unbind();
            folderName.getTooltip().textProperty().bind(item.pathProperty());
            statusText.textProperty().unbind();
            statusText.textProperty().bind(item.statusTextProperty());
            statusText.styleProperty().unbind();
            statusText.styleProperty().bind(item.statusTextStyleProperty());
        } else {
            setText(null);
            setGraphic(null);
            folderName.textProperty().unbind();
            folderName.getTooltip().textProperty().unbind();
            statusText.textProperty().unbind();
            statusText.styleProperty().unbind();
            // Reached when the cell is flagged empty but still receives a bean; the checkbox link
            // to that bean is then removed as well.
            if (item != null) {
                folderCheckBox.selectedProperty().unbindBidirectional(item.activeProperty());
            }
        }
        // Both branches set the same preferred height, so empty and filled rows are 40 px tall.
        setPrefHeight(40);
    }

}
