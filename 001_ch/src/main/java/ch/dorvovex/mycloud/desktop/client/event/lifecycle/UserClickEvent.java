/*
 * Records a user click as two free-form strings: the view where it happened and further details
 * about it. Both are stored as given and returned unchanged.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class UserClickEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -6673949513583733981L;

    private final String view;
    private final String details;

    public UserClickEvent(String view, String details) {
        this.view = view;
        this.details = details;
    }

    public String getView() {
        return view;
    }

    public String getDetails() {
        return details;
    }
}
