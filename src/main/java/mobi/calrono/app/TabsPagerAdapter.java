/*
 * Supplies a fixed list of fragments to a pager by index, and the page count is the list's size.
 */
package mobi.calrono.app;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

class TabsPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();

     TabsPagerAdapter(Activity act, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // The caller's list is kept by reference, so later changes to it change what getItem and
        // getCount return.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int index) {
        return this.fragments.get(index);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }


}
