/*
 * Builds the cells of a restore-folder list view: each time the list view asks for a cell, call
 * creates a new RestoreFolderCell and hands it the controller and localization service that were
 * injected earlier through the setters. The setters must therefore run before the list view first
 * asks for cells; otherwise each cell is given null references.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.restorefolder;

import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.BackupFolderBean;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.springframework.stereotype.Component;

@Component
public class RestoreFolderListCellFactory implements Callback<ListView<BackupFolderBean>, ListCell<BackupFolderBean>> {

    private RestoreFolderController restoreFolderController;
    private LocalizationService localizationService;

    @Override
    public ListCell<BackupFolderBean> call(ListView<BackupFolderBean> param) {
        // A new cell is returned on every call, but all cells share the same controller and
        // localization service instances held in the fields.
        return new RestoreFolderCell(restoreFolderController, localizationService);
    }

    public void setRestoreFolderController(RestoreFolderController restoreFolderController) {
        this.restoreFolderController = restoreFolderController;
    }

    public void setLocalizationService(LocalizationService localizationService) {
        this.localizationService = localizationService;
    }
}
