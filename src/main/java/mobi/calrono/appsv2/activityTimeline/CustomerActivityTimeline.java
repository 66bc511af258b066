/*
 * Shows the customer activity timeline screen. onCreate inflates the layout, styles the toolbar
 * and status bar, and places a TimelineFragment in the layout container. The fragment's arguments
 * carry the launching intent's "appId" and "_id" extras. The options-menu callback inflates no
 * items; it only sets the toolbar title, the back arrow and a click listener that finishes the
 * activity.
 */
package mobi.calrono.appsv2.activityTimeline;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.R;
import mobi.calrono.app.BaseActivity;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.BaseTheme;
import mobi.calrono.appsv2.theme.DefaultTheme2;

public class CustomerActivityTimeline extends BaseActivity {

    Toolbar toolbar;

    @Override
    public String getScreenName() {
        return null;
    }

    public void setupToolbar() {
        BaseTheme theme = new DefaultTheme2(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, theme);
        applyStatusBarStyle(theme.surfaceColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_timeline);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // setupToolbar assigns contentHelper, which onCreateOptionsMenu uses, so it must run here
        // after the toolbar is bound and set as the action bar.
        setupToolbar();

        // The fragment reads the same keys in readArguments, so these key names must match there.
        Bundle bundle = new Bundle();
        bundle.putString("appId", getIntent().getStringExtra("appId"));
        bundle.putString("_id", getIntent().getStringExtra("_id"));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new TimelineFragment();
        fragment.setArguments(bundle);
        transaction.replace(R.id.layout, fragment, "");
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        contentHelper.setStyledTitle(getString(R.string.activities));
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.arrow_left_v2));
        contentHelper.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Returning true lets the menu be shown even though it is empty.
        return true;
    }
}
