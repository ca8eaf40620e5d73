/*
 * Holds two lists of backup-directory entries, one for continuing and one for relocating, shared
 * through the Spring bean. The getters return the live lists, so callers mutate them directly.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BackupDirectoryStore {

    private List<ContinueBackupDirectoryStore> continueBackupDirectoryStoreList = new ArrayList<>();
    private List<RelocateBackupDirectoryStore> relocateBackupDirectoryStoreList = new ArrayList<>();

    public List<ContinueBackupDirectoryStore> getContinueBackupDirectoryStoreList() {
        return continueBackupDirectoryStoreList;
    }

    public List<RelocateBackupDirectoryStore> getRelocateBackupDirectoryStoreList() {
        return relocateBackupDirectoryStoreList;
    }

    /**
     * Replaces the lists instead of clearing them, so a list a caller obtained earlier keeps its
     * old entries and is no longer the one the store holds.
     */
    public void clearLists() {
        this.continueBackupDirectoryStoreList = new ArrayList<>();
        this.relocateBackupDirectoryStoreList = new ArrayList<>();
    }
}
