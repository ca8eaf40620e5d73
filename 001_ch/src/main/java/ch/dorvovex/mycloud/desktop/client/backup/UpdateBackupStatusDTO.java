package ch.dorvovex.mycloud.desktop.client.backup;

/**
 * Sets one backup folder of a client, identified by its storage path, active or inactive.
 */
public class UpdateBackupStatusDTO {
    private final String clientUid;
    private final String path;
    private final boolean active;

    /**
     * Carries its own clientUid, where PathStatusDTO holds only path and active.
     */
    public UpdateBackupStatusDTO(String clientUid, String path, boolean active) {
        this.clientUid = clientUid;
        this.path = path;
        this.active = active;
    }

    public String getClientUid() {
        return clientUid;
    }

    public String getPath() {
        return path;
    }

    public boolean isActive() {
        return active;
    }
}
