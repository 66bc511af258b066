/*
 * Empty abstract Fragment base; LeaveBalanceFragment extends it and it adds no members.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import androidx.fragment.app.Fragment;

public abstract class BaseLeaveFragment extends Fragment {
}
