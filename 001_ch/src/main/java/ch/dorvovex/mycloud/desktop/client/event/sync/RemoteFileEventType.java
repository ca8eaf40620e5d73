/*
 * The two remote change kinds, which RemoteFileEvent maps onto FileEventType.
 */
package ch.dorvovex.mycloud.desktop.client.event.sync;

public enum RemoteFileEventType {
    CREATED,
    DELETED
}
