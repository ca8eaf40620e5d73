/*
 * Holds the display state of one computer row in the restore list as JavaFX properties, together
 * with the backup DTO the row stands for. RestoreComputerCell binds its label text, label style
 * and row style to this bean's name, name-style and list-style properties. Setting those styles
 * therefore restyles a visible row at once. The cell clears both styles and the restore flag when
 * it moves off the bean.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.restore;

import ch.dorvovex.mycloud.desktop.client.backup.TakeoverBackupDTO;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class RestoreComputerBean {

    /**
     * Exposed only as a plain boolean through get and set, so nothing outside can bind to it.
     */
    private final BooleanProperty restoreProperty = new SimpleBooleanProperty();
    private final StringProperty computerNameProperty = new SimpleStringProperty();
    /**
     * The constructor starts the name, list and mouse-over styles as empty strings; the image-box
     * style is not set there and stays null until setComputerImageBoxStyleProperty runs.
     */
    private final StringProperty computerNameStyleProperty = new SimpleStringProperty();
    private final StringProperty listStyleProperty = new SimpleStringProperty();
    private final StringProperty computerImageBoxProperty = new SimpleStringProperty();
    private final StringProperty mouseoverStyleProperty = new SimpleStringProperty();
    /**
     * Not final; setTakeoverBackupDTO can swap the backup this row refers to.
     */
    private TakeoverBackupDTO takeoverBackupDTO;

    public RestoreComputerBean(boolean restore, String computerName, TakeoverBackupDTO takeoverBackupDTO) {
        this.restoreProperty.setValue(restore);
        this.computerNameProperty.set(computerName);
        this.computerNameStyleProperty.set("");
        this.listStyleProperty.set("");
        this.takeoverBackupDTO = takeoverBackupDTO;
        this.mouseoverStyleProperty.set("");
    }

    public void setRestoreProperty(boolean restore) {
        this.restoreProperty.setValue(restore);
    }

    public boolean getRestoreProperty() {
        return this.restoreProperty.get();
    }

    /**
     * Returns the live property so a cell can bind to it; later set calls show up in every bound
     * label.
     */
    public StringProperty getComputerNameProperty() {
        return this.computerNameProperty;
    }

    public StringProperty getComputerNameStyleProperty() {
        return this.computerNameStyleProperty;
    }

    public void setComputerNameStyleProperty(String style) {
        this.computerNameStyleProperty.set(style);
    }

    public StringProperty getListStyleProperty() {
        return this.listStyleProperty;
    }

    public void setListStyleProperty(String style) {
        this.listStyleProperty.set(style);
    }

    public void setComputerImageBoxStyleProperty(String style) {
        this.computerImageBoxProperty.set(style);
    }

    public StringProperty getComputerImageBoxProperty() {
        return this.computerImageBoxProperty;
    }

    public void setTakeoverBackupDTO(TakeoverBackupDTO takeoverBackupDTO) {
        this.takeoverBackupDTO = takeoverBackupDTO;
    }

    public TakeoverBackupDTO getTakeoverBackupDTO() {
        return this.takeoverBackupDTO;
    }

    public void setMouseoverStyleProperty(String style) {
        this.mouseoverStyleProperty.set(style);
    }

    /**
     * Returns the current string value, not the property, so callers cannot bind to it.
     */
    public String getMouseoverStyleProperty() {
        return this.mouseoverStyleProperty.get();
    }

}
