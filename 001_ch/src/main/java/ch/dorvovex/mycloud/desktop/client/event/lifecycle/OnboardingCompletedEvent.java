/*
 * Spring event with no fields whose type alone signals that onboarding has completed.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class OnboardingCompletedEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -51376441449342141L;
}
