/*
 * Declares three client-registration calls, each returning its own response type: fetching backup
 * folders, registering a client from a RegisterClientDTO, and a partial takeover from a
 * PartlyTakeoverBackupDTO.
 */
package ch.dorvovex.mycloud.desktop.client.remote.writer;

import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponse;
import ch.dorvovex.mycloud.desktop.client.api.PartlyTakeoverBackupResponse;
import ch.dorvovex.mycloud.desktop.client.api.RegisterClientResponse;
import ch.dorvovex.mycloud.desktop.client.backup.PartlyTakeoverBackupDTO;
import ch.dorvovex.mycloud.desktop.client.backup.RegisterClientDTO;

public interface ClientRegistrationRestService {

    GetBackupFoldersResponse getBackupFolders();

    RegisterClientResponse registerClient(RegisterClientDTO registerClientDTO);

    PartlyTakeoverBackupResponse partlyTakeoverClient(PartlyTakeoverBackupDTO partlyTakeoverBackupDTO);

}
