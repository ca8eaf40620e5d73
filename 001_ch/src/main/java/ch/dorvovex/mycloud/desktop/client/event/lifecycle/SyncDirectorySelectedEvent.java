/*
 * Carries the directory chosen as the sync directory to listeners of application events. The path
 * is set once at construction and only read back.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

import java.nio.file.Path;

public class SyncDirectorySelectedEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = 3481554564246482282L;
    private final Path syncDirectory;

    public SyncDirectorySelectedEvent(Path syncDirectory) {
        this.syncDirectory = syncDirectory;
    }

    public Path getSyncDirectory() {
        return syncDirectory;
    }
}
