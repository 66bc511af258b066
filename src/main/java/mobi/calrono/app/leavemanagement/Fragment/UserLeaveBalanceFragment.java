/*
 * Shows a list of leave balance entries under the title "My Leave Details". On the first
 * onCreateView, if the arguments carry type "individual_details", the list is loaded from
 * AppDatabase's stored leave balance; otherwise it starts empty until setLeaves supplies data.
 * setLeaves stores the array and forwards it to the adapter only once setupList has created one,
 * so it can be called before or after the view exists.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.leavemanagement.Adapter.BalanceAdapter;

import org.json.JSONArray;

public class UserLeaveBalanceFragment extends Fragment {

    RecyclerView leaveList;
    public BalanceAdapter adapter;
    BaseActivity activity;
    View rootView;
    /**
     * Starts as an empty array so the adapter built in setupList has data even before setLeaves is
     * called.
     */
    private JSONArray leaves = new JSONArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_leave_balance, container, false);
            setHasOptionsMenu(true);
            // The database read happens only on the first inflation, because the root view is kept
            // afterwards.
            if (isIndividualView()) {
                leaves = AppDatabase.getInstance(getActivity().getApplicationContext()).getLeaveBalance();
            }
            setupList(rootView);
        }
        return rootView;
    }

    private boolean isIndividualView() {
        if (getArguments() == null)
            return false;
        // Any other type, or missing arguments, leaves the list to whatever setLeaves provides.
        if (getArguments().getString("type").equals("individual_details"))
            return true;

        return false;
    }

    private void setupList(View rootView) {
        leaveList = rootView.findViewById(R.id.rv_applied_leave);
        adapter = new BalanceAdapter(leaves);
        leaveList.setAdapter(adapter);
        leaveList.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Called because setHasOptionsMenu(true) is set in onCreateView; it only changes the
        // action bar title.
        activity.getSupportActionBar().setTitle("My Leave Details");
    }


    public void setLeaves(JSONArray leaves) {
        this.leaves = leaves;
        // Before the view exists the array is only stored, and setupList later passes it to the
        // new adapter.
        if (adapter != null) {
            adapter.setBalances(leaves);
        }
    }
}
