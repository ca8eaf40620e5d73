/*
 * Holds the response for one folder's metadata and turns its file list into RemoteFileInfo
 * entries. getRemoteFileInfoList copies the path, the folder path and name, the size and the
 * modification time into each entry, adds a path relative to the fourth slash, marks the entry as
 * BACKUP, and takes the computer name from a fixed offset of the path.
 * RemoteFileInfoQueue.loadNewItems queues these entries for export.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

import ch.dorvovex.mycloud.desktop.client.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupFolderMetadataListResponse {
    private static final Logger LOG = LoggerFactory.getLogger(BackupFolderMetadataListResponse.class);
    public Status status;
    public String message;
    public FolderMetadataListData data;

    public enum Status {
        OK,
        AUTHORIZATION_FAILED,
        UNKNOWN_PROBLEM
    }

    public BackupFolderMetadataListResponse() {
        this.status = null;
        this.data = null;
        this.message = null;
    }

    public BackupFolderMetadataListResponse(Status status, FolderMetadataListData data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    /**
     * With data null, getRemoteFileInfoList returns an empty list for this response.
     */
    public static BackupFolderMetadataListResponse unknownProblem(String message) {
        return new BackupFolderMetadataListResponse(Status.UNKNOWN_PROBLEM, null, message);
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("GetBackupFoldersResponse", ToStringStyle.JSON_STYLE)
                .append("BackupFoldersListResponse", "")
                .append("status", status)
                .append("message", message)
                .append("data", data)
                .toString();
    }

    public FolderMetadataListData getData() {
        return data;
    }

    public void setData(FolderMetadataListData data) {
        this.data = data;
    }

    public List<RemoteFileInfo> getRemoteFileInfoList() {

        List<RemoteFileInfo> list = new ArrayList<>();

        // A missing data section or a null or empty file list gives a new empty list, never null.
        if (data == null || (data != null && (data.getFiles() == null || data.getFiles().isEmpty()))) {
            return list;
        }

        for (File item : data.getFiles()) {
            RemoteFileInfo rfi = new RemoteFileInfo();
            rfi.setRemoteCompleteFilePath(item.getPath());
            // Folder path and folder name come from the enclosing data section, so they are the
            // same for every entry in the list.
            rfi.setRemoteFolderPath(data.getPath());
            rfi.setBackupFolderName(data.getName());
            // An entry without Length keeps the default size.
            if (item.getLength() != null) {
                rfi.setSize(item.getLength());
            }
            rfi.setModificationTime(item.getModificationTime());
            rfi.setModificationDateTime(DateUtils.getEpochFromStringUtc(item.getModificationTime()));
            // Every entry built here is typed BACKUP, whatever kind of file it is.
            rfi.setType(RemoteFileType.FileType.BACKUP);

            String remotePath = item.getPath();
            // Example: in "/a/b/c/d/e.jpg" the slashes sit at 0, 2, 4 and 6, so pos is 6 and the
            // relative path becomes "/d/e.jpg", keeping its leading slash.
            int pos = StringUtils.ordinalIndexOf(remotePath, "/", 4);

            String relativePath = item.getPath().substring(pos);
            rfi.setRelativeFilePath(relativePath);

            try{
                rfi.setFileName(item.getName());

                int posPcName = StringUtils.ordinalIndexOf(remotePath, "-", 1);
                // Takes the text from index 8 up to the first '-' in the whole path; when that
                // dash lies before index 8, StringUtils.substring returns an empty string and the
                // check below leaves the computer name unset.
                String computerName = StringUtils.substring(remotePath, 8, posPcName);

                if(StringUtils.isNotEmpty(computerName)){
                    rfi.setBackupComputerName(computerName);
                }

            }catch (Exception e){
                LOG.warn("Illegal parse name & computer name: {} ", item.getName());
            }

            list.add(rfi);

        }

        return list;
    }

}
