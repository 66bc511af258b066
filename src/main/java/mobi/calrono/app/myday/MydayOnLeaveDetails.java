/*
 * Shows a paged list of team updates for one filter id and type taken from the launching intent,
 * with a toolbar title also taken from the intent. A loader holding the filter and type is passed
 * to the view model factory. The view model's paged list feeds the adapter, and its query state
 * toggles the progress bar. The order of calls in onCreate matters: the views and loader must
 * exist before the view model is created and observed.
 */
package mobi.calrono.app.myday;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.myday.data.models.TeamUpdateUserModel;
import mobi.calrono.app.myday.teamupdates.TeamUpdateAdapter;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.BaseTheme;
import mobi.calrono.appsv2.theme.DefaultTheme2;

public class MydayOnLeaveDetails extends BaseActivity {

    Toolbar toolbar;
    RecyclerView recyclerView;
    TeamUpdateAdapter adapter;
    TeamUpdatesViewModel viewModel;
    TeamUpdateParams loader;
    ProgressBar progressBar;

    /**
     * Sets the filter id first and then notifies with the type, so the loader is fully set up
     * before the view model factory receives it.
     */
    private void initLoader() {
        loader = new TeamUpdateParams();
        loader.setFilter(getIntent().getStringExtra("_id"));
        loader.notifyChanged(getIntent().getStringExtra("type"));
    }

    private void initViews() {
        toolbar = findViewById(R.id.tool_bar);
        recyclerView = findViewById(R.id.list);
        progressBar = findViewById(R.id.loader);
        setSupportActionBar(toolbar);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new TeamUpdateAdapter();
        recyclerView.setAdapter(adapter);
        BaseTheme baseTheme = new DefaultTheme2(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, baseTheme);
        applyStatusBarStyle(baseTheme.surfaceColor);
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myday_on_leave_details);
        initViews();
        initLoader();
        // The view model is scoped to this activity, so on recreation it returns the same instance
        // and keeps the loaded pages.
        viewModel = ViewModelProviders.of(this, new TagsViewModelFactory(loader)).get(TeamUpdatesViewModel.class);
        viewModel.pagedList.observe(this, new Observer<androidx.paging.PagedList<TeamUpdateUserModel>>() {
            @Override
            public void onChanged(androidx.paging.PagedList<TeamUpdateUserModel> tagObjectModels) {
                adapter.submitList(tagObjectModels);
            }
        });

        viewModel.query.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                // The spinner shows only in the "initialLoading" state; any other state, including
                // later page loads, hides it.
                if (s.equals("initialLoading")) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title and back navigation are set here instead of in onCreate, and returning true
        // still shows the menu even though nothing is inflated.
        contentHelper.setStyledTitle(getIntent().getStringExtra("title"));
        contentHelper.setNavigationClickListener(v -> finish());
        return true;
    }
}
