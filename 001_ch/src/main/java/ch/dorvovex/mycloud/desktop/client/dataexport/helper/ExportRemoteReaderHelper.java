/*
 * Declares the remote reads used by the export: the remote file list, the backup folders and each
 * folder's metadata, the photo timeline, and one file's download. The folder metadata call is
 * keyed by a folder id string, and the download takes a RemoteFileInfo, the same type the file
 * list returns.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.helper;

import ch.dorvovex.mycloud.desktop.client.dataexport.api.BackupFolderListsResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.BackupFolderMetadataListResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.PhotoTimelineResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileDownloadResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;

import java.util.List;

public interface ExportRemoteReaderHelper {

    List<RemoteFileInfo> getRemoteFileInfoList();

    BackupFolderListsResponse getBackupFoldersList();

    BackupFolderMetadataListResponse getFolderMetadataList(String folderId);

    RemoteFileDownloadResponse getRemoteFile(RemoteFileInfo remoteFileInfo);

    PhotoTimelineResponse getPhotoTimelineList();
}
