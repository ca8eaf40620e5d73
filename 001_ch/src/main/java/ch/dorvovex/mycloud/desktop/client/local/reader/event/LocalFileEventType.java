/*
 * Kinds of local file event, mapped by LocalFileEvent to FileEventType.
 */
package ch.dorvovex.mycloud.desktop.client.local.reader.event;

public enum LocalFileEventType {
    CREATED,
    DELETED
}
