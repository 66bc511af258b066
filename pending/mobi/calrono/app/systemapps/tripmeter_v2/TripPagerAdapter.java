package mobi.calrono.app.systemapps.tripmeter_v2;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.t;

/**
 * The same two fragment instances are reused for the adapter's lifetime.
 */
public class TripPagerAdapter extends t {

    private DailyActivityFragment summaryFragment = new DailyActivityFragment();
    private TripListFragment tripListFragment = new TripListFragment();

    TripPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    // fragment shown on the given page
    @Override
    public Fragment t(int position) {
        // Page 0 is the daily summary. Any other position returns the trip list.
        if (position == 0){
            return summaryFragment;
        }else{
            return tripListFragment;
        }
    }

    // page count
    @Override
    public int d() {
        return 2;
    }
}
