package ch.dorvovex.mycloud.desktop.client.setting;

import java.util.List;

/**
 * The remote directories (desktop remote path form, such as "Docs\.") left out of sync; the list
 * stays null until set.
 */
public class SelectiveSyncSettings {
    private List<String> excludedDirectories;

    public List<String> getExcludedDirectories() {
        return excludedDirectories;
    }

    /**
     * Stores the list by reference. Null (never set) and an empty list (nothing excluded) stay
     * distinct.
     */
    public void setExcludedDirectories(List<String> excludedDirectories) {
        this.excludedDirectories = excludedDirectories;
    }
}
