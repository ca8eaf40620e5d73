package ch.dorvovex.mycloud.desktop.client.comparator;

import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.util.Comparator;

/**
 * Orders paths by depth only, shorter first; paths of equal depth compare as equal.
 */
public class RelativePathLengthComparator implements Comparator<RelativeSyncPath> {

    @Override
    public int compare(RelativeSyncPath path1, RelativeSyncPath path2) {
        // Disagrees with equals, so a sorted set or map using it keeps one path per depth.
        return Integer.compare(path1.depth(), path2.depth());
    }
}
