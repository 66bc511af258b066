package mobi.calrono.app.leavemanagement.Adapter;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.leavemanagement.Fragment.BaseLeaveFragment;

/**
 * Backed by a list of BaseLeaveFragment: getCount() returns the list size and getItem(position) returns the
 * fragment at that index.
 */
public class LeavePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    public List<BaseLeaveFragment> fragments = new ArrayList<>();

    public LeavePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Keeps the caller's list, not a copy, so later changes to it reach the pager.
     */
    public void setFragments(ArrayList<BaseLeaveFragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public BaseLeaveFragment getItem(int position) {
        return this.fragments.get(position);
    }
}
