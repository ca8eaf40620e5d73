/*
 * Indexes an array of folder size items by each item's path, so one item can be fetched by path or
 * all items logged. A null or empty array leaves the map empty, and a later item whose path
 * repeats an earlier one replaces it.
 */
package ch.dorvovex.mycloud.desktop.client.selectivesync;

import ch.dorvovex.mycloud.desktop.client.api.RemoteStorageFolderSizeItem;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteFolderSizeDTO {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteFolderSizeDTO.class);

    private HashMap<String, RemoteStorageFolderSizeItem> foldersSizeMap = new HashMap<>();

    /**
     * Returns null when no item was stored under the given path.
     */
    public RemoteStorageFolderSizeItem getItemByKey(String key) {
        if ( foldersSizeMap != null && foldersSizeMap.containsKey(key) ) {

            return foldersSizeMap.get(key);
        }
        return null;
    }

    public RemoteFolderSizeDTO(RemoteStorageFolderSizeItem[] listFolder) {

        if (listFolder != null && listFolder.length != 0) {
            for( RemoteStorageFolderSizeItem item : listFolder) {
                // Keys come from the item's own path, the same string getItemByKey expects.
                foldersSizeMap.put(item.getPath(), item);
            }
        }
    }

    public HashMap<String, RemoteStorageFolderSizeItem> getFoldersSizeMap() {
        return foldersSizeMap;
    }

    public void printAll() {
        for (String key : foldersSizeMap.keySet() ) {

            RemoteStorageFolderSizeItem item = foldersSizeMap.get(key);
            LOG.info(" ********** {} **********", key);
            LOG.info("   path: {}    size: {}     filecount: {}", item.getPath(), item.getTotalSize(), item.getFileCount());
        }
    }
}
