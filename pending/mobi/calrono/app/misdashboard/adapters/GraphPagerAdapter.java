package mobi.calrono.app.misdashboard.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.t;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.misdashboard.graphFragments.GraphFragment;

public class GraphPagerAdapter extends t {

    private List<GraphFragment> fragments = new ArrayList<>();

    public GraphPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int d() {
        return this.fragments.size();
    }

    /**
     * Keeps the caller's list itself, not a copy. d() returns its size and t(i) returns its entry
     * i.
     */
    public void setFragments(ArrayList<GraphFragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public GraphFragment t(int i) {
        return this.fragments.get(i);
    }
}
