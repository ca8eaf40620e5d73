/*
 * Mutable data holder for a user's backup folder setup: a user id, a list of client machines and a
 * last-update timestamp, where each client in turn lists its backup folders. Fields are public and
 * the lists start empty rather than null, so code that builds or fills an instance can add to them
 * directly. Each level's toString renders JSON-style text through ToStringBuilder, and nested
 * objects appear through their own toString.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class GetBackupFoldersResponseData {
    public String userid;
    public List<Client> clients = new ArrayList<Client>();
    public Long lastUpdated;

    @Override
    public String toString() {
        // The extra empty-valued entry named after the class puts the type name into the output as
        // its first field, a pattern repeated at each nesting level.
        return new ToStringBuilder("GetBackupFoldersResponseData", ToStringStyle.JSON_STYLE)
                .append("GetBackupFoldersResponseData", "")
                .append("userid", userid)
                .append("clients", clients)
                .append("lastUpdated", lastUpdated)
                .toString();
    }

    public static class Client {
        public String uid;
        public String computerName;
        public String serialNumber;
        public Long lastUpdated;
        public List<BackupFolder> backupFolders = new ArrayList<BackupFolder>();

        @Override
        public String toString() {
            return new ToStringBuilder("Client", ToStringStyle.JSON_STYLE)
                    .append("Client", "")
                    .append("uid", uid)
                    .append("computerName", computerName)
                    .append("serialNumber", serialNumber)
                    .append("lastUpdated", lastUpdated)
                    .append("backupFolders", backupFolders)
                    .toString();
        }

        public static class BackupFolder {
            public String displayName;
            public String path;
            public String localClientPath;
            public boolean active;

            @Override
            public String toString() {
                return new ToStringBuilder("BackupFolder", ToStringStyle.JSON_STYLE)
                        .append("BackupFolder", "")
                        .append("displayName", displayName)
                        .append("path", path)
                        .append("localClientPath", localClientPath)
                        .append("active", active)
                        .toString();
            }
        }
    }
}
