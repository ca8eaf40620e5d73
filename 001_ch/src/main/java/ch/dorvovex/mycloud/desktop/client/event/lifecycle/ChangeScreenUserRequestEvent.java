/*
 * Spring event asking the UI to switch to the given screen, with an optional map of values passed
 * along.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;

import java.util.Collections;
import java.util.Map;

public class ChangeScreenUserRequestEvent extends AbstractApplicationEvent {

	private static final long serialVersionUID = 1653237221673126722L;


	private final Screen<? extends ScreenController> screen;
	private final Map<String, Object> data;

	/**
	 * Without data the map is Collections.emptyMap(), so getData is not null here, but the map
	 * cannot be modified.
	 */
	public ChangeScreenUserRequestEvent(Screen<? extends ScreenController> screen) {
		this(screen, Collections.emptyMap());
	}

    public ChangeScreenUserRequestEvent(Screen<? extends ScreenController> screen, Map<String, Object> data) {
        this.screen = screen;
        // The map is kept by reference, so the caller's later changes are visible to listeners.
        this.data = data;
    }

    public Screen<? extends ScreenController> getScreen() {
        return screen;
	}

	public Map<String, Object> getData() {
		return data;
	}
}
