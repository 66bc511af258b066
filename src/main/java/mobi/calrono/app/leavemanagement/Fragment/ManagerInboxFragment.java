/*
 * Shows a manager's inbox of team leave requests in a RecyclerView and lets the manager filter,
 * search and act on them. When the view is created, the list is first filled from the activity's
 * cached inbox and then refreshed from the server if a network is available. The server result is
 * saved through the activity's save task; when a filter is active, reloadAction then reapplies the
 * last filter to the saved rows. A filter returned from the filter screen, or text typed into the
 * search field, reloads rows from the local database. An approve or reject result from
 * ManagerLeaveAction is posted to the server, and StatusUpdateTask merges the reply into both the
 * adapter rows and the stored inbox.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Date;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Adapter.ManagerAdapter;
import mobi.calrono.app.leavemanagement.ApplyCompOffActivity;
import mobi.calrono.app.leavemanagement.LeaveApi;
import mobi.calrono.app.leavemanagement.LeaveFilterActivity;
import mobi.calrono.app.leavemanagement.LeaveUtils;
import mobi.calrono.app.leavemanagement.ManagerLeaveAction;
import mobi.calrono.app.leavemanagement.model.UserProfile;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.MyCall;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.appsv2.theme.GreenTheme;

import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreateView reuses rootView, so the activity, theme and context fields are captured once, on
 * first inflation, and live as long as the fragment instance.
 */
public class ManagerInboxFragment extends Fragment {
    /**
     * Keys under which the filter screen receives, and returns, the leave-type and status filters
     * as JSON array strings.
     */
    private static final String PARAM_LEAVE = "leave";
    private static final String PARAM_STATUS = "status";
    /**
     * Inbox key used both as the action extra for the filter screen and as the database key for
     * the stored manager inbox.
     */
    private static final String MANAGER_LEAVE_INBOX = "ManagerLeaveInbox";
    ImageView emptyImage;
    MenuItem searchItem, filterItem;
    public ManagerAdapter adapter;
    View emptyDataImage;
    public SwipeRefreshLayout swipeRefresh;
    TextView addInfoText;
    TextView infoText;
    RecyclerView recyclerView;
    LeaveLandingActivity activity;
    GreenTheme themeHelper;
    /**
     * Last server fetch started by fetchLeaves, kept so onDestroyView can cancel it.
     */
    private MyCall<ResponseBody> request;

    private View rootView;
    /**
     * Written only by updateFilterIcon; while true, fetched data and status updates are
     * redisplayed through reloadAction instead of being shown directly.
     */
    Boolean filterActive = false;
    /**
     * Last result from the filter screen; reloadLastFilter reapplies it, so a filtered reload
     * expects it to have been set by onActivityResult.
     */
    JSONObject filterState;
    /**
     * Parsed by applyFilter; the search listener combines these arrays with the typed text, so a
     * search narrows rather than replaces the filter.
     */
    public JSONArray leaveFilter = new JSONArray();
    public JSONArray statusFilter = new JSONArray();
    Context appContext;
    private EditText searchText;
    private String query;
    /**
     * Set in openLeaveDetails just before ManagerLeaveAction opens, and preferred over the
     * returned data extra when that screen's result is handled.
     */
    private JSONObject selectedLeave;

    /**Other Methods***/
    private void reloadLastFilter() {
        applyFilter(filterState);
    }

