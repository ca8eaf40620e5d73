/*
 * Checks whether a chosen dialog button carries the given ButtonData.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.springframework.stereotype.Component;

@Component
public class UiUtils {
    public static boolean isButtonDataEqualsTo(Optional<ButtonType> buttonType, ButtonBar.ButtonData buttonData) {
        // An empty Optional makes get throw NoSuchElementException, so callers must pass a present
        // value.
        return buttonType.get().getButtonData().equals(buttonData);
    }
}
