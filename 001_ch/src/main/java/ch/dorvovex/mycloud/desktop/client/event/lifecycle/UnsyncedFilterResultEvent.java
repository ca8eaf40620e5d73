package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;

/**
 * Pairs an absolute path, kept as a String, with the filter result that explains why that file
 * or folder stayed unsynced.
 */
public class UnsyncedFilterResultEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = 4399183121561594772L;

    private final String absolutePath;
    private final FileFilterResult fileFilterResult;
    private final boolean isDir;

    public UnsyncedFilterResultEvent(String absolutePath, FileFilterResult fileFilterResult, boolean isDir) {
        this.absolutePath = absolutePath;
        this.fileFilterResult = fileFilterResult;
        this.isDir = isDir;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public FileFilterResult getFileFilterResult() {
        return fileFilterResult;
    }

    public boolean isDir() {
        return isDir;
    }
}
