/*
 * Holds one shared, observable list of backup-folder rows as a Spring component, for the settings
 * screen's list view.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.springframework.stereotype.Component;

@Component
public class BackupFolderList {

    private final ObservableList<BackupFolderBean> list = FXCollections.observableArrayList();

    public ObservableList<BackupFolderBean> listProperty() {
        return list;
    }

}
