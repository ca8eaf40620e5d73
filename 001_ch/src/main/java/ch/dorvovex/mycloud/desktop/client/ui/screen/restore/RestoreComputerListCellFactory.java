/*
 * Builds a new RestoreComputerCell for each ListView request, wired to the controller last passed
 * to setRestoreController. That setter must run before the ListView creates cells, or the cells
 * receive null.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.restore;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.springframework.stereotype.Component;

@Component
public class RestoreComputerListCellFactory implements Callback<ListView<RestoreComputerBean>, ListCell<RestoreComputerBean>> {

    private RestoreController restoreController;

    @Override
    public ListCell<RestoreComputerBean> call(ListView<RestoreComputerBean> param) {
        return new RestoreComputerCell(restoreController);
    }

    public void setRestoreController(RestoreController restoreController) {
        this.restoreController = restoreController;
    }
}
