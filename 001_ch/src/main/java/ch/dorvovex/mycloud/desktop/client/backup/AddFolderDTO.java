/*
 * Carries the data for adding one folder to a client's backup: the client uid, a display name, a
 * path and the folder's local path on the client, each held as a mutable string with a getter and
 * setter.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

public class AddFolderDTO {
    private String clientUid;
    private String displayName;
    private String localClientPath;
    private String path;

    /**
     * The constructor takes path before localClientPath, the reverse of the field order, so
     * callers must pass their arguments in this parameter order.
     */
    public AddFolderDTO(String clientUid, String displayName, String path, String localClientPath) {
        this.clientUid = clientUid;
        this.displayName = displayName;
        this.path = path;
        this.localClientPath = localClientPath;
    }

    public String getClientUid() {
        return clientUid;
    }

    public void setClientUid(String clientUid) {
        this.clientUid = clientUid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLocalClientPath() {
        return localClientPath;
    }

    public void setLocalClientPath(String localClientPath) {
        this.localClientPath = localClientPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
