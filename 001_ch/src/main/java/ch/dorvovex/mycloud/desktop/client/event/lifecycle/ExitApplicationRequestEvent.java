package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

/**
 * Spring event requesting application exit, with a flag telling listeners whether to force it.
 */
public class ExitApplicationRequestEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -4932759548706773554L;

    /**
     * The false initializer is always replaced by the only constructor's argument.
     */
    private boolean force = false;

    public boolean withForce() {
        return force;
    }

    public ExitApplicationRequestEvent(boolean force) {
        super();
        this.force = force;
    }
}
