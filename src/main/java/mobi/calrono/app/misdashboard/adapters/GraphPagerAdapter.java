package mobi.calrono.app.misdashboard.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.misdashboard.graphFragments.GraphFragment;

public class GraphPagerAdapter extends FragmentStatePagerAdapter {

    private List<GraphFragment> fragments = new ArrayList<>();

    public GraphPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    /**
     * Keeps the caller's list itself, not a copy. getCount() returns its size and getItem(i) returns its entry
     * i.
     */
    public void setFragments(ArrayList<GraphFragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public GraphFragment getItem(int i) {
        return this.fragments.get(i);
    }
}
