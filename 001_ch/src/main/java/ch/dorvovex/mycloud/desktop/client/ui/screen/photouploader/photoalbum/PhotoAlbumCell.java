/*
 * Draws one album row in a ListView: a rounded 56x56 thumbnail, name and status labels, and a
 * check mark that appears on hover or selection. Because ListView reuses cells, updateItem rebinds
 * the labels and a local loaded flag to each new bean. It then paints that bean's thumbnail or an
 * empty-album placeholder. It also asks the controller to load a thumbnail when the bean has none
 * and none is loading. When the bean's loaded flag later turns true, a listener repaints the
 * rectangle. Pressing the row passes the cell itself to the controller as the selected album.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photoalbum;

import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;

public class PhotoAlbumCell extends ListCell<PhotoAlbumBean> {
	private static final double THUMBNAIL_SIZE = 56;
	private static final double THUMBNAIL_BORDER_RADIUS = 8;
	private final Label photoAlbumNameLabel;
	private final Label photoAlbumSubLabel;
	private final HBox photoAlbumList;
	private final VBox root;
	/**
	 * This is the bean from the latest updateItem call, or null for an empty row. The thumbnail
	 * listener reads it, so it always uses the bean the cell currently shows.
	 */
	private PhotoAlbumBean item;
	private final HBox checkMarkBox;
	private final VBox photoAlbumNameBox;
	private final HBox photoAlbumThumbnailBox;
	private final PhotoAlbumController photoAlbumController;
	/**
	 * This mirrors the current bean's flag through a binding. One listener can then follow
	 * whichever bean the reused cell displays.
	 */
	private final SimpleBooleanProperty isThumbNailLoadedProperty;

	private final Rectangle photoAlbumThumbnail;

	private final Image checkMark;
	private final Image checkMarkBlue;

	private final Image emptyAlbum;

  public PhotoAlbumCell(PhotoAlbumController photoAlbumController, LocalizationService localizationService) {
		this.photoAlbumController = photoAlbumController;

		photoAlbumNameBox = new VBox();
		photoAlbumThumbnailBox = new HBox();
		checkMarkBox = new HBox();

		root = new VBox();
		photoAlbumNameLabel = new Label();
		photoAlbumNameLabel.setPrefHeight(28);
		photoAlbumList = new HBox();
		isThumbNailLoadedProperty = new SimpleBooleanProperty(false);

		photoAlbumSubLabel = new Label();
		photoAlbumSubLabel.setPrefHeight(28);
		photoAlbumSubLabel.setId("album-sub-label");

		// The thumbnail is drawn as an ImagePattern fill on this rectangle, so the image takes the
		// rounded corners set by the arcs.
		photoAlbumThumbnail = new Rectangle(THUMBNAIL_SIZE, THUMBNAIL_SIZE);
		photoAlbumThumbnail.setArcWidth(THUMBNAIL_BORDER_RADIUS);
		photoAlbumThumbnail.setArcHeight(THUMBNAIL_BORDER_RADIUS);

		emptyAlbum = new Image("fxml/photouploader/images/empty-album.png");
		photoAlbumThumbnailBox.getChildren().add(photoAlbumThumbnail);
		photoAlbumThumbnailBox.setPadding(new Insets(0, 0, 0, 0));
		photoAlbumThumbnailBox.setMinWidth(THUMBNAIL_SIZE);
		photoAlbumThumbnailBox.setMaxWidth(THUMBNAIL_SIZE);
		photoAlbumThumbnailBox.setMinHeight(THUMBNAIL_SIZE);
		photoAlbumThumbnailBox.setMaxHeight(THUMBNAIL_SIZE);
		photoAlbumThumbnailBox.setId("photo-album-thumbnail-box");

		ImageView checkMarkView = new ImageView();
		checkMark = new Image("fxml/photouploader/images/check-mark-circle.png");
		checkMarkBlue = new Image("fxml/photouploader/images/check-mark-circle-blue.png");
		checkMarkView.setImage(checkMark);
		checkMarkView.setPreserveRatio(true);
		checkMarkView.setFitWidth(28);
		checkMarkBox.getChildren().add(checkMarkView);
		checkMarkBox.setPadding(new Insets(14, 0, 0, 0));
		checkMarkBox.setId("photo-album-check-mark-box");
		// While hidden and unmanaged, the check mark takes no layout space and the name box keeps
		// its full width.
		checkMarkBox.setVisible(false);
		checkMarkBox.setManaged(false);


		photoAlbumNameBox.getChildren().addAll(photoAlbumNameLabel, photoAlbumSubLabel);
		photoAlbumNameBox.setPadding(new Insets(0, 10, 0, 24));
		// The name box is 408 wide without the check mark and 380 with it. The 28 difference
		// matches the check mark's fit width of 28.
		photoAlbumNameBox.setMinWidth(408);
		photoAlbumNameBox.setMaxWidth(408);


		setStyle("-fx-background-color: #ffffff");
		photoAlbumList.getChildren().addAll(photoAlbumThumbnailBox, photoAlbumNameBox, checkMarkBox);

		root.setAlignment(Pos.CENTER_LEFT);
		root.setPadding(new Insets(13, 10, 13, 30));
		root.getChildren().addAll(photoAlbumList);
		// This passes the cell, not the bean, so the controller receives the row itself.
		root.setOnMousePressed(event -> photoAlbumController.setSelectedAlbum(this));

		selectedProperty().addListener((observable, oldValue, newValue) -> {
			if(oldValue != newValue ) {
				// When the row is selected, the check mark turns blue and stays visible. When it
				// is deselected, the grey mark is hidden and the name box widens back to 408.
				if (newValue) {
					checkMarkBox.setVisible(true);
					checkMarkBox.setManaged(true);
					checkMarkView.setImage(checkMarkBlue);
					photoAlbumNameBox.setMinWidth(380);
					photoAlbumNameBox.setMaxWidth(380);
				} else {

					checkMarkBox.setVisible(false);
					checkMarkBox.setManaged(false);
					checkMarkView.setImage(checkMark);
					photoAlbumNameBox.setMinWidth(408);
					photoAlbumNameBox.setMaxWidth(408);
				}
			}

		});

		setOnMouseEntered(event -> {

			// Blank rows below the last album get no hover highlight or check mark.
			if (isEmpty() ) {
				return;
			}

			setStyle("-fx-background-color: #eef3f6");
			checkMarkBox.setVisible(true);
			checkMarkBox.setManaged(true);
			photoAlbumNameBox.setMinWidth(380);
			photoAlbumNameBox.setMaxWidth(380);
		});

		setOnMouseExited(event -> {

			setStyle("-fx-background-color: #ffffff");

			// The background always resets, but a selected row keeps its check mark and its
			// narrower name box.
			if(!this.selectedProperty().getValue()) {
				checkMarkBox.setVisible(false);
				checkMarkBox.setManaged(false);
				photoAlbumNameBox.setMinWidth(408);
				photoAlbumNameBox.setMaxWidth(408);
			}
		});

		// Show the thumbnail as soon as the bound item reports it as loaded
		isThumbNailLoadedProperty.addListener((observable, oldValue, newValue) -> {
			// Only a change to true repaints. A change to false leaves the current fill in place.
			if(newValue) {
				photoAlbumThumbnail.setFill(
						new ImagePattern(item.getAlbumThumbNail())
				);
			}
		});



    }

	@Override
	protected void updateItem(PhotoAlbumBean item, boolean empty) {
		super.updateItem(item, empty);

    	// The item is stored before rebinding, because rebinding the loaded flag can fire the
    	// listener, which must read the new bean.
    	this.item = item;

    	// Unbinding stops a reused empty cell from following the bean it showed before.
    	if (empty || item == null) {
			setGraphic(null);
			photoAlbumNameLabel.textProperty().unbind();
			photoAlbumSubLabel.textProperty().unbind();
			isThumbNailLoadedProperty.unbind();
    	} else {
    		setGraphic(root);

			photoAlbumNameLabel.textProperty().unbind();
			isThumbNailLoadedProperty.unbind();
            photoAlbumNameLabel.textProperty().bind(item.displayNameProperty());
			photoAlbumSubLabel.textProperty().bind(item.albumStatusProperty());
			isThumbNailLoadedProperty.bind(item.isThumbNailLoadedProperty());


			// The fill is set explicitly because rebinding fires no change when both beans share a
			// flag value. For example, a false-to-false switch would otherwise keep the previous
			// bean's image.
			if(item.isThumbNailLoadedProperty().getValue()) {
				photoAlbumThumbnail.setFill(
					 	new ImagePattern(item.getAlbumThumbNail())
				);
			} else {
				photoAlbumThumbnail.setFill(
						new ImagePattern(emptyAlbum)
				);
			}


    	    // This cell does not set the loading flag itself, so it relies on the controller to
    	    // mark the bean while a load runs.
    	    if(item.getAlbumThumbNail() == null && !item.getThumbNailLoading()) {
				photoAlbumController.loadAlbumThumbNail(item);
			}

		}
	}

}
