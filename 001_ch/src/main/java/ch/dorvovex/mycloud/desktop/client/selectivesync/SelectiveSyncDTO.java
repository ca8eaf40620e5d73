/*
 * Pairs the list of remote folders with the list of unsynced folders. The constructor stores the
 * given list references without copying, so later changes to those lists show through the getters.
 */
package ch.dorvovex.mycloud.desktop.client.selectivesync;

import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.util.List;

public class SelectiveSyncDTO {

    private final List<RelativeSyncPath> remoteFolders;
    private final List<RelativeSyncPath> unsyncedFolders;

    public SelectiveSyncDTO(List<RelativeSyncPath> remoteFolders, List<RelativeSyncPath> unsyncedFolders) {
        this.remoteFolders = remoteFolders;
        this.unsyncedFolders = unsyncedFolders;
    }

    public List<RelativeSyncPath> getRemoteFolders() {
        return remoteFolders;
    }

    public List<RelativeSyncPath> getUnsyncedFolders() {
        return unsyncedFolders;
    }
}
