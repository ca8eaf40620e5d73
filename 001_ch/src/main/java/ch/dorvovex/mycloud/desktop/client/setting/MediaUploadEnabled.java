package ch.dorvovex.mycloud.desktop.client.setting;

/**
 * Whether the edition allows media upload, as last learnt from the identity server; false until
 * then.
 */
public class MediaUploadEnabled {
    /**
     * A new instance starts at false, the Java default for boolean.
     */
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
