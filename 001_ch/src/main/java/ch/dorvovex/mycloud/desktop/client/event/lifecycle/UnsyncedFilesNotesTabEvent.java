/*
 * Carries a single boolean telling listeners whether unsynced files are available. The flag is
 * fixed when the event is created and read back through isUnsyncedFilesAvailable.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class UnsyncedFilesNotesTabEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = 3232118357208809678L;

    private final boolean unsyncedFilesAvailable;

    public UnsyncedFilesNotesTabEvent(boolean unsyncedFilesAvailable) {
        this.unsyncedFilesAvailable = unsyncedFilesAvailable;
    }

    public boolean isUnsyncedFilesAvailable() {
        return unsyncedFilesAvailable;
    }
}
