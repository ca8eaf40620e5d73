/*
 * Spring event carrying the data map of a successful external login. The map is stored by
 * reference, and the constructor does not reject null.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

import java.util.Map;

public class ExternaLoginSuccesfulEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -2500720275757427877L;

    private Map<String, Object> data;

	public Map<String, Object> getData() {
        return data;
	}

    public ExternaLoginSuccesfulEvent(Map<String, Object> data) {
        super();
        this.data = data;
    }
}
