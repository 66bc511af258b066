/*
 * Fetches, orders, stores and shows the current account's list of day cards, and keeps individual
 * cards up to date afterwards. fetchData runs two API calls in parallel and merges their results
 * in buildOrderedArray, which sorts the items by a per-user order config. It writes the ordered
 * JSON text to the day table and saves typed items through storeItems. The table's LiveData then
 * calls onAccountIdLoaded, which parses the stored text into adapter models in the background, so
 * the list on screen always comes from the database rather than straight from the network. Profile
 * LiveData, an attendance broadcast and onActivityResult then update single cards in place.
 */
package mobi.calrono.app.myday;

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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.feedsV2.models.UserProfileModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.myday.data.models.MyDayAttendenceModel;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayEditProfileModel;
import mobi.calrono.app.myday.data.models.MyDayLeaveModel;
import mobi.calrono.app.myday.data.models.MyDayReimbursementModel;
import mobi.calrono.app.myday.data.pojo.MyDayOrderResponse;
import mobi.calrono.app.myday.viewholders.MyDayAdapter;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.systemapps.attendance.AutoLogoutHelper;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalronoMyDayFragment extends Fragment {
    RecyclerView recyclerView;

    /**
     * Cast from getActivity in bindViews and used for the account id, user id, account details and
     * shadow view, so this fragment only works when hosted by that activity type.
     */
    CalronoLandingFragmentActivity activity;

    public MyDayAdapter adapter;

    /**
     * Set in onAttach and then used for network, database, receiver and Toast calls throughout the
     * fragment's life.
     */
    Context context;
    /**
     * Stays null until onCreateView builds it for the current account id, which is why
     * refreshAttendance checks it first.
     */
    private AutoLogoutHelper attendanceManager;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Registered in onResume and unregistered in onPause, so the attendance card refreshes on the
     * auto-logout broadcast only while the fragment is resumed.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAttendance();
        }
    };

    /**
     * Holds the subscription from the latest fetchData call so onDestroy can dispose it; each new
     * fetch replaces it.
     */
    private io.reactivex.disposables.Disposable disposable;

    /**
     * Must run before setupRecyclerView, because the adapter is built from
     * activity.accountDetails.
     */
    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.main_recyclerview);
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        activity = (CalronoLandingFragmentActivity) getActivity();
    }

    /**
     * Merges the landing response with the order config: on any failure it returns an empty array;
     * with an empty config it keeps the server's order; otherwise it sorts the items by
     * getOrderValue. It runs inside the zip function on the io scheduler, so the error Toast has
     * to be posted to the main thread.
     */
    private JSONArray buildOrderedArray(ResponseBody getResponse, MyDayOrderResponse orderResponse) throws IOException {
        JSONObject jsonObject = CalronoHelper.parseJson(getResponse == null ? null : getResponse.string());
        // Failure covers a missing or unsuccessful config, or a landing body whose "success" flag
        // is false or absent; an empty array then reaches onNext, which skips writing it to the
        // database.
        if (orderResponse == null || !orderResponse.getSuccess() || !jsonObject.optBoolean("success")) {
            if (jsonObject != null && !jsonObject.optString("error").equals("")) {
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(
                        () -> Toast.makeText(context, jsonObject.optString("error"), Toast.LENGTH_LONG).show());
            }
            return new JSONArray();
        } else {
            // An empty config means no item has a custom position, so the server's "result" array
            // is returned unchanged and unsorted.
            if (orderResponse.getResult().isEmpty()) {
                return jsonObject.optJSONArray("result");
            } else {
                List<JSONObject> jsonObjects = new ArrayList<>();
                for (int i = 0; i < jsonObject.optJSONArray("result").length(); i++) {
                    jsonObjects.add(jsonObject.optJSONArray("result").optJSONObject(i));
                }
                // Collections.sort is stable, so items whose order values are equal keep their
                // server order.
                Collections.sort(jsonObjects, new MyDayOrderComparator(this, orderResponse));

                // From List<JSONObject> To JSONArray
                JSONArray jsonArray = new JSONArray();
                for (JSONObject jsonObjectItem : jsonObjects) {
                    jsonArray.put(jsonObjectItem);
                }
                return jsonArray;
            }
        }
    }

    /**
     * Sorts ascending: a lower value from getOrderValue puts the item nearer the top.
     */
    private int compareByOrder(MyDayOrderResponse orderResponse, JSONObject jsonObject1, JSONObject jsonObject2) {
        return Integer.compare(
                getOrderValue(jsonObject1, orderResponse.getResult()),
                getOrderValue(jsonObject2, orderResponse.getResult())
        );
    }

    /**
     * Called by the day table's LiveData whenever the account's rows change, and only the first
     * stored value is loaded. A null or empty list leaves the refresh spinner running until
     * fetchData finishes.
     */
    private void onAccountIdLoaded(List<String> accountId) {
        if (accountId != null) {
            if (!accountId.isEmpty()) {
                swipeRefreshLayout.setRefreshing(false);
                loadModels(accountId.get(0));
            }
        }
    }

    /**
     * Pull-to-refresh path: it saves and detaches any playing video before the list is rebuilt,
     * then fetches with refresh=true so the adapter listener is not started a second time.
     */
    private void refreshData() {
        VideoPlayerManager.getInstance().detachAndSave();
        fetchData(true);
    }

    /**
     * Replaces the profile-completion card's data with the profile stored in the database. It does
     * nothing when the card is absent, the profile is null, or the card currently has no results,
     * so an empty card stays hidden.
     */
    private void updateProfileCompletion(UserProfileModel userProfileEntity) {
        MyDayEditProfileModel modelById = (MyDayEditProfileModel) adapter.modelsById.get("user_profile_completion");
        if (modelById == null) {
            return;
        }
        if (userProfileEntity == null) {
            return;
        }
        if (modelById.results == null || modelById.results.size() <= 0) {
            return;
        }
        List<UserProfileModel> completionList = new ArrayList<UserProfileModel>();
        completionList.add(userProfileEntity);
        modelById.results = completionList;
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets up the layout manager, item animator and adapter of the list.
     */
    private void setupRecyclerView() {
        // Prefetches 10 items and keeps 30 off-screen views cached, which, together with the large
        // extra layout space, keeps media-heavy cards ready before they scroll into view.
        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(context);
        layoutManager.setItemPrefetchEnabled(true);
        layoutManager.setInitialPrefetchItemCount(10);
        recyclerView.setItemViewCacheSize(30);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300);
        itemAnimator.setRemoveDuration(300);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created here, before any data arrives; the later calls to loadModels,
        // updateProfileCompletion and refreshAttendance all assume it exists.
        adapter = new MyDayAdapter(getActivity(), this, activity.accountDetails);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs two independent background jobs: it refreshes the stored login and auto-logout times,
     * then reloads the attendance card if the adapter has one. Only the second job redraws the
     * list afterwards, on the main thread in onPostExecute.
     */
    private void refreshAttendance() {
        if (attendanceManager != null) {
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    attendanceManager.refreshLoginTime();
                    attendanceManager.refreshAutoLogoutTime();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (adapter != null) {
            MyDayAttendenceModel attendenceModel = (MyDayAttendenceModel) adapter.getModelsById().get("attendance_notification");
            if (attendenceModel != null) {
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... strings) {
                        adapter.loadAttendance(attendenceModel);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        adapter.notifyDataSetChanged();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Parses the stored JSON text and builds models on a pool thread, then hands them to the
     * adapter on the main thread. Because of this order, setItems never runs off the main thread.
     */
    private void loadModels(String value) {
        new AsyncTask<String, Void, ArrayList<MyDayBaseModel>>() {
            @Override
            protected ArrayList<MyDayBaseModel> doInBackground(String... values) {
                JSONArray jsonArray = CalronoHelper.parseJsonArray(values[0]);
                return adapter.parseModels(jsonArray, context, true);
            }

            @Override
            protected void onPostExecute(ArrayList<MyDayBaseModel> models) {
                super.onPostExecute(models);
                adapter.setItems(models);
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, value);
    }

    /**
     * Subscribes to the stored profile; updateProfileCompletion skips updates while no profile
     * card is present. The observer is bound to the view lifecycle.
     */
    private void observeProfileCompletion() {
        CalronoDBTools.getInstance(getContext())
                .getEventDao()
                .observeUserProfile(activity.getUserId())
                .observe(getViewLifecycleOwner(), userProfileEntity -> {
                    updateProfileCompletion(userProfileEntity);
                });
    }

    /**
     * Saves selected items from a fresh response to local storage on a pool thread. Poll, post,
     * event and channel-suggestion models are collected and saved in one batch. A
     * profile-completion item writes its first profile to the event table, which in turn triggers
     * observeProfileCompletion. Items of any other type, and items that fail to parse, are
     * skipped.
     */
    private void storeItems(final JSONArray items) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<MyDayBaseModel> updates = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        MyDayBaseModel model = MyDayModelUtils.parseMyDayModel(items.optJSONObject(i));
                        if (model != null) {
                            switch (items.optJSONObject(i).optString("type")) {
                                case "poll":
                                case "post":
                                case "event":
                                case "channel_suggestion":
                                    updates.add(model);
                                    break;
                                case "user_profile_completion":
                                    // Only a non-empty results list is stored.
                                    MyDayEditProfileModel profileModel = (MyDayEditProfileModel) model;
                                    if (profileModel.results != null && !profileModel.results.isEmpty()) {
                                        UserProfileModel profileEntity = profileModel.results.get(0);
                                        CalronoDBTools.getInstance(context).getEventDao().insertUserProfile(profileEntity);
                                    }
                                    break;
                            }
                        }
                    }
                    // Skips the batch save when the response contained none of the four listed
                    // types.
                    if (updates.size() > 0) {
                        MyDayModelUtils.saveMyDayResults(context, updates);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Zip waits for both requests and then emits a single merged array, or reports an error if
     * either request fails. The merge runs on io and the result is delivered on the main thread.
     * refresh is false only for the first load from onCreateView.
     */
    private void fetchData(boolean refresh) {
        io.reactivex.Observable
                .zip(
                        RetrofitFactory.createRetrofit(context).create(ApiService.class).getMyDayLanding().toObservable(),
                        RetrofitFactory.createRetrofit(context).create(ApiService.class).getMyDayUserConfig().toObservable(),
                        (getResponse, orderResponse) -> buildOrderedArray(getResponse, orderResponse)
                )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<JSONArray>() {
                    @Override
                    public void onError(Throwable e) {
                        swipeRefreshLayout.setRefreshing(false);
                        boolean isNetworkError = e instanceof IOException;
                    }

                    @Override
                    public void onComplete() {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(JSONArray jsonArray) {
                        // Storing the array is what updates the screen, through the observeValues
                        // LiveData and onAccountIdLoaded. It is skipped when the fragment is
                        // detached or the result is empty, so a failed fetch keeps the last cached
                        // list.
                        if (isAdded() && jsonArray.length() > 0) {
                            CalronoDBTools.getInstance(context)
                                    .getMyDayDao()
                                    .insert(new MyDayItem(activity.getAccountId(), jsonArray.toString()));
                        }
                        try {
                            // The adapter's listener is started once, on the initial load;
                            // refreshes reuse it.
                            if (!refresh) {
                                adapter.startMyDayListener();
                            }
                            storeItems(jsonArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Returns a card's sort key. A shortcut card always gets Integer.MIN_VALUE, which puts it
     * first. A card whose _id is in the config gets the configured order. Any other card gets its
     * own "order" minus 5000.
     */
    private Integer getOrderValue(JSONObject jsonObject, List<MyDayOrderResponse.Result> result) {
        if (jsonObject.optString("type").equals("shortcut")) {
            return Integer.MIN_VALUE;
        }
        for (MyDayOrderResponse.Result res : result) {
            if (res.getId().equals(jsonObject.optString("_id"))) {
                return res.getOrder();
            }
        }
        // Example: an unlisted card with order 3 gets -4997, so it sorts before a configured card
        // with order 0, and an unlisted card with no "order" gets -5000.
        return jsonObject.optInt("order") - 5000;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leave result: it finds the leave with the returned _id, writes the returned status into
        // it, stops at the first match, and then redraws.
        if (requestCode == 79 && resultCode == Activity.RESULT_OK) {
            String id = CalronoHelper.parseJson(data.getStringExtra("data")).optString("_id");
            MyDayLeaveModel leaveModel = (MyDayLeaveModel) adapter.getModelsById().get("leaves");
            if (leaveModel != null) {
                for (int i = 0; i < leaveModel.leaves.length(); i++) {
                    if (leaveModel.leaves.optJSONObject(i).optString("_id").equals(id)) {
                        CalronoHelper.putSafe(leaveModel.leaves.optJSONObject(i), "status", data.getStringExtra("status"));
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } else if (requestCode == 85 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getStringExtra("reportId") != null) {
                String id = data.getStringExtra("reportId");
                MyDayReimbursementModel reimbursementModel = (MyDayReimbursementModel) adapter.getModelsById().get("reimbursements");
                if (reimbursementModel != null) {
                    for (int i = 0; i < reimbursementModel.reports.length(); i++) {
                        if (reimbursementModel.reports.optJSONObject(i).optString("_id").equals(id)) {
                            CalronoHelper.putSafe(reimbursementModel.reports.optJSONObject(i), "status", data.getStringExtra("status"));
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 10) {

        } else if (requestCode == 14) {
            // A comment screen reports success with result code 1. The new count is stored only
            // when a type is given, and this fragment's observers are then removed from the
            // LiveData returned by observeById for that id.
            if (resultCode == 1) {
                int comment_count = data.getIntExtra("comment_count", 0);
                String v = data.getStringExtra("_id");
                String type = data.getStringExtra("type");
                if (type != null) {
                    CalronoDBTools.getInstance(getContext())
                            .getEventDao()
                            .updateCommentCount(v, type, comment_count);
                }
                CalronoDBTools.getInstance(getContext())
                        .getEventDao()
                        .observeById(v).removeObservers(this);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment is recreated from saved state, it restarts StartActivity in a new,
        // cleared task instead of restoring this screen.
        if (savedInstanceState != null) {
            Intent intent = new Intent(getActivity(), StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_my_day, container, false);
        bindViews(view);
        setupRecyclerView();
        attendanceManager = new AutoLogoutHelper(context, activity.getAccountId());

        // The spinner shows until the first stored list loads or the fetch ends, whichever comes
        // first.
        swipeRefreshLayout.setRefreshing(true);

        // Shows the cached list at once; the observer is tied to the view's lifecycle, so it stops
        // when the view is destroyed.
        CalronoDBTools.getInstance(context)
                .getMyDayDao()
                .observeValues(activity.getAccountId())
                .observe(getViewLifecycleOwner(), list -> onAccountIdLoaded(list));

        fetchData(false);
        observeProfileCompletion();

        swipeRefreshLayout.setOnRefreshListener(() -> refreshData());
        // Shows the host's shadow whenever the list can still scroll up, meaning it is not at the
        // top.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.canScrollVertically(-1)) {
                    activity.fakeShadow.setVisibility(View.VISIBLE);
                } else {
                    activity.fakeShadow.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.removeListeners();
        }
        // Disposing the pending fetch stops its callbacks from touching the views after the
        // fragment is destroyed.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        VideoPlayerManager.getInstance().detachAndSave();
        // Pairs with the registration in onResume; the receiver is registered only while the
        // fragment is resumed.
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAttendance();
        // Refreshes first and then listens, so any change that happened while the fragment was
        // paused is picked up by the direct call.
        IntentFilter filter = new IntentFilter("broadcast_attnd_autologout");
        context.registerReceiver(receiver, filter);
    }

    public class PreCachingLayoutManager extends LinearLayoutManager {
        /**
         * Extra pixels laid out beyond the visible area. The field is private and is not
         * reassigned in this class, so the 600 fallback is never used here.
         */
        private int extraLayoutSpace = 10000;

        public PreCachingLayoutManager(Context context) {
            super(context);
        }

        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            if (extraLayoutSpace > 0) {
                return extraLayoutSpace;
            }
            return 600;
        }
    }

    /**
     * Public entry point for MyDayOrderComparator, which cannot call the private compareByOrder.
     */
    public int compareOrder(MyDayOrderResponse orderResponse, JSONObject o1, JSONObject o2) {
        return compareByOrder(orderResponse, o1, o2);
    }
}
