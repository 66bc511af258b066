/*
 * Serves a fixed two-page pager: the daily activity fragment at position 0 and the trip list at
 * any other position. Both fragments are created once with the adapter and returned again on every
 * getItem call.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class TripPagerAdapter extends FragmentStatePagerAdapter {

    private DailyActivityFragment summaryFragment = new DailyActivityFragment();
    private TripListFragment tripListFragment = new TripListFragment();

    TripPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    // fragment shown on the given page
    @Override
    public Fragment getItem(int position) {
        if (position == 0){
            return summaryFragment;
        }else{
            return tripListFragment;
        }
    }

    // page count
    @Override
    public int getCount() {
        return 2;
    }
}
