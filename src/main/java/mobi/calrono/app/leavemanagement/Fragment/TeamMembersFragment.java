/*
 * Shows a paged, searchable list of team members for the "type" passed in the arguments, such as
 * "my_team" or "organization". onCreateView builds the views once, sets up the adapter and
 * observes the view model in two ways: each paged list goes into the adapter, and each network
 * state string updates the spinner, refresh indicator and empty text. Search text changes are
 * delayed through one shared Handler, then handed to the view model before its data source is
 * invalidated. loadTeamMembers posts to the team-users endpoint and stores the returned array in
 * the local database under the current account.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Adapter.TeamMemeberAdapter;
import mobi.calrono.app.leavemanagement.Adapter.TeamMemberViewModel;
import mobi.calrono.app.leavemanagement.Adapter.UserViewModelFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamMembersFragment extends Fragment {

    /**
     * Inflated once and then reused, because onCreateView returns this same view on later calls,
     * so the fields below stay bound to it.
     */
    View rootView;
    LeaveLandingActivity activity;
    RecyclerView recyclerView;
    TeamMemeberAdapter adapter;
    String type;
     /**
      * Visible only in the "empty_response" state and hidden in every other handled state.
      */
     TextView emptyView;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    MenuItem searchItem ;
    TeamMemberViewModel viewModel;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. All search tasks share it, which is why clearing it cancels a pending search.
     */
    Handler handler = new Handler();
    /**
     * Latest search text. The query listener writes it, and performSearch reads it later when the
     * delayed task runs.
     */
    String query = "";

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
         // fragment.
         setHasOptionsMenu(true);
    }


    /**
     * Maps a network state string from the view model onto the views, and an unmatched string
     * changes nothing. "loading" shows the bottom spinner and adds 150 px of bottom padding so the
     * last row stays clear of it, while "loaded" and "all_loaded" remove that padding. Only
     * "initialLoading" makes the search item visible again. A null state throws, since equals is
     * called on it.
     */
    private void updateListState(String state) {
                if (state.equals("empty_response")){
                    progressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    emptyView.setVisibility(View.VISIBLE);

                }
                else if (state.equals("loaded")){
                    progressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setPadding(0,0,0,0);

                }else if (state.equals("loading")){
                    progressBar.setVisibility(View.VISIBLE);
                    recyclerView.setPadding(0,0,0,150);
                    emptyView.setVisibility(View.GONE);

                } else if (state.equals("initialLoading")){
                     swipeRefresh.setRefreshing(false);
                    if (searchItem != null)
                        searchItem.setVisible(true);
                    emptyView.setVisibility(View.GONE);
                }
                else if (state.equals("all_loaded")){
                    swipeRefresh.setRefreshing(false);
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setPadding(0,0,0,0);
                }
    }

    /**
     * Callback for the team-users request. Data is saved only when the status is 200 and the
     * parsed body has success true. The type then picks the table: "my_team" or "organization",
     * and any other type is dropped. The refresh indicator is stopped in every case.
     */
    private void  onAccountsLoaded(String type, String msg, int status){

                if (status == 200){
                    JSONObject responseObject = CalronoHelper.parseJson(msg);
                    if (responseObject.optBoolean("success")){
                        JSONArray result = responseObject.optJSONArray("result");
                        if (type.equals("my_team"))
                            saveMyTeam(result);
                        else if (type.equals("organization"))
                            saveOrganizationTeam(result);
                    }
                }
                swipeRefresh.setRefreshing(false);
            }


    private void setupAdapter() {
        adapter=new TeamMemeberAdapter(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }


    private void setupSearchView(MenuItem searchItem) {
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView ( searchItem );
        EditText searchText = (EditText)  searchView.findViewById(R.id.search_src_text);
        if(searchView != null && searchText != null) {
            searchText.setTextColor(Color.WHITE);
            searchText.setHint(getString(R.string.search));
            try {
                // Uses reflection to set the private cursor drawable field of TextView, giving a
                // white cursor. Any exception is swallowed, so the search view keeps its default
                // cursor and still works.
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchText, R.drawable.white_cursor);
            } catch (Exception e) {

            }

        }
        // Fetched again from the MenuItem itself. This reference only receives the searchable
        // configuration, while the text listener below goes to the first reference.
        SearchView searchView1 = null;
        if (searchItem != null) {
            searchView1 = (SearchView) searchItem.getActionView();
            ((LeaveLandingActivity) activity).contentHelper.tintDrawable(searchItem.getIcon());
        }
        if (searchView1 != null)
            searchView1.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

        // search is debounced: each change restarts a 400 ms delay
        Runnable searchTask = this::performSearch;
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting is consumed and does nothing, since a search already runs on each
                // text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String finalQuery) {
                try {
                    query = finalQuery;
                    // Removing every pending callback drops the previous search. If "a", "ab" and
                    // "abc" are typed quickly, only one search runs, for "abc", 400 ms after the
                    // last change. The refresh indicator turned on next stays on until a later
                    // network state or load callback clears it.
                    handler.removeCallbacksAndMessages(null);
                    swipeRefresh.setRefreshing(true);
                    handler.postDelayed(searchTask, 400);
                }
                catch( Exception ioe)
                {
                    Log.e("IOException",ioe.getMessage());
                }
                return true;
            }
        };
        if (searchView != null) {
            searchView.setOnQueryTextListener(listener);
        }
    }

    /**
     * Runs on the handler after the delay. Passes the latest query to the view model, then
     * invalidates the current data source so a new paged list is built. It relies on pagedProfiles
     * already holding a list.
     */
    public void performSearch() {
        viewModel.search(query);
        viewModel.pagedProfiles.getValue().getDataSource().invalidate();

    }

    private void onTeamChanged(PagedList pagedList){
        // Each list emitted by the view model replaces what the adapter shows.
        adapter.submitList(pagedList);

    }

    /**
     * Swipe-to-refresh handler. Invalidating the current data source has the paged list rebuilt
     * with the same view model state, including the last search.
     */
    public void refreshTeam(){
        viewModel.pagedProfiles.getValue().getDataSource().invalidate();
    }

    /**
     * Sends {"url": baseUrl + "/leave/team-users/", "data": {user_id, accountId, type}} through
     * PostToServerTask. The callback passes the same type to onAccountsLoaded so the result lands
     * in the matching table.
     */
    public void loadTeamMembers(){

        JSONObject messageModel = new JSONObject();
        JSONObject data = new JSONObject();
        // key is null when the arguments have no "type" entry, and a null type is then put in the
        // request data.
        String key = getArguments().containsKey("type") ? getArguments().getString("type") : null;

        CalronoHelper.putSafe(data,"user_id", activity.getUserId());
        CalronoHelper.putSafe(data,"accountId", activity.getAccountId());
        CalronoHelper.putSafe(data,"type", key);
        CalronoHelper.putSafe(messageModel, "url", AppConstants.baseUrl +  "/leave/team-users/");
        CalronoHelper.putSafe(messageModel, "data", data);
        PostToServerTask task = new PostToServerTask(activity,(msg,status) -> {
            onAccountsLoaded(key, msg, status);
        }, 2,  activity.getAccountId());

        swipeRefresh.setRefreshing(true);
        task.execute(messageModel);
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.team_members_menu, menu);
        searchItem = menu.findItem(R.id.action_search);
        // type is assigned in onCreateView, so this relies on the view having been created first.
        // Any value other than "organization" gets the my-team title.
        if (type.equals("organization")) {
            activity.getContentHelper().setTitle(getString(R.string.organization));
        }
              else {
            activity.getContentHelper().setTitle(getString(R.string.my_tab_team));

        }
        if (searchItem != null)
            setupSearchView(searchItem);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.my_team_layout, container, false);
             activity = (LeaveLandingActivity)getActivity();
             recyclerView = (RecyclerView)rootView.findViewById(R.id.rv_team);
             emptyView = (TextView) rootView.findViewById(R.id.txt_empty_result);
            type = getArguments().getString("type");
            setupAdapter();
             // The factory receives the type. Scoping the view model to this fragment keeps it
             // across configuration changes.
             viewModel = ViewModelProviders.of(this,new UserViewModelFactory(type)).get(TeamMemberViewModel.class) ;
            swipeRefresh = rootView.findViewById(R.id.swipeRefresh_team);
            progressBar = rootView.findViewById(R.id.bottomProgress);
            // Shows the refresh indicator until the first network state or load callback turns it
            // off.
            swipeRefresh.setRefreshing(true);
            swipeRefresh.setOnRefreshListener(this::refreshTeam);
            // Both observers use the fragment as lifecycle owner, not the view's lifecycle.
            viewModel.pagedProfiles.observe(this,this::onTeamChanged);
            setHasOptionsMenu(true);
            viewModel.getNetworkState().observe(this,this::updateListState);
        }
        return rootView;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the search item while the menu is prepared. The "initialLoading" state shows it
        // again through the stored searchItem reference.
        if (menu.findItem(R.id.action_search) != null)
            menu.findItem(R.id.action_search).setVisible(false);
        activity.contentHelper.setupMenu(menu);
        activity.contentHelper.styleSearchView(searchItem);

    }

    /**
     * Stores the array as a JSON string under the account id held in CacheStore, not the id from
     * the activity.
     */
    public void saveOrganizationTeam(final JSONArray users){
        AppDatabase db = AppDatabase.getInstance(activity);
        db.saveOrganizationMember(CacheStore.getCurrentAccountId(activity.getApplicationContext()),users.toString());
    }

    /**
     * Same as saveOrganizationTeam, but writes to the team-members store.
     */
    public void saveMyTeam(final JSONArray users){
        AppDatabase db = AppDatabase.getInstance(activity);
        db.saveTeamMembers(CacheStore.getCurrentAccountId(activity.getApplicationContext()),users.toString());

    }
}
