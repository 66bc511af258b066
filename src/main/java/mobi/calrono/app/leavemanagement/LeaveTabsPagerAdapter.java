/*
 * Supplies the leave screen's tab pages: two for a regular user, and four when the adapter is
 * built for a manager.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import mobi.calrono.app.leavemanagement.Fragment.LeaveInboxFragment;
import mobi.calrono.app.leavemanagement.Fragment.ManagerInboxFragment;
import mobi.calrono.app.leavemanagement.Fragment.TeamMembersFragment;

class LeaveTabsPagerAdapter extends FragmentStatePagerAdapter {

    public boolean hasMorePages = false;
    ManagerInboxFragment cachedFragment;

    public LeaveTabsPagerAdapter(Context context, FragmentManager fm, boolean isManagerView) {
        super(fm);
        hasMorePages = isManagerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    /**
     * Position 0 gives a new inbox, 1 a new balance page, 2 a manager inbox created once and
     * reused, and any other position a team members page.
     */
    @Override
    public Fragment getItem(int position) {

        if (position == 0)
            return new LeaveInboxFragment();

        else if (position == 1)
            return new LeaveBalanceFragment();

        else if (position == 2) {

            // Keeping one instance lets getCachedFragment hand it out; it stays null until page 2
            // is first requested.
            if (cachedFragment == null)
                cachedFragment = new ManagerInboxFragment();

            return cachedFragment;
        }

        return new TeamMembersFragment();
    }

    @Override
    public int getCount() {

        // The count comes only from the constructor flag.
        if (hasMorePages)
            return 4;

        return 2;
    }

    public ManagerInboxFragment getCachedFragment() {
        return cachedFragment;
    }
}
