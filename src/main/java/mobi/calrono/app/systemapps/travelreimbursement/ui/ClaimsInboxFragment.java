/*
 * Shows a manager's reimbursement claims in a list. The list is filled first from the host
 * activity's offline store, then replaced by the server's answer, and it pages further as the user
 * scrolls near the end. fetchClaims posts each request and hands a good reply to
 * processClaimsResponse, which merges pages, saves them offline and gives the adapter its new
 * list; failed replies go to onPageFailed. The shared loading flag keeps one page request in
 * flight at a time, and claimsFetched stops a late offline load from adding rows after server data
 * has arrived. Approve and reject results from other screens change a row at once through
 * replaceClaim before the action is posted, and two broadcasts either reload everything or swap in
 * a synced row.
 */
package mobi.calrono.app.systemapps.travelreimbursement.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.TaskCallback;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.appsv2.AppFormActivity;
import mobi.calrono.appsv2.WorkflowActivity;
import mobi.calrono.appsv2.claims.ClaimsAdapter;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaimsInboxFragment extends Fragment {

    private View rootView;
    private Context context;
    LinearLayout emptyLayout;
    RecyclerView recyclerView;
    private TextView emptyLine1, emptyLine2;
    private ImageView emptyPic;

    SwipeRefreshLayout swipeRefresh;

    FloatingActionButton fabNewExpense;
    ClaimsAdapter adapter;

    /**
     * Sent with every request while non-empty; applyFilters replaces it, and the new value then
     * applies to later pages and reloads too.
     */
    JSONObject filters = new JSONObject();
    private WorkflowActivity host;
    private BroadcastReceiver offlineSyncReceiver, notifSyncReceiver;
    /**
     * True while a next-page request is out. onScrolled sets it, and every response path clears it
     * (network error, failure, error, merge result or onPageFailed), so scrolling cannot queue
     * duplicate pages.
     */
    boolean loading;
    /**
     * Set once a server list has been applied; loadLocalClaims checks it so offline rows are never
     * appended on top of fresh server data.
     */
    private boolean claimsFetched;
    LinearLayoutManager layoutManager;

    /**
     * Fades from full to half opacity; the constructor sets its duration to 50 ms.
     */
    private AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.5f);

    public ClaimsInboxFragment() {
        fadeAnimation.setDuration(50);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView runs before this callback, so host is already assigned when both receivers
        // are registered on it; onDestroy unregisters them.
        offlineSyncReceiver = new OfflineSyncReceiver();
        IntentFilter filter1 = new IntentFilter("broadcast_claims_mgr_offline_sync");
        AppUtils.registerNotExported(host, offlineSyncReceiver, filter1);

        notifSyncReceiver = new NotifSyncReceiver();
        IntentFilter filter2 = new IntentFilter("broadcast_claims_mgr_notif_sync");
        AppUtils.registerNotExported(host, notifSyncReceiver, filter2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_claims, container, false);
        context = getActivity();
        // The hosting activity must be a WorkflowActivity here, and also an AppFormActivity for
        // the adapter below, or these casts throw ClassCastException.
        host = (WorkflowActivity) getActivity();

        emptyLayout = rootView.findViewById(R.id.ll_empty_list);
        recyclerView = rootView.findViewById(R.id.rv_my_claims_list);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        fabNewExpense = rootView.findViewById(R.id.fab_new_expense);

        fabNewExpense.hide();

        emptyPic = rootView.findViewById(R.id.empty_list_msg_pic);
        emptyLine1 = rootView.findViewById(R.id.empty_list_msg_line1);
        emptyLine2 = rootView.findViewById(R.id.empty_list_msg_line2);

        emptyPic.setImageResource(R.drawable.claims_empty_screen);
        emptyLine1.setText(R.string.nothing_on_team_reimbursement);
        emptyLine2.setVisibility(View.GONE);

        adapter = new ClaimsAdapter((AppFormActivity) host, this);
        claimsFetched = false;
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh);

        // The refresh listener is attached in a posted runnable; a pull always does a full reload
        // (type 7).
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {

                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        fetchClaims(7, null);
                    }
                });
            }
        });

        setupScrollListener();
        // Offline rows load in the background while the full reload goes out, and whichever of the
        // two finishes first turns the spinner off. If the server list lands first, claimsFetched
        // keeps the offline rows from being appended.
        loadLocalClaims();
        fetchClaims(7, null);
        swipeRefresh.setRefreshing(true);

        return rootView;
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Codes 4 and 5, unless cancelled, apply an approve or reject to the host's current node. For 103, the
        // "report" extra replaces its row, but only when "is_new_data_loaded" is true.
        if (requestCode == 4 && resultCode != Activity.RESULT_CANCELED) {
            updateStatus("Approved");

        } else if (requestCode == 5 && resultCode != Activity.RESULT_CANCELED) {
            updateStatus("Rejected");

        } else if (requestCode == 103) {
            if (data != null && data.hasExtra("is_new_data_loaded") && data.getBooleanExtra("is_new_data_loaded", false)) {
                JSONObject claim = CalronoHelper.parseJson(data.getStringExtra("report"));

                replaceClaim(claim);
            }
        }
    }

    /**
     * Marks a copy of the host's current node with the new status and sync_status 0, shows it in
     * its row, then posts the action. Every outcome clears the adapter's status override for the
     * claim's _id. Only a reply with success true stores the server's result offline with flag 1
     * and puts it in the row; any other outcome just redraws the list.
     */
    private void updateStatus(final String newStatus) {

        final JSONObject claim = CalronoHelper.parseJson(host.getCurrentNode().toString());
        CalronoHelper.putSafe(claim, "status", newStatus);
        CalronoHelper.putSafe(claim, "sync_status", 0);

        replaceClaim(claim);

        JSONObject action = host.buildApprovalRequest(newStatus, context);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData", action.toString());

        MultipartBody body = builder.build();

        RetrofitFactory.createRetrofit(getContext()).create(ApiService.class).managerReimbursementAction(body).enqueue(new Callback<ResponseBody>() {


            @Override
            public void onNetworkError(IOException e) {
                ClaimsAdapter.removeStatusOverride(claim.optString("_id"));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable t) {
                ClaimsAdapter.removeStatusOverride(claim.optString("_id"));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String s) {
                ClaimsAdapter.removeStatusOverride(claim.optString("_id"));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(ResponseBody responseBody) {

                ClaimsAdapter.removeStatusOverride(claim.optString("_id"));

                JSONObject result;

                try {
                    result = CalronoHelper.parseJson(responseBody.string());
                } catch (Exception e) {
                    result = new JSONObject();
                }

                if (result.optBoolean("success")) {
                    result = result.optJSONObject("result");
                    host.dataStore.updateOfflineReport(result, 1);

                    // The offline store is updated even if the fragment has been detached; only
                    // the row swap is skipped.
                    if (!isAdded()) {
                        return;
                    }

                    replaceClaim(result);

                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Reads this account's offline manager reports on the thread pool, then shows them, or shows
     * the empty-state view when the adapter ends up with no rows.
     */
    private void loadLocalClaims() {

        new AsyncTask<String, Void, ArrayList<JSONObject>>() {
            @Override
            protected ArrayList<JSONObject> doInBackground(String... strings) {
                return host.dataStore.getRmbManagerOfflineReports(host.getAccountId());
            }

            @Override
            protected void onPostExecute(ArrayList<JSONObject> result) {
                // Rows are appended to whatever the adapter already holds, unless the server's
                // list has come first; nothing is replaced here.
                if (result != null && !claimsFetched)
                    adapter.getItems().addAll(result);

                if (adapter.getItems().size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // type: 6 = next page, 7 = full reload (also clears the local copy), 8 = reload with filters
    private void fetchClaims(final int type, final String sequence) {

        // type is not sent to the server; it only travels on to processClaimsResponse or
        // onPageFailed, where it decides how the reply is merged. With neither a sequence nor
        // filters, bulkData is sent as an empty JSON object.
        JSONObject bulkData = new JSONObject();

        // A null or empty sequence is left out, as on full reloads and filter reloads.
        if (sequence != null && !sequence.equals("")) {
            CalronoHelper.putSafe(bulkData, "sequence", sequence);
        }

        if (filters != null && filters.length() > 0) {
            CalronoHelper.putSafe(bulkData, "filters", filters);
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData", bulkData.toString());

        MultipartBody body = builder.build();
        RetrofitFactory.createRetrofit(context).create(ApiService.class).getManagerReimbursementReports(body).enqueue(new Callback<ResponseBody>() {
            // Transport-level failures only release the paging lock and stop the spinner.
            @Override
            public void onNetworkError(IOException e) {
                loading = false;
                swipeRefresh.setRefreshing(false);
            }


            @Override
            public void onFailure(Throwable t) {
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onError(String s) {
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(ResponseBody responseBody) {

                JSONObject responseObject;

                try {
                    // A body that can't be read or parsed becomes an empty object, so it takes the
                    // success-false path.
                    responseObject = CalronoHelper.parseJson(responseBody.string());
                } catch (Exception e) {
                    responseObject = new JSONObject();
                }

                if (responseObject.optBoolean("success")) {
                    processClaimsResponse(responseObject, type);
                } else {
                    onPageFailed(type);
                }
            }

        });
    }

    /**
     * Builds the placeholder row that sits at the bottom while a next page loads;
     * processClaimsResponse and onPageFailed recognise it by claimsListType "loader".
     */
    private JSONObject createLoaderItem() {
        JSONObject feedObj = new JSONObject();
        CalronoHelper.putSafe(feedObj, "claimsListType", "loader");
        return feedObj;
    }

    /**
     * Any notification sync triggers a full reload, which also clears this account's offline copy.
     */
    private class NotifSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchClaims(7, null);
        }
    }

    /**
     * Takes the synced report from the "report" extra, drops its status override and swaps it into
     * its row; a report that isn't in the list is ignored by replaceClaim.
     */
    private class OfflineSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject claim = CalronoHelper.parseJson(intent.getStringExtra("report"));
            if (claim != null) {
                ClaimsAdapter.removeStatusOverride(claim.optString("_id"));
                replaceClaim(claim);
            }
        }
    }

    private void setupScrollListener() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                final ArrayList<JSONObject> scrollItemAr = adapter.getItems();

                // Paging is attempted only while online and while the list has rows.
                if (!NetworkUtils.isNetworkAvailable(context))
                    return;

                if (scrollItemAr == null || scrollItemAr.size() == 0)
                    return;

                // Despite its name, firstVisibleItem holds the total item count, and
                // visibleItemCount holds the last visible position.
                int firstVisibleItem = layoutManager.getItemCount();
                int visibleItemCount = layoutManager.findLastVisibleItemPosition();

                JSONObject lastItem = scrollItemAr.get(scrollItemAr.size() - 1);


                // Paging starts with more than 9 rows, no page loading, and the count at most one
                // past the last visible position. Example: 20 rows with position 19 visible gives
                // 20 <= 20, so the next page is requested; with position 17 visible, 20 <= 18
                // fails.
                if (scrollItemAr.size() > 9 && lastItem != null && !loading && (firstVisibleItem <= (visibleItemCount + 1))) {
                    // A last row marked "ended" means an earlier page came back empty, so no
                    // further requests are made.
                    if (!lastItem.optString("claims_scroll_status").equals("ended")) {
                        loading = true;
                        adapter.getItems().add(createLoaderItem());
                        adapter.notifyItemInserted(scrollItemAr.size() - 1);
                        // The sequence comes from lastItem, which was read before the loader row
                        // was appended.
                        fetchClaims(6, lastItem.optString("sequence"));
                    }
                }
            }
        });
    }


    /**
     * Merges a reply into a copy of the adapter's rows taken before the background work starts.
     * For type 6, an empty page marks the last row (normally the loader onScrolled added) as
     * "ended"; otherwise the loader is dropped and the page is appended. Types 7 and 8 start from
     * an empty list, and only 7 also deletes this account's offline reports. Every reply is then
     * saved offline with flag 1.
     */
    private void processClaimsResponse(final JSONObject responseObject, final int type) {
        final ArrayList<JSONObject> currentItems = new ArrayList<>(adapter.getItems());
        new AsyncRunner().execute(new TaskCallback<ArrayList<JSONObject>, Void>() {

            @Override
            public ArrayList<JSONObject> runInBackground(Void... params) {
                JSONArray arrResult = responseObject.optJSONArray("result");

                ArrayList<JSONObject> listItems = new ArrayList<>();
                listItems.addAll(currentItems);

                if (type == 6) {
                    if (arrResult == null || arrResult.length() == 0) {
                        CalronoHelper.putSafe(listItems.get(listItems.size() - 1), "claims_scroll_status", "ended");
                    } else {
                        //remove the loader item
                        if (listItems.get(listItems.size() - 1).optString("claimsListType").equals("loader")) {
                            listItems.remove(listItems.size() - 1);
                        }
                    }
                } else {
                    listItems.clear();

                    if (type == 7) {
                        host.dataStore.deleteOfflineReports(host.getAccountId());
                    }
                }

                host.dataStore.saveManagerOfflineReports(arrResult, 1);

                // If the result array is missing or empty, nothing is added; a full reload then
                // leaves an empty list.
                ArrayList<JSONObject> apiItems = (ArrayList<JSONObject>) CalronoHelper.toList(arrResult);

                if (apiItems != null && apiItems.size() > 0) {
                    listItems.addAll(apiItems);
                }

                return listItems;
            }

            @Override
            public void onResult(ArrayList<JSONObject> result) {

                loading = false;
                // Set on every merged reply, including paging, so any offline load still running
                // adds nothing afterwards.
                claimsFetched = true;
                adapter.setItems(result);

                if (adapter.getItems().size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onError(Throwable t) {
                onPageFailed(type);
            }
        }, new Void[0]);
    }

    /**
     * Ends a failed load. After a next page, also takes out the loader row that onScrolled added,
     * so the next scroll asks again from the last claim's sequence.
     */
    private void onPageFailed(int type) {
        loading = false;
        swipeRefresh.setRefreshing(false);
        ArrayList<JSONObject> items = adapter.getItems();
        if (type == 6 && items.size() > 0 && items.get(items.size() - 1).optString("claimsListType").equals("loader")) {
            items.remove(items.size() - 1);
            // After removal, the size equals the loader's old index: with 11 rows the loader sat
            // at 10, and 10 is what is reported.
            adapter.notifyItemRemoved(items.size());
        }
    }


    /**
     * Replaces the first row whose _id matches the claim's and redraws only that row; a claim not
     * in the list is not added. Rows lacking _id read as null and never match, not even a claim
     * whose own _id is missing (read as "").
     */
    private void replaceClaim(final JSONObject claim) {
        String newReportId = claim.optString("_id");
        ArrayList<JSONObject> currItems = adapter.getItems();
        if (currItems != null && currItems.size() > 0) {
            for (int i = 0; i < currItems.size(); i++) {
                String oldReportId = currItems.get(i).optString("_id", null);
                if (newReportId.equals(oldReportId)) {
                    adapter.getItems().set(i, claim);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }


    /**
     * Stores the filters for all later requests and reloads with type 8, which rebuilds the list
     * but keeps the offline copy.
     */
    public void applyFilters(JSONObject applied) {
        swipeRefresh.setRefreshing(true);

        filters = applied;
        fetchClaims(8, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            host.unregisterReceiver(offlineSyncReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            host.unregisterReceiver(notifSyncReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
