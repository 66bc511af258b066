/*
 * Shows a ListView whose adapter belongs to the hosting LeaveActivity, so the activity, not this
 * fragment, controls what the list contains.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;

public class LeaveBalanceFragment extends Fragment {


    LeaveActivity leaveActivity;

    public LeaveBalanceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a LeaveActivity or this cast throws. The adapter is read each time the
        // view is created, so the list shows whatever listAdapter holds at that moment.
        leaveActivity = (LeaveActivity) getActivity();
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.user_leave_balance_fragment, container, false);

        ListView listView = (ListView) v.findViewById(R.id.rv_applied_leave);
        listView.setAdapter(leaveActivity.listAdapter);


        return v;
    }

}
