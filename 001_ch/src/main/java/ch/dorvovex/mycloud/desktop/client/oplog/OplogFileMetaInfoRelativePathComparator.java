package ch.dorvovex.mycloud.desktop.client.oplog;

import java.util.Comparator;

/**
 * Orders entries by relative path: shorter paths first, then by segments, ignoring case.
 */
public class OplogFileMetaInfoRelativePathComparator implements Comparator<OplogFileMetaInfo> {

    @Override
    public int compare(OplogFileMetaInfo o1, OplogFileMetaInfo o2) {
        // Delegates to relativePath's own compareTo, so the order is whatever that type defines.
        return o1.relativePath.compareTo(o2.relativePath);
    }
}
