/*
 * Signals, with no payload, that a resume was requested. Unlike the pause request, it carries no
 * request source.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class UserResumeRequestEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = 8446797149304490852L;
}
