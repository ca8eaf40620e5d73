/*
 * Legacy exclusion list, pruned of nested directories during migration.
 */
package ch.dorvovex.mycloud.desktop.client.setting.old;

import java.util.List;

public class OldSelectiveSyncSettings {
    public List<String> excludedDirectories;
}
