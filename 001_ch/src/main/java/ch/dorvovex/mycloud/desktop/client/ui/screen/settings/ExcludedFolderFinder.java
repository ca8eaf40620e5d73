/*
 * Collects the sync paths of folders the user has unchecked in a checkbox folder tree. find walks
 * down from the root, passing only through the item named Root and partly checked items. Each
 * unchecked item reached this way is mapped to its RelativeSyncPath through the supplied map.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class ExcludedFolderFinder {
    private final TreeView<String> tree;
    private final Map<TreeItem<String>, RelativeSyncPath> relativeSyncPathMap;
    private final List<RelativeSyncPath> excludedFolders;

    public ExcludedFolderFinder(TreeView<String> tree, Map<TreeItem<String>, RelativeSyncPath> relativeSyncPathMap) {
        this.tree = tree;
        this.relativeSyncPathMap = relativeSyncPathMap;
        excludedFolders = new ArrayList<>();
    }

    public List<RelativeSyncPath> find() {
        // The same list object is cleared and returned on each call, so a later call empties a
        // list returned earlier.
        excludedFolders.clear();
        traverseTree((CheckBoxTreeItem<String>) tree.getRoot());
        return excludedFolders;
    }

    private void traverseTree(CheckBoxTreeItem<String> item) {
        if (item == null) {
            return;
        }
        if(item.isIndeterminate() || (item.getValue() != null && item.getValue().equals("Root"))){
            for (TreeItem<String> child : item.getChildren()) {
                traverseTree((CheckBoxTreeItem<String>) child);
            }
            return;
        }
        // A fully checked item is skipped together with its subtree. An unchecked item is added
        // once, and its children are not visited. Items with null or empty text are ignored.
        if (!item.isSelected() && item.getValue() != null && !item.getValue().isEmpty()) {
            RelativeSyncPath path = relativeSyncPathMap.get(item);
            excludedFolders.add(path);
        }
    }
}
