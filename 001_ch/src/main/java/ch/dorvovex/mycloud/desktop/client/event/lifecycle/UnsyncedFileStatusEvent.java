/*
 * Pairs a file's absolute path, kept as a plain String rather than a Path, with the FileStatus
 * reported for it. Both fields are set once in the constructor and exposed only through getters.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.os.overlay.FileStatus;

public class UnsyncedFileStatusEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -2392510177763909031L;

    private final String absolutePath;
    private final FileStatus fileStatus;

    public UnsyncedFileStatusEvent(String absolutePath, FileStatus fileStatus) {
        this.absolutePath = absolutePath;
        this.fileStatus = fileStatus;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public FileStatus getFileStatus() {
        return fileStatus;
    }
}
