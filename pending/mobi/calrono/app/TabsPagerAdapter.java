package mobi.calrono.app;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m;
import androidx.fragment.app.q;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the given fragments in list order. The list passed in is kept as is, not copied.
 */
class TabsPagerAdapter extends q {
    private List<Fragment> fragments = new ArrayList<>();

     TabsPagerAdapter(Activity act, m fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment t(int index) {
        return this.fragments.get(index);
    }

    @Override
    public int d() {
        return this.fragments.size();
    }


}
