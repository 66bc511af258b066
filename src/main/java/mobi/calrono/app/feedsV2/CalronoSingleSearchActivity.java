/*
 * Shows one searchable list, chosen by the "type" extra, in the holder view: a user list for
 * "users", a group list for "groups" or a channel list for "channels". onCreate sets up the
 * toolbar and theme before showFragment, and onCreateOptionsMenu expands the SearchView and
 * attaches a delayed text watcher. When typing pauses for 400 ms, searchRunnable calls
 * pushQueryToFragment, which hands the text to the fragment that showFragment created for the same
 * type.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;

public class CalronoSingleSearchActivity extends BaseActivity {
    UsersListFragment profileFragment;
    GroupListFragment groupFragment;
    ChannelListFragment channelFragment;
    EditText searchText;
    Handler handler = new Handler();
    String type;
    String subType;

    Toolbar toolbar;
    CachedTheme theme;

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_single_search);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // type selects the fragment. subType is used only as the channel list's "type" argument.
        this.type = getIntent().getStringExtra("type");
        this.subType = getIntent().getStringExtra("sub_type");
        theme = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, theme);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        applyStatusBarStyle(theme.surfaceColor);
        showFragment();
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
        getContentHelper().setNavigationClickListener(this::onBackClicked);
    }

    /**
     * A null type leaves the holder empty. Otherwise replace swaps out whatever fragment the
     * holder already contains.
     */
    private void showFragment(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (type==null){
            return;
        }
        if (type.equals("users")){
            Bundle args = new Bundle();
            args.putString("type", "profile");
            args.putString("sub_type", "all");
            args.putString("_id", getUserId());
            profileFragment = UsersListFragment.newInstance(args);
            profileFragment.setArguments(args);
            transaction.replace(R.id.holder, profileFragment, "");
            transaction.commit();
        }else if(type.equals("groups")){
            Bundle gArgs = new Bundle();
            groupFragment = new GroupListFragment();
            gArgs.putString("action","search");
            groupFragment.setArguments(gArgs);
            transaction.replace(R.id.holder, groupFragment, "");
            transaction.commit();
        }else if(type.equals("channels")){
            Bundle cArgs = new Bundle();
            channelFragment = new ChannelListFragment();
            // The channel list receives this screen's own "action" extra, which may be null.
            cArgs.putString("action",getIntent().getStringExtra("action"));
            cArgs.putString("type", this.subType);
            channelFragment.setArguments(cArgs);
            transaction.replace(R.id.holder, channelFragment, "");
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_list, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The click is posted so the expansion happens after the view is attached, and the field
        // opens expanded.
        searchView.post(() -> {
            searchView.performClick();
            searchView.setIconified(false);
        });
        if (searchView != null) {
            contentHelper.styleSearchView(searchItem);
            searchText = (EditText) searchView.findViewById(R.id.search_src_text);
            if (searchText != null) {
                searchText.setHint(getString(R.string.search));
                searchText.addTextChangedListener(textWatcher);
            }
            contentHelper.styleSearchView(searchItem);
        }

        return true;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            pushQueryToFragment();
        }
    };
    // Debounces typing: the search runs 400 ms after the last change
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence ch, int start, int before, int count) {
            // Clears all pending callbacks on this handler, so only the run scheduled by the
            // latest change survives.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(searchRunnable, 400);
        }

        public void afterTextChanged(Editable et) {
        }
    };

    /**
     * Depends on showFragment having created the fragment for the same type. A users list reloads
     * through queryParams and invalidate, but only once its data source exists. A channel list
     * gets the raw text posted to its query.
     */
    private void pushQueryToFragment() {
        if(type == null){
            return;
        }
        if (type.equals("users")){
            if (profileFragment.viewModel.dataSource != null && profileFragment.viewModel.dataSource.currentSource != null){
                profileFragment.queryParams.setSearchText(searchText.getText().toString());
                profileFragment.viewModel.dataSource.currentSource.invalidate();
            }
        }else if(type.equals("channels")){
            channelFragment.viewModel.query.postValue(searchText.getText().toString());
        }
    }
}
