/*
 * Contract for a watcher that reports one file store's local file events to a consumer, can be
 * started and stopped, and tells whether its first walk is done.
 */
package ch.dorvovex.mycloud.desktop.client.local.reader;

import ch.dorvovex.mycloud.desktop.client.event.sync.EventConsumer;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;

public interface DirectoryWatchService {
    boolean isFirstWalkDone();
    void start();
    void stop();
    FileStore getFileStore();
    void setEventConsumer(EventConsumer<LocalFileEvent> eventConsumer);
}
