package ch.dorvovex.mycloud.desktop.client.ui.screen.util;

import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MouseClickEvent;

import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers that carry a MouseClickEvent between screens in a data map under the key "me".
 */
public class MouseClickEventUtils {

	private static final Logger LOG = LoggerFactory.getLogger(MouseClickEventUtils.class);

	/**
	 *
	 * @param e AWT MouseEvent of the click
	 * @return a Map< String, Object > holding the click under "me", OR null when not running on macOS
	 */
	public static Map< String, Object > getDataAsMapIfRequired (MouseEvent e)
	{
		Map< String, Object > data = null;

	    // The screen count is read on every platform and is stored in the event only on macOS.
	    int screenCounter =  javafx.stage.Screen.getScreens().size();

	    if ( SystemUtils.IS_OS_MAC_OSX) {
	    	data = new HashMap<>();

			// snap a y coordinate close to 20 to exactly 20
			int y = (int)e.getY();
			// A y between 16 and 24 becomes exactly 20, so 17 and 23 both give 20, while 15 and 25
			// stay as they are.
			if ( y > 15 && y < 25 ) y = 20;

			data.put("me", new MouseClickEvent((int)e.getX(), y, screenCounter));
	    }
	    return data;
	}

	/**
	 *
	 * @param me MouseClickEvent
	 * @return a Map< String, Object > holding the click under "me", OR null when me is null or getScreens().size() <= 1
	 */
	public static Map< String, Object > getDataAsMap (MouseClickEvent me)
	{
		Map< String, Object > data = null;
	    // With one screen or none, no map is built and the caller gets null instead of an empty
	    // map.
	    if ( me != null &&  javafx.stage.Screen.getScreens().size() > 1 ) {
	    	data = new HashMap<>();
	    	data.put("me", me);
	    }
	    return data;
	}

	/**
	 *
	 * @param data Map< String, Object >
	 * @return MouseClickEvent
	 */
	public static MouseClickEvent getMouseEventFromDataMap (Map< String, Object > data)
	{
		return getMouseEventFromDataMap(data, null);
	}

	/**
	 *
	 * @param data data Map< String, Object >
	 * @param previousClickEvent fallback used when the map holds no click and more than one screen exists
	 * @return MouseClickEvent
	 */
	public static MouseClickEvent getMouseEventFromDataMap(Map<String, Object> data, MouseClickEvent previousClickEvent) {
		MouseClickEvent me = null;
		// A value under "me" of any other type, or a null value, is ignored and the fallback rules
		// below apply.
		if (data != null && !data.isEmpty() && data.containsKey("me")) {
			if (data.get("me") instanceof MouseClickEvent) {
				me = (MouseClickEvent) data.get("me");
				return me;
			}
		}

		// The previous click is returned only while more than one screen is present, otherwise the
		// result is null.
		if ( previousClickEvent != null && javafx.stage.Screen.getScreens().size() > 1 ) {
			me = previousClickEvent;
		}
		return me;
	}
}
