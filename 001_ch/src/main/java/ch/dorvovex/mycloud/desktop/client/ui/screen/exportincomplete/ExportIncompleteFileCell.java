/*
 * Renders one ExportIncompleteFileBean as a list row. The constructor builds a fixed node tree
 * once per cell, with the file name and link on the left and the reason on the right. updateItem
 * rebinds the labels each time the ListView reuses the cell for another bean. A click on the link
 * passes the cell's current bean to the controller's showInBrowser.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.exportincomplete;

import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ExportIncompleteFileCell extends ListCell<ExportIncompleteFileBean> {

	private final VBox root;

	private final Label path = new Label();
	private final Label reason;
	private final Hyperlink showOnLine;
	/**
	 * Updated on every updateItem so the click handler, created once in the constructor, acts on
	 * the bean now shown; on an empty cell it is null, which showInBrowser ignores.
	 */
	private ExportIncompleteFileBean item;

	public ExportIncompleteFileCell(final ExportIncompleteFilesController exportIncompleteFilesController,
			LocalizationService localizationService) {

		path.setId("path");

		reason = new Label();

		showOnLine = new Hyperlink();

		root = new VBox();

		final HBox failedFileList = new HBox();
		failedFileList.setId("failedFileList");

		HBox pathBox = new HBox();
		pathBox.setId("pathBox");

		HBox reasonBox = new HBox();
		reasonBox.setId("reasonBox");

		HBox showBox = new HBox();
		showBox.setId("showBox");

		HBox filePathBox = new HBox();
		filePathBox.setId("filePathBox");
		filePathBox.getChildren().add(path);
		pathBox.getChildren().add(filePathBox);

		HBox unsyncedReasonBox = new HBox();
		unsyncedReasonBox.getChildren().add(reason);
		unsyncedReasonBox.setId("failedReasonBoxId");
		reasonBox.getChildren().add(unsyncedReasonBox);

		HBox showOnlineBox = new HBox();
		showOnlineBox.setId("showOnlineBox");
		showOnlineBox.getChildren().add(showOnLine);
		showBox.getChildren().add(showOnlineBox);

		showOnLine.setOnMouseClicked(e -> exportIncompleteFilesController.showInBrowser(item));

		VBox tempVbox = new VBox();
		tempVbox.setId("tempVBox");
		tempVbox.getChildren().addAll(pathBox, showBox);
		tempVbox.setFillWidth(true);

		VBox tempVbox2 = new VBox();
		tempVbox2.setId("tempVBox2");
		tempVbox2.getChildren().add(reasonBox);
		tempVbox2.setFillWidth(true);

		failedFileList.getChildren().addAll(tempVbox, tempVbox2);
		// The left column takes all spare width, while the reason column keeps its preferred
		// width.
		HBox.setHgrow(tempVbox, Priority.ALWAYS);
		HBox.setHgrow(tempVbox2, Priority.NEVER);

		root.setAlignment(Pos.CENTER_LEFT);
		root.setFillWidth(true);
		root.getChildren().addAll(failedFileList);
	}

	@Override
	protected void updateItem(ExportIncompleteFileBean item, boolean empty) {
		super.updateItem(item, empty);
		this.item = item;

		if (!empty && item != null) {
			setText(null);
			setGraphic(root);
			// Cells are reused for other beans, so each label is unbound from the previous bean
			// before binding to the new one.
			path.textProperty().unbind();
			path.textProperty().bind(item.fileNameProperty());
			reason.textProperty().unbind();
			reason.textProperty().bind(item.reasonProperty());
			showOnLine.textProperty().unbind();
			// The link shows the bean's time property, which the controller fills with the
			// show-on-web text.
			showOnLine.textProperty().bind(item.timeProperty());
		} else {
			setText(null);
			setGraphic(null);
			// Unbinding leaves the last text in the labels, but the graphic is removed so none of
			// it shows.
			path.textProperty().unbind();
			reason.textProperty().unbind();
			showOnLine.textProperty().unbind();
		}
	}

}
