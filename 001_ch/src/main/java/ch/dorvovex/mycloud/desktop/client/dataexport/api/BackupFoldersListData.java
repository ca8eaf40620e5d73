/*
 * Jackson data object for one entry of the backup folder list, mapping the capitalised JSON keys
 * such as Path and Attributes to Java fields. BackupFolderListsResponse.setBackupFoldersList reads
 * Attributes to keep only entries marked "Active" and collects their Path.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BackupFoldersListData {

    @JsonProperty("Path")
    private String path;
    @JsonProperty("Attributes")
    private String attributes;
    /**
     * The four tick values are boxed Long, so a key absent from the JSON leaves null rather than
     * zero.
     */
    @JsonProperty("CreationTimeTicks")
    private Long creationTimeTicks;
    @JsonProperty("ModificationTimeTicks")
    private Long modificationTimeTicks;
    @JsonProperty("SystemCreationTimeTicks")
    private Long systemCreationTimeTicks;
    @JsonProperty("SystemModificationTimeTicks")
    private Long systemModificationTimeTicks;

    /**
     * Each getter and setter repeats its field's key, so serialization and deserialization use the
     * same JSON name.
     */
    @JsonProperty("Path")
    public String getPath() {
        return path;
    }

    @JsonProperty("Path")
    public void setPath(String path) {
        this.path = path;
    }


    @JsonProperty("Attributes")
    public String getAttributes() {
        return attributes;
    }

    @JsonProperty("Attributes")
    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    @JsonProperty("CreationTimeTicks")
    public Long getCreationTimeTicks() {
        return creationTimeTicks;
    }

    @JsonProperty("CreationTimeTicks")
    public void setCreationTimeTicks(Long creationTimeTicks) {
        this.creationTimeTicks = creationTimeTicks;
    }

    @JsonProperty("ModificationTimeTicks")
    public Long getModificationTimeTicks() {
        return modificationTimeTicks;
    }

    @JsonProperty("ModificationTimeTicks")
    public void setModificationTimeTicks(Long modificationTimeTicks) {
        this.modificationTimeTicks = modificationTimeTicks;
    }
    @JsonProperty("SystemCreationTimeTicks")
    public Long getSystemCreationTimeTicks() {
        return systemCreationTimeTicks;
    }

    @JsonProperty("SystemCreationTimeTicks")
    public void setSystemCreationTimeTicks(Long systemCreationTimeTicks) {
        this.systemCreationTimeTicks = systemCreationTimeTicks;
    }

    @JsonProperty("SystemModificationTimeTicks")
    public Long getSystemModificationTimeTicks() {
        return systemModificationTimeTicks;
    }

    @JsonProperty("SystemModificationTimeTicks")
    public void setSystemModificationTimeTicks(Long systemModificationTimeTicks) {
        this.systemModificationTimeTicks = systemModificationTimeTicks;
    }
}
