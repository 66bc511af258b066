/*
 * Serves a list of fragments to a view pager by position, with the list size as the page count.
 */
package mobi.calrono.app.leavemanagement;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

class LeavePagerAdapter extends FragmentStatePagerAdapter {

    public List<Fragment> fragments = new ArrayList<Fragment>();

    public LeavePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<Fragment> fragments) {
        // Keeps the caller's list reference, so the caller's later edits are what the pager sees.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