    /**
     * On HTTP 200 with success true, the server's result array is passed to StatusUpdateTask, and
     * the activity's leave change and secondary reload are called once per result entry. A 200
     * without success only shows an error toast. For any other status code, a one-element array
     * holding just leave_id is passed instead; it has no status key, so StatusUpdateTask only
     * clears the updating flag on that row.
     */
    private void onLeaveActionResult(String response, int statusCode, String leaveId) {
        JSONObject obj = new JSONObject();
        CalronoHelper.putSafe(obj, "leave_id", leaveId);
        JSONArray array = new JSONArray();
        array.put(obj);
        if(statusCode == 200){
            JSONObject resp = CalronoHelper.parseJson(response);
            if(resp.optBoolean("success")){
                JSONArray data = resp.optJSONArray("result");

                new StatusUpdateTask(this).execute(data);
                // Runs once per result entry: a reply with two updated leaves calls
                // applyLeaveChange and loadSecondaryLeaveData twice each.
                for(int i=0; i< data.length(); i++){
                    this.activity.applyLeaveChange(null, "Team's Request", -1);
                    this.activity.loadSecondaryLeaveData();
                }
            } else{
                Toast.makeText(this.activity.getApplicationContext(), R.string.some_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            new StatusUpdateTask(this).execute(array);
        }
    }

    /**
     * Posts the action summary. The leave id handed to PostToServerTask is read from
     * data.leaves[0].leave_id and comes back in the callback, so data must hold a data object with
     * a non-empty leaves array, or the chained opt calls throw a NullPointerException.
     */
    private void submitLeaveAction(JSONObject data) {
        new PostToServerTask(this.activity.getApplicationContext(), (String response, int statusCode, String leaveId)->{
            onLeaveActionResult(response, statusCode, leaveId);
        },
                2, data.optJSONObject("data").optJSONArray("leaves").optJSONObject(0).optString("leave_id"), this.activity.accountDetails.optString("accountId")
        ).execute(data);
    }

     /**
      * Shows the activity's cached inbox first, so the list is not blank while loading, then
      * fetches if a network is available. Offline, it shows a toast, stops the spinner and keeps
      * the cached list.
      */
     private void refreshIfOnline(){
        resetList();
        if(NetworkUtils.isNetworkAvailable(this.activity.getApplicationContext())){
            this.fetchLeaves();
        } else {
            Toast.makeText(this.activity,
                    R.string.network_not_available,
                    Toast.LENGTH_SHORT).show();
            this.swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Shows the empty panel with the filter illustration when data has no entries and hides it
     * otherwise; showEmptyState does the same with the search illustration.
     */
    private void updateEmptyState(JSONArray data) {
        if(data.length()==0){
            emptyDataImage.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.GONE);
            emptyImage.setImageResource(R.drawable.empty_filter);
            addInfoText.setText("Sorry! No data found");
        }
        else{
            emptyDataImage.setVisibility(View.GONE);
        }
    }

    /**
     * Copies a leave row's profile fields into the UserProfile sent to the comp-off screen.
     * optString gives an empty string for a missing key and optInt gives 0 for a missing template.
     * The role is fixed to "user" and managerIds stays empty.
     */
    private UserProfile toUserProfile(JSONObject result){
        String profileUrl = "";
        String userId = "";
        String designations = "";
        String picColor = "";
        String name = "";
        String gender = "";
        int typeNumber;
        String employeeId= "";
        String managerIds ="";

        if(result.optString("profile_pic_thumbnail")==null){
            profileUrl = "";
        } else {
            profileUrl= result.optString("profile_pic_thumbnail").toString();
        }

        if(result.optString("user_id")==null){
            userId = "";
        } else {
            userId= result.optString("user_id");
        }

        if(result.optString("designations")==null){
            designations = "";
        } else {
            designations = result.optString("designations");
        }

        typeNumber= result.optInt("template");

        if(result.optString("pic_color")==null){
            picColor = "";
        } else {
            picColor= result.optString("pic_color");
        }

        if(result.optString("employee_id")==null){
            employeeId = "";
        } else {
            employeeId= result.optString("employee_id");
        }

        if(result.optString("name")==null){
            name = "";
        } else {
            name=result.optString("name");
        }

        if(result.optString("gender")==null){
            gender = "";
        } else {
            gender=result.optString("gender");
        }

         return new UserProfile(profileUrl, userId, designations, typeNumber,picColor,employeeId,"user", name, gender, managerIds);
    }

     /**
      * Records whether a filter is in force and swaps the menu icon, tinting either icon with the
      * theme's secondary text color. If the menu has not been created yet, filterActive is still
      * updated but no icon changes.
      */
     private void updateFilterIcon(boolean action) {
        final int colorId;
        filterActive = action;
        if(filterItem!=null){
            if(filterActive){
                filterItem.setIcon(R.drawable.baseline_filter_list_24);
            } else{
                filterItem.setIcon(R.drawable.leave_action_filter);
                // Only the inactive branch forces the filter item visible again.
                filterItem.setVisible(true);
            }
            colorId = themeHelper.secondaryTextColor;
            filterItem.getIcon().setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same panel as updateEmptyState, but the caller decides emptiness by flag and the search
     * illustration is used.
     */
    public void showEmptyState(boolean emptyDataflag) {
        if(emptyDataflag){
            emptyDataImage.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.GONE);
            emptyImage.setImageResource(R.drawable.search_vector);
            addInfoText.setText("Sorry! No data found");
        }
        else{
            emptyDataImage.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the leave and status arrays from filterDetails for the search listener, reloads
     * stored rows through loadLocalLeaves with the query text, and replaces the adapter data. The
     * filter icon is then set from whether either array is non-empty. For example, leave "[\"a\"]"
     * with status "[]" gives a length of 1, so the filled icon shows and filterActive becomes
     * true.
     */
    public void applyFilter(JSONObject filterDetails) {
     leaveFilter = CalronoHelper.parseJsonArray(filterDetails.optString(PARAM_LEAVE));
     statusFilter = CalronoHelper.parseJsonArray(filterDetails.optString(PARAM_STATUS));
     // A missing query key yields an empty string from optString.
     query = filterDetails.optString("query");
     JSONArray newData = this.loadLocalLeaves(query, MANAGER_LEAVE_INBOX);
     // The same two strings are parsed again here; only these copies decide the icon state.
     JSONArray leave = CalronoHelper.parseJsonArray(filterDetails.optString(PARAM_LEAVE));
     JSONArray status = CalronoHelper.parseJsonArray(filterDetails.optString(PARAM_STATUS));
     adapter.setData(newData, true);
     if(leave.length()!=0 || status.length()!=0){
         updateFilterIcon(true);
     } else{
         updateFilterIcon(false);
     }

     this.updateEmptyState(newData);
    }

    /**
     * The method is used to provide custom search on the main list view
     */
    public void setupSearch(MenuItem searchItem) {
        // Two SearchView lookups follow. The compat one gets the styling and the query listener;
        // the one from MenuItem.getActionView gets the searchable info and icon tint.
        SearchManager searchManager = (SearchManager) this.activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchText = searchView.findViewById(R.id.search_src_text);
        if (searchView != null && searchText != null) {
            searchText.setTextColor(Color.WHITE);
            searchText.setHint(getString(R.string.search));
            // Sets TextView's private cursor drawable field through reflection so the cursor is
            // white; any failure is ignored and the default cursor stays.
            try {
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchText, R.drawable.white_cursor);
            } catch (Exception ignored) {
            }
        }
        SearchView searchView1 = null;
        if (searchItem != null) {
            searchView1 = (SearchView) searchItem.getActionView();
            // Tinting is skipped when searchItem is null.
            activity.contentHelper.tintDrawable(searchItem.getIcon());
        }
        if (searchView1 != null) {
            searchView1.setSearchableInfo(searchManager.getSearchableInfo(this.activity.getComponentName()));
        }

        // Each keystroke builds a where clause from the current leave and status filters plus the
        // new text and reloads the manager inbox from the database. Errors are only logged, and
        // the list then keeps its previous rows.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    AppDatabase db = AppDatabase.getInstance(ManagerInboxFragment.this.activity.getApplicationContext());
                    String clause = db.buildWhereClause(leaveFilter, statusFilter, newText);
                    JSONArray newData = db.getManagerLeaveInbox(clause);
                    adapter.setData(newData, true);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e(IOException.class.getSimpleName(), e.getMessage());
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        };

        if (searchView != null) {
            searchView.setOnQueryTextListener(queryTextListener);
        }
    }

    // Reapplies the last filter once saved data has been refreshed
    private LeaveLandingActivity.ManagerInboxCallback reloadAction = () -> {
            // StatusUpdateTask's onPostExecute also calls onComplete on this callback when
            // filterActive is true.
            reloadLastFilter();
    };



    /****
     * Navigational methods****
     **/
    public void openLeaveDetails(int position) {
        // Rows with compensatory_dates open the comp-off screen through the activity with request
        // code 5, so that result goes to the activity, not to this fragment. Other rows open
        // ManagerLeaveAction from the fragment with code 6, which onActivityResult handles. A null
        // row or a missing nested date object throws; the exception is only printed and no screen
        // opens.
        try {
            final JSONObject leave = adapter.data.optJSONObject(position);
            Intent i;
            if(leave.has("compensatory_dates")){
                i = new Intent(getContext(), ApplyCompOffActivity.class);
                i.putExtra("leaveDetails", leave.toString());
                i.putExtra("isManager", true);
                i.putExtra("user_profile_data", toUserProfile(leave));
                this.activity.startActivityForResult(i, 5);
            } else{
                JSONObject data = this.buildLeaveDetails(leave);
                // selectedLeave is set only on this path, so it is never a comp-off row.
                selectedLeave = leave;
                i = new Intent(getContext(), ManagerLeaveAction.class);
                i.putExtra("accountDetailsDto", this.activity.accountDetails.toString());
                i.putExtra("data", data.toString());
                // The row index is sent out and returned with the result; the action itself uses
                // the leave kept in selectedLeave, or the one returned in "data" after a recreate.
                i.putExtra("adapter_selected_position", position);
                startActivityForResult(i, 6);
            }

            // The forward transition applies after either screen is started.
            this.activity.overridePendingTransition(R.anim.apply_forward_animation_activity1,
                    R.anim.apply_forward_animation_activity2);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    private void openFilter() {
        // Sends the current filters as JSON strings so the filter screen opens with them
        // preselected; its result returns as request 3.
        Intent intent = new Intent(activity, LeaveFilterActivity.class);
        intent.putExtra(PARAM_LEAVE, leaveFilter.toString());
        intent.putExtra("action", MANAGER_LEAVE_INBOX);
        intent.putExtra(PARAM_STATUS, statusFilter.toString());
        startActivityForResult(intent, 3);
    }


    /**Lifecycle Methods**/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The filter screen signals an applied filter with RESULT_FIRST_USER; other result codes
        // leave the filter and list unchanged.
        if (requestCode == 3 && resultCode == Activity.RESULT_FIRST_USER) {
            filterState = activity.readIntentExtras(data);
            applyFilter(filterState);
        }

        // Acts only on an OK result while connected; without a connection, the returned action is
        // dropped with no message.
        if(requestCode==6
            && resultCode== Activity.RESULT_OK
            && NetworkUtils.isConnected(this.activity)){
            final JSONObject leave = selectedLeave != null ? selectedLeave : CalronoHelper.parseJson(data.getStringExtra("data"));
            String leaveStatus = data.getStringExtra("status");
            String rejectReason = data.getStringExtra("reject_reason");
            /**
             * 1. Collect required params from the request
             */
            JSONObject actionSummary = this.activity.buildLeaveUpdate(leave, leaveStatus, rejectReason);
            // The summary from buildLeaveUpdate must carry data.leaves with at least one leave_id,
            // as submitLeaveAction reads it.
            submitLeaveAction(actionSummary);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so the options menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the filter and search items, tints the filter icon, wires up search and sets
        // the screen title. It relies on themeHelper and activity having been set in onCreateView.
        inflater.inflate(R.menu.leave_inbox_menu, menu);
        filterItem = menu.findItem(R.id.action_filter);
        searchItem = menu.findItem(R.id.action_search);
        int colorId = themeHelper.secondaryTextColor;
        filterItem.getIcon().setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        if(searchItem!=null){
            setupSearch(searchItem);
        }
        activity.contentHelper.setStyledTitle(getString(R.string.approvals));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first call and returns the same rootView afterwards.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.manager_leave_inbox_slider, container, false);
            this.activity = (LeaveLandingActivity) getActivity();
            this.themeHelper = new GreenTheme(this.activity.getApplicationContext());
            this.appContext = this.activity.getApplicationContext();
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a fetch still pending from fetchLeaves when the view goes away.
        if(this.request!=null){
            this.request.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter item opens the filter screen; every item is still passed on to the default
        // handling.
        if(item.getItemId() == R.id.action_filter){
            openFilter();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Looks up both items again and forces them visible each time the menu is prepared, then
        // applies the activity's tint and search styling.
        searchItem = menu.findItem(R.id.action_search);
        filterItem = menu.findItem(R.id.action_filter);
        searchItem.setVisible(true);
        filterItem.setVisible(true);
        this.activity.contentHelper.tintMenu(menu);
        activity.contentHelper.styleSearchView(searchItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run before refreshIfOnline, which uses adapter and swipeRefresh. A
        // pull-to-refresh calls fetchLeaves directly, without first resetting to the cached list.
        this.bindViews(view);
        this.swipeRefresh.setOnRefreshListener(this::fetchLeaves);
        this.refreshIfOnline();
    }

    /*****
     * Data Operations & Post-Call-handling routines
     *****/
    public JSONArray loadLocalLeaves(String search, String emptyAction) {
        // Reads stored requests for the given inbox key that match the search text; the filter
        // arrays are not passed to this query.
        return AppDatabase.getInstance(this.activity.getApplicationContext()).getLeaveRequests(emptyAction, search);
    }


    public void resetList(){
        // The false flag matches the one fetchLeaves uses for unfiltered server data, while filter
        // and search results pass true.
        adapter.setData(this.activity.getManagerInboxData(), false);
    }

    public void fetchLeaves(){
        // Every callback turns the spinner off again, whatever the reply holds.
        swipeRefresh.setRefreshing(true);
        MultipartBody.Builder postBody = new MultipartBody.Builder();
        postBody.setType(MultipartBody.FORM);
        // The request body is a single multipart form field, bulkData, holding an empty JSON
        // object.
        postBody.addFormDataPart("bulkData", new JSONObject().toString());
        MultipartBody body = postBody.build();
        // Stored in request so onDestroyView can cancel it.
        request = RetrofitFactory.createRetrofit(this.appContext)
                .create(LeaveApi.class)
                .getAppliedLeaves(body);
        request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(Throwable t) {
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onError(String message) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(appContext,message,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseBody response) {
                // A body that cannot be read becomes an empty object, so success is false and the
                // list is left as it was.
                JSONObject resp;
                try {
                    resp = CalronoHelper.parseJson(response.string());
                } catch (IOException e) {
                    e.printStackTrace();
                    resp = new JSONObject();
                }

                if(resp.optBoolean("success")) {
                    JSONArray data = CalronoHelper.parseJsonArray(resp.optString("result"));
                    // With a filter active, the raw result is not shown; it is saved, and
                    // reloadAction reapplies the last filter. Without a filter, the adapter shows
                    // the data at once while it is saved in the background.
                    if(filterActive) {
                        // Recreate filtered state from saved data
                        new LeaveLandingActivity.ManagerInboxSaveTask(activity, reloadAction).execute(data);
                    } else{
                        adapter.setData(data, false);
                        new LeaveLandingActivity.ManagerInboxSaveTask(activity, null).execute(data);
                    }
                    // The empty state is judged on the full fetched array, even when a filter will
                    // narrow it.
                    updateEmptyState(data);
                }
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Provide a readable representation of leave data to show into leave details page
     * @param dto a well formatted representation of a leave data
     * @return a negotiated JSON object which will be used in details page
     */
    public JSONObject buildLeaveDetails(JSONObject dto) {
        // Flattens a nested row into the keys sent as the data extra. applied_from and applied_to
        // become from-date, to-date, from-session and to-session; type.type becomes type; user_id
        // becomes userId; manager_id becomes managerId. applied_from, applied_to and type must be
        // JSON objects, or a NullPointerException is thrown, which openLeaveDetails catches.
        JSONObject leaveDetails = new JSONObject();
        Date fromDate, toDate;
        // Dates are parsed and formatted again with the same dd-MM-yyyy pattern, so a well-formed
        // value comes out in the form it went in.
        fromDate = CalronoHelper.parseDate(dto.optJSONObject("applied_from").optString("date"), "dd-MM-yyyy");
        toDate = CalronoHelper.parseDate(dto.optJSONObject("applied_to").optString("date"), "dd-MM-yyyy");
        CalronoHelper.putSafe(leaveDetails, "name", dto.optString("name"));
        CalronoHelper.putSafe(leaveDetails, "_id", dto.optString("_id"));
        CalronoHelper.putSafe(leaveDetails, "version", dto.optString("version"));
        CalronoHelper.putSafe(leaveDetails, "status", dto.optString("status"));
        CalronoHelper.putSafe(leaveDetails, "reject_reason", dto.optString("reject_reason"));
        CalronoHelper.putSafe(leaveDetails, "duration", dto.optString("duration"));
        CalronoHelper.putSafe(leaveDetails, "type", dto.optJSONObject("type").optString("type"));
        CalronoHelper.putSafe(leaveDetails, "from-date", CalronoHelper.formatDate(fromDate, "dd-MM-yyyy"));
        CalronoHelper.putSafe(leaveDetails, "to-date", CalronoHelper.formatDate(toDate, "dd-MM-yyyy"));
        CalronoHelper.putSafe(leaveDetails, "leave_reason", dto.optString("leave_reason"));
        CalronoHelper.putSafe(leaveDetails, "to-session", dto.optJSONObject("applied_to").optString("half"));
        CalronoHelper.putSafe(leaveDetails, "from-session", dto.optJSONObject("applied_from").optString("half"));
        CalronoHelper.putSafe(leaveDetails, "profile_pic_thumbnail", dto.optString("profile_pic_thumbnail"));
        CalronoHelper.putSafe(leaveDetails, "gender", dto.optString("gender"));
        CalronoHelper.putSafe(leaveDetails, "applied_on", dto.optString("applied_on"));
        CalronoHelper.putSafe(leaveDetails, "last_updated_on", dto.optString("last_updated_on"));
        CalronoHelper.putSafe(leaveDetails, "userId", dto.optString("user_id"));
        // A row without is_reportee is sent as false.
        CalronoHelper.putSafe(leaveDetails, "is_reportee", dto.optBoolean("is_reportee", false));
        CalronoHelper.putSafe(leaveDetails, "managerId", dto.optString("manager_id"));
        return leaveDetails;
    }

    /**
     * Used to bind views associated with the corresponding layout. Callable from onViewCreated()
     * @param mainView is the root view
     */
    private void bindViews(View mainView) {
        // Creates a new ManagerAdapter on every call, replacing any earlier one, and gives the
        // list a vertical LinearLayoutManager.
        recyclerView = mainView.findViewById(R.id.rv_managerInbox);
        emptyImage = mainView.findViewById(R.id.emptyImage);
        infoText =mainView.findViewById(R.id.info);
        addInfoText =mainView.findViewById(R.id.addInfo);
        emptyDataImage = mainView.findViewById(R.id.empty_data_image);
        ProgressBar progressBar = mainView.findViewById(R.id.progressBar2);
        swipeRefresh = mainView.findViewById(R.id.swipe_container);
        adapter = new ManagerAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Merges server status results into the adapter rows and the stored inbox on a background
     * thread, then redraws on the main thread. The fragment is held weakly, so a queued task
     * neither keeps it alive nor works on it once it is gone or detached.
     */
    public static class StatusUpdateTask extends AsyncTask<JSONArray, Void, Void>{
        private WeakReference<ManagerInboxFragment> activityRef;

        public StatusUpdateTask(ManagerInboxFragment activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(JSONArray... data) {
            ManagerInboxFragment activity = activityRef.get();
            if(activity != null && !activity.isDetached()){
                JSONArray secondary = activity.adapter.data;
                JSONArray main = AppDatabase.getInstance(activity.activity.getApplicationContext()).getLeaveInbox(MANAGER_LEAVE_INBOX);
                // Only data[0] is read. For each result, the first adapter row whose _id matches
                // leave_id, ignoring case, gets status, version and last_updated_on when the
                // result has a status. Every matched row has updating cleared.
                for(int i=0; i< data[0].length(); i++){
                    JSONObject result = data[0].optJSONObject(i);

                    for(int j=0; j < secondary.length(); j++){
                        JSONObject leave = secondary.optJSONObject(j);
                        if(leave.optString("_id").equalsIgnoreCase(result.optString("leave_id"))){
                            if(result.has("status")){
                                CalronoHelper.putSafe(leave, "status", result.optString("status"));
                                CalronoHelper.putSafe(leave, "version", result.optInt("version"));
                                CalronoHelper.putSafe(leave, "last_updated_on", result.optString("last_updated_on"));
                            }
                            CalronoHelper.putSafe(leave, "updating", Boolean.FALSE);
                            break;
                        }
                    }

                    // The same update is applied to the stored inbox, matched by exact _id, and
                    // written back at index k.
                    for(int k=0; k<main.length(); k++){
                        JSONObject leave = main.optJSONObject(k);
                        if(leave.optString("_id").equals(result.optString("leave_id"))){
                            if(result.has("status")){
                                CalronoHelper.putSafe(leave, "status", result.optString("status"));
                                CalronoHelper.putSafe(leave, "version", result.optInt("version"));
                                CalronoHelper.putSafe(leave, "last_updated_on", result.optString("last_updated_on"));
                            }
                            CalronoHelper.replaceAt(main, leave, k);
                            break;
                        }
                    }

                    // The whole stored inbox is written back once per result entry, under the
                    // activity's account id.
                    AppDatabase.getInstance(activity.activity.getApplicationContext()).insertLeaveData(main, MANAGER_LEAVE_INBOX, activity.activity.getAccountId());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if(activityRef.get()!=null &&
                !activityRef.get().isDetached()){
                if(activityRef.get().filterActive){
                    activityRef.get().reloadAction.onComplete();
                } else{
                    activityRef.get().adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
