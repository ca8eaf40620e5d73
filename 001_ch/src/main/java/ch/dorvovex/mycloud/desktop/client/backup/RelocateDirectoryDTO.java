/*
 * Carries a request to move one backup directory of a client to a new local path: the client uid,
 * the existing path, the new local path and display name, and an active flag. Every field can be
 * changed through a setter.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

public class RelocateDirectoryDTO {
    private String clientUid;
    private String path;
    private String newLocalPath;
    private String newDisplayName;
    /**
     * A primitive boolean, so unlike the string fields it can never be null.
     */
    private boolean active;

    public RelocateDirectoryDTO(String clientUid, String path, String newLocalPath, String newDisplayName, boolean active) {
        this.clientUid = clientUid;
        this.path = path;
        this.newLocalPath = newLocalPath;
        this.newDisplayName = newDisplayName;
        this.active = active;
    }

    public String getClientUid() {
        return clientUid;
    }

    public void setClientUid(String clientUid) {
        this.clientUid = clientUid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getNewLocalPath() {
        return newLocalPath;
    }

    public void setNewLocalPath(String newLocalPath) {
        this.newLocalPath = newLocalPath;
    }

    public String getNewDisplayName() {
        return newDisplayName;
    }

    public void setNewDisplayName(String newDisplayName) {
        this.newDisplayName = newDisplayName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
