/*
 * Holds, in one Spring component, the backup-folder response data and the takeover DTO for a
 * restore. It resolves the client whose uid equals the DTO's takeover uid, and resolves backup
 * folders of that client by path. Both setters must be called before either lookup, because the
 * lookups read the two fields directly.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.restorefolder;

import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponseData;
import ch.dorvovex.mycloud.desktop.client.backup.PartlyTakeoverBackupDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RestoreFolderService {
    private static final Logger LOG = LoggerFactory.getLogger(RestoreFolderService.class);

    private GetBackupFoldersResponseData data;

    private PartlyTakeoverBackupDTO partlyTakeoverBackupDTO;

    public GetBackupFoldersResponseData getData() {
        return data;
    }

    public void setData(GetBackupFoldersResponseData data) {
        this.data = data;
    }

    public PartlyTakeoverBackupDTO getPartlyTakeoverBackupDTO() {
        return partlyTakeoverBackupDTO;
    }

    public void setPartlyTakeoverBackupDTO(PartlyTakeoverBackupDTO partlyTakeoverBackupDTO) {
        this.partlyTakeoverBackupDTO = partlyTakeoverBackupDTO;
    }

    /**
     * Returns the first client in data.clients whose uid equals the takeover uid; if none matches,
     * the miss is logged and null is returned, so callers must handle null.
     */
    public GetBackupFoldersResponseData.Client getClient() {
        for(GetBackupFoldersResponseData.Client client : data.clients) {
            if (client.uid.equals(partlyTakeoverBackupDTO.getTakeoverUid())) {
                return client;
            }
        }
        LOG.error("client not found");
        return null;
    }

    /**
     * Resolves the client through getClient on every call, then returns the first of its
     * backupFolders whose path equals the argument exactly (case-sensitive String.equals); if none
     * matches, the miss is logged and null is returned.
     */
    public GetBackupFoldersResponseData.Client.BackupFolder getBackupFolderFromPath(String path) {
        GetBackupFoldersResponseData.Client client = getClient();
        for(GetBackupFoldersResponseData.Client.BackupFolder backupFolder : client.backupFolders) {
            if(backupFolder.path.equals(path)) {
                return backupFolder;
            }
        }
        LOG.error("path not found");
        return null;
    }
}
