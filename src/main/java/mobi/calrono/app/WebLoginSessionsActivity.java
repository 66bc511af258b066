/*
 * Shows a two-tab screen for web login: a QR scanner at position 0 and a list of active login
 * sessions at position 1. Both fragments are created once in onCreate and handed in that order to
 * TabsPagerAdapter. The page listener keeps tab styling in sync and runs the scanner only while
 * its tab is showing. refreshSessions asks the server for the account's login devices, writes the
 * returned "status" array into the sessions fragment and switches that fragment's empty state.
 * onLoginSuccess and onLoginSuccessShown bracket the period when the progress bar is visible. All
 * three theme fields point at one shared WhiteTheme.
 */
package mobi.calrono.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.TabUtils;
import mobi.calrono.appsv2.theme.WhiteTheme;

import org.json.JSONObject;

public class WebLoginSessionsActivity extends BaseActivity {

    ProgressBar progressBar;
    FragmentManager fragmentManager;
    QrLoginFragment qrFragment;
    WebLoginSessionsFragment sessionsFragment;
    ViewPager viewPager;
    List<Fragment> fragments;
    TabLayout tabLayout;
    TabsPagerAdapter pagerAdapter;
    /**
     * Replaced on each successful refresh with the server's entries in reverse order.
     */
    public ArrayList<JSONObject> sessions;
    Toolbar toolbar;
    /** Banner shown for a moment after a QR login succeeds. */
    View successView;


    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.calronoModule;
    }

    /**
     * When the activity is being recreated from saved state, it starts StartActivity in a new task
     * that clears the current one, and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        setContentView(R.layout.qr_code_scanner_activity);
        fragments = new ArrayList<>();
        fragmentManager = getSupportFragmentManager();
        sessionsFragment = new WebLoginSessionsFragment();
        qrFragment = new QrLoginFragment();
        // The list order fixes the tab positions, scanner first and sessions second.
        // onPageSelected and the tab titles in setupViews depend on that order.
        addFragments();
        progressBar = findViewById(R.id.getLoginInfoProgress);
        successView = findViewById(R.id.loginSuccessView);
        viewPager = findViewById(R.id.webLoginFragmentContainer);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(navigationClickListener);

        pagerAdapter = new TabsPagerAdapter(this, fragmentManager, fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        sessions = new ArrayList<>();
        setupViews();
        // The listener is added after setupViews, which already styled the tabs with index 0
        // selected, so the first restyle happens on the first page change.
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private void addFragments() {
        fragments.add(qrFragment);
        fragments.add(sessionsFragment);
    }

    /** The scanner reads it as appTheme and the sessions tab as theme. */
    WhiteTheme themeHelper, theme, appTheme;


    public void setupViews() {
        // A single WhiteTheme instance is assigned to all three fields, so a fragment reading any
        // one of them sees the same colours.
        themeHelper = theme = appTheme = new WhiteTheme(this);
        contentHelper = new ToolbarStyler(toolbar, themeHelper);
        tabLayout.setBackgroundColor(themeHelper.backgroundColor);
        // The light status bar flag, which gives dark status icons over the white theme, exists
        // only from API 23 (M).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        applyStatusBarStyle(themeHelper.statusBarColor);
        contentHelper.setStyledTitle(getString(R.string.web_login));
        contentHelper.setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.me_back_button));
        // style the tabs
        TabUtils.TabStyler.setupTabs(tabLayout, getApplicationContext() ,new String[]{getString(R.string.qr_scanner), getString(R.string.active_sessions)}, 0, themeHelper);

    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Keeps the scanner running only on page 0; swiping to the sessions tab pauses it and
        // coming back resumes it.
        @Override
        public void onPageSelected(int position) {
            TabUtils.TabStyler.styleTabs(tabLayout, position, themeHelper);
            if(position==0){
                qrFragment.resumeScanning();
            }else{
                qrFragment.pauseScanning();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    View.OnClickListener navigationClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Posts the account and user ids taken from accountDetails to the login-device-info endpoint.
     * The fragment's empty state is shown when the HTTP code is not 200, the body is empty, or
     * "status" is missing or empty.
     */
    void refreshSessions() {

        JSONObject requestObj = new JSONObject();
        JSONObject requestData = new JSONObject();
        CalronoHelper.putSafe(requestData, "account", accountDetails.optString("accountId"));
        CalronoHelper.putSafe(requestData, "userid", accountDetails.optString("userId"));
        CalronoHelper.putSafe(requestObj, "url", AppConstants.baseUrl + "example/login-device-info/");
        CalronoHelper.putSafe(requestObj, "data", requestData);
        PostCallback callback = new PostCallback() {
            @Override
            public void onResult(String response, int httpCode) {
                if (httpCode == 200 && !response.equals("")) {
                    sessionsFragment.showEmptyState(false);
                    sessions = new ArrayList<>();
                    sessionsFragment.sessions = CalronoHelper.parseJson(response).optJSONArray("status");
                    if (sessionsFragment.sessions != null && sessionsFragment.sessions.length() > 0) {
                        // Inserting each entry at index 0 reverses the server order. For example,
                        // [s1, s2, s3] becomes [s3, s2, s1] in this activity's list, while the
                        // fragment keeps the array as it came.
                        for (int ix = 0; ix < sessionsFragment.sessions.length(); ix++) {
                            sessions.add(0, sessionsFragment.sessions.optJSONObject(ix));
                        }
                        sessionsFragment.sessionsAdapter.notifyDataSetChanged();
                    } else {
                        sessionsFragment.showEmptyState(true);
                    }
                } else {
                    sessionsFragment.showEmptyState(true);
                }
            }
        };
        // Unlike UserSearchActivity's request, this task is also given the account id as a fourth
        // argument.
        PostToServerTask loadSessionsTask = new PostToServerTask(this, callback, 2, accountDetails.optString("accountId"));
        loadSessionsTask.execute(requestObj);
    }

    /**
     * A QR login went through: one pulse, and the progress bar while the sessions tab reloads.
     */
    void onLoginSuccess() {
        vibrate();
        progressBar.setVisibility(View.VISIBLE);
    }

    /** The success banner's time is over. */
    void onLoginSuccessShown() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * On API 26 and up, a one-shot effect at the default amplitude is used. Older versions use the
     * plain duration overload. Without a vibrator service, nothing happens.
     */
    public void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrate for 200 milliseconds
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(200);
        }
    }






}
