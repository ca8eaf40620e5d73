/*
 * Renders a RestoreComputerBean as a row with a computer icon and the computer's name. Clicks on
 * the icon, the name or the row call RestoreController.onComputerIconClicked with the cell's
 * current item. The node tree is built once per cell in the constructor and reused as the ListView
 * recycles the cell. updateItem rebinds the label text and the styles to the new bean and resets
 * the bean the cell showed before.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.restore;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreComputerCell extends ListCell<RestoreComputerBean> {

    private static final Logger LOG = LoggerFactory.getLogger(RestoreComputerCell.class);
    private Label computerName = new Label();
    private final VBox root = new VBox();
    /**
     * Mirrors the cell's current item; the click handlers read it when they fire, so they pass
     * whichever bean is shown at that moment, or null for an empty cell.
     */
    private RestoreComputerBean item;

    public RestoreComputerCell(RestoreController restoreController) {
        root.setPrefHeight(40);
        HBox restoreList = new HBox();
        HBox computerNameClick = new HBox();
        HBox computerNameBox = new HBox();
        HBox computerImageBoxClick = new HBox();
        HBox computerImageBox = new HBox();

        computerName.getStyleClass().add("backup-list-foldername");

        computerNameClick.getChildren().add(computerName);
        computerNameClick.setPrefHeight(35);
        computerNameClick.setOnMouseEntered(event -> computerNameClick.setStyle("-fx-cursor: hand;"));
        computerNameClick.setOnMouseClicked(event -> {
            LOG.debug("on computerNameClick clicked");
            restoreController.onComputerIconClicked(item);
        });
        restoreList.setPrefWidth(750);
        restoreList.setOnMouseClicked(event -> {
            LOG.debug("on restoreList clicked");
            restoreController.onComputerIconClicked(item);
        });
        restoreList.setOnMouseEntered(event -> {
            LOG.debug("on restoreList entered");
            restoreList.setStyle("-fx-cursor: hand;");
        });
        computerNameBox.setPrefWidth(200);

        ImageView computerImage = new ImageView();
        // A path with no URL scheme is looked up on the classpath; each cell loads its own Image
        // instance.
        Image computerIcon = new Image("fxml/restore/computer.png");
        computerImage.setImage(computerIcon);
        computerImage.setPreserveRatio(true);

        computerImageBoxClick.getChildren().add(computerImage);
        computerImageBoxClick.setOnMouseEntered(event -> computerImageBoxClick.setStyle("-fx-cursor: hand;"));
        computerImageBoxClick.setOnMouseClicked(event -> {
            LOG.debug("on computerImageBoxClick clicked");
            restoreController.onComputerIconClicked(item);
        });
        computerImageBox.getChildren().add(computerImageBoxClick);
        // Insets are top, right, bottom, left, so the icon gets 5 px above, 2 px below and 8 px on
        // the left.
        computerImageBox.setPadding(new Insets(5, 0, 2, 8));

        computerNameBox.getChildren().add(computerNameClick);
        computerNameBox.setPadding(new Insets(5, 0, 0, 8));
        restoreList.getChildren().addAll(computerImageBox, computerNameBox);
        root.setAlignment(Pos.CENTER_LEFT);
        root.getChildren().addAll(restoreList);
    }

    @Override
    protected void updateItem(RestoreComputerBean item, boolean empty) {
        // Captured before this.item is overwritten, so the previous bean can still be reset.
        final RestoreComputerBean oldItem = this.item;

        super.updateItem(item, empty);
        this.item = item;
        // This runs whenever a cell is updated while it holds a bean, including a repeat update
        // with the same bean. A row that scrolls out of view therefore loses its highlight styles
        // and its restore flag.
        if (oldItem != null) {
            oldItem.setComputerNameStyleProperty("");
            oldItem.setListStyleProperty("");
            oldItem.setRestoreProperty(false);
        }

        if (!empty && item != null) {
            setGraphic(root);
            // From here on, the label text, the label style and the row style follow the new
            // bean's properties live.
            computerName.textProperty().unbind();
            computerName.textProperty().bind(item.getComputerNameProperty());
            computerName.styleProperty().unbind();
            computerName.styleProperty().bind(item.getComputerNameStyleProperty());
            LOG.info("computerNameStyleProperty: {}", item.getComputerNameStyleProperty().get());
            root.styleProperty().unbind();
            root.styleProperty().bind(item.getListStyleProperty());
        } else {
            // An empty cell shows nothing and drops its bindings, so it stops tracking the last
            // bean.
            setGraphic(null);
            computerName.textProperty().unbind();
            computerName.styleProperty().unbind();
            root.styleProperty().unbind();
        }
        // Kept at 40, the same as the root's preferred height.
        setPrefHeight(40);
    }

}
