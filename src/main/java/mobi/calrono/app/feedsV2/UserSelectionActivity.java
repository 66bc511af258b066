/*
 * Hosts a UserSelectionFragment under a themed toolbar, forwarding the launching Intent's extras
 * as fragment arguments. _id, type, sub_type and singleSelect are always copied. icon_text,
 * users_count, source and selected_users are copied only when present, so the fragment sees them
 * as missing rather than filled with defaults.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;

public class UserSelectionActivity extends BaseActivity {
    Toolbar toolbar;
    CachedTheme config;

    /**
     * Expects toolbar to be set already. Stores a ToolbarStyler around it in the inherited
     * contentHelper field and tints the status bar with the theme's surface colour.
     */
    public void setupToolbar() {
        config = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, config);
        applyStatusBarStyle(config.surfaceColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_selection2);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setupToolbar();
        Bundle args = new Bundle();
        args.putString("_id", getIntent().getStringExtra("_id"));
        // singleSelect falls back to false when the extra is absent.
        args.putBoolean("singleSelect", getIntent().getBooleanExtra("singleSelect", false));
        args.putString("type", getIntent().getStringExtra("type"));
        args.putString("sub_type", getIntent().getStringExtra("sub_type"));
        if(getIntent().hasExtra("icon_text")){
            args.putString("icon_text", getIntent().getStringExtra("icon_text"));
        }
        if(getIntent().hasExtra("users_count")){
            args.putInt("users_count", getIntent().getIntExtra("users_count", 1));
        }
        if(getIntent().hasExtra("source")){
            args.putString("source", getIntent().getStringExtra("source"));
        }
        if(getIntent().hasExtra("selected_users")){
            args.putStringArrayList("selected_users", getIntent().getStringArrayListExtra("selected_users"));
        }
        Fragment fragment = new UserSelectionFragment();
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The fragment goes into the holder container under the tag "select", replacing any
        // fragment already there.
        fragmentTransaction.replace(R.id.holder, fragment, "select");
        fragmentTransaction.commit();
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
