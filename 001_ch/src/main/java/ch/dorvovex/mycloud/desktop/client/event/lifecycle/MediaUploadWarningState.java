package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

/**
 * Warning kinds for media uploads; INSUFFICIENT_STORAGE is the only one.
 */
public enum MediaUploadWarningState {
    INSUFFICIENT_STORAGE,
}
