/*
 * Declares the operations an extra data export needs: listing the backup folders known to the
 * server, reading folder metadata for a path, and turning the server's backup event stream into
 * remote file entries.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.extra;

import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponseData;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteRestQueryService;
import ch.dorvovex.mycloud.desktop.client.remote.writer.ClientRegistrationRestService;

import java.util.List;

/**
 * Implementations receive their remote services as arguments on each call, except
 * getBackupFoldersMetadata, which takes only the folder path.
 */
public interface ExtraExportHelper {
    List<GetBackupFoldersResponseData.Client.BackupFolder> getAvailableBackupList(ClientRegistrationRestService clientRegistrationRestService);
    BackupFoldersMetadataResponse getAvailableBackupListMetadata(ClientRegistrationRestService clientRegistrationRestService, String path);
    List<RemoteFileInfo> getAvailableBackupListMetadataSince(RemoteRestQueryService remoteRestQueryService, FileStoreFactory fileStoreFactory);
    BackupFoldersMetadataResponse getBackupFoldersMetadata(String folder);
}
