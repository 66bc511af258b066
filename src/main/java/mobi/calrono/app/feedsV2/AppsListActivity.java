/*
 * Shows AppListFragment under a themed toolbar with a back arrow and the all-apps title; the arrow
 * finishes the activity.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.landing.AppListFragment;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;

public class AppsListActivity extends BaseActivity {
	
	Toolbar toolbar;
	CachedTheme appsConfig;
	
	@Override
	public String getScreenName() {
		return null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apps_list);
		
		toolbar = findViewById(R.id.tool_bar);
		setupActionBar();
		
		// Puts a new AppListFragment into the holder container under the tag "apps".
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.holder, new AppListFragment(), "apps");
		transaction.commit();
	}
	
	/**
	 * Needs toolbar bound first. It sets the inherited contentHelper that onCreateOptionsMenu uses
	 * through getContentHelper, and tints the status bar with the theme's surface colour.
	 */
	public void setupActionBar() {
		setSupportActionBar(toolbar);
		appsConfig = CachedTheme.getInstance(getApplicationContext(), 1);
		contentHelper = new ToolbarStyler(toolbar, appsConfig);
		
		
		applyStatusBarStyle(appsConfig.surfaceColor);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
		getContentHelper().setStyledTitle(getString(R.string.all_apps_title));
		
		getContentHelper().setNavigationClickListener(view -> onBackClicked(view));
		
		return true;
	}
	
	private void onBackClicked(View view) {
		finish();
	}
	
	
	
}
