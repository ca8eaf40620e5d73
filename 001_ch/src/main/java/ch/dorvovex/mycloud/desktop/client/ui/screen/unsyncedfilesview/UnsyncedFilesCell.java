/*
 * Renders one unsynced file as a row of three labels (file name, reason and time) inside nested
 * boxes whose ids let a stylesheet target them. The constructor builds the layout once per cell,
 * and the list view reuses it as it recycles the cell for different beans. updateItem rebinds the
 * labels to the current bean's properties. Clicking the name hands the current bean to the
 * controller, which opens the folder that holds the file.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.unsyncedfilesview;

import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class UnsyncedFilesCell extends ListCell<UnsyncedFilesBean> {

    private final VBox root;
    private final Label path = new Label();
    private final Label reason;
    private final Label time;
    /**
     * The bean shown right now, kept so the click handler, which is created only once, acts on
     * whatever bean the cell holds when the click happens.
     */
    private UnsyncedFilesBean item;

    public UnsyncedFilesCell(UnsyncedFilesController unsyncedFilesController,
                             LocalizationService localizationService) {
        path.setId("path");
        reason = new Label();
        time = new Label();
        root = new VBox();

        HBox unsyncedFileList = new HBox();
        unsyncedFileList.setId("unsyncedFileList");

        HBox pathBox = new HBox();
        pathBox.setId("pathBox");
        HBox reasonBox = new HBox();
        reasonBox.setId("reasonBox");
        HBox timeBox = new HBox();
        timeBox.setId("timeBox");

        HBox filePathBox = new HBox();
        filePathBox.setId("filePathBox");
        filePathBox.getChildren().add(path);
        pathBox.getChildren().add(filePathBox);

        Tooltip fullPathTooltip = new Tooltip();
        // With a 200 ms delay, the tooltip showing the full path behind the bare file name appears
        // soon after the pointer rests on it.
        fullPathTooltip.setShowDelay(new Duration(200));
        path.setTooltip(fullPathTooltip);
        path.setOnMouseClicked((MouseEvent e) -> unsyncedFilesController.onPathClicked(item));

        HBox unsyncedReasonBox = new HBox();
        unsyncedReasonBox.getChildren().add(reason);
        unsyncedReasonBox.setId("unsyncedReasonBoxId");
        reasonBox.getChildren().add(unsyncedReasonBox);

        Tooltip fullReasonTooltip = new Tooltip();
        fullReasonTooltip.setShowDelay(new Duration(200));
        reason.setTooltip(fullReasonTooltip);

        HBox foundTimeBox = new HBox();
        foundTimeBox.setId("foundTimeBox");
        foundTimeBox.getChildren().add(time);
        timeBox.getChildren().add(foundTimeBox);

        unsyncedFileList.getChildren().addAll(pathBox, reasonBox, timeBox);

        root.setAlignment(Pos.CENTER_LEFT);
        root.setFillWidth(true);
        root.getChildren().addAll(unsyncedFileList);
    }

    @Override
    protected void updateItem(UnsyncedFilesBean item, boolean empty) {
        super.updateItem(item, empty);

        // Stored before the empty check, so an emptied cell holds null here.
        this.item = item;

        // Empty cells drop the graphic and the bindings, so no old text is shown and the labels
        // no longer follow the old bean.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
            path.textProperty().unbind();
            path.getTooltip().textProperty().unbind();
            reason.textProperty().unbind();
            reason.getTooltip().textProperty().unbind();
            time.textProperty().unbind();
        } else {
            // The text stays null so only the graphic shows. The bindings update the labels
            // whenever the bean's properties change.
            setText(null);
            setGraphic(root);
            // Each label is unbound from the previous bean before it is bound to the new one,
            // because recycled cells move between beans.
            path.textProperty().unbind();
            path.textProperty().bind(item.fileNameProperty());
            path.getTooltip().textProperty().unbind();
            path.getTooltip().textProperty().bind(item.fullPathProperty());
            reason.textProperty().unbind();
            reason.textProperty().bind(item.reasonProperty());
            reason.getTooltip().textProperty().unbind();
            // The reason tooltip repeats the reason text, so the full reason can still be read if
            // the label cuts it short.
            reason.getTooltip().textProperty().bind(item.reasonProperty());
            time.textProperty().unbind();
            time.textProperty().bind(item.timeProperty());
        }
    }

}
