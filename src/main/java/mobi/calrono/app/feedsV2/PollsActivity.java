/*
 * Hosts a PollFeedFragment in its holder container under a themed toolbar whose back arrow
 * finishes the activity. Each FieldSource method delegates to a FieldSourceDefaults helper,
 * passing this activity.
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
import mobi.calrono.appsv2.FieldSource;
import mobi.calrono.appsv2.FieldSourceDefaults;
import mobi.calrono.appsv2.PollFeedFragment;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;

import org.json.JSONArray;

public class PollsActivity extends BaseActivity implements FieldSource {
    Toolbar toolbar;
    CachedTheme config;

    private void onBackClicked(View v) {
        this.finish();
    }

    /**
     * Requires toolbar to be assigned first. Sets it as the action bar, wraps it in a
     * ToolbarStyler stored in the inherited contentHelper field, and tints the status bar with the
     * cached theme's surface colour.
     */
    public void setupToolbar() {
        setSupportActionBar(toolbar);
        config = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, config);
        applyStatusBarStyle(config.surfaceColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polls);
        // The divider under the toolbar is hidden on this screen.
        findViewById(R.id.toolbarDivider).setVisibility(View.GONE);
        toolbar = findViewById(R.id.tool_bar);
        setupToolbar();
        PollFeedFragment pollFragment = new PollFeedFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the holder before adding the poll feed under the
        // tag "poll".
        fragmentTransaction.replace(R.id.holder, pollFragment, "poll");
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated here. This hook only sets the navigation icon, the title and
        // the back action on the toolbar helper built in onCreate, and returning true keeps the
        // menu shown.
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
        getContentHelper().setStyledTitle(getString(R.string.polls));
        getContentHelper().setNavigationClickListener(v -> onBackClicked(v));
        return true;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    public boolean hasMoreFields() {
        return FieldSourceDefaults.isDirty(this);
    }

    @Override
    public boolean isEmptyForm() {
        return FieldSourceDefaults.isValid(this);
    }

    @Override
    public JSONArray getFieldList() {
        return FieldSourceDefaults.emptyFieldValues(this);
    }

    @Override
    public boolean containsField(String id) {
        return FieldSourceDefaults.isFieldDisabled(this, id);
    }
}
