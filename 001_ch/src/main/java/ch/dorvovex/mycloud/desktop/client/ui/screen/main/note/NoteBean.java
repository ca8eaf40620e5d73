/*
 * Holds one note's display values as JavaFX properties that views can bind to. A note's identity
 * is its UUID together with its note type. Two different instances are equal only when both have a
 * non-null UUID and a non-null type and both values match. The hash uses only the UUID, so equal
 * notes always hash alike.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main.note;

import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;

public class NoteBean{

    private final SimpleObjectProperty<NotesList.NoteType> noteTypeProperty = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<Node> iconProperty = new SimpleObjectProperty<>();
    private final StringProperty notificationTextProperty = new SimpleStringProperty();
    private final StringProperty detailsTextProperty = new SimpleStringProperty();
    private final StringProperty pathProperty = new SimpleStringProperty();
    private final StringProperty linkProperty = new SimpleStringProperty();

    /**
     * The only field outside the properties. It is fixed at construction and may be null.
     */
    private final UUID uuid;


    /**
     * Stores the canvas in a Node-typed property and the absolute path in the path property. A
     * null uuid is accepted, but such a note then equals only itself.
     */
    public NoteBean(NotesList.NoteType noteType, Canvas icon, String notificationText, String detailsText,
                    String link, String absolutePath, UUID uuid) {
        iconProperty().set(icon);
        notificationTextProperty().set(notificationText);
        detailsTextProperty().set(detailsText);
        linkProperty.set(link);
        pathProperty.set(absolutePath);
        noteTypeProperty.set(noteType);
        this.uuid = uuid;

    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NoteBean noteBean = (NoteBean) o;

        // Any null UUID or null type on either side makes two different instances unequal. Only
        // the identity check above can return true in that case.
        if(noteBean.getUUID()==null || noteTypeProperty==null || noteTypeProperty.getValue()==null
                ||  uuid ==null || noteBean.noteTypeProperty().getValue()==null) return false;

        return  uuid.equals(noteBean.getUUID())
                && noteTypeProperty.getValue().equals(noteBean.noteTypeProperty.getValue());
    }

    /**
     * Hashing the UUID alone agrees with equals. Notes with the same UUID but different types
     * share a hash bucket without being equal.
     */
    @Override
    public int hashCode() {

        return Objects.hash(uuid);
    }

    /**
     * Returns the live property. Changing the type after a note is placed in a hash-based set
     * changes its equality but not its hash.
     */
    public SimpleObjectProperty<NotesList.NoteType> noteTypeProperty(){
        return this.noteTypeProperty;
    }

    public SimpleObjectProperty<Node> iconProperty() {
        return this.iconProperty;
    }

    public StringProperty notificationTextProperty() {
        return this.notificationTextProperty;
    }

    public StringProperty pathProperty(){
        return this.pathProperty;
    }

    public StringProperty detailsTextProperty() {
        return this.detailsTextProperty;
    }

    public StringProperty linkProperty(){
        return this.linkProperty;
    }

    public UUID getUUID() {
        return uuid;
    }
}
