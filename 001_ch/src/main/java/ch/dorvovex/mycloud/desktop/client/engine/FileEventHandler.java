/*
 * Contract for handling a remote or a local file event, each returning a boolean result.
 */
package ch.dorvovex.mycloud.desktop.client.engine;

import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;

public interface FileEventHandler {

    boolean handle(RemoteFileEvent fileEvent);

    boolean handle(LocalFileEvent fileEvent);

}
