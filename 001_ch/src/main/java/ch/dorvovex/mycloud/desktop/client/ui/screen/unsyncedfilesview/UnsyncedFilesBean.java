/*
 * Holds the display text for one row of the unsynced files list as JavaFX string properties, so
 * cells can bind labels to them. The constructor fills all four properties once from plain
 * strings, and takes the file name from the last element of the given path.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.unsyncedfilesview;

import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class UnsyncedFilesBean {

    private final StringProperty fileNameProperty = new SimpleStringProperty();
    private final StringProperty fullPathProperty = new SimpleStringProperty();
    private final StringProperty reasonProperty = new SimpleStringProperty();
    private final StringProperty timeProperty = new SimpleStringProperty();

    public UnsyncedFilesBean(String path,
                             String reason,
                             String time,
                             Boolean isDir) {
        // For "/home/u/a.txt" the name becomes "a.txt". A path with no last element, such as a
        // root, gives a null name, and the toString call then throws.
        final Path fullPath = Paths.get(path);

        fullPathProperty.set(path);
        fileNameProperty.set(fullPath.getFileName().toString());
        reasonProperty.set(reason);
        timeProperty.set(time);
    }

    public StringProperty fileNameProperty() {
        return fileNameProperty;
    }

    public StringProperty reasonProperty() {
        return reasonProperty;
    }

    public StringProperty timeProperty() {
        return timeProperty;
    }

    public StringProperty fullPathProperty() {
        return fullPathProperty;
    }
}
