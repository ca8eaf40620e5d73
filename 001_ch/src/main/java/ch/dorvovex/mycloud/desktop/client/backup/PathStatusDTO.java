package ch.dorvovex.mycloud.desktop.client.backup;

/**
 * The wanted status of one backup folder, identified by its storage path, within an
 * UpdateMultipleBackupStatusDTO; written as {"path": ..., "active": ...}.
 */
public class PathStatusDTO {
    private final String path;
    private final boolean active;

    /**
     * path is the storage path, not a local one; nothing here checks it or active.
     */
    public PathStatusDTO(String path, boolean active) {
        this.path = path;
        this.active = active;
    }

    public String getPath() {
        return path;
    }

    public boolean isActive() {
        return active;
    }
}
