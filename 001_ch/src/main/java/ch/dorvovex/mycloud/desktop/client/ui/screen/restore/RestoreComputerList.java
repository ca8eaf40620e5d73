/*
 * Spring component that holds the shared observable list of restore rows; listProperty returns the
 * live list, so any change reaches every ListView that shows it.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.restore;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.springframework.stereotype.Component;

@Component
public class RestoreComputerList {

    private final ObservableList<RestoreComputerBean> list = FXCollections.observableArrayList();

    public ObservableList<RestoreComputerBean> listProperty() {
        return list;
    }

}
