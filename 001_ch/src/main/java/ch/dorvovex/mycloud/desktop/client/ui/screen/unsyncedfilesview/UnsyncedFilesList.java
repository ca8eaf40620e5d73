/*
 * Holds the single observable list of row beans as a Spring component; the controller clears and
 * refills it, and the list view shows it directly.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.unsyncedfilesview;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.springframework.stereotype.Component;

@Component
public class UnsyncedFilesList {

    private final ObservableList<UnsyncedFilesBean> list = FXCollections.observableArrayList();

    public ObservableList<UnsyncedFilesBean> listProperty() {
        return list;
    }

}
