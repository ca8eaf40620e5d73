/*
 * Holds one shared, observable list of backup-folder rows as a Spring component, so every caller
 * that asks for the list gets the same instance and list views bound to it update as rows change.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.restorefolder;

import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.BackupFolderBean;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.springframework.stereotype.Component;

@Component
public class RestoreFolderList {
    private final ObservableList<BackupFolderBean> list = FXCollections.observableArrayList();

    public ObservableList<BackupFolderBean> listProperty() {
        return list;
    }
}
