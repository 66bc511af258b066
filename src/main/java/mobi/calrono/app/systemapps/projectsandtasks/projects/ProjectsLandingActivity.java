/*
 * Builds a tabbed landing screen whose pages depend on a view type taken from the intent and on
 * the current user's manager flag, read from a Firestore user document. onCreate sets up the
 * toolbar and starts loadUser. The first snapshot that carries a manager flag calls
 * onManagerStatus, which can raise view type 0 to 1, reads the start page and target user id from
 * the intent, builds the pager and then removes the user listener. For view type 2, a second
 * listener puts the target user's name and designations into the toolbar and removes itself after
 * the first user it reads.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectUsersFragment;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsAndTasksBaseActivity;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.UserNew;
import mobi.calrono.app.systemapps.projectsandtasks.search.HuddlesSearchActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskListFragment;
import mobi.calrono.appsv2.theme.TabUtils;

public class ProjectsLandingActivity extends ProjectsAndTasksBaseActivity implements ViewPager.OnPageChangeListener {

    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * 0 shows projects and my tasks, 1 adds a team tab, and 2 shows a single task list for another
     * user. Any other value falls to the default layout.
     */
    private int viewType = 0;
    /**
     * Starting tab from the "page" extra. It is applied only when the pager has more than one
     * page.
     */
    private int pageIndex = 0;
    ListenerRegistration userListener;
    private ListenerRegistration managerListener;

    @Override
    public String getScreenName() {
        return "projects";
    }

    /**
     * Reads the signed-in user's own document only to learn whether they are a manager. The pager
     * is not built until this listener delivers a user with a non-null manager flag.
     */
    private void loadUser() {
        userListener = firestore.document(TaskDisplayUtils.buildActivityPath(getAccountId()) +
                "users/" + getUserId()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                if (e != null || documentSnapshot == null) {
                    Log.d("calrono", "errorMessage");
                    return;
                }
                UserNew user = null;
                try {
                    user = documentSnapshot.toObject(UserNew.class);

                } catch (Exception e2) {
                    Log.d("HUDDLESPARSING", e2.getMessage() + " " + e2.getLocalizedMessage());
                }

                // A missing document, a parse failure or a null flag leaves the screen with no
                // pages.
                if (user != null && user.isHeManager() != null) {
                    onManagerStatus(user.isHeManager());
                }
            }
        });
    }


    /**
     * Runs only in view type 2, for the user named by the "userId" extra or the signed-in user if
     * that extra is absent.
     */
    private void onUserSnapshot(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
        if (e != null || documentSnapshot == null) return;
        UserNew user = null;
        try {
            user = documentSnapshot.toObject(UserNew.class);

        } catch (Exception e2) {
            Log.d("HUDDLESPARSING", e2.getMessage() + " " + e2.getLocalizedMessage());
        }
        if (user != null) applyUser(user);
    }

    private void applyUser(UserNew user) {
        contentHelper.setStyledTitle(user.getName());
        contentHelper.setStyledSubtitle(TaskDisplayUtils.joinNames(user.getDesignations()));
        // Removing the listener here makes the toolbar show the first user read and ignore later
        // changes to that document.
        managerListener.remove();
    }

    private void styleTabs() {
        tabLayout.setBackgroundResource(R.color.pure_white);
        tabLayout.setSelectedTabIndicatorColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.calrono_title));
    }


    /**
     * Picks titles and fragments for the view type and attaches them to the pager. Titles and
     * fragments are added in the same order, so tab i shows fragment i.
     */
    private void setupPager(String userId) {
        List<Fragment> fragments = new ArrayList<>();
        String[] titles;
        switch (viewType) {
            case 1 : {
                titles = new String[] {
                        getString(R.string.projects),
                        getString(R.string.my_tasks),
                        getString(R.string.my_team)
                };
                fragments.add(ProjectsListFragment.newInstance(userId));
                fragments.add(TaskListFragment.newInstanceForUser(userId));
                fragments.add(ProjectUsersFragment.newInstance(null, -1, true));
                break;
            }
            case 2 : {
                titles = new String[] {
                        getString(R.string.my_tasks)
                };
                fragments.add(TaskListFragment.newInstanceForSubordinate(userId, true));
                break;
            }
            default: {
                titles = new String[] {
                        getString(R.string.projects),
                        getString(R.string.my_tasks)
                };
                fragments.add(ProjectsListFragment.newInstance(userId));
                fragments.add(TaskListFragment.newInstanceForUser(userId));
                break;
            }
        };
        FragmentsPagerAdapter adapter = new FragmentsPagerAdapter(getSupportFragmentManager(), fragments);
        if (fragments.size() > 1) {
            tabLayout.setupWithViewPager(viewPager);
            // Keeps every page alive instead of rebuilding it on swipe. For example, three
            // fragments give a limit of 2.
            viewPager.setOffscreenPageLimit(fragments.size() - 1);
            viewPager.setAdapter(adapter);
            TabUtils.setupTabs(tabLayout, this, titles, 0, appearance);
            viewPager.addOnPageChangeListener(this);

            if (pageIndex != 0) {
                viewPager.setCurrentItem(pageIndex);
            }
        } else {
            // View type 2 has one page, so the tab strip is hidden and the start page is ignored.
            tabLayout.setVisibility(View.GONE);
            viewPager.setAdapter(adapter);
        }
    }

    /**
     * managerListener is set here only for view type 2, so in other views it stays null. applyUser
     * removes it only on the view type 2 path.
     */
    private void listenForManager(int viewType, String userId) {
        if (viewType == 2)
            managerListener = firestore.document(TaskDisplayUtils.buildActivityPath(getAccountId()) +
                    "users/" + userId).addSnapshotListener((documentSnapshot, e) -> onUserSnapshot(documentSnapshot, e));
    }

    @Override
    public void setUpToolbar() {
        super.setUpToolbar();
        // An "app_name" extra takes priority. Otherwise the "appname" value from the stored
        // "projects" metadata for this account is used, and the literal "Projects" is the last
        // fallback.
        if (getIntent().hasExtra("app_name")) {
            contentHelper.setStyledTitle(getIntent().getStringExtra("app_name"));
        } else {
            StageRecord stageRecord = AppDatabase.getInstance(this).getAppMetaDataByCode("projects",this,accountDetails.optString("accountId"));
            if(stageRecord!= null){
                JSONObject json = stageRecord.getData();
                String title = json.optString("appname");
                contentHelper.setStyledTitle(title);
            }else {
                contentHelper.setStyledTitle("Projects");
            }
        }
        styleTabs();
    }

    void onManagerStatus(boolean result) {
        // An explicit view type 1 or 2 from the intent is never changed. Only the default view
        // gains the team tab for managers.
        if (viewType == 0 && result) viewType = 1;
        if (getIntent().hasExtra("page")) {
            pageIndex = getIntent().getIntExtra("page", 0);
        }
        String userId = getIntent().hasExtra("userId") ? getIntent().getStringExtra("userId") : getUserId();
        // The manager listener is registered before the pager is built, and both use the same
        // resolved user id.
        listenForManager(viewType, userId);
        setupPager(userId);

        // Stops further snapshots so a later change to the user document cannot build the pager a
        // second time.
        userListener.remove();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Restyles the tabs each time the swipe state changes, using the base activity's
        // appearance.
        TabUtils.styleTabs(tabLayout, state, appearance);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects_landing);
        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        AppBarLayout appBar = findViewById(R.id.appBar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);

        viewType = getIntent().getIntExtra("viewType",0);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        setUpToolbar();
        loadUser();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search menu is left out of the single-user task view.
        if (viewType != 2) {
            getMenuInflater().inflate(R.menu.huddles_landing, menu);
            contentHelper.tintMenuIcons(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search) {
            startActivity(new Intent(this, HuddlesSearchActivity.class));
        }
        // Returns true for every item, so all menu selections count as handled here.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Null checks are needed because managerListener exists only in view type 2. Both
        // listeners are removed here in case the screen closes before their first snapshot.
        if (userListener != null) userListener.remove();
        if (managerListener != null) managerListener.remove();
        super.onDestroy();
    }
}
