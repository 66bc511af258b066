/*
 * Pages one fragment per day and takes each page's title from the trip_date of the trips entry at
 * the same index. For that reason trips must hold an object at every fragment position.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TripDayPagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private JSONArray trips;

    public TripDayPagerAdapter(FragmentManager fm, List<Fragment> fragments, JSONArray trips) {
        super(fm);
        // The given list replaces the initial empty list, and a null list gives zero pages through
        // getCount.
        this.fragments = fragments;
        this.trips = trips;
    }

    // page count
    @Override
    public int getCount() {
        if (fragments != null){
            return fragments.size();
        }else{
            return 0;
        }
    }

    // page title
    @Override
    public CharSequence getPageTitle(int position) {
        // The base result is not used; the title comes only from the trip data.
        super.getPageTitle(position);
        return trips.optJSONObject(position).optString("trip_date");
    }

    // fragment shown on the given page
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    // -2: no fixed position, so pages are rebuilt when the data changes
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }
}
