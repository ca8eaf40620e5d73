/*
 * Orders relative paths depth-first: segments are compared one by one in lower case, and a prefix
 * sorts just before its extensions, so [a] < [a, b] < [a, c] < [b].
 */
package ch.dorvovex.mycloud.desktop.client.path;

import java.util.Comparator;
import java.util.Locale;

public class DfsComparator implements Comparator<RelativeSyncPath> {

    @Override
    public int compare(RelativeSyncPath o1, RelativeSyncPath o2) {
        int min = Math.min(o1.getPathSegments().size(), o2.getPathSegments().size());
        for (int i = 0; i < min; i++) {
            String s1 = o1.getPathSegments().get(i).toLowerCase(Locale.ENGLISH);
            String s2 = o2.getPathSegments().get(i).toLowerCase(Locale.ENGLISH);
            int sgn = s1.compareTo(s2);
            if(sgn != 0)
                return sgn;
        }
        return o1.getPathSegments().size() - o2.getPathSegments().size();
    }
}
