/*
 * The four sync event kinds: created or deleted, on the remote or the local side.
 */
package ch.dorvovex.mycloud.desktop.client.event.sync;

public enum FileEventType {
    REMOTE_CREATED,
    REMOTE_DELETED,

    LOCAL_CREATED,
    LOCAL_DELETED
}
