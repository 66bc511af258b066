/*
 * Shows leave applications in a swipe-to-refresh list: the signed-in user's own applications, or
 * reportees' applications when the host activity is in manager view. onCreateView binds views and
 * starts a load. Manager view posts a multipart form through Retrofit (fetchLeaveList). User view
 * posts JSON through PostToServerTask (fetchLeavesFromServer), and handleFetchResponse stores the
 * rows in AppDatabase under "UserLeaveInbox" and reads them back. New applications return through
 * onActivityResult and are prepended to the adapter at once. They are tracked by a temp id in
 * pendingApplications and patched when handleApplyResponse arrives. Tapping a row animates a
 * details panel that belongs to activity.currentFragment, and much shared state (detailsShown,
 * listContainer, slideOffset, listTop, animatingTab) lives on LeaveActivity.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.ConnectivityHelper;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.ApplyCompOffActivity;
import mobi.calrono.app.leavemanagement.ApplyLeaveActivity;
import mobi.calrono.app.leavemanagement.Adapter.JsonListAdapter;
import mobi.calrono.app.leavemanagement.ExpandCollapseAnimation;
import mobi.calrono.app.leavemanagement.LeaveActivity;
import mobi.calrono.app.leavemanagement.LeaveApi;
import mobi.calrono.app.leavemanagement.LeaveDateUtils;
import mobi.calrono.app.leavemanagement.NetworkUtils;
import mobi.calrono.app.leavemanagement.ViewResizeAnimation;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.MyCall;
import mobi.calrono.app.network.RetrofitFactory;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveInboxFragment extends Fragment {
    public SwipeRefreshLayout refreshLayout;
    public JsonListAdapter leaveAdapter;
    TextView fromDateHeader;
    public FloatingActionButton addFab, compOffFab;
    public FloatingActionMenu actionMenu;
    /**
     * Maps each temp id to the leave object created in onActivityResult, so that
     * handleApplyResponse and markApplyError can later write "_id", "version" or "status" into
     * that object.
     */
    public HashMap<String, JSONObject> pendingApplications = new HashMap<String, JSONObject>();
    /**
     * Set by expandLeaveDetails together with selectedPosition; bindLeaveDetails and
     * animateDetails read it, and buildCancelRequest reads the row at selectedPosition.
     */
    public JSONObject selectedLeave;
    public int selectedPosition;
    /**
     * Written only in fetchLeaveList's success callback: true whenever filters were passed, false
     * for an unfiltered load, whatever the row count.
     */
    public boolean filterEmpty;
    /**
     * leaveProfiles and statusFilters hold the last filter selection as parsed arrays; resetData
     * replaces both with empty arrays on every online refresh.
     */
    public JSONArray leaveProfiles = new JSONArray();
    public JSONArray statusFilters = new JSONArray();
    TextView toDateHeader;
    TextView rejectHeaderLabel;
    String currentQuery;
    /**
     * Assigned in bindViews by casting getActivity(), so hosting this fragment in any other
     * activity throws ClassCastException; nearly every other method dereferences it.
     */
    LeaveActivity activity;
    ListView leaveList;
    Button cancelButton;
    RelativeLayout cancelLayout, overlayLayout, approverNoteLayout;
    View emptyDataView, rootView, detailsRoot, divider;
    /**
     * Drives the menu icons through refreshActionState and makes hasLeaves return true even when
     * the filtered list is empty.
     */
    boolean hasActiveFilter = false;
    ImageView emptyImage;
    TextView infoText;
    TextView toSessionText;
    TextView typeText, fromDateText, toDateText, durationText, noteText, statusText, durationDayText, appliedDateText;
    TextView fromSessionText;
    TextView noteHeaderText;
    LinearLayout bottomLayout, contentLayout, rejectSection;
    /**
     * scrollOffset is the previous estimated scroll position and maxScrollOffset the last one
     * reached while moving down; animationDuration is the base length in milliseconds for the
     * details animations.
     */
    int screenWidth, screenHeight, scrollOffset, maxScrollOffset, animationDuration = 350;
    TextView rejectText;
    String selectedStatus;
    TextView addInfoText;
    /**
     * Kept only so onDestroyView can cancel the Retrofit request started by fetchLeaveList.
     */
    private MyCall<ResponseBody> leaveCall;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment adds no items of its own to the options menu.
        setHasOptionsMenu(false);
    }

    /**
     * Converts the filter dialog's "status" and "leave" fields, read as strings and parsed into
     * arrays, into a request object with keys "status" and "type"; fetchLeaveList sends nothing
     * when both arrays come out empty.
     */
    private JSONObject buildFilterParams(JSONObject filters) {
        JSONObject params = new JSONObject();
        JSONArray statusArray = CalronoHelper.parseJsonArray(filters.optString("status"));
        JSONArray typeArray = CalronoHelper.parseJsonArray(filters.optString("leave"));
        CalronoHelper.putSafe(params, "status", statusArray);
        CalronoHelper.putSafe(params, "type", typeArray);
        return params;
    }

    /**
     * The menu is closed with animation first, and the apply screen is opened 50 ms later so the
     * close has begun before the new activity starts.
     */
    private void onApplyClicked(View v) {
        actionMenu.close(true);
        actionMenu.postDelayed(this::openApplyLeave, 50);
    }

    /**
     * Opens the comp-off screen with request code 5 through activity.leaveFragment, which
     * setupListAdapter sets to this fragment, so the result reaches the requestCode 5 branch of
     * onActivityResult. When compensatoryLeave is null, the click only closes the menu.
     */
    private void onCompOffClicked(View v) {
        actionMenu.close(true);
        if (activity.compensatoryLeave != null) {
            Intent intent = new Intent(activity, ApplyCompOffActivity.class);
            intent.putExtra("leave_type", activity.compensatoryLeave.toString());
            activity.leaveFragment.startActivityForResult(intent, 5);
        }
    }

    private void openApplyLeave() {
        // Applying needs non-empty balances on the activity's list adapter. Otherwise only
        // a toast is shown.
        if (activity.listAdapter.data != null && activity.listAdapter.data.length() > 0) {
            Intent intent = new Intent(activity, ApplyLeaveActivity.class);
            intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
            intent.putExtra("mode", "apply");
            intent.putExtra("data", activity.listAdapter.data.toString());
            intent.putExtra("user_data", leaveAdapter.dataArray.toString());
            // The request code is LeaveActivity.defaultTab, while onActivityResult handles an
            // applied leave only for requestCode 1, so the new leave is processed only when
            // defaultTab equals 1.
            startActivityForResult(intent, LeaveActivity.defaultTab);
            activity.overridePendingTransition(R.anim.apply_forward_up_animation_activity2, R.anim.apply_forward_down);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.leave_not_avail_error_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On HTTP 200 with success, the pending object is looked up by the "temp_id" echoed in the
     * response, not by the tempId argument. It gets the server id and the server version plus one,
     * then the whole adapter array is saved to the database. A failed or non-200 reply marks the
     * entry by the tempId argument instead, and a returned "leave_type" also updates that type's
     * balance.
     */
    private void handleApplyResponse(String response, int httpCode, String tempId) {
        JSONObject json = CalronoHelper.parseJson(response);
        if (httpCode == 200) {
            if (json.optBoolean("success")) {
                CalronoHelper.putSafe(pendingApplications.get(json.optString("temp_id")), "_id", json.optString(AppConstants.idKey));
                CalronoHelper.putSafe(pendingApplications.get(json.optString("temp_id")), "version", json.optInt("version") + 1);

                AppDatabase.getInstance(activity.getApplicationContext()).insertLeaveData(leaveAdapter.dataArray, "UserLeaveInbox", activity.accountDetails.optString("accountId"));
                refreshLayout.setRefreshing(false);
                leaveAdapter.notifyDataSetChanged();
            } else {
                markApplyError(tempId, json);
                if (json.has("leave_type")) {
                    activity.updateBalance(json.optJSONObject("leave_type").optString("type"), json.optJSONObject("leave_type").optDouble("duration"));
                }
            }
        } else {
            markApplyError(tempId, json);
        }
        leaveAdapter.notifyDataSetChanged();
    }

    /**
     * The menu closes without animation, and the row is handled 200 ms later. A row with no "_id"
     * has not yet been confirmed by the server and only shows a toast. Confirmed comp-off rows,
     * recognised by "compensatory_dates", open the comp-off screen with the row as "leaveDetails".
     * Any other confirmed row expands into the details panel, and the filter is hidden.
     */
    private void onItemClick(AdapterView parent, View v, final int position, long id) {
        actionMenu.close(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (leaveAdapter.dataArray.optJSONObject(position).has("_id")) {
                    if (leaveAdapter.dataArray.optJSONObject(position).has("compensatory_dates")) {
                        Intent intent = new Intent(activity, ApplyCompOffActivity.class);
                        intent.putExtra("leaveDetails", leaveAdapter.dataArray.optJSONObject(position).toString());
                        activity.leaveFragment.startActivityForResult(intent, 5);
                    } else {
                        expandLeaveDetails(v, position);
                        activity.setFilterVisible(false);
                    }
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.leave_request_processing, Toast.LENGTH_SHORT).show();
                }
            }
        }, 200);
    }

    /**
     * Returning true consumes the touch event, so the list neither scrolls nor takes taps while
     * the details panel is shown or while activity.pendingExit is set.
     */
    private boolean onListTouch(View v, MotionEvent event) {
        if (activity.detailsShown) {
            return true;
        }
        return activity.pendingExit;
    }

    /**
     * Online, the filter arrays are cleared and data is fetched again. Offline, RefreshLeaveTask
     * only re-attaches the adapter and stops the spinner, so the rows already held stay on screen.
     */
    private void onRefresh() {
        if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            resetData();
            loadLeaves();
        } else {
            new RefreshLeaveTask().execute();
        }
    }

    /**
     * A non-200 code only stops the spinner. On success, the "leaves" balances go to the activity,
     * the action menu is set up for non-manager users, and the "result" rows are written to the
     * database. The list is then reloaded from the database with no query. If that read returns no
     * rows, the adapter keeps its previous data, and the empty state is shown only when the
     * adapter ends up with no rows at all.
     */
    private void handleFetchResponse(String response, int httpCode) {
        if (httpCode != 200) {
            refreshLayout.setRefreshing(false);
            return;
        }

        JSONObject json = CalronoHelper.parseJson(response);
        if (json.optBoolean("success")) {
            try {
                JSONArray array = CalronoHelper.parseJsonArray(json.optString("result"));
                JSONArray holidays = CalronoHelper.parseJsonArray(json.optString("leaves"));
                activity.setBalances(holidays);
                if (!activity.isManagerView) {
                    setupFab();
                }
                AppDatabase.getInstance(activity.getApplicationContext()).insertLeaveData(array, "UserLeaveInbox", activity.accountDetails.optString("accountId"));
                JSONArray json_array = CalronoHelper.parseJsonArray(json.optString("leaves"));
                refreshLayout.setRefreshing(false);
                JSONArray leaveArr = activity.fetchLeaves("UserLeaveInbox", null);
                if (leaveArr.length() != 0) {
                    leaveAdapter.dataArray = leaveArr;
                    leaveAdapter.notifyDataSetChanged();
                }

                refreshLayout.setRefreshing(false);
                hasActiveFilter = false;
                if (leaveAdapter.dataArray.length() != 0) {
                    refreshActionState();
                    addInfoText.setText("");
                } else {
                    showEmptyState(true);
                }

                // When the activity was opened from a notification, the row whose "_id" matches
                // the notification's "_id" is expanded. The view passed in is a fresh row built by
                // the adapter, not the one on screen. The notification is marked afterwards even
                // when no row matched.
                if (activity.fromNotification) {
                    String json_data = CalronoHelper.parseJson(activity.getIntent().getStringExtra("notification_data")).optString("_id");
                    for (int i = 0; i < leaveAdapter.dataArray.length(); i++) {
                        if (json_data.equals(leaveAdapter.dataArray.optJSONObject(i).optString("_id"))) {
                            View child = leaveList.getAdapter().getView(i, null, null);
                            activity.setFilterVisible(false);
                            expandLeaveDetails(child, i);
                            break;
                        }
                    }
                    CalronoHelper.markNotificationFromIntent(activity, activity.accountDetails.optString("accountId"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // An unsuccessful reply may carry profile arrays. Each one present is merged in the
            // background by its own ProfileSyncTask, and a reload is posted after a fixed 500 ms.
            // The reload is not tied to the tasks finishing. With no profile arrays, the spinner
            // stops and nothing else happens.
            boolean shouldWait = false;

            if (json.has("leaveProfiles")) {
                ProfileSyncTask task = new ProfileSyncTask("leaveProfiles");
                task.execute(json.optJSONArray("leaveProfiles"));
                shouldWait = true;
            }

            if (json.has("holidayProfiles")) {
                ProfileSyncTask task2 = new ProfileSyncTask("holidayProfiles");
                task2.execute(json.optJSONArray("holidayProfiles"));
                shouldWait = true;
            }

            if (json.has("workdayProfiles")) {
                ProfileSyncTask task3 = new ProfileSyncTask("workdayProfiles");
                task3.execute(json.optJSONArray("workdayProfiles"));
                shouldWait = true;
            }

            refreshLayout.setRefreshing(false);
            if (shouldWait) {
                Toast.makeText(activity, R.string.updating_leave_profiles, Toast.LENGTH_LONG).show();
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadLeaves();
                    }
                }, 500);
            }
        }
    }

    /**
     * When a comp-off type exists, the floating menu opens to two buttons, apply and comp-off, and
     * tapping the dimming overlay closes it. Otherwise the main menu button itself opens the apply
     * flow. In both cases, toggling the menu fades the overlay in or out over 400 ms.
     */
    private void setupFab() {
        actionMenu.setVisibility(View.VISIBLE);
        if (activity.compensatoryLeave != null) {
            addFab.setOnClickListener(createMenuClickListener());
            compOffFab.setOnClickListener(createCompOffClickListener());

            overlayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionMenu.close(true);
                }
            });
        } else {
            actionMenu.setOnMenuButtonClickListener(createMenuClickListener());
        }

        actionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                Animation anim;
                if (opened) {
                    overlayLayout.setVisibility(View.VISIBLE);
                    anim = new AlphaAnimation(0.0F, 1.0F);
                    anim.setDuration(400L);
                    overlayLayout.clearAnimation();
                    overlayLayout.startAnimation(anim);
                } else {
                    overlayLayout.setVisibility(View.GONE);
                    anim = new AlphaAnimation(1.0F, 0.0F);
                    anim.setDuration(400L);
                    overlayLayout.clearAnimation();
                    overlayLayout.startAnimation(anim);
                }
            }
        });
    }

    /**
     * The action menu stays invisible while loading; only setupFab, reached from a successful user
     * fetch, makes it visible again, so manager view never shows it.
     */
    private void showLoading() {
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);
        actionMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * The full display size is later passed to ViewResizeAnimation as the size the details panel
     * grows to.
     */
    private void readScreenMetrics() {
        DisplayMetrics docsMetric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(docsMetric);
        screenWidth = docsMetric.widthPixels;
        screenHeight = docsMetric.heightPixels;
    }

    /**
     * Registers this fragment on the activity; the comp-off result callbacks are routed through
     * activity.leaveFragment.
     */
    private void setupListAdapter() {
        activity.leaveFragment = this;
        leaveList.setAdapter(leaveAdapter);
        leaveList.setDivider(null);
    }

    private void setupListeners() {
        leaveList.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        leaveList.setOnTouchListener((v, event) -> onListTouch(v, event));
        refreshLayout.setOnRefreshListener(() -> onRefresh());
        // Scroll position is estimated as the first visible position times the first child's
        // height, minus that child's top. This assumes rows of equal height. For example, position
        // 3, height 120 and top -40 give 400. Moving down past 350 collapses the tab layout once,
        // guarded by animatingTab. maxScrollOffset records the last downward value, and moving
        // back up more than 8 px below it expands the tabs: from 400, a scroll to 391 qualifies,
        // since 391 < 392.
        leaveList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView scrollView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                if (leaveList.getChildCount() > 0) {
                    View firstChild = leaveList.getChildAt(0);
                    int currentVerticalScroll = -firstChild.getTop() + leaveList.getFirstVisiblePosition() * firstChild.getHeight();
                    if (currentVerticalScroll > scrollOffset) {
                        maxScrollOffset = currentVerticalScroll;
                    }
                    if (currentVerticalScroll > scrollOffset && currentVerticalScroll > 350) {
                        if (!activity.animatingTab) {
                            ExpandCollapseAnimation animation = new ExpandCollapseAnimation(activity.tabLayout, 0, 240, false);
                            animation.setDuration(500);
                            activity.tabLayout.startAnimation(animation);
                            activity.animatingTab = true;
                        }
                    } else if (currentVerticalScroll < maxScrollOffset - 8) {
                        if (activity.animatingTab) {
                            ExpandCollapseAnimation animation = new ExpandCollapseAnimation(activity.tabLayout, 0, 240, true);
                            animation.setDuration(500);
                            activity.tabLayout.startAnimation(animation);
                            activity.animatingTab = false;
                        }
                    }
                    scrollOffset = currentVerticalScroll;
                }
            }
        });
    }

    /**
     * Manager view loads reportees' leaves with no filters; user view loads the user's own leaves
     * together with profile versions.
     */
    private void loadLeaves() {
        if (activity.isManagerView) {
            fetchLeaveList(null);
        } else {
            fetchLeavesFromServer();
        }
    }

    private void applyTheme() {
        // This 50 dp spinner offset replaces the 80 dp set in bindViews, because onCreateView
        // calls applyTheme afterwards.
        refreshLayout.setProgressViewEndTarget(true, CalronoHelper.dpToPx(50, activity));

        refreshLayout.setColorSchemeColors(
                Color.rgb(0x12, 0xB8, 0x5F),
                Color.rgb(0xED, 0x38, 0x32),
                Color.parseColor("#ffbf00"));

        actionMenu.setMenuButtonColorNormal(activity.themeHelper.primaryColor);
        addFab.setColorNormal(activity.themeHelper.primaryColor);
        compOffFab.setColorNormal(activity.themeHelper.primaryColor);
    }

    /**
     * Hiding sets only the container to GONE; the image and info text keep their visibility for
     * the next time it is shown. The "tap +" hint is set only outside manager view, since managers
     * get no apply button.
     */
    private void showEmptyState(boolean visible) {
        if (visible) {
            emptyDataView.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            emptyImage.setImageResource(R.drawable.empty_leave);

            if (!activity.isManagerView) {
                addInfoText.setText("Tap  + button to apply leave");
            }

            infoText.setText("No data found! No leaves taken yet");
        } else {
            emptyDataView.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener createMenuClickListener() {
        return v -> onApplyClicked(v);
    }

    private View.OnClickListener createCompOffClickListener() {
        return v -> onCompOffClicked(v);
    }

    /**
     * Called before each online refresh so a pull-to-refresh drops the previous filter selection.
     */
    private void resetData() {
        statusFilters = new JSONArray();
        leaveProfiles = new JSONArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters. bindViews sets activity, which every later call uses, and it reads views
        // from activity.currentFragment, so that fragment's view must already exist. The adapter
        // is attached before loadLeaves so replies fill the list on screen.
        rootView = inflater.inflate(R.layout.activity_user_leave_inbox, null, false);
        bindViews();
        showLoading();
        setupListAdapter();
        readScreenMetrics();
        loadLeaves();
        applyTheme();
        setupListeners();
        return rootView;
    }

    /**
     * Only the Retrofit call from fetchLeaveList is cancelled; PostToServerTask requests and the
     * AsyncTasks still deliver their callbacks after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (leaveCall != null) {
            leaveCall.cancel();
        }
    }

    /**
     * The empty state is first shown unconditionally and then set again from the row count, so the
     * net effect is visible only for an empty result.
     */
    public void showLeaves(JSONArray result) {
        leaveAdapter.dataArray = result;
        leaveAdapter.notifyDataSetChanged();
        showEmptyState(true);
        if (result.length() == 0) {
            showEmptyState(true);
        } else {
            showEmptyState(false);
        }
    }

    /**
     * Passes the local filter flag to the activity, which chooses the menu icons.
     */
    public void refreshActionState() {
        activity.updateMenuIcons(hasActiveFilter);
    }

    /**
     * Nothing happens unless the activity has a details fragment. The panel's top margin is set to
     * the tapped row's top so it starts over that row. Its content is hidden at once with a 0-to-0
     * alpha and animateDetails(false, 0). The panel is then resized to screen size over
     * animationDuration while the list zooms and fades out.
     */
    public void expandLeaveDetails(View v, int pos) {
        if (activity.currentFragment != null) {
            activity.rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));

            activity.setDividerVisible(true);
            actionMenu.setVisibility(View.INVISIBLE);
            activity.detailsShown = true;

            selectedPosition = pos;
            activity.listContainer = v;
            if (activity.currentFragment != null) {
                activity.currentFragment.getView().setVisibility(View.VISIBLE);
            }
            selectedLeave = leaveAdapter.dataArray.optJSONObject(pos);
            bindLeaveDetails();


            LinearLayout cLayout1 = (LinearLayout) activity.currentFragment.getView().findViewById(R.id.contentLayout);
            cancelLayout.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            divider.setVisibility(View.INVISIBLE);

            // An alpha from 0 to 0 makes these views invisible immediately, before the panel
            // starts growing.
            AlphaAnimation animation = new AlphaAnimation(0.0f, 0.0f);
            cLayout1.startAnimation(animation);
            cLayout1.getChildAt(0).startAnimation(animation);
            cancelLayout.startAnimation(animation);
            animateDetails(false, 0);

            int aniTime = animationDuration;
            // get the listview item(Row) height
            activity.slideOffset = v.getHeight();

            // The details view starts at the same top margin as the tapped list item
            RelativeLayout.LayoutParams buttContParams = (RelativeLayout.LayoutParams) activity.currentFragment.getView().getLayoutParams();
            buttContParams.topMargin = v.getTop();
            activity.currentFragment.getView().setLayoutParams(buttContParams);

            activity.listTop = v.getTop() + v.getHeight() + v.getHeight() / 2;
            // A translation of zero that only provides an end event: its listener fades the
            // details content in, over animationDuration + 150 = 500 ms, once the 350 ms set has
            // finished.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0);
            anim.setDuration(aniTime);

            AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
            anim2.setDuration(aniTime);


            AnimationSet set = new AnimationSet(false);
            set.setFillAfter(true);
            set.addAnimation(anim);
            v.startAnimation(set);


            // Resize the details view using the screen dimensions
            Animation anim5 = new ViewResizeAnimation(activity.currentFragment.getView(), screenWidth, screenHeight, 0, 0, 0, false);
            anim5.setFillEnabled(true);
            anim5.setInterpolator(new LinearOutSlowInInterpolator());
            anim5.setDuration(aniTime);

            AlphaAnimation anim1 = new AlphaAnimation(0.0f, 1.0f);
            anim1.setDuration(aniTime - 200);

            AnimationSet set1 = new AnimationSet(false);
            set1.setFillAfter(true);
            set1.addAnimation(anim5);
            activity.currentFragment.getView().startAnimation(set1);

            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    AlphaAnimation ani = new AlphaAnimation(0.0f, 1.0f);
                    ani.setFillAfter(true);
                    ani.setDuration(300);
                    animateDetails(true, animationDuration + 150);


                }
            });

            // When opened from a notification, the same fade-in also starts immediately instead of
            // only after the row animation ends.
            if (activity.fromNotification) {
                animateDetails(true, animationDuration + 150);
            }

            AlphaAnimation anim3 = new AlphaAnimation(0.0f, 1.0f);
            anim3.setFillAfter(true);
            anim3.setDuration(aniTime - 200);
            // setAnimation, unlike startAnimation, only schedules this 150 ms fade-in for the
            // first child; it runs when that view is next drawn.
            cLayout1.getChildAt(0).setAnimation(anim3);

            AlphaAnimation ani1 = new AlphaAnimation(-1.0f, 1.0f);
            ani1.setFillAfter(true);
            ani1.setDuration(aniTime + 100);


            activity.detailsShown = true;


            AlphaAnimation a2a = new AlphaAnimation(1.0f, 0.0f);
            a2a.setFillAfter(true);
            a2a.setDuration(aniTime / 3);

            // The list zoom-out and fade both last aniTime / 3, which is 116 ms with integer
            // division, and the faded state is kept afterwards. The tab layout fades with the same
            // alpha animation.
            AnimationSet listSet = new AnimationSet(false);
            listSet.addAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.list_zoom_out));
            listSet.addAnimation(a2a);
            listSet.setFillAfter(true);
            listSet.setDuration(aniTime / 3);
            refreshLayout.startAnimation(listSet);

            activity.tabLayout.startAnimation(a2a);
            // The bottom bar is shown in both views, but the cancel button only for the user's own
            // leaves.
            if (!activity.isManagerView) {
                bottomLayout.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With an active filter this is always true, even when nothing matched. Without a filter it is
     * true only when the adapter holds at least one row.
     */
    public boolean hasLeaves() {
        return (leaveAdapter != null && leaveAdapter.dataArray != null && !hasActiveFilter && leaveAdapter.dataArray.length() > 0) || hasActiveFilter;
    }

    /**
     * Filters locally. Only the query string is passed to activity.fetchLeaves, while the leave
     * and status selections are stored in fields and passed to activity.hasActiveFilter, which
     * sets the menu icons. An empty result shows the "no data" message with the info text and
     * image hidden.
     */
    public void applyFilter(JSONObject filters) {
        leaveProfiles = CalronoHelper.parseJsonArray(filters.optString("leave"));
        statusFilters = CalronoHelper.parseJsonArray(filters.optString("status"));

        String query = currentQuery = filters.optString("query");
        JSONArray resultArray = activity.fetchLeaves("UserLeaveInbox", query);
        leaveAdapter.dataArray = resultArray;
        leaveAdapter.notifyDataSetChanged();

        hasActiveFilter = activity.hasActiveFilter(leaveProfiles, statusFilters);
        refreshActionState();

        if (resultArray.length() == 0) {
            emptyDataView.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.INVISIBLE);
            emptyImage.setVisibility(View.GONE);
            emptyImage.setImageResource(R.drawable.empty_filter);
            addInfoText.setText("Sorry! No data found");
        } else {
            emptyDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the server's half-day codes to labels. Any other value returns null, including the
     * empty string that optString yields for a missing "half" key.
     */
    public String sessionLabel(String session) {
        if (session.equals("first"))
            return activity.getString(R.string.first_half);
        else if (session.equals("second"))
            return activity.getString(R.string.second_half);
        else if (session.equals("full"))
            return activity.getString(R.string.full_day);
        else
            return null;
    }

    /**
     * Marks the pending entry as failed and shows a generic error. When the reply includes
     * "applied_leave", that object is handed to activity.adjustBalance with false.
     */
    public void markApplyError(String tempId, JSONObject json) {
        CalronoHelper.putSafe(pendingApplications.get(tempId), "status", "error");
        Toast.makeText(activity, R.string.tech_glitch_msg, Toast.LENGTH_LONG).show();
        if (json.has("applied_leave")) {
            activity.adjustBalance(json.optJSONObject("applied_leave"), false);
        }
    }

    /**
     * Every detail view comes from activity.currentFragment's view, not from this fragment's
     * layout. It also sets activity.rootLayout, which expandLeaveDetails recolours.
     */
    public void bindViews() {
        /* Bind all view references for later access */
        activity = (LeaveActivity) getActivity();
        addFab = (FloatingActionButton) rootView.findViewById(R.id.fab_btn);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        leaveList = (ListView) rootView.findViewById(R.id.rv_applied_leave);
        emptyImage = (ImageView) rootView.findViewById(R.id.emptyImage);
        infoText = (TextView) rootView.findViewById(R.id.info);
        addInfoText = (TextView) rootView.findViewById(R.id.addInfo);
        emptyDataView = (View) rootView.findViewById(R.id.empty_data_image);
        overlayLayout = (RelativeLayout) rootView.findViewById(R.id.patch);
        detailsRoot = activity.currentFragment.getView();
        cancelLayout = activity.currentFragment.getView().findViewById(R.id.rlCancel);
        FrameLayout content = (FrameLayout) rootView.findViewById(R.id.frameLayout);
        ScrollView scroll = (ScrollView) rootView.findViewById(R.id.scrollView);
        cancelButton = activity.currentFragment.getView().findViewById(R.id.btn_cancel);
        rejectSection = activity.currentFragment.getView().findViewById(R.id.rejectSection);
        refreshLayout.setProgressViewEndTarget(true, CalronoHelper.dpToPx(80, activity));
        bottomLayout = activity.currentFragment.getView().findViewById(R.id.bottomLayout);


        typeText = detailsRoot.findViewById(R.id.txt_leave_type);
        fromDateText = detailsRoot.findViewById(R.id.txt_from_date);
        toDateText = detailsRoot.findViewById(R.id.txt_todate);
        fromSessionText = detailsRoot.findViewById(R.id.txt_from_session);
        toSessionText = detailsRoot.findViewById(R.id.txt_to_session);
        durationText = detailsRoot.findViewById(R.id.txt_duration);
        noteText = detailsRoot.findViewById(R.id.txt_note);
        statusText = detailsRoot.findViewById(R.id.txt_status);
        fromDateHeader = detailsRoot.findViewById(R.id.txtFromdateHead);
        toDateHeader = detailsRoot.findViewById(R.id.txtTodateHead);
        noteHeaderText = detailsRoot.findViewById(R.id.txtNoteHead);
        rejectText = detailsRoot.findViewById(R.id.tv_reject);
        rejectHeaderLabel = detailsRoot.findViewById(R.id.tvRejectHd);
        //Duration
        durationDayText = detailsRoot.findViewById(R.id.txt_duration_day);
        RelativeLayout durationLayout = detailsRoot.findViewById(R.id.rlDuration);
        appliedDateText = detailsRoot.findViewById(R.id.txt_applied_date);
        divider = detailsRoot.findViewById(R.id.horizontalDivider);
        bottomLayout = detailsRoot.findViewById(R.id.bottomLayout);
        contentLayout = detailsRoot.findViewById(R.id.contentSection);
        approverNoteLayout = detailsRoot.findViewById(R.id.approver_note_layout);
        activity.rootLayout = detailsRoot.findViewById(R.id.mainLayout);

        ((TextView) detailsRoot.findViewById(R.id.txt_leave_type)).setTypeface(activity.themeHelper.fonts.getRegularFont());
        ((TextView) detailsRoot.findViewById(R.id.statusLbl)).setTypeface(activity.themeHelper.fonts.getRegularFont());
        appliedDateText.setTypeface(activity.themeHelper.fonts.getRegularFont());
        statusText.setTypeface(activity.themeHelper.fonts.getBoldFont());
        ((TextView) detailsRoot.findViewById(R.id.txtDurtionHead)).setTypeface(activity.themeHelper.fonts.getRegularFont());
        typeText.setTypeface(activity.themeHelper.fonts.getRegularFont());
        fromDateHeader.setTypeface(activity.themeHelper.fonts.getRegularFont());
        fromSessionText.setTypeface(activity.themeHelper.fonts.getRegularFont());
        toDateHeader.setTypeface(activity.themeHelper.fonts.getRegularFont());
        toSessionText.setTypeface(activity.themeHelper.fonts.getRegularFont());
        noteHeaderText.setTypeface(activity.themeHelper.fonts.getRegularFont());
        noteText.setTypeface(activity.themeHelper.fonts.getBoldFont());
    }

    /**
     * Builds a request of the form {url, data}. The data starts from the result intent's "data"
     * JSON. Each profile key is replaced by a one-element array holding the activity's current id
     * and version, and the user and account ids are added. Reason and date range are copied,
     * "duration" is parsed to a float, and "status" is forced to pending, with version 1 and the
     * time now. Any exception returns null, for example a missing "leave_reason" (getString
     * throws) or a non-numeric duration.
     */
    public JSONObject buildApplyRequest(Intent data) {
        // Uses the same pattern bindLeaveDetails uses to parse "applied_on", so optimistic rows
        // display their applied date.
        String now = CalronoHelper.formatDate(Calendar.getInstance().getTime(), "dd-MM-yyyy HH:mm:ss");
        JSONObject leaves;
        try {
            JSONObject json = new JSONObject(data.getStringExtra("data"));

            JSONObject attributes = new JSONObject();
            JSONObject holiday = new JSONObject();
            JSONObject workday = new JSONObject();
            JSONArray array = new JSONArray();

            leaves = CalronoHelper.parseJson(data.getStringExtra("data"));

            attributes.put("_id", activity.leaveProfileId);
            attributes.put("version", activity.leaveVersion);
            array.put(attributes);
            leaves.put("leaveProfiles", array);

            holiday.put("_id", activity.holidayProfileId);
            holiday.put("version", activity.holidayVersion);
            JSONArray holidayProfileArray = new JSONArray();
            holidayProfileArray.put(holiday);
            leaves.put("holidayProfiles", holidayProfileArray);

            workday.put("_id", activity.workdayProfileId);
            workday.put("version", activity.workdayVersion);
            JSONArray workdayProfileArray = new JSONArray();
            workdayProfileArray.put(workday);
            leaves.put("workdayProfiles", workdayProfileArray);

            leaves.put("logic", "server");
            leaves.put("user_id", activity.accountDetails.optString("userId"));
            leaves.put("accountId", activity.accountDetails.optString("accountId"));

            leaves.put("leave_reason", json.getString("leave_reason"));
            leaves.put("applied_from", json.optJSONObject("applied_from"));
            leaves.put("applied_to", json.optJSONObject("applied_to"));

            leaves.put("duration", Float.parseFloat(json.getString("duration")));
            leaves.put("status", "pending");
            leaves.put("version", 1);
            leaves.put("applied_on", now);

            JSONObject appData = new JSONObject();
            appData.put("url", AppConstants.baseUrl + "leave/apply-leaves/");
            appData.put("data", leaves);
            return appData;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The leave's "type" is read as JSON and given the requested duration. For an ordinary leave
     * it goes to activity.adjustBalance with false; comp-off requests leave balances alone. The
     * request carries the temp id so the reply can be matched back to the row in
     * handleApplyResponse.
     */
    public void submitPendingLeave(JSONObject appData, boolean isCompOff) {
        JSONObject json = CalronoHelper.parseJson(appData.optJSONObject("data").optString("type"));
        if (!isCompOff) {
            //Adjust Balance
            CalronoHelper.putSafe(json, "duration", appData.optJSONObject("data").optDouble("duration"));
            activity.adjustBalance(json, false);
        }
        new PostToServerTask(activity.getApplicationContext(), (response, statusCode, tempId) -> handleApplyResponse(response, statusCode, tempId), 2, appData.optJSONObject("data").optString("temp_id"), activity.accountDetails.optString("accountId")).execute(appData);
    }

    /**
     * Fills the details panel from selectedLeave; it must run before animateDetails(true, …),
     * which reads selectedStatus set here.
     */
    public void bindLeaveDetails() {
        typeText.setText(selectedLeave.optJSONObject("type").optString("type"));

        selectedStatus = selectedLeave.optString("status");
        durationText.setText(selectedLeave.optString("duration"));

        Date applied_on = CalronoHelper.parseDate(selectedLeave.optString("applied_on"), "dd-MM-yyyy HH:mm:ss");
        appliedDateText.setText(DateFormatter.formatOrEmpty(applied_on));
        setStatusColor(selectedLeave.optString("status"));

        // Only durations above 1 use the plural: 1.5 gives "days", while 1 or 0.5 give "day".
        if (selectedLeave.optDouble("duration") > 1) {
            durationDayText.setText(R.string.days);
        } else {
            durationDayText.setText(R.string.day);
        }

        // Dates are normalised, parsed as dd-MM-yyyy and redisplayed with a weekday, such as a
        // three-letter day, two-digit day, short month and two-digit year.
        Date fDate = CalronoHelper.parseDate(LeaveDateUtils.normalizeDate(selectedLeave.optJSONObject("applied_from").optString("date")), "dd-MM-yyyy");
        fromDateText.setText(CalronoHelper.formatDate(fDate, "EEE, dd MMM yy"));
        fromSessionText.setText(sessionLabel(selectedLeave.optJSONObject("applied_from").optString("half")));
        Date tDate = CalronoHelper.parseDate(LeaveDateUtils.normalizeDate(selectedLeave.optJSONObject("applied_to").optString("date")), "dd-MM-yyyy");
        toDateText.setText(CalronoHelper.formatDate(tDate, "EEE, dd MMM yy"));
        toSessionText.setText(sessionLabel(selectedLeave.optJSONObject("applied_to").optString("half")));

        // The reject section and the note section each appear only when their text is not blank
        // after trimming.
        if (!selectedLeave.optString("reject_reason").trim().equals("")) {
            rejectText.setText(selectedLeave.optString("reject_reason"));
            rejectSection.setVisibility(View.VISIBLE);
        } else {
            rejectSection.setVisibility(View.GONE);
        }

        if (!selectedLeave.optString("leave_reason").trim().equals("")) {
            noteText.setText(selectedLeave.optString("leave_reason"));
            approverNoteLayout.setVisibility(View.VISIBLE);
        } else {
            approverNoteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Text is the capitalised status. "withdrawal" and "approved-canceled" share one colour and
     * both show the withdrawal string instead. Any other status keeps whatever colour the view had
     * before.
     */
    public void setStatusColor(String status) {
        statusText.setText(FeedViewUtils.capitalize(status));
        switch (status) {
            case "pending":
                statusText.setTextColor(getResources().getColor(R.color.pending));
                break;
            case "approved":
                statusText.setTextColor(getResources().getColor(R.color.approved));
                break;
            case "canceled":
                statusText.setTextColor(getResources().getColor(R.color.cancelled));
                break;
            case "withdrawal":
            case "approved-canceled":
                statusText.setTextColor(getResources().getColor(R.color.approved_canceled));
                statusText.setText(R.string.withdrawal);
                break;
            case "rejected":
                statusText.setTextColor(getResources().getColor(R.color.rejected));
                break;
        }
    }

    /**
     * The request carries, for each profile kind, the version list built from the profiles cached
     * for this account, plus the current leave profile id and version. Profile arrays the server
     * sends back in an unsuccessful reply are merged by handleFetchResponse.
     */
    public void fetchLeavesFromServer() {
        if(NetworkUtils.isNetworkAvailable(activity)){
            try {
                JSONObject profiles = new JSONObject();
                JSONObject fetchBody = new JSONObject();
                JSONArray leaves = CacheStore.getJsonArray(activity, "leaveProfiles_" + activity.accountDetails.optString("accountId"));
                JSONArray holidays = CacheStore.getJsonArray(activity, "holidayProfiles_" + activity.accountDetails.optString("accountId"));
                JSONArray workdays = CacheStore.getJsonArray(activity, "workdayProfiles_" + activity.accountDetails.optString("accountId"));

                fetchBody.put("leaveProfiles", CalronoHelper.buildAppVersionList(leaves));
                fetchBody.put("holidayProfiles", CalronoHelper.buildAppVersionList(holidays));
                fetchBody.put("workdayProfiles", CalronoHelper.buildAppVersionList(workdays));
                fetchBody.put("profile_id", activity.leaveProfileId);
                fetchBody.put("version", activity.leaveVersion);
                fetchBody.put("user_id", activity.accountDetails.optString("userId"));
                fetchBody.put("accountId", activity.accountDetails.optString("accountId"));
                profiles.put("url", AppConstants.baseUrl+"leave/get-applied-leaves/");
                profiles.put("data", fetchBody);
                new PostToServerTask(activity.getApplicationContext(), (response, statusCode) -> handleFetchResponse(response, statusCode), 2).execute(profiles);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(activity, "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
            JSONArray leaves = AppDatabase.getInstance(activity.getApplicationContext()).getLeaveInbox("UserLeaveInbox");
            showLeaves(leaves);

            if (!activity.isReady)
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... voids) {
                        return 0;
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {

                    }
                }.execute();
        }
    }

    /**
     * Showing fades the content in over the given duration. For a pending or approved leave, the
     * cancel controls and divider appear in user view and are made invisible in manager view;
     * other statuses leave them as they were. A non-blank reject reason fades in its text and
     * header and hides the divider. Hiding makes the content, bottom bar, cancel button and
     * divider invisible and fades the content out.
     */
    public void animateDetails(boolean show, int duration) {
        if (show) {
            AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
            aa.setDuration(duration);
            aa.setFillAfter(true);
            contentLayout.startAnimation(aa);
            if (selectedStatus.equalsIgnoreCase("pending") || selectedStatus.equalsIgnoreCase("approved")) {
                if (!activity.isManagerView) {
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelLayout.setVisibility(View.VISIBLE);
                    cancelButton.startAnimation(aa);
                    cancelLayout.startAnimation(aa);
                    divider.setVisibility(View.VISIBLE);
                } else {
                    cancelButton.setVisibility(View.INVISIBLE);
                    cancelLayout.setVisibility(View.INVISIBLE);
                    divider.setVisibility(View.INVISIBLE);
                }
            }
            if (selectedLeave.has("reject_reason") && !selectedLeave.optString("reject_reason").trim().equals("")) {
                rejectText.startAnimation(aa);
                rejectHeaderLabel.startAnimation(aa);
                divider.setVisibility(View.INVISIBLE);
            }
        } else {
            contentLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            divider.setVisibility(View.INVISIBLE);
            AlphaAnimation ann = new AlphaAnimation(1.0f, 0.0f);
            ann.setDuration(duration);
            ann.setFillAfter(true);
            contentLayout.startAnimation(ann);
        }
    }

    /**
     * Without network the method does nothing: no request and no toast. The body is a multipart
     * form with one "bulkData" part holding the JSON, keyed by activity.leaveData's "_id". Filters
     * update the stored selection, and a filter with neither status nor type returns without a
     * request.
     */
    public void fetchLeaveList(JSONObject filters) {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            JSONObject filterData = new JSONObject();
            CalronoHelper.putSafe(filterData, "userId", activity.leaveData.optString("_id"));
            if (filters != null) {
                JSONObject params = buildFilterParams(filters); //Retrieve filter Params
                leaveProfiles = CalronoHelper.parseJsonArray(filters.optString("leave"));
                statusFilters = CalronoHelper.parseJsonArray(filters.optString("status"));
                // Nothing is requested when the filter selects neither a status nor a type
                if (params.optJSONArray("status").length() != 0 || params.optJSONArray("type").length() != 0) {
                    CalronoHelper.putSafe(filterData, "filters", params);
                } else {
                    return;
                }
            }
            MultipartBody.Builder body = new MultipartBody.Builder();
            body.setType(MultipartBody.FORM);
            body.addFormDataPart("bulkData", filterData.toString());
            MultipartBody requestBody = body.build();
            leaveCall = RetrofitFactory.createRetrofit(getContext()).create(LeaveApi.class).getReporteeAppliedLeaves(requestBody);
            leaveCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onError(String message) {
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNetworkError(IOException e) {
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailure(Throwable t) {
                    refreshLayout.setRefreshing(false);
                }

                // A body that cannot be read becomes an empty object, which fails the success
                // check and shows the fetch error. Menu icons are set to true for any filtered
                // result, and to false only for an unfiltered non-empty one; an unfiltered empty
                // result leaves them unchanged. The "leaves" array then refreshes the balances.
                @Override
                public void onSuccess(ResponseBody response) {
                    refreshLayout.setRefreshing(false);
                    JSONObject finalobj;
                    try {
                        String responsString = response.string();
                        finalobj = CalronoHelper.parseJson(responsString);
                    } catch (IOException e) {
                        e.printStackTrace();
                        finalobj = new JSONObject();
                    }
                    if (finalobj.optBoolean("success")) {
                        JSONArray array = CalronoHelper.parseJsonArray(finalobj.optString("result"));

                        if (filters == null && array.length() == 0) {
                            filterEmpty = false;
                        } else if (filters != null && array.length() == 0) {
                            filterEmpty = true;
                            activity.updateMenuIcons(true);
                        } else if (filters == null && array.length() != 0) {
                            filterEmpty = false;
                            activity.updateMenuIcons(false);

                        } else if (filters != null && array.length() != 0) {
                            filterEmpty = true;
                            activity.updateMenuIcons(true);
                        }
                        showLeaves(array);


                        JSONArray leaves = CalronoHelper.parseJsonArray(finalobj.optString("leaves"));
                        activity.setBalances(leaves);
                    } else {
                        Toast.makeText(getContext(), R.string.err_fetching_data, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }


    }

    /**
     * Builds a cancel request for the row at selectedPosition and flags that row as "updating", a
     * flag UpdateLeaveTask clears later. Unless the row is already approved, its type and duration
     * go to activity.adjustBalance with true. A row with no "_id" makes get throw, and null is
     * returned.
     */
    public JSONObject buildCancelRequest() {
        try {
            String now = CalronoHelper.formatDate(Calendar.getInstance().getTime(), "dd-MM-yyyy HH:mm:ss");
            JSONObject param = new JSONObject();
            JSONObject res = leaveAdapter.dataArray.getJSONObject(selectedPosition);
            param.put("leave_id", res.get("_id"));
            param.put("version", res.optInt("version"));
            param.put("user_id", activity.accountDetails.optString("userId"));
            param.put("accountId", activity.accountDetails.optString("accountId"));
            param.put("date", now);
            CalronoHelper.putSafe(leaveAdapter.dataArray.getJSONObject(selectedPosition), "updating", Boolean.TRUE);
            JSONObject container = new JSONObject();
            container.put("url", AppConstants.baseUrl + "leave/cancel-leave/");
            container.put("data", param);
            JSONObject attrs = new JSONObject();
            CalronoHelper.putSafe(attrs, "type", res.optJSONObject("type").optString("type"));
            CalronoHelper.putSafe(attrs, "duration", res.optDouble("duration"));

            if (!res.optString("status").equals("approved")) {
                activity.adjustBalance(attrs, true);
            }
            return container;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * UpdateLeaveTask applies the reply later, on the main thread, so the insert here saves the
     * rows before the update; the task saves them again once applied.
     */
    public void refreshAfterUpdate(JSONObject json) {
        new UpdateLeaveTask().execute(json);
        AppDatabase.getInstance(activity.getApplicationContext()).insertLeaveData(leaveAdapter.dataArray, "UserLeaveInbox", activity.accountDetails.optString("accountId"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // Request 1 with result code 1 is an ordinary leave; request 5 with RESULT_OK (-1) is a
        // comp-off. Any other pair is ignored.
        if (requestCode == 1) {
            if (resultCode == 1) {

                // The request is built twice. The row shown is parsed from the first build's data,
                // and the second build is what gets sent; the temp id is written only into the
                // sent data and used as the map key for the shown row.
                JSONObject pendingLeave = CalronoHelper.parseJson(buildApplyRequest(returnIntent).optString("data"));
                JSONObject appData = buildApplyRequest(returnIntent);
                leaveAdapter.dataArray = CalronoHelper.prependToArray(leaveAdapter.dataArray, pendingLeave);
                leaveAdapter.notifyDataSetChanged();
                String tempId = AppDatabase.getInstance(activity.getApplicationContext()).generateUuid();
                CalronoHelper.putSafe(appData.optJSONObject("data"), "temp_id", tempId);
                pendingApplications.put(tempId, pendingLeave);
                if (ConnectivityHelper.isOnline(activity)) {
                    submitPendingLeave(appData, false);
                } else {
                    // Offline, the first row, which prependToArray is relied on to fill with the
                    // new leave, is marked "error" while its entry stays in pendingApplications.
                    CalronoHelper.putSafe(leaveAdapter.dataArray.optJSONObject(0), "status", "error");
                    Toast.makeText(activity, "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                }
                leaveAdapter.notifyDataSetChanged();
                emptyDataView.setVisibility(View.GONE);
            }
        } else if (requestCode == 5) {
            if (resultCode == -1) {
                // The comp-off screen returns a ready request body, so only the user and account
                // ids are added. The same object is shown in the list and sent, and its temp id
                // comes from UUID.randomUUID rather than the database helper.
                JSONObject pendingLeave = CalronoHelper.parseJson(returnIntent.getStringExtra("data"));
                CalronoHelper.putSafe(pendingLeave, "user_id", activity.accountDetails.optString("userId"));
                CalronoHelper.putSafe(pendingLeave, "accountId", activity.accountDetails.optString("accountId"));
                JSONObject appData = new JSONObject();
                CalronoHelper.putSafe(appData, "url", AppConstants.baseUrl + "leave/apply-leaves/");
                CalronoHelper.putSafe(appData, "data", pendingLeave);
                leaveAdapter.dataArray = CalronoHelper.prependToArray(leaveAdapter.dataArray, pendingLeave);
                leaveAdapter.notifyDataSetChanged();

                String tempId = UUID.randomUUID().toString();
                CalronoHelper.putSafe(appData.optJSONObject("data"), "temp_id", tempId);
                pendingApplications.put(tempId, pendingLeave);
                if (ConnectivityHelper.isOnline(activity)) {
                    submitPendingLeave(appData, true);
                } else {
                    CalronoHelper.putSafe(leaveAdapter.dataArray.optJSONObject(0), "status", "error");
                    Toast.makeText(activity, "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                }
                leaveAdapter.notifyDataSetChanged();
                emptyDataView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The background step does nothing; onPostExecute re-attaches the adapter, redrawing from its
     * current data, and stops the spinner.
     */
    class RefreshLeaveTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            leaveList.setAdapter(leaveAdapter);
            refreshLayout.setRefreshing(false);
        }

        @Override
        protected String[] doInBackground(Void... params) {
            return new String[0];
        }
    }


    /**
     * The reply must contain "leave_id" and may contain "status". The first row whose "_id"
     * matches gets the new status, loses its "updating" flag and has its version raised by one. If
     * nothing matches, only the loading flag, the redraw and the database save happen.
     */
    public class UpdateLeaveTask extends AsyncTask<JSONObject, Void, Void> {
        private JSONObject reply;

        @Override
        protected Void doInBackground(JSONObject... params) {
            reply = params[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            JSONArray array = leaveAdapter.dataArray;
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i).optString("_id").equals(reply.optString("leave_id"))) {
                    if (reply.has("status")) {
                        CalronoHelper.putSafe(array.optJSONObject(i), "status", reply.optString("status"));
                    }
                    CalronoHelper.putSafe(array.optJSONObject(i), "updating", Boolean.FALSE);
                    CalronoHelper.putSafe(array.optJSONObject(i), "version", array.optJSONObject(i).optInt("version") + 1);
                    break;
                }
            }
            AppDatabase database = AppDatabase.getInstance(activity.getApplicationContext());
            leaveAdapter.isLoading = false;
            leaveAdapter.notifyDataSetChanged();
            database.insertLeaveData(leaveAdapter.dataArray, "UserLeaveInbox", activity.accountDetails.optString("accountId"));
        }
    }

    /**
     * Merges one kind of profile array into local storage off the main thread, then asks the
     * activity to reload that profile. The type string chooses the reload, and an unrecognised
     * type only merges.
     */
    public class ProfileSyncTask extends AsyncTask<JSONArray, Void, Void> {
        String taskType;

        ProfileSyncTask(String type) {
            taskType = type;
        }

        @Override
        protected Void doInBackground(JSONArray... array) {
            OfflineSyncManager sync = new OfflineSyncManager(activity);
            sync.mergeDropdownFields(array[0], this.taskType);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (taskType.equals("leaveProfiles")) {
                activity.loadLeaveProfile();
            } else if (taskType.equals("holidayProfiles")) {
                activity.loadHolidayProfile();
            } else if (taskType.equals("workdayProfiles")) {
                activity.loadWorkdayProfile();
            }
        }
    }
}
