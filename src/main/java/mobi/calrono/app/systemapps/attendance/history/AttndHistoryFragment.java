/*
 * Base fragment that builds the attendance history list: a swipe-refresh container around a
 * vertical RecyclerView backed by AttndHistoryAdapter, plus empty-state views left for the host or
 * subclasses to fill. The host must be AttendanceHistoryActivity. Pull-to-refresh calls its
 * refreshData. The spinner starts on, so the host calls stopRefreshing once data arrives.
 */
package mobi.calrono.app.systemapps.attendance.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.attendance.Attnd;

import org.json.JSONArray;

public abstract class AttndHistoryFragment extends Fragment {

    /**
     * Host activity, cast in onCreateView and null before it runs.
     */
    AttendanceHistoryActivity activity;

    public SwipeRefreshLayout swipeRefresh;

    protected RecyclerView recyclerView;

    protected AttndHistoryAdapter adapter;

    public LinearLayout emptyListLayout;
    public ImageView emptyImage;
    public TextView emptyLabel1, emptyLabel2;

    /**
     * Initial value only; onCreateView resets it from the activity's dataLoaded flag.
     */
    Attnd.ViewType viewType = Attnd.ViewType.MONTH;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (AttendanceHistoryActivity) getActivity();
        RelativeLayout v =  (RelativeLayout) inflater.inflate(R.layout.attnd_frag_layout, container, false);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);

        // MONTH when the activity already holds data, DAY otherwise.
        if (activity.dataLoaded) {
            viewType = Attnd.ViewType.MONTH;
        } else {
            viewType = Attnd.ViewType.DAY;
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.history_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Starts empty in AT_WORK mode; records arrive later through the adapter's updateData.
        adapter = new AttndHistoryAdapter(activity, viewType, Attnd.MonitorType.AT_WORK, new JSONArray());
        recyclerView.setAdapter(adapter);

        emptyListLayout = (LinearLayout) v.findViewById(R.id.empty_list_msg);
        emptyImage = (ImageView) v.findViewById(R.id.empty_image);
        emptyLabel1 = (TextView) v.findViewById(R.id.empty_label1);
        emptyLabel2 = (TextView) v.findViewById(R.id.empty_label2);
        setupRefreshListener();
        swipeRefresh.setRefreshing(true);

        return v;
    }

    public void stopRefreshing() {
        // Assumes onCreateView has run, since swipeRefresh is null before it.
        swipeRefresh.setRefreshing(false);
    }

    public void setupRefreshListener() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                activity.refreshData();
            }
        });
    }

    public void startRefreshing() {
        if (swipeRefresh != null) {
            // Posting defers the change until the view is attached, and the null check allows
            // calls before the view exists.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }
    }


}
