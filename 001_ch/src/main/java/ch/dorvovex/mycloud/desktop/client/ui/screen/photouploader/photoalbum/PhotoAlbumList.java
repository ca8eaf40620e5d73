/*
 * Spring component holding one shared observable list of album beans; listProperty returns that
 * same list every time, so any view showing it sees its changes.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photoalbum;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.springframework.stereotype.Component;

@Component
public class PhotoAlbumList {
  private final ObservableList<PhotoAlbumBean> list = FXCollections.observableArrayList();

  public PhotoAlbumList() {
  }

  public ObservableList<PhotoAlbumBean> listProperty() {
    return list;
  }
}
