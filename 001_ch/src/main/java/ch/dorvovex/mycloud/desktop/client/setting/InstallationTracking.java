/*
 * Mutable record of an installation's uid, whether onboarding finished, and a set of strings
 * marking tracking API calls already made. init in FileBasedSettingsProvider fills the uid with a
 * random UUID whenever it must create one.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import java.util.HashSet;
import java.util.Set;

public class InstallationTracking {
    private String uid;

    private boolean onboardingCompleted;

    /**
     * Starts as an empty HashSet, but the setter accepts any set, null included.
     */
    private Set<String> trackingApiWasAlreadyCalled = new HashSet<>();

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setTrackingApiWasAlreadyCalled(Set<String> trackingApiWasAlreadyCalled) {
        this.trackingApiWasAlreadyCalled = trackingApiWasAlreadyCalled;
    }

    public Set<String> getTrackingApiWasAlreadyCalled() {
        return trackingApiWasAlreadyCalled;
    }

    public boolean isOnboardingCompleted() {
        return onboardingCompleted;
    }

    public void setOnboardingCompleted(boolean onboardingCompleted) {
        this.onboardingCompleted = onboardingCompleted;
    }
}
