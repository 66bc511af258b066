/*
 * Shows channels in two tabs, following and explore, each a ChannelListFragment in a ViewPager.
 * onCreate order matters: views are bound, then titles, then setupActionBar loads the theme that
 * setupTabs reads, then listeners. Typing in the toolbar search is debounced by 400 ms before the
 * text is posted to the selected tab's view model. After a search, the next tab switch sends the
 * same text to the newly selected tab. The floating button opens NewChannelActivity in "new" mode,
 * and a matching result reloads the following tab.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

public class ChannelListActivity extends BaseActivity  {
	Toolbar toolbar;
	View toolbarDivider;
	FloatingActionButton fab;
	EditText searchField;

	TabLayout tabLayout;
	ViewPager viewPager;
	String[] tabTitles;
	/**
	 * Shared with the pager adapter, which swaps in the fragment instances actually attached.
	 */
	List<Fragment> fragments = new ArrayList<>();
	ChannelListFragment followingFragment;
	ChannelListFragment suggestedFragment;
	
	
	CachedTheme appsConfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_list);
		
		bindViews();
		readIntentAndTabs();
		setupActionBar();
		setupTabs();
		setupListeners();
			
	}
	
	/**
	 * List order fixes tab positions: index 0 is following and 1 is suggested, matching tabTitles
	 * and getCount.
	 */
	private List<Fragment> createFragments() {
		
			followingFragment = new ChannelListFragment();
			Bundle vals = new Bundle();
			vals.putString("action", "main_channel");
			vals.putString("type", "following");
			followingFragment.setArguments(vals);
			fragments.add(followingFragment);
			vals = new Bundle();
			suggestedFragment = new ChannelListFragment();
			vals.putString("action", "main_channel");
			vals.putString("type", "suggested");
			suggestedFragment.setArguments(vals);
			fragments.add(suggestedFragment);
		
	
		return fragments;
	}
	
	private void readIntentAndTabs() {
		getIntent().getStringExtra("action");
		getIntent().getStringExtra("type");
		
		// Titles are indexed by pager position, so their order must match createFragments.
		tabTitles = new String[]{getString(R.string.following), getString(R.string.explore)};
		
	}
	
	private void bindViews() {
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		toolbarDivider = findViewById(R.id.toolbarDivider);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tabLayout = (TabLayout) findViewById(R.id.tab);
		fab = (FloatingActionButton) findViewById(R.id.fab_btn);
		
		toolbarDivider.setVisibility(View.GONE);
	}
	
	/**
	 * Must run before setupTabs, which reads tab colours from appsConfig.
	 */
	public void setupActionBar() {
		//set the toolbar and change style
		setSupportActionBar(toolbar);
		appsConfig = CachedTheme.getInstance(getApplicationContext(), 1);
		contentHelper = new ToolbarStyler(toolbar, appsConfig);
		
		
		applyStatusBarStyle(appsConfig.surfaceColor);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group_list, menu);
		
		getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
		getContentHelper().setStyledTitle(getString(R.string.channels));
		getContentHelper().setNavigationClickListener(view -> onBackClicked(view));
		getContentHelper().getTitleView().setOnClickListener(null);
		
		getContentHelper().tintMenuIcons(menu);
		
		
		// A search view gets its hint and the debouncing watcher; without one searchField stays
		// unset.
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		if (searchView != null) {
			getContentHelper().styleSearchView(searchItem);
			
			searchField = searchView.findViewById(R.id.search_src_text);
			if (searchField != null) {
				searchField.setHint(getString(R.string.search));
				searchField.addTextChangedListener(searchWatcher);
			}
			getContentHelper().styleSearchView(searchItem);
		}
		
		return true;
	}
	
	@Override
	public String getScreenName() {
		return null;
	}
	
	@Override
	protected void onDestroy() {
		// Drops a pending search so it cannot run after the activity is destroyed.
		handler.removeCallbacks(searchRunnable);
		super.onDestroy();
	}
	
	class TabsPagerAdapter extends FragmentPagerAdapter {
		public List<Fragment> fragments;
		
		public TabsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
		
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		
		/**
		 * FragmentPagerAdapter can return a fragment already held by the FragmentManager instead
		 * of the one from getItem. Storing it keeps fragments, followingFragment and
		 * suggestedFragment pointing at the attached instance that applySearch and
		 * onActivityResult use.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			fragments.set(position, f);
			if (position == 0) {
				followingFragment = (ChannelListFragment) f;
			} else if (position == 1) {
				suggestedFragment = (ChannelListFragment) f;
			}
			return f;
		}
		
		@Override
		public int getCount() {
			// Fixed at two; fragments and tabTitles must each have at least two entries.
			return 2;
		}
	}
	
	private void onBackClicked(View view) {
		finish();
	}
	
	private void onFabClicked(View view) {
		Intent ih = new Intent(this, NewChannelActivity.class);
		ih.putExtra("mode", "new");
		startActivity(ih);
	}
	
	/**
	 * Runs the debounced search on the thread that built the activity.
	 */
	private Handler handler = new Handler();
	/**
	 * True once a debounced search has run; the next page change reapplies it and clears the flag.
	 */
	private boolean pendingSearch = false;
	
	private void setupTabs() {
		// A limit of 2 keeps both pages alive while the other is shown.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(new ChannelListActivity.TabsPagerAdapter(getSupportFragmentManager(), createFragments()));
		
		tabLayout.setSelectedTabIndicatorColor(appsConfig.secondaryTextColor);
		tabLayout.setTabTextColors(appsConfig.headerColor, appsConfig.secondaryTextColor);
		tabLayout.setBackgroundColor(appsConfig.backgroundColor);
		
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tabLayout.setupWithViewPager(viewPager);
		TabStyler.setupTabs(tabLayout, getApplicationContext(), tabTitles, 0, appsConfig);
	}
	
	private void setupListeners() {
		fab.setOnClickListener(view -> onFabClicked(view));

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}
			
			@Override
			public void onPageScrollStateChanged(int i) {
			
			}
			
			@Override
			public void onPageSelected(int position) {
				// Restyles the tabs for the new position before any pending query is resent.
				TabStyler.styleTabs(tabLayout, position, appsConfig);
				if (pendingSearch) {
					applySearch();
					pendingSearch = false;
				}
			}
		});
	}
	
	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every change cancels all queued work on this handler and restarts the delay. For
			// example, "a" then "b" 100 ms later gives one search 400 ms after "b".
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(searchRunnable, 400);
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		
		}
	};
	
	Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			// Marks that a query exists so a later tab switch sends it to the other tab.
			pendingSearch = true;
			applySearch();
		}
	};
	
	/**
	 * Position 0 feeds the following fragment and 1 the suggested one; any other position, such as
	 * -1 with no tab selected, sends nothing.
	 */
	private void applySearch() {
		if (tabLayout != null) {
			if (tabLayout.getSelectedTabPosition() == 0) {
				followingFragment.viewModel.query.postValue(searchField.getText()
						.toString());
			} else if (tabLayout.getSelectedTabPosition() == 1) {
				suggestedFragment.viewModel.query.postValue(searchField.getText()
						.toString());
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Reloads the following tab only for request code 3, RESULT_OK and an int "data" of 1; the
		// intent must not be null here.
		if (requestCode == 3 && resultCode == RESULT_OK) {
			
			if (intent.getIntExtra("data", 0) == 1) {
				followingFragment.reloadFeeds();
			}
		}
	}
	
	
}
