/*
 * Creates list cells for the unsynced files view and gives each new cell the controller and
 * localization service that were set through the setters.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.unsyncedfilesview;

import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.springframework.stereotype.Component;

@Component
public class UnsyncedFilesListCellFactory implements Callback<ListView<UnsyncedFilesBean>, ListCell<UnsyncedFilesBean>> {

    private UnsyncedFilesController unsyncedFilesController;
    private LocalizationService localizationService;

    /**
     * The list view calls this whenever it needs a cell. The setters must run first, or cells
     * receive null and a click on a name would call a null controller.
     */
    @Override
    public ListCell<UnsyncedFilesBean> call(ListView<UnsyncedFilesBean> unsyncedFilesBeanListView) {
        return new UnsyncedFilesCell(unsyncedFilesController, localizationService);
    }

    public void setUnsyncedFilesController(UnsyncedFilesController unsyncedFilesController) {
        this.unsyncedFilesController = unsyncedFilesController;
    }

    public void setLocalizationService(LocalizationService localizationService) {
        this.localizationService = localizationService;
    }

}
