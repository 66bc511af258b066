/*
 * Hosts a SuggestionsFragment, passing it the "values", "name" and "_id" extras plus the current
 * account. onCreate reads the extras and attaches the fragment to the container.
 * onCreateOptionsMenu styles the toolbar and status bar with a cached theme and adds no menu
 * items.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.theme.BaseTheme;
import mobi.calrono.appsv2.theme.CachedTheme;

import org.json.JSONArray;

public class SelectSuggestionActivity extends BaseActivity {
    Toolbar toolbar;
    private JSONArray values;
    String name = "";
    String recordId = "";
    @Override
    public String getScreenName() {
        return null;
    }

    private void readIntentExtras() {
        if(getIntent() != null) {
            // values stays null unless an intent is present, and onCreate calls values.toString()
            // when it builds the fragment arguments.
            values = CalronoHelper.parseJsonArray(getIntent().getStringExtra("values"));
            name = getIntent().getStringExtra("name");
            recordId = getIntent().getStringExtra("_id");
        }
    }

    private void setupViews() {
        FrameLayout container = findViewById(R.id.container);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_suggestion);

        setupViews();
        // Views are set up first, then the extras are read before the fragment arguments are
        // built.
        readIntentExtras();

        final SuggestionsFragment fragment = new SuggestionsFragment();
        // accountDetails comes from BaseActivity and is set on the fragment directly rather than
        // passed in the arguments.
        fragment.setAccount(accountDetails);
        Bundle args = new Bundle();
        args.putString("values", values.toString());
        args.putString("name", name);
        args.putString("_id", recordId);
        fragment.setArguments(args);
        FragmentTransaction ts = getSupportFragmentManager().beginTransaction();
        ts.replace(R.id.container, fragment);
        ts.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        BaseTheme pageTheme = CachedTheme.getInstance(getApplicationContext(), 0);
        contentHelper = new ToolbarStyler(toolbar, pageTheme);
        applyStatusBarStyle(pageTheme.surfaceColor);
        // Returning true shows the (empty) menu after the toolbar has been styled.
        return true;
    }
}
