/*
 * Holds one photo album's data for the album list: the name, status, identifier, eTag and a
 * thumbnail-loaded flag as JavaFX observable properties, plus the thumbnail image and a loading
 * flag as plain fields. PhotoAlbumCell binds its labels to the name and status properties, and it
 * watches the loaded flag. When that flag turns true, the cell reads getAlbumThumbNail at that
 * moment, so setAlbumThumbNail must be called before setIsThumbNailLoadedProperty(true).
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photoalbum;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;

public class PhotoAlbumBean {


  private final StringProperty displayNameProperty = new SimpleStringProperty();
  private final StringProperty albumStatusProperty = new SimpleStringProperty();
  private final StringProperty albumIdentifierProperty = new SimpleStringProperty();
  private final StringProperty eTagProperty = new SimpleStringProperty();

  /**
   * Cells mirror this flag through a binding, so setting it to true repaints every cell currently
   * showing this bean.
   */
  private final BooleanProperty isThumbNailLoadedProperty = new SimpleBooleanProperty();

  /**
   * This field is not observable, so setting it alone does not redraw a cell that is already
   * showing the bean.
   */
  private Image folderThumbNail;

  /**
   * PhotoAlbumCell.updateItem asks for a thumbnail load only while the image is null and this is
   * false. With the default of false, the first cell that shows the bean starts a load.
   */
  private Boolean thumbNailLoading = false;

  /**
   * The identifier and eTag stay null here, and the loaded flag keeps SimpleBooleanProperty's
   * default of false.
   */
  public PhotoAlbumBean(String albumDisplayName, String statusTextProperty,
                        String statusStyleProperty, String thumbnailSource, boolean isFile) {
    this.displayNameProperty.set(albumDisplayName);
    this.albumStatusProperty.set(statusTextProperty);
  }

  public PhotoAlbumBean(String albumDisplayName, String albumStatusProperty, String albumIdentifierProperty,
                        String eTagProperty) {
    this.displayNameProperty.set(albumDisplayName);
    this.albumStatusProperty.set(albumStatusProperty);
    this.albumIdentifierProperty.set(albumIdentifierProperty);
    this.eTagProperty.set(eTagProperty);
    this.isThumbNailLoadedProperty.set(false);
  }

  /**
   * The status and identifier stay null, so a cell bound to this bean shows no status text.
   */
  public PhotoAlbumBean(String albumDisplayName, String eTagProperty) {
    this.displayNameProperty.set(albumDisplayName);
    this.eTagProperty.set(eTagProperty);
    this.isThumbNailLoadedProperty.set(false);
  }

  public StringProperty displayNameProperty() {
    return displayNameProperty;
  }

  public StringProperty albumStatusProperty() {
    return albumStatusProperty;
  }

  public StringProperty albumIdentifierProperty() {
    return albumIdentifierProperty;
  }

  public StringProperty eTagProperty() { return eTagProperty; }

  public Image getAlbumThumbNail() {
    return folderThumbNail;
  }

  public void setAlbumThumbNail(Image folderThumbNail) {
    this.folderThumbNail = folderThumbNail;
  }

  public Boolean getThumbNailLoading() {
    return thumbNailLoading;
  }

  public void setThumbNailLoading(Boolean thumbNailLoading) {
    this.thumbNailLoading = thumbNailLoading;
  }

  public BooleanProperty isThumbNailLoadedProperty() {
    return isThumbNailLoadedProperty;
  }

  /**
   * Use this only after the image has been set, because a true value makes bound cells build an
   * ImagePattern from getAlbumThumbNail.
   */
  public void setIsThumbNailLoadedProperty(boolean isThumbnailLoadedProperty) {
    this.isThumbNailLoadedProperty.set(isThumbnailLoadedProperty);
  }

}
