/*
 * Spring event asking to show a part of the application, named by the area key in its data map.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

import java.util.Map;

public class ShowApplicationAreaEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -2500720275727427877L;

    private Map<String, Object> data;

	public Map<String, Object> getData() {
        return data;
	}

    public ShowApplicationAreaEvent(Map<String, Object> data) {
        super();
        this.data = data;
    }

	/**
	 * Returns null when data is null or has no area key. A value under area that is not a String
	 * makes the cast throw ClassCastException.
	 */
	public String getArea() {
		if (this.data != null && this.data.containsKey("area")) {
			return (String) this.data.get("area");
		}
		return null;
	}
}
