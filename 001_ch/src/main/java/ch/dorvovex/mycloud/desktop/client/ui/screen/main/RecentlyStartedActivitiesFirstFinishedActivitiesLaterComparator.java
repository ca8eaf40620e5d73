/*
 * Orders activities so those whose finished value is 0 come first, newest start first, followed by
 * the rest by finished value, latest first.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity.ActivityBean;

import java.util.Comparator;

public class RecentlyStartedActivitiesFirstFinishedActivitiesLaterComparator implements Comparator<ActivityBean> {

    @Override
    public int compare(ActivityBean o1, ActivityBean o2) {
        // True when the finished value is 0.
        boolean finished1 = o1.getFinished() == 0;
        boolean finished2 = o2.getFinished() == 0;
        if (finished1 && !finished2)
            return -1;

        if (!finished1 && finished2)
            return 1;

        if (finished1 && finished2) {
            // Arguments are swapped to sort descending; e.g. entries with finished values 0
            // (started 5), 0 (started 9), 30 and 20 sort as started 9, started 5, 30, 20.
            return Long.compare(o2.getStarted(), o1.getStarted());
        }

        return Long.compare(o2.getFinished(), o1.getFinished());
    }

}
