package ch.dorvovex.mycloud.desktop.client.setting;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * One backup folder of this computer as kept in the settings: its display name, local path, the
 * storage root in desktop backend style (backslashes, ending in "\.") and whether its backup is
 * stopped. It is replaced, not changed, when any of these change.
 */
public class BackupDirectory {

    private String name;
    private String path;
    private String storageRoot;
    private boolean stopped;

    /**
     * No-arg constructor for deserialisation.
     */
    public BackupDirectory() {
    }

    /**
     * Sets every field at once and has no setters, so a change means a new instance. storageRoot
     * is kept as given and must already be in the backslash form ending in "\.".
     */
    public BackupDirectory(String name, String path, String storageRoot, boolean stopped) {
        this.name = name;
        this.path = path;
        this.storageRoot = storageRoot;
        this.stopped = stopped;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getStorageRoot() {
        return storageRoot;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Prints the local path and the storage root, so a log line from this shows the user's folder
     * names.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("name", name)
                .append("path", path)
                .append("storageRoot", storageRoot)
                .append("stopped", stopped)
                .toString();
    }
}
