package ch.dorvovex.mycloud.desktop.client.os.clipboard;

import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClipboardService {

    private final JavaFXPlatformUtil javaFXPlatformUtil;

    @Autowired
    public ClipboardService(JavaFXPlatformUtil javaFXPlatformUtil) {
        this.javaFXPlatformUtil = javaFXPlatformUtil;
    }

    /**
     * Replaces the system clipboard with the text, on the JavaFX thread; calls are applied in
     * order, so "" followed by a link leaves the link.
     */
    public void put(String text) {
        // The clipboard is only touched inside the queued task, so the change may happen after put
        // returns. The lambda holds on to the text until then.
        javaFXPlatformUtil.runLater(() -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(text);
            Clipboard.getSystemClipboard().setContent(content);
        });
    }
}
