/*
 * Hosts the group create or edit form and the user picker that the form opens. onCreate styles the
 * toolbar and adds NewGroupFragment with the "edit" and "_id" extras, but only on a fresh start.
 * showSelectFragment puts a UserSelectionFragment in the form's place on the back stack, targeted
 * at the calling fragment. openGroupDetail opens GroupsDetailActivity for a group.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;

public class NewGroupActiviy extends BaseActivity {
    Toolbar toolbar;
    CachedTheme theme;

    /**
     * Must run after the toolbar is found, since it installs the toolbar as the action bar and
     * wraps it in a ToolbarStyler.
     */
    public void initTheme(){
        setSupportActionBar(toolbar);
        theme = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, theme);
        applyStatusBarStyle(theme.surfaceColor);
    }

    /**
     * A null name falls back to the "name" extra this screen was started with.
     */
    public void openGroupDetail(String id, String name){
        Intent intent = new Intent(this, GroupsDetailActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra("type", "group");
        if (name == null) {
            intent.putExtra("name", getIntent().getStringExtra("name"));
        }else{
            intent.putExtra("name", name);
        }
        startActivity(intent);
    }

    public void showGroupFragment(){
        Fragment newGroupFragment = new NewGroupFragment();
        Bundle args = new Bundle();
        args.putBoolean("edit", getIntent().getBooleanExtra("edit", false));
        args.putString("_id", getIntent().getStringExtra("_id"));
        newGroupFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.holder, newGroupFragment, "");
        transaction.commit();
    }

    /**
     * The picker reports back to fragment with request code SELECT_USERS_REQUEST. Adding the
     * transaction to the back stack means back returns to the form.
     */
    public void showSelectFragment(Fragment fragment, Bundle bundle){
        UserSelectionFragment selectionFragment = new UserSelectionFragment();
        selectionFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        selectionFragment.setTargetFragment(fragment, NewGroupFragment.SELECT_USERS_REQUEST);
        transaction.replace(R.id.holder, selectionFragment, "select");
        transaction.addToBackStack("select");
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group_activiy);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        initTheme();
        // On recreation the fragment manager restores the form itself, so adding it again here
        // would put a second copy in the holder.
        if (savedInstanceState == null) {
            showGroupFragment();
        }
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
