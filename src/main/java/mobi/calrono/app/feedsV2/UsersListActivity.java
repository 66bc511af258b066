/*
 * Lists users through a UsersListFragment and, on leaving, hands the fragment's current item count
 * back to the caller as the "updatedCount" result. onCreate forwards _id, type and sub_type, plus
 * optional search extras, to the fragment. onCreateOptionsMenu picks the toolbar title and wires
 * the back arrow. Both exits, the system back and the toolbar arrow, set the result before the
 * activity finishes, which relies on usersFragment having been created in onCreate.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.BaseTheme;
import mobi.calrono.appsv2.theme.CachedTheme;

public class UsersListActivity extends BaseActivity {
    Toolbar toolbar;
    UsersListFragment usersFragment;

    /**
     * Maps the three attendance sub_type values to localized titles and returns any other value
     * unchanged. For example, "not_attended" gives the not-attended string, while "speakers" stays
     * "speakers".
     */
    private String attendedTitle(String type) {
        switch (type) {
            case "fully_attended":
                return getString(R.string.attended_title);
            case "partially_attended":
                return getString(R.string.partially_attended_title);
            case "not_attended":
                return getString(R.string.not_attended_title);
            default:
                return type;
        }
    }

    /**
     * Uppercases only the first character and needs at least one character, which the callers'
     * length checks ensure; for example, "speakers" becomes "Speakers".
     */
    private CharSequence capitalize(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Only sets the result; each caller finishes the activity afterwards.
     */
    private void returnUpdatedCount(){
        Intent intent = new Intent();
        intent.putExtra("updatedCount", usersFragment.getItemCount());
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onBackPressed() {
        // Return the updated users count as the result
        returnUpdatedCount();
        // Runs after the result is set, so the result is in place when the activity finishes.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_list);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        BaseTheme config = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, config);
        applyStatusBarStyle(config.surfaceColor);
        Bundle args = new Bundle();
        args.putString("_id", getIntent().getStringExtra("_id"));
        args.putString("type", getIntent().getStringExtra("type"));
        args.putString("sub_type", getIntent().getStringExtra("sub_type"));
        // The search text is copied only together with the is_global_search flag, never on its
        // own.
        if (getIntent().hasExtra("is_global_search")) {
            args.putBoolean("is_global_search", getIntent().getBooleanExtra("is_global_search", false));
            args.putString("global_search_text", getIntent().getStringExtra("global_search_text"));
        }
        if (getIntent().hasExtra("enableSearch"))
            args.putBoolean("enableSearch", getIntent().getBooleanExtra("enableSearch", false));
        // Kept in a field because returnUpdatedCount reads its item count later.
        usersFragment = UsersListFragment.newInstance(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.holder, usersFragment, "appPage");
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Title priority is a non-empty "title" extra, then a title derived from a non-empty
        // sub_type, then the generic users string.
        if (getIntent().hasExtra("title") && getIntent().getStringExtra("title") != null && getIntent().getStringExtra("title").length() != 0)
            getContentHelper().setStyledTitle(capitalize(getIntent().getStringExtra("title")));
        else if (getIntent().getStringExtra("sub_type") != null && getIntent().getStringExtra("sub_type").length() != 0)
            getContentHelper().setStyledTitle(capitalize(attendedTitle(getIntent().getStringExtra("sub_type"))));
        else
            getContentHelper().setStyledTitle(getString(R.string.users));
        // The arrow sets the same result as the system back before finishing.
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnUpdatedCount();
                finish();
            }
        });
        // No menu items are inflated; returning true still lets the options menu display.
        return true;
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
