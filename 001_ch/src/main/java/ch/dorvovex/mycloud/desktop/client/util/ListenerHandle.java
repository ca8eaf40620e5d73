package ch.dorvovex.mycloud.desktop.client.util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Keeps a listener together with the value it belongs to, so it can be taken off while the value
 * is set from code and put back afterwards. It is not attached on construction.
 */
public class ListenerHandle<T> {

    private final ObservableValue<T> observableValue;
    private final ChangeListener<? super T> changeListener;

    public ListenerHandle(ObservableValue<T> observableValue, ChangeListener<? super T> changeListener) {
        this.observableValue = observableValue;
        this.changeListener = changeListener;
    }

    /**
     * Keep attach and detach paired. Attaching twice adds the listener twice, so it fires twice
     * per change, and one detach removes only one copy.
     */
    public void attach() {
        observableValue.addListener(changeListener);
    }

    public void detach() {
        observableValue.removeListener(changeListener);
    }
}
