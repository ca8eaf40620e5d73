/*
 * Holds the directory list the backup server returned, plus a status and message for failure
 * cases. Jackson fills directories from the "Directories" key, while status and message are public
 * fields with no annotation.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.extra;

import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The backup directories listed by the backup server's /metadata call for a folder such as
 * "/Backup/"; unknownProblem sets only a status and message, so directories is null then.
 */
public class BackupFoldersMetadataResponse {
    public Status status;
    public String message;
    @JsonProperty("Directories")
    private List<BackupDirectory> directories;

    /**
     * Only UNKNOWN_PROBLEM is produced by code in this class; an instance built through the empty
     * constructor starts with status null.
     */
    public enum Status {
        OK,
        AUTHORIZATION_FAILED,
        UNKNOWN_PROBLEM
    }

    public BackupFoldersMetadataResponse() {
    }

    /**
     * Leaves directories null, so a failure cannot be mistaken for an empty list.
     */
    private BackupFoldersMetadataResponse(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public static BackupFoldersMetadataResponse unknownProblem(String message) {
        return new BackupFoldersMetadataResponse(Status.UNKNOWN_PROBLEM, message);
    }

    public List<BackupDirectory> getDirectories() {
        return directories;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("BackupFoldersMetadataResponse", ToStringStyle.JSON_STYLE)
                .append("status", status)
                .append("message", message)
                .append("directories", directories)
                .toString();
    }
}
