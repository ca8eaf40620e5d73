/*
 * Creates a new ExportIncompleteFileCell each time the ListView asks for one, passing the
 * controller and localization service last given through the two setters. The controller's init
 * sets both before installing this factory; a cell made before that would receive null for them.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.exportincomplete;

import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.springframework.stereotype.Component;

@Component
public class ExportIncompleteFilesListCellFactory implements Callback<ListView<ExportIncompleteFileBean>, ListCell<ExportIncompleteFileBean>> {

	  private ExportIncompleteFilesController exportIncompleteFilesController;
	  private LocalizationService localizationService;

	  @Override
	  public ListCell<ExportIncompleteFileBean> call(ListView<ExportIncompleteFileBean> unsyncedFilesBeanListView) {
		return new ExportIncompleteFileCell(exportIncompleteFilesController, localizationService);
	  }

	  public void seExportIncompleteFilesController(ExportIncompleteFilesController exportIncompleteFilesController) {
	    this.exportIncompleteFilesController = exportIncompleteFilesController;
	  }

	  public void setLocalizationService(LocalizationService localizationService) {
	    this.localizationService = localizationService;
	  }
}
