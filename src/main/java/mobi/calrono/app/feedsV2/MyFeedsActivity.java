/*
 * Shows the feed list fragment under a themed toolbar titled with the connect string, and ties the
 * shared VideoPlayerManager player to this screen's lifetime. onCreate hides the toolbar divider,
 * enables a ScreenRotationListener, styles the toolbar and places a FeedListFragment in the holder
 * under the tag "feed". onDestroy disables the listener, then stops and releases the player if one
 * exists. The FieldSource methods pass straight to FieldSourceDefaults.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.newfeeds.FeedListFragment;
import mobi.calrono.app.newfeeds.ScreenRotationListener;
import mobi.calrono.appsv2.FieldSource;
import mobi.calrono.appsv2.FieldSourceDefaults;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;

import org.json.JSONArray;

public class MyFeedsActivity extends BaseActivity implements FieldSource {
    Toolbar toolbar;
    CachedTheme theme;
    FeedListFragment feedList;
    ScreenRotationListener orientationListener;

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Must run after the toolbar is found, since it makes the toolbar the action bar and builds
     * the ToolbarStyler that onCreateOptionsMenu uses.
     */
    public void initTheme(){
        setSupportActionBar(toolbar);
        theme = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, theme);
        applyStatusBarStyle(theme.surfaceColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_feeds);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        findViewById(R.id.toolbarDivider).setVisibility(View.GONE);

        // Built on the application context and enabled here. Keeping it in a field lets onDestroy
        // disable it.
        orientationListener = new ScreenRotationListener(getApplicationContext()) {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                if (screenOrientation == 2) {
                    Log.i("lifecycleState","onSimpleOrientationChanged: "+MyFeedsActivity.this.hasWindowFocus());
                    if (feedList != null && VideoPlayerManager.currentIndex != -1){
                        MyFeedsActivity.this.hasWindowFocus();
                    }
                }
            }
        };

        orientationListener.enable();
        // initTheme has to follow the toolbar lookup above because it reads the toolbar field.
        initTheme();
        feedList = new FeedListFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.holder, feedList, "feed");
        transaction.commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // The player lives in a shared singleton. It is stopped and released only when one exists,
        // so none keeps running after this screen is destroyed.
        if (VideoPlayerManager.getInstance().getPlayer() != null) {
            VideoPlayerManager.getInstance().getPlayer().stop(true);
            VideoPlayerManager.getInstance().release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
        getContentHelper().setStyledTitle(getString(R.string.connect));
        getContentHelper().setNavigationClickListener(this::onBackClicked);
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
    public boolean containsField(String fieldName) {
        return FieldSourceDefaults.isFieldDisabled(this, fieldName);
    }
}
