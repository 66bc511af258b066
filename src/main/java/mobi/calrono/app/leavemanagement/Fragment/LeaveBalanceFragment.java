/*
 * Shows leave balances in a list inside LeaveLandingActivity, with a "view all" link. The adapter
 * exists from construction, so setBalances updates it whether or not the view has been created.
 * The first onCreateView casts the host and sets up the list. The link asks the host to switch to
 * the "leave_balance" screen with a bundle of type "individual_details" and the account id, which
 * is the type UserLeaveBalanceFragment checks to load its list.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.LeaveBalanceAdapter;
import mobi.calrono.app.leavemanagement.model.BaseData;
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj;
import mobi.calrono.app.views.CalronoTextView;

public class LeaveBalanceFragment extends BaseLeaveFragment {
    RecyclerView balanceList;
    CalronoTextView viewAllText;
    LeaveBalanceAdapter adapter = new LeaveBalanceAdapter();
    LeaveLandingActivity activity;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.leave_balance_fragment, container, false);
            // The host must be a LeaveLandingActivity; any other host makes this cast throw
            // ClassCastException.
            activity = (LeaveLandingActivity) getActivity();
            setupRecyclerView(rootView);
        }
        return rootView;
    }

    private void setupRecyclerView(View view) {
        balanceList = view.findViewById(R.id.rv_leave_takers);
        balanceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Nested scrolling is off, so the list scrolls with its parent instead of on its own.
        balanceList.setNestedScrollingEnabled(false);
        balanceList.setHasFixedSize(true);

        viewAllText = view.findViewById(R.id.txt_view_all);
        balanceList.setAdapter(adapter);

        // The bundle is built once at setup, so it carries the account id current at view
        // creation.
        Bundle individualBalanceBundle = new Bundle();
        individualBalanceBundle.putString("type", "individual_details");
        individualBalanceBundle.putString("accountId", activity.getAccountId());

        viewAllText.setOnClickListener(v -> onViewAllClicked(individualBalanceBundle, v));
    }

    private void onViewAllClicked(Bundle bundle, View view) {
        activity.switchScreen("leave_balance", bundle);
    }

    public void setBalances(List<BaseData> balances) {
        if (adapter != null) {
            // Every element must be a LeaveBalanceObj, or storing it into that array type throws
            // ArrayStoreException; the result is a fixed-size list backed by the array, followed
            // by a full redraw.
            List<LeaveBalanceObj> balList = Arrays.asList(balances.toArray(new LeaveBalanceObj[balances.size()]));
            adapter.leaveBalances = balList;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Overridden with an empty body, so the base Fragment implementation does not run.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }

    /**
     * Empty, so no menu items or title are set by this fragment.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

    }
}
