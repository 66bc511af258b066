/*
 * Shows a scrolling feed of posts, polls or events, picked by the "type" intent extra, for the
 * signed-in account and user. The list starts from the offline cache and is then refreshed from a
 * server URL built by buildFeedUrl; a FeedListController scroll listener pages further through the
 * same URL. Event pages get a title popup whose upcoming and past tabs flip upcomingSelected and
 * reload through loadEvents, which also retargets the pager and arms the fab. Child screens report
 * back through onActivityResult, which edits feedAdapter.comments in place by position or by
 * "_id". New items get a temp id, go to the top of the list and are posted to the server.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed screen for the "all", "poll" and "event" page types, chosen by the "type" intent extra.
 * For event pages, tapping the title opens a popup that switches between upcoming and past
 * events. It listens to leaveZoomAnimation, but those callbacks do nothing.
 */
public class Feed1Activity extends FeedBaseActivity implements Animation.AnimationListener {
    /**
     * Request codes for child screens. onActivityResult branches on them, and the fab launches
     * with requestNewEvent through pendingRequestCode. requestComment and requestPoll are 1 and 2,
     * so those values must not be reused for another branch.
     */
    static int requestFeedItem = 3;
    static int requestNewEvent = 4;
    static int requestEditItem = 5;
    static int requestEventEdit = 7;
    static int requestComment = 1;
    static int requestPoll = 2;
    static int requestModerate = 9;

    TextView appNameText;
    TextView upcomingTab;
    TextView pastTab;
    ImageView triangleUp;
    ImageView triangleDown;
    Intent newEventIntent;
    Animation leaveZoomAnimation;
    RelativeLayout titleSection;
    RelativeLayout eventPopupLayout;
    LinearLayout popupMenu;
    FloatingActionButton fab;
    private FeedListController.FeedState feedLoader;
    AppDatabase feedStore;
    /**
     * Each new item's inner "data" object is appended here by addNewItem, alongside its entry in
     * pendingPosts.
     */
    JSONArray pendingItems = new JSONArray();
    /**
     * Request code the fab passes to startActivityForResult. It is 0 until loadEvents sets it to
     * requestNewEvent.
     */
    int pendingRequestCode = 0;
    /**
     * Set only by showPopupMenu and hidePopupMenu. Title taps, the toolbar close listener and
     * onBackPressed read it to choose between closing the popup and other actions.
     */
    boolean popupOpen = false;
    /**
     * Starts true, matching onCreate's seeding of event pages from the "upcomingEvent" cache.
     * buildFeedUrl and loadEvents both read it, so it must be updated before either is called
     * after a tab switch.
     */
    boolean upcomingSelected = true;


