/*
 * Holds the response of a backup folder list call, made up of status, message and the raw folder
 * array, plus a list of folder paths filtered from that array. unknownProblem builds a failure
 * response with no data, and setBackupFoldersList fills both the array and the filtered path list.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class BackupFolderListsResponse {
    public enum Status {
        OK,
        AUTHORIZATION_FAILED,
        UNKNOWN_PROBLEM
    }

    public Status status;
    public String message;
    public BackupFoldersListData data[];

    /**
     * Filled only by setBackupFoldersList; the constructors leave it empty and toString does not
     * include it.
     */
    private List<String> backupFoldersList = new ArrayList<>();

    public BackupFolderListsResponse() {
        this.status = null;
        this.data = null;
        this.message = null;
    }

    public BackupFolderListsResponse(Status status, BackupFoldersListData[] data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public static BackupFolderListsResponse unknownProblem(String message) {
        return new BackupFolderListsResponse(Status.UNKNOWN_PROBLEM, null, message);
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

    /**
     * Appends without clearing, so a second call adds its active paths after those of the first
     * call; the match on "Active" is exact and case-sensitive.
     */
    public void setBackupFoldersList(BackupFoldersListData[] data) {
        this.data = data;
        for (BackupFoldersListData folder : data) {
            if (folder.getAttributes().equals("Active")) {
                backupFoldersList.add(folder.getPath());
            }
        }
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it show up here.
     */
    public List<String> getBackupFoldersList() {
        return backupFoldersList;
    }

}
