/*
 * Spring component used as a ListView cell factory. Each call creates a new PhotoAlbumCell with
 * the controller and localization service held in its fields. The setters must run before the list
 * view creates cells, since cells receive whatever values the fields hold at that moment.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.photoalbum;

import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.springframework.stereotype.Component;

@Component
public class PhotoAlbumListCellFactory implements Callback<ListView<PhotoAlbumBean>, ListCell<PhotoAlbumBean>> {

    private PhotoAlbumController photoAlbumController;
	private LocalizationService localizationService;

    @Override
    public ListCell<PhotoAlbumBean> call(ListView<PhotoAlbumBean> param) {
        return new PhotoAlbumCell(photoAlbumController, localizationService);
    }

    public void setRestoreFolderController(PhotoAlbumController photoAlbumController) {
        this.photoAlbumController = photoAlbumController;
    }

	public void setLocalizationService(LocalizationService localizationService) {
		this.localizationService = localizationService;
	}

}
