/*
 * Builds cells for the settings screen's backup-folder list view: each request creates a
 * BackupFolderCell that gets the controller and localization service set earlier through the
 * setters. Both setters must run before the list view first asks for cells; otherwise each cell
 * receives null, and building the cell fails on the first tooltip lookup.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.springframework.stereotype.Component;

@Component
public class BackupFolderListCellFactory implements Callback<ListView<BackupFolderBean>, ListCell<BackupFolderBean>> {

    private SettingsController settingsController;
    private LocalizationService localizationService;

    @Override
    public ListCell<BackupFolderBean> call(ListView<BackupFolderBean> param) {
        return new BackupFolderCell(settingsController, localizationService);
    }

    public void setSettingsController(SettingsController settingsController) {
        this.settingsController = settingsController;
    }

    public void setLocalizationService(LocalizationService localizationService) {
        this.localizationService = localizationService;
    }
}
