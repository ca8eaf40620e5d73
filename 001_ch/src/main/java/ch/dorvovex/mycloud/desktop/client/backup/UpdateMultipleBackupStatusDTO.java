/*
 * Collects status entries for several paths under one client uid; entries are appended with
 * addPathStatus, and isPathStatusEmpty tells whether any were added.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

import java.util.ArrayList;
import java.util.List;

public class UpdateMultipleBackupStatusDTO {
    private String clientUid;
    /**
     * Created empty with the object and never replaced, so getPathStatusDTOList returns the same
     * list that addPathStatus fills.
     */
    private final List<PathStatusDTO> pathStatusDTOList = new ArrayList<>();

    /**
     * Leaves clientUid null, and no setter exists to fill it in later.
     */
    public UpdateMultipleBackupStatusDTO() {
    }

    public UpdateMultipleBackupStatusDTO(String clientUid) {
        this.clientUid = clientUid;
    }

    public String getClientUid() {
        return clientUid;
    }

    public List<PathStatusDTO> getPathStatusDTOList() {
        return pathStatusDTOList;
    }

    public void addPathStatus(PathStatusDTO pathStatusDTO) {
        pathStatusDTOList.add(pathStatusDTO);
    }

    public boolean isPathStatusEmpty() {
        return pathStatusDTOList.isEmpty();
    }
}
