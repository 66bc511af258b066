package mobi.calrono.app.leavemanagement;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.roomorama.caldroid.CaldroidFragment;

import java.lang.reflect.Field;

/**
 * The leave calendars' Caldroid. Caldroid sets the child fragment manager to null on detach, which
 * androidx's fragments read right after; this puts it back, so that leaving a calendar doesn't crash.
 */
public class LeaveCalendarFragment extends CaldroidFragment {

    @Override
    public void onDetach() {
        FragmentManager children = getChildFragmentManager();
        super.onDetach();
        try {
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, children);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
