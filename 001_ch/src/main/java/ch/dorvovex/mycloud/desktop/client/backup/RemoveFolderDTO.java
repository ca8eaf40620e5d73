/*
 * Identifies one folder to remove from a client's backup by the client uid and the folder path,
 * both mutable strings.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

public class RemoveFolderDTO {
    private String clientUid;
    private String path;

    public RemoveFolderDTO(String clientUid, String path) {
        this.clientUid = clientUid;
        this.path = path;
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
}
