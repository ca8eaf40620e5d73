/*
 * Renders one backup folder as a row for the restore list: a checkbox, a folder icon, the folder's
 * display name and a "go to web" link that shows only while the pointer is over the row. The row
 * of nodes is built once in the constructor and then reused as the ListView recycles the cell for
 * other beans. updateItem swaps bindings so the label follows the bean's display name and the
 * checkbox stays two-way bound to its active flag. Clicks on the checkbox and on the link are
 * passed, together with the bean the cell currently shows, to the restore-folder controller.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.restorefolder;

import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.BackupFolderBean;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class RestoreFolderCell extends ListCell<BackupFolderBean> {
    private final CheckBox restoreCheckBox;
    private final Label folderNameLabel;
    private final VBox root;
    /**
     * Bean the cell currently shows; the click lambdas read this field when the click happens, not
     * when they are created, so a recycled cell reports its current bean. It is also the previous
     * bean that updateItem unbinds.
     */
    private BackupFolderBean item;

    public RestoreFolderCell(RestoreFolderController restoreFolderController, LocalizationService localizationService) {
        super();
        HBox folderNameBox = new HBox();
        HBox restoreCheckBoxBox = new HBox();
        HBox folderImageBox = new HBox();

        root = new VBox();
        restoreCheckBox = new CheckBox();
        folderNameLabel = new Label();
        folderNameLabel.setPrefHeight(35);

        HBox restoreList = new HBox();
        restoreCheckBox.setSelected(false);
        // By the time the click handler runs, the toggle has already gone through the two-way
        // binding into the bean's active property, which the controller then reads as the new
        // state.
        restoreCheckBox.setOnMouseClicked(event -> restoreFolderController.onFolderCheckboxClicked(item));
        restoreCheckBox.setIndeterminate(false);
        restoreCheckBox.setId("folder-checkbox");
        restoreCheckBox.setScaleX(0.825);
        restoreCheckBox.setScaleY(0.825);

        ImageView folderImage = new ImageView();
        Image folderIcon = new Image("fxml/restoreFolder/backup-folder.png");
        folderImage.setImage(folderIcon);
        folderImage.setPreserveRatio(true);
        folderImageBox.getChildren().add(folderImage);
        folderImageBox.setPadding(new Insets(11, 0, 0, 0));

        Label goToWebLink = new Label();
        goToWebLink.setText(localizationService.getString("go_to_web"));
        goToWebLink.getStyleClass().add("goToWeb");
        goToWebLink.setPadding(new Insets(0, 0, 4, 0));

        VBox goToWebBox = new VBox();
        goToWebBox.setFillWidth(true);
        goToWebBox.setVisible(false);
        goToWebBox.setAlignment(Pos.CENTER_RIGHT);
        goToWebBox.setPadding(new Insets(0, 0, 0, 0));
        goToWebBox.getChildren().add(goToWebLink);
        goToWebBox.getStyleClass().add("goToWebBox");

        goToWebLink.setOnMouseEntered(event -> goToWebLink.setStyle("-fx-cursor: hand;"));
        goToWebLink.setOnMouseClicked(event -> restoreFolderController.onGoToWebClickedRestoreFolderController(item));

        // The link box stays in the layout while hidden, so showing it on hover does not shift the
        // other nodes in the row.
        root.setOnMouseEntered(event -> goToWebBox.setVisible(true));
        root.setOnMouseExited(event -> goToWebBox.setVisible(false));

        folderNameBox.setPrefWidth(585);
        folderNameBox.getChildren().add(folderNameLabel);
        folderNameBox.setPadding(new Insets(3, 0, 2, 8));

        restoreCheckBoxBox.getChildren().add(restoreCheckBox);
        restoreCheckBoxBox.setPadding(new Insets(10, 0, 0, 0));

        goToWebBox.setPrefWidth(250);

        restoreList.setPrefWidth(750);
        restoreList.getChildren().addAll(restoreCheckBoxBox, folderImageBox, folderNameBox, goToWebBox);
        root.setAlignment(Pos.CENTER_LEFT);

        root.getChildren().addAll(restoreList);
    }

    @Override
    protected void updateItem(final BackupFolderBean item, final boolean empty) {
        // remove old bindings
        BackupFolderBean oldItem = this.item;
        // The previous bean is saved before super.updateItem and the field update, so its binding
        // can still be removed after the new bean is stored.
        super.updateItem(item, empty);
        this.item = item;
        if (oldItem != null) {
            // The checkbox must be unbound from the old bean first; otherwise one checkbox would
            // stay two-way linked to several beans and toggling it would change folders that are
            // no longer shown.
            restoreCheckBox.selectedProperty().unbindBidirectional(oldItem.activeProperty());
        }
        if (!empty && item != null) {
            setGraphic(root);
            folderNameLabel.textProperty().unbind();
            folderNameLabel.textProperty().bind(item.displayNameProperty());
            // bindBidirectional first copies the bean's active value into the checkbox, so a
            // reused cell shows the new bean's state and not the old one's.
            restoreCheckBox.selectedProperty().bindBidirectional(item.activeProperty());
        } else {
            // Empty or null rows show nothing. Unbinding the label keeps a bean that has left this
            // cell from still driving its text.
            setGraphic(null);
            // remove old bindings
            folderNameLabel.textProperty().unbind();
        }
    }
}
