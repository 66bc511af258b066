/*
 * Supplies a fixed list of fragments to a FragmentStatePagerAdapter: the page count is the list
 * size and page i is the fragment at index i, so the caller's list order sets the page order.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class FragmentsPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public FragmentsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
