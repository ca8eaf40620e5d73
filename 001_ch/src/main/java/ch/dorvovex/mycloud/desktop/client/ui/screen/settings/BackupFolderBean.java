/*
 * Represents one backup folder as a row model, with JavaFX properties for the active flag, path,
 * display name, size, status text and status style. List cells bind their controls to these
 * properties, so a change to the bean shows in the row at once, and ticking the checkbox writes
 * back into activeProperty.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BackupFolderBean {

    /**
     * The property objects are final and created once, so bindings made against them stay valid
     * for the bean's whole lifetime; only their values change.
     */
    private final BooleanProperty activeProperty = new SimpleBooleanProperty();
    private final StringProperty pathProperty = new SimpleStringProperty();
    private final StringProperty displayNameProperty = new SimpleStringProperty();
    private final StringProperty sizeProperty = new SimpleStringProperty();
    private final StringProperty statusTextProperty = new SimpleStringProperty();
    private final StringProperty statusTextStyleProperty = new SimpleStringProperty();

    /**
     * Fills all six properties, for rows that show size and status as well.
     */
    public BackupFolderBean(boolean active, String path, String backupDisplayName, String size, String statusText,
            String statusTextStyle) {
        this.activeProperty.set(active);
        this.pathProperty.set(path);
        this.displayNameProperty.set(backupDisplayName);
        this.sizeProperty.set(size);
        this.statusTextProperty.set(statusText);
        this.statusTextStyleProperty.set(statusTextStyle);
    }

    /**
     * Sets only active, path and display name; size, status text and status style stay at the
     * property default of null, so labels bound to them show no text.
     */
    public BackupFolderBean(boolean active, String path, String backupDisplayName) {
        this.activeProperty.set(active);
        this.pathProperty.set(path);
        this.displayNameProperty.set(backupDisplayName);
    }

    public BooleanProperty activeProperty() {
        return activeProperty;
    }

    public StringProperty pathProperty() {
        return pathProperty;
    }

    public StringProperty displayNameProperty() {
        return displayNameProperty;
    }

    public StringProperty sizeProperty() {
        return sizeProperty;
    }

    public StringProperty statusTextProperty() {
        return statusTextProperty;
    }

    public StringProperty statusTextStyleProperty() {
        return statusTextStyleProperty;
    }
}