    /**
     * Toolbar navigation listener, passed to setupToolbar at the end of onCreate. The popupOpen
     * check runs inside the 200 ms delayed runnable, not at tap time, so a popup opened during the
     * delay is closed instead of the activity finishing.
     */
    private View.OnClickListener createCloseListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                view.postDelayed(new Runnable() {
                    public void run() {
                        if (Feed1Activity.this.popupOpen) {
                            Feed1Activity.this.hidePopupMenu();
                        } else {
                            Feed1Activity.this.finish();
                        }
                    }
                }, 200);
            }
        };
    }

    /**
     * popupOpen is cleared at once, so a title tap during the fade-out reopens the popup. The
     * views are only hidden when the fade ends.
     */
    private void hidePopupMenu() {
        this.popupOpen = false;
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setFillAfter(true);
        // Arguments are fromX 1, toX 1, fromY 1, toY 0, then pivot X and pivot Y relative to the
        // view itself at 1.0 and 0.0. The menu keeps its width and shrinks up into its top-right
        // corner over 200 ms.
        ScaleAnimation scaleHideAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, 1, 1.0f, 1, 0.0f);
        scaleHideAnim.setFillAfter(true);
        scaleHideAnim.setDuration(200);
        // setFillAfter keeps the views at alpha 0 after the fade. This listener hides them and
        // then clears the animations, so the next showPopupMenu does not start from a stuck
        // transparent state.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Feed1Activity.this.eventPopupLayout.setVisibility(View.GONE);
                Feed1Activity.this.triangleUp.setVisibility(View.INVISIBLE);
                Feed1Activity.this.eventPopupLayout.clearAnimation();
                Feed1Activity.this.triangleUp.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The overlay and the up triangle share one AlphaAnimation instance, so they fade in step
        // over 300 ms while the menu collapses faster.
        this.eventPopupLayout.startAnimation(fadeOutAnimation);
        this.triangleUp.startAnimation(fadeOutAnimation);
        this.popupMenu.startAnimation(scaleHideAnim);
    }

    /**
     * With keepList false, the list is replaced by the offline cache of the selected tab. With keepList true,
     * the current list is kept and only guaranteed non-null. Either way a server refresh follows,
     * and the fab is pointed at creating a new event.
     */
    private void loadEvents(boolean keepList) {
        // Load-more pages follow the selected tab; the loader is null on the first call from onCreate.
        if (this.feedLoader != null) {
            // Resetting endReached lets paging start again on the newly selected tab; otherwise a
            // finished upcoming list would block loading more past events.
            this.feedLoader.url = buildFeedUrl();
            this.feedLoader.endReached = false;
        }
        if (this.upcomingSelected) {
            // This is the same URL buildFeedUrl returns for an upcoming event page: baseUrl +
            // "feeds/<accountId>/<userId>/events/upcoming/".
            String url = AppConstants.baseUrl + "feeds/" + this.accountDetails.optString("accountId") + "/" + this.accountDetails.optString("userId") + "/events/upcoming/";
            // Switching tabs passes keepList false. The list then swaps at once to the cached
            // "upcomingEvent" items for this user and account, before the server replies.
            if (!keepList) {
                this.feedAdapter.comments = this.feedStore.getOfflineFeeds("upcomingEvent", this.accountDetails.optString("userId"), this.accountDetails.optString("accountId"));
            } else {
                JSONArray jSONArray;
                FeedListAdapter feedListAdapter = this.feedAdapter;
                // A pull-to-refresh keeps whatever is shown. A null list becomes an empty array,
                // so code that reads comments.length() later does not fail.
                if (feedListAdapter.comments == null) {
                    jSONArray = new JSONArray();
                } else {
                    jSONArray = feedListAdapter.comments;
                }
                feedListAdapter.comments = jSONArray;
            }
            this.feedAdapter.notifyDataSetChanged();
            // "upcomingEvent" is the cache key for this reply, the same key read above, so the
            // next tab switch shows what this refresh stored.
            FeedViewUtils.refreshFeedList(this, url, "upcomingEvent", this.accountDetails.optString("userId"));
            // The title is changed 500 ms later, after the 300 ms popup fade started by the tab
            // handlers has finished.
            this.appNameText.postDelayed(new Runnable() {
                public void run() {
                    Feed1Activity.this.appNameText.setText(Feed1Activity.this.getString(R.string.upcoming_event));
                }
            }, 500);
        } else {
            // Mirrors the upcoming branch with the "/events/past/" endpoint and the "pastEvent"
            // cache key.
            String url2 = AppConstants.baseUrl + "feeds/" + this.accountDetails.optString("accountId") + "/" + this.accountDetails.optString("userId") + "/events/past/";
            if (!keepList) {
                this.feedAdapter.comments = this.feedStore.getOfflineFeeds("pastEvent", this.accountDetails.optString("userId"), this.accountDetails.optString("accountId"));
            } else {
                JSONArray jSONArray2;
                FeedListAdapter feedListAdapter2 = this.feedAdapter;
                if (feedListAdapter2.comments == null) {
                    jSONArray2 = new JSONArray();
                } else {
                    jSONArray2 = feedListAdapter2.comments;
                }
                feedListAdapter2.comments = jSONArray2;
            }
            this.feedAdapter.notifyDataSetChanged();
            FeedViewUtils.refreshFeedList(this, url2, "pastEvent", this.accountDetails.optString("userId"));
            this.appNameText.postDelayed(new Runnable() {
                public void run() {
                    Feed1Activity.this.appNameText.setText(Feed1Activity.this.getString(R.string.past_event));
                }
            }, 500);
        }
        // A fresh create intent is built on every load, and the request code is set to
        // requestNewEvent. A created event then reaches addNewItem through the resultCode 2 path
        // in onActivityResult.
        this.newEventIntent = new Intent(this, NewEventActivity.class);
        this.newEventIntent.putExtra("action", "create");
        this.pendingRequestCode = requestNewEvent;
    }

    /**
     * Only event pages get a title tap handler and an overlay tap handler. Other page types just
     * hide both triangles, so their popup can never open.
     */
    private void setupPopupListeners() {
        if (this.pageType.equalsIgnoreCase("event")) {
            this.titleSection.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (!Feed1Activity.this.popupOpen) {
                        Feed1Activity.this.showPopupMenu();
                    } else {
                        Feed1Activity.this.hidePopupMenu();
                    }
                }
            });
            this.eventPopupLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Feed1Activity.this.hidePopupMenu();
                }
            });
            return;
        }
        this.triangleUp.setVisibility(View.INVISIBLE);
        this.triangleDown.setVisibility(View.INVISIBLE);
    }

    /**
     * The overlay and triangle are made visible before animating, because hidePopupMenu left them
     * GONE and INVISIBLE. The menu grows down from its top-right corner over 300 ms while the
     * overlay fades in over 500 ms.
     */
    private void showPopupMenu() {
        this.popupOpen = true;
        ScaleAnimation scaleShowAnim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 1, 1.0f, 1, 0.0f);
        scaleShowAnim.setFillAfter(true);
        scaleShowAnim.setDuration(300);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setFillAfter(true);
        // Clearing the three animations at the end drops the fill-after transforms. The views then
        // rest in their normal, fully visible layout state.
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Feed1Activity.this.eventPopupLayout.clearAnimation();
                Feed1Activity.this.triangleUp.clearAnimation();
                Feed1Activity.this.popupMenu.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.triangleUp.setVisibility(View.VISIBLE);
        this.eventPopupLayout.setVisibility(View.VISIBLE);
        this.popupMenu.startAnimation(scaleShowAnim);
        this.eventPopupLayout.startAnimation(fadeInAnimation);
        this.triangleUp.startAnimation(fadeInAnimation);
    }

    /**
     * Theme colours go on views that onCreate finds with findViewById. This override only works if
     * those lookups run first, which is why onCreate calls it last.
     */
    @Override
    protected void setupToolbar(String str, View.OnClickListener onClickListener) {
        super.setupToolbar(str, onClickListener);
        this.appNameText.setTextColor(this.themeConfig.primaryTextColor);
        this.fab.setBackgroundTintList(ColorStateList.valueOf(this.themeConfig.accentColor));
        this.triangleDown.setColorFilter(this.themeConfig.primaryTextColor);
        this.triangleUp.setColorFilter(this.themeConfig.secondaryTextColor);
    }

    /**
     * Matches pageType without regard to case. For example, "Poll" gives baseUrl +
     * "feeds/<accountId>/<userId>/polls/", and an event page chooses upcoming or past from
     * upcomingSelected. Any other type yields the empty string.
     */
    public String buildFeedUrl() {
        if (this.pageType.equalsIgnoreCase("all")) {
            return AppConstants.baseUrl + "feeds/" + this.accountDetails.optString("accountId") + "/" + this.accountDetails.optString("userId") + "/wall/";
        }
        if (this.pageType.equalsIgnoreCase("poll")) {
            return AppConstants.baseUrl + "feeds/" + this.accountDetails.optString("accountId") + "/" + this.accountDetails.optString("userId") + "/polls/";
        }
        if (this.pageType.equalsIgnoreCase("event")) {
            if (this.upcomingSelected) {
                return AppConstants.baseUrl + "feeds/" + this.accountDetails.optString("accountId") + "/" + this.accountDetails.optString("userId") + "/events/upcoming/";
            }
            return AppConstants.baseUrl + "feeds/" + this.accountDetails.optString("accountId") + "/" + this.accountDetails.optString("userId") + "/events/past/";
        }
        return "";
    }

    /**
     * Each PostToServerTask result string and code is forwarded unchanged to
     * FeedViewUtils.handleTempPostResponse, together with this activity.
     */
    public PostCallback createMessageCallback() {
        return new PostCallback() {
            public void onResult(String str, int i) {
                FeedViewUtils.handleTempPostResponse(Feed1Activity.this, str, i);
            }
        };
    }

    /**
     * The "data" extra must be a JSON object that holds an inner "data" object. optJSONObject
     * returns that same inner instance every time, so the temp_id and zero counts set here are
     * visible in pendingPosts, pendingItems and the adapter list. The whole outer object is then
     * posted with code 2. If parsing throws JSONException, it is logged, nothing is added and null
     * is returned.
     */
    public JSONObject addNewItem(Intent intent) {
        JSONObject jSONObject = null;
        try {
            String tempId = AppDatabase.getInstance(getApplicationContext()).generateUuid();
            jSONObject = new JSONObject(intent.getStringExtra("data"));
            CalronoHelper.putSafe(jSONObject.optJSONObject("data"), "temp_id", tempId);
            CalronoHelper.putSafe(jSONObject.optJSONObject("data"), "liked_count", 0);
            CalronoHelper.putSafe(jSONObject.optJSONObject("data"), "comment_count", 0);
            this.pendingPosts.put(tempId, jSONObject.optJSONObject("data"));
            this.pendingItems.put(jSONObject.optJSONObject("data"));

            // The new item is prepended, so it shows at the top. A new adapter is only built if
            // none exists yet.
            FeedListAdapter currentAdapter = this.feedAdapter;
            if (currentAdapter == null) {
                JSONArray jSONArray = new JSONArray();
                jSONArray.put(jSONObject.optJSONObject("data"));
                this.feedAdapter = new FeedItemsAdapter(this, jSONArray, "", false);
            } else {
                currentAdapter.comments = CalronoHelper.prependToArray(currentAdapter.comments, jSONObject.optJSONObject("data"));
            }
            this.feedAdapter.notifyDataSetChanged();
            new PostToServerTask(getApplicationContext(), createMessageCallback(), 2, this.accountDetails.optString("accountId")).execute(new JSONObject[]{jSONObject});
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Positions are indexes into feedAdapter.comments, and a missing "position" extra means
        // item 0. optJSONObject returns the element itself, so putSafe edits the list entry
        // directly.
        if (requestCode == requestComment) {
            int position = intent.getIntExtra("position", 0);
            CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "comment_count", intent.getIntExtra("comment_count", 0));
            this.feedAdapter.notifyDataSetChanged();
        } else if (requestCode == requestPoll) {
            // RESULT_CANCELED means nothing changed, so the list is left as is.
            if (resultCode != RESULT_CANCELED) {
                int position = intent.getIntExtra("position", 0);
                // If the poll screen sends the full poll JSON, it replaces the item at that index
                // outright. Otherwise only the like and comment counters are copied over.
                if (intent.getStringExtra("pollData") != null) {
                    try {
                        this.feedAdapter.comments.put(position, CalronoHelper.parseJson(intent.getStringExtra("pollData")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "liked_count", intent.getIntExtra("liked_count", 0));
                    CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "liked", intent.getBooleanExtra("liked", false));
                    CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "comment_count", intent.getIntExtra("comment_count", 0));
                }
                this.feedAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == requestFeedItem || requestCode == requestNewEvent || requestCode == requestEditItem) {
            // A result code of 2 from the feed item, new event or edit screens means a new item
            // was created. That item is inserted and the empty-state view is hidden.
            if (resultCode == 2) {
                addNewItem(intent);
                hideEmptyState();
            }
        } else if (requestCode == requestEventEdit) {
            if (resultCode != RESULT_CANCELED) {
                // A deleted event is removed by index. For example, comments of length 3 with
                // position 1 become a two-item array without the middle entry.
                if (intent.getBooleanExtra("event_deleted", false)) {
                    List<Integer> arrayList = new ArrayList<>();
                    arrayList.add(Integer.valueOf(intent.getIntExtra("position", 0)));
                    this.feedAdapter.comments = CalronoHelper.excludeIndices(arrayList, this.feedAdapter.comments);
                    this.feedAdapter.notifyDataSetChanged();
                    return;
                }
                int position = intent.getIntExtra("position", 0);
                CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "liked_count", intent.getIntExtra("liked_count", 0));
                CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "liked", intent.getBooleanExtra("liked", false));
                CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "comment_count", intent.getIntExtra("comment_count", 0));
                // The "status" extra must be present here. An empty string means no change, and
                // any other value overwrites the item's status.
                if (!intent.getStringExtra("status").equalsIgnoreCase("")) {
                    CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "status", intent.getStringExtra("status"));
                }
                CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "invited_count", intent.getIntExtra("invited_count", 0));
                CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "maybe_count", intent.getIntExtra("maybe_count", 0));
                CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "going_count", intent.getIntExtra("going_count", 0));
                // "canceled" is only ever set to true here and never cleared.
                if (intent.getBooleanExtra("canceled", false)) {
                    CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(position), "canceled", Boolean.valueOf(true));
                }
                this.feedAdapter.notifyDataSetChanged();
            }
        } else if (requestCode != requestModerate || resultCode != 1) {
        } else {
            // The moderation result's "data" holds "disabled" and "removed" arrays of item "_id"
            // strings. If parsing fails, the exception is logged and the arrays that were not
            // parsed stay empty. optJSONArray returns null for a missing key, which the null
            // checks below handle.
            JSONArray disabledIds = new JSONArray();
            JSONArray removedIds = new JSONArray();
            try {
                disabledIds = new JSONObject(intent.getStringExtra("data")).optJSONArray("disabled");
                removedIds = new JSONObject(intent.getStringExtra("data")).optJSONArray("removed");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            int i3;
            int i4;
            List<Integer> arrayList2;
            // Every item whose "_id" matches a disabled id, ignoring case, is flagged
            // disabled=true but kept in the list.
            if (disabledIds != null) {
                for (i3 = 0; i3 < disabledIds.length(); i3++) {
                    for (i4 = 0; i4 < this.feedAdapter.comments.length(); i4++) {
                        if (this.feedAdapter.comments.optJSONObject(i4).optString("_id").equalsIgnoreCase(disabledIds.optString(i3))) {
                            CalronoHelper.putSafe(this.feedAdapter.comments.optJSONObject(i4), "disabled", Boolean.valueOf(true));
                        }
                    }
                }
            }
            // The matching indexes are collected again for each removed id against the current
            // array, because excludeIndices builds a new array whose positions shift. For example,
            // ids [a,b,c] with removed [b] yields indexes [1] and leaves [a,c].
            if (removedIds != null) {
                i3 = 0;
                while (i3 < removedIds.length()) {
                    arrayList2 = new ArrayList<>();
                    for (i4 = 0; i4 < this.feedAdapter.comments.length(); i4++) {
                        if (this.feedAdapter.comments.optJSONObject(i4).optString("_id").equalsIgnoreCase(removedIds.optString(i3))) {
                            arrayList2.add(Integer.valueOf(i4));
                        }
                    }
                    this.feedAdapter.comments = CalronoHelper.excludeIndices(arrayList2, this.feedAdapter.comments);
                    i3++;
                }
            }
            this.feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The back key closes an open event popup before it is allowed to leave the screen.
     */
    public void onBackPressed() {
        if (this.popupOpen) {
            hidePopupMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // If feeds are disabled for this account, the activity finishes before any layout is set,
        // and the early return skips all setup below.
        if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())) {
            finish();
            return;
        }
        setContentView(R.layout.feed1_layout);
        this.feedStore = AppDatabase.getInstance(getApplicationContext());
        this.toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        this.appNameText = (TextView) findViewById(R.id.txtAppName);
        this.triangleUp = (ImageView) findViewById(R.id.triangleUp);
        this.triangleDown = (ImageView) findViewById(R.id.triangleDown);
        this.pastTab = (TextView) findViewById(R.id.tvPast);
        this.upcomingTab = (TextView) findViewById(R.id.tvUpcoming);
        this.popupMenu = (LinearLayout) findViewById(R.id.popupMenu);
        this.eventPopupLayout = (RelativeLayout) findViewById(R.id.eventPopupLayout);
        // The "type" extra is required: pageType is dereferenced throughout this class with no
        // null check.
        this.pageType = getIntent().getStringExtra("type");
        this.footerView = getLayoutInflater().inflate(R.layout.feed_footer_loader, null);
        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        this.swipeRefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        this.listView = (ListView) findViewById(R.id.feedsList);
        this.footerView = getLayoutInflater().inflate(R.layout.feed_footer_loader, null);
        this.emptyStateImage = (ImageView) findViewById(R.id.emptyImage);
        this.emptyStateMessage = (TextView) findViewById(R.id.info);
        this.emptyStateAction = (TextView) findViewById(R.id.addInfo);
        this.emptyStateLayout = findViewById(R.id.empty_list);
        this.titleSection = (RelativeLayout) findViewById(R.id.titleSection);
        this.fab = (FloatingActionButton) findViewById(R.id.fab_btn);
        // The adapter is seeded from the offline cache, so the list shows something before the
        // network reply.
        if (this.pageType.equalsIgnoreCase("all")) {
            this.feedAdapter = new FeedItemsAdapter(this, this.feedStore.getOfflineFeeds("all", this.accountDetails.optString("userId"), this.accountDetails.optString("accountId")), "all", false);
        } else if (this.pageType.equalsIgnoreCase("poll")) {
            this.feedAdapter = new FeedItemsAdapter(this, this.feedStore.getOfflineFeeds("poll", this.accountDetails.optString("userId"), this.accountDetails.optString("accountId")), "poll", false);
        } else if (this.pageType.equalsIgnoreCase("event")) {
            this.feedAdapter = new FeedItemsAdapter(this, this.feedStore.getOfflineFeeds("upcomingEvent", this.accountDetails.optString("userId"), this.accountDetails.optString("accountId")), "event", false);
        }
        this.emptyStateLayout.setVisibility(View.GONE);
        // A full-width, 4-pixel spacer header and the loading footer are added before setAdapter,
        // which older ListView versions require.
        View emptyView = new View(this);
        emptyView.setLayoutParams(new AbsListView.LayoutParams(-1, 4));
        showEmptyMessageForPageType();
        this.listView.addHeaderView(emptyView);
        this.listView.addFooterView(this.footerView);
        this.listView.setAdapter(this.feedAdapter);
        // For event pages this goes through loadEvents and reloads the same "upcomingEvent" cache
        // the adapter was just seeded with. For other types it starts the server refresh.
        loadFeed(false);
        setupPopupListeners();
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(Integer.MIN_VALUE);
            getWindow().setStatusBarColor(getResources().getColor(R.color.device_titlebar));
        }
        // The tab colours change at once. The state change, reload and popup close wait 300 ms,
        // and upcomingSelected is set before loadEvents because loadEvents uses it for the URL and
        // cache key.
        this.pastTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Feed1Activity.this.upcomingTab.setTextColor(Feed1Activity.this.getResources().getColor(R.color.event_unselected));
                Feed1Activity.this.pastTab.setTextColor(Feed1Activity.this.getResources().getColor(R.color.event_selected));
                Feed1Activity.this.pastTab.postDelayed(new Runnable() {
                    public void run() {
                        Feed1Activity.this.swipeRefresh.setRefreshing(true);
                        Feed1Activity.this.upcomingSelected = false;
                        Feed1Activity.this.loadEvents(false);
                        Feed1Activity.this.hidePopupMenu();
                    }
                }, 300);
            }
        });
        this.upcomingTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Feed1Activity.this.upcomingTab.setTextColor(Feed1Activity.this.getResources().getColor(R.color.event_selected));
                Feed1Activity.this.pastTab.setTextColor(Feed1Activity.this.getResources().getColor(R.color.event_unselected));
                Feed1Activity.this.upcomingTab.postDelayed(new Runnable() {
                    public void run() {
                        Feed1Activity.this.swipeRefresh.setRefreshing(true);
                        Feed1Activity.this.upcomingSelected = true;
                        Feed1Activity.this.loadEvents(false);
                        Feed1Activity.this.hidePopupMenu();
                    }
                }, 300);
            }
        });
        // This only shows the spinner, or warns when there is no network. The refresh request was
        // already started by loadFeed above.
        this.swipeRefresh.post(new Runnable() {
            public void run() {
                if (NetworkUtils.isConnected(Feed1Activity.this.getApplicationContext())) {
                    Feed1Activity.this.swipeRefresh.setRefreshing(true);
                } else {
                    Toast.makeText(Feed1Activity.this.getApplicationContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The paging handler's cache type is "upcomingEvent" for event pages and "poll" for every
        // other page type.
        String type = "poll";
        if (this.pageType.equalsIgnoreCase("event")) {
            type = "upcomingEvent";
        }
        FeedPageResponseHandler feedPageResponseHandler = new FeedPageResponseHandler(this.feedAdapter, this.footerView, type, this.accountDetails.optString("userId"));
        // The URL is built here from upcomingSelected. Later tab switches set it again in
        // loadEvents.
        this.feedLoader = new FeedListController.FeedState(feedPageResponseHandler, false, this.listView, this.feedAdapter, buildFeedUrl(), this.accountDetails.optString("userId"));
        feedPageResponseHandler.setListener(this.feedLoader);
        this.listView.setOnScrollListener(new FeedListController(getApplicationContext(), this.feedLoader, this.footerView));
        this.leaveZoomAnimation = AnimationUtils.loadAnimation(this, R.anim.apply_leave_zoom_in);
        this.leaveZoomAnimation.setAnimationListener(this);
        // Within this class newEventIntent is set only by loadEvents, so the fab does nothing on
        // "all" and "poll" pages. Connectivity is checked at tap time, and the launch is delayed
        // 200 ms.
        this.fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Feed1Activity.this.newEventIntent == null) {
                    return;
                }
                if (NetworkUtils.isConnected(Feed1Activity.this)) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Feed1Activity.this.startActivityForResult(Feed1Activity.this.newEventIntent, Feed1Activity.this.pendingRequestCode);
                        }
                    }, 200);
                } else {
                    Toast.makeText(Feed1Activity.this.getApplicationContext(), Feed1Activity.this.getString(R.string.noConnectionToast), Toast.LENGTH_LONG).show();
                }
            }
        });
        // A pull-to-refresh passes keepList true, so the current items stay visible until the
        // reply arrives.
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Feed1Activity.this.swipeRefresh.setRefreshing(true);
                Feed1Activity.this.loadFeed(true);
            }
        });
        setupToolbar("", createCloseListener());
    }

    /**
     * Event pages load through loadEvents; "all" and "poll" pages refresh their list from
     * buildFeedUrl, keeping what the adapter shows until the reply.
     */
    public void loadFeed(boolean keepList) {
        if (this.pageType.equalsIgnoreCase("event")) {
            loadEvents(keepList);
            return;
        }
        // Lowercasing pageType gives the cache keys "all" and "poll", the same keys onCreate
        // reads, whatever case the extra used.
        FeedViewUtils.refreshFeedList(this, buildFeedUrl(), this.pageType.toLowerCase(), this.accountDetails.optString("userId"));
    }

    /**
     * These three callbacks satisfy Animation.AnimationListener, which lets onCreate register the
     * activity on leaveZoomAnimation.
     */
    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
