/*
 * Spring event raising a media upload warning. spaceFull() is the only factory, so every instance
 * carries INSUFFICIENT_STORAGE.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class MediaUploadWarningEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = -3729197975100680499L;

    private final MediaUploadWarningState state;

    private MediaUploadWarningEvent(MediaUploadWarningState state) {
        this.state = state;
    }

    public static MediaUploadWarningEvent spaceFull() {
        return new MediaUploadWarningEvent(MediaUploadWarningState.INSUFFICIENT_STORAGE);
    }

    public MediaUploadWarningState getState() {
        return state;
    }
}
