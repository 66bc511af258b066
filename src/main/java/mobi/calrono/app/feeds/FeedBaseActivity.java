package mobi.calrono.app.feeds;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Timer;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;
import mobi.calrono.appsv2.theme.TealTheme;

import org.json.JSONObject;

/**
 * Base for feed screens. It holds the shared views, adapter, theme helpers and in-flight post
 * state. The animation callbacks are deliberately empty.
 */
public class FeedBaseActivity extends BaseActivity implements Animation.AnimationListener {

    /**
     * Static, so every feed screen shares these values. Paging starts at 1 with 12 items per page.
     */
    static int initialPage = 1, pageSize = 12;
    /**
     * Request codes of the comment and invite screens; the comment code is FeedItemsAdapter's.
     */
    public static final int COMMENTS_REQUEST_CODE = 1, INVITE_REQUEST_CODE = 5;
    public boolean feedLoaded;
    protected boolean isEmptyShown = false;
    public boolean refreshing = false, isPaused = false;
    protected int pageId;
    public ImageView badgeView, emptyStateImage;
    public ImageView profileImage, coverImage, avatarImage, filterIcon;
    public TextView emptyStateMessage, emptyStateAction, emptyStateTitle;
    public String pageType, currentTag = "";
    /**
     * Keyed by the temp_id given to a post before upload. pendingThreads uses the same key.
     */
    public HashMap<String, JSONObject> pendingPosts = new HashMap<>();
    public CategoryHolder playerController;
    public CachedTheme themeConfig;
    public TealTheme preferences;
    protected Toolbar toolbar;
    public ListView listView;
    public View emptyStateLayout, footerView;
    public Timer refreshTimer;
    public MediaPlayer mediaPlayer;
    protected TextView titleView, subtitleView;
    public int unreadCount;
    public HashMap<String, CategoryHolder> playerMap = new HashMap<>();
    public HashMap<String, Thread> pendingThreads = new HashMap<>();
    public FeedItemsAdapter feedAdapter;
    public SwipeRefreshLayout swipeRefresh;
    protected FollowersAdapter actionBarController;

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.feedsModule;
    }

    /**
     * Needs toolbar bound and initHelpers already run, because preferences and themeConfig are
     * read here. contentHelper must be assigned before any getContentHelper call.
     */
    protected void setupToolbar(String pageTitle, View.OnClickListener listener) {
        contentHelper = new ToolbarStyler(toolbar, themeConfig);
        setSupportActionBar(toolbar);
        getContentHelper().setNavigationClickListener(listener);
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_chevron_left_gray_24dp));
        applyStatusBarStyle(preferences.surfaceColor);
        applyLightStatusBar(preferences.variant);
    }

    /**
     * INVISIBLE keeps the views' space in the layout. Only the image is null-checked, so the
     * message and action views must be bound along with it.
     */
    public void hideEmptyState() {
        if (emptyStateImage != null) {
            emptyStateImage.setVisibility(View.INVISIBLE);
            emptyStateMessage.setVisibility(View.INVISIBLE);
            emptyStateAction.setVisibility(View.INVISIBLE);
        }
    }

    public void showEmptyState() {
        if (emptyStateImage != null) {
            emptyStateImage.setVisibility(View.VISIBLE);
            emptyStateMessage.setVisibility(View.VISIBLE);
            emptyStateAction.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    protected void hideKeyboard(View v) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void onFeedLoaded() {
    }

    /**
     * Pauses without releasing, so the player keeps its position for a later resume.
     */
    public void pausePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.getCurrentPosition();
        }
    }

    /**
     * Runs from onCreate, before a subclass can call setupToolbar.
     */
    public void initHelpers() {
        preferences = new TealTheme(getApplicationContext());
        themeConfig = CachedTheme.getInstance(getApplicationContext(), 1);
    }

    /**
     * Fills the empty state for the current pageType. A null or unmatched type leaves the views
     * unchanged. When pageType is set, all three views must be bound.
     */
    public void showEmptyMessageForPageType() {
        if (pageType != null) {
            if (pageType.equalsIgnoreCase("event")) {
                emptyStateImage.setImageResource(R.drawable.empty_event_vector);
                emptyStateMessage.setText("You have no events here");
                emptyStateAction.setText(getString(R.string.new_event_info));
            } else if (pageType.equalsIgnoreCase("poll")) {
                emptyStateImage.setImageResource(R.drawable.empty_poll_vector);
                emptyStateMessage.setText("You have no polls here");
                emptyStateAction.setText(getString(R.string.new_poll_info));
            } else if (pageType.equalsIgnoreCase("channel")) {
                emptyStateImage.setImageResource(R.drawable.empty_channel_vector);
                emptyStateMessage.setText("You have no channel here");
                emptyStateAction.setText(getString(R.string.new_channel_info));
            } else if (pageType.equalsIgnoreCase("group")) {
                emptyStateImage.setImageResource(R.drawable.empty_group_vector);
                emptyStateMessage.setText("You have no group here");
                emptyStateAction.setText(getString(R.string.new_group_info));
            } else if (pageType.equalsIgnoreCase("feeds")) {
                emptyStateImage.setImageResource(R.drawable.empty_feed_vector);
                emptyStateMessage.setText("No activity in here yet");
                emptyStateAction.setText(getString(R.string.new_feed_info));
            } else if (pageType.equalsIgnoreCase("like")) {
                emptyStateImage.setImageResource(R.drawable.empty_feed_vector);
                emptyStateMessage.setText("No activity in here yet");
                emptyStateAction.setText(getString(R.string.new_feed_info));
            } else if (pageType.equalsIgnoreCase("maybe")) {
                emptyStateImage.setImageResource(R.drawable.empty_feed_vector);
                emptyStateMessage.setText("No activity in here yet");
                emptyStateAction.setText(getString(R.string.new_feed_info));
            } else if (pageType.equalsIgnoreCase("user_profile")) {
                emptyStateImage.setImageResource(R.drawable.empty_post_vector);
                emptyStateMessage.setText("No activity in here yet");
                emptyStateAction.setText(getString(R.string.new_feed_info));
                // Profiles show no call-to-action.
                emptyStateAction.setVisibility(View.GONE);
            } else if (pageType.equalsIgnoreCase("channel_details")) {
                emptyStateImage.setImageResource(R.drawable.empty_post_vector);
                emptyStateMessage.setText("No posts currently exist for the Channel.");
                emptyStateAction.setText(getString(R.string.new_feed_info));
            } else if (pageType.equalsIgnoreCase("group_details")) {
                emptyStateImage.setImageResource(R.drawable.empty_post_vector);
                emptyStateMessage.setText("No posts currently exist for the Group.");
                emptyStateAction.setText(getString(R.string.new_feed_info));
            }
        }
    }

    /**
     * Changes only the message and image. The action and title keep whatever they last showed.
     */
    public void showNetworkError() {
        if (emptyStateLayout != null) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            emptyStateMessage.setText("Network error");
            emptyStateImage.setImageResource(R.drawable.network_error_vector);
        }
    }

    /**
     * The count is read off the main thread and the badge is toggled on the main thread. The badge
     * shows only presence, not the number. Nothing runs when no badge is bound.
     */
    public void refreshUnreadBadge() {
        if (badgeView != null) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    unreadCount = AppDatabase.getInstance(getApplicationContext()).getNotificationCount(null);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Checked again because the view may be cleared before the task finishes.
                    if (badgeView != null) {
                        if (unreadCount != 0) {
                            badgeView.setVisibility(View.VISIBLE);
                        } else {
                            badgeView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Each child's result code and data are passed on as this screen's result, so the caller sees
     * the last child's outcome.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHelpers();
        FeedViewUtils.getScreenWidth(this);
    }

    /**
     * Stops playback and disables the controller, then redraws so rows show the stopped state.
     * feedAdapter must exist whenever playerController is set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pausePlayer();
        if (playerController != null) {
            playerController.setEnabled(false);
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
