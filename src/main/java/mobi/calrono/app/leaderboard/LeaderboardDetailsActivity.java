/*
 * Shows a leaderboard built from the JSON string passed in the intent extra "data". onCreate hides
 * the header, list and self row, parses the extra into responseJson and starts
 * LoadLeaderboardTask, which builds LeaderboardEntry objects in the background, sorts them by sNo
 * and splits off the current user's row when it ranks beyond third. onPostExecute hands the result
 * back to this activity as the LeaderboardListener, and onLeaderboardReady fills the three header
 * slots, the self row and a RecyclerView of the remaining entries. Scrolling the app bar fades an
 * overlay and recolours the title, while the scrim colour comes from the first-ranked avatar
 * through Palette or falls back to a fixed colour.
 */
package mobi.calrono.app.leaderboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import androidx.palette.graphics.Palette;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedBaseActivity;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardDetailsActivity extends FeedBaseActivity implements LeaderboardListener {

    private TextView topInitials1;
    private Toolbar toolbar3;

    private CollapsingToolbarLayout collapsingToolbar;
    private SemiBoldAutoHideTextView topName1;
    private SemiBoldAutoHideTextView topName2;
    private SemiBoldAutoHideTextView topName3;
    private TextView topDesignation1;
    private TextView topDesignation2;
    private TextView topDesignation3;
    private TextView topValue1;
    private TextView topValue2;
    private TextView topValue3;
    private CircularImageView topAvatar1;
    private CircularImageView topAvatar2;
    private CircularImageView topAvatar3;
    /**
     * Bitmap of the first-ranked avatar, stored when applyPaletteScrim reads it for colour
     * extraction.
     */
    private Bitmap topBitmap;
    private TextView topInitials2;
    private TextView topInitials3;
    private ImageView topTrend1;
    private ImageView topTrend2;
    private ImageView topTrend3;
    /**
     * Written in onCreate and read by LoadLeaderboardTask on its background thread, so it must be
     * set before the task starts.
     */
    private JSONObject responseJson;
    /**
     * Compared with each entry's _id: case-sensitively in the task, and ignoring case in
     * bindTopThree.
     */
    private String currentUserId;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The same list object the task built. onLeaderboardReady removes the top three from it in
     * place once they are bound to the header.
     */
    public ArrayList<LeaderboardEntry> leaderboardEntries;
    public SemiBoldAutoHideTextView titleView;
    public View headerView;
    public View contentListView;
    public View selfItemView;
    /**
     * Overlay that takes the scrim colour and whose alpha follows the app bar scroll. Every path
     * that sets a scrim colour also resets its alpha to 0.
     */
    public View opacityFilterView;


    /**
     * Mixes each channel linearly, with ratio 0 giving color1 and 1 giving color2. For example, a
     * channel of 0 blended with white's 255 at ratio 0.4 gives 255*0.4 + 0*0.6 = 102. The int cast
     * truncates fractions, and the result is always fully opaque because alpha is not carried
     * over.
     */
    private int blendColor(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color2) * ratio) + (Color.red(color1) * inverseRatio);
        float g = (Color.green(color2) * ratio) + (Color.green(color1) * inverseRatio);
        float b = (Color.blue(color2) * ratio) + (Color.blue(color1) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Reached only after the first-ranked avatar has loaded, so its drawable is expected to be a
     * BitmapDrawable; the cast throws otherwise. The bitmap is kept in topBitmap, and Palette
     * generates asynchronously, delivering onGenerated later.
     */
    private void applyPaletteScrim() {
        Palette.from(topBitmap = ((BitmapDrawable) topAvatar1.getDrawable()).getBitmap())
                .generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {

                        // The dark vibrant swatch is preferred. Without one, the dark muted colour
                        // is used, which itself falls back to calrono_title when the palette has
                        // none. The chosen colour goes to the content scrim, the status bar scrim
                        // and the overlay alike.
                        Palette.Swatch swatch = palette.getDarkVibrantSwatch();
                        if (swatch != null) {
                            collapsingToolbar.setContentScrimColor(swatch.getRgb());
                            collapsingToolbar.setStatusBarScrimColor(swatch.getRgb());
                            opacityFilterView.setBackgroundColor(swatch.getRgb());
                        } else {
                            collapsingToolbar.setContentScrimColor(palette.getDarkMutedColor(getResources().getColor(R.color.calrono_title)));
                            collapsingToolbar.setStatusBarScrimColor(palette.getDarkMutedColor(getResources().getColor(R.color.calrono_title)));
                            opacityFilterView.setBackgroundColor(palette.getDarkMutedColor(getResources().getColor(R.color.calrono_title)));
                        }
                        // Resetting alpha keeps the overlay hidden until the next offset change
                        // sets it from the scroll position.
                        opacityFilterView.setAlpha(0);
                    }
                });

    }

    /**
     * Uses the same fixed colour as the callback's error path and the Palette fallback. Called
     * when a top-three entry has no picture.
     */
    private void applyDefaultScrim() {
        collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.calrono_title));
        collapsingToolbar.setStatusBarScrimColor(getResources().getColor(R.color.calrono_title));
        opacityFilterView.setBackgroundColor(getResources().getColor(R.color.calrono_title));
        opacityFilterView.setAlpha(0);
    }

    /**
     * Fills the pinned row for the current user when they rank beyond third. It uses the same item
     * ids as the adapter but looks them up on each call rather than through a view holder, and it
     * shows the "you" string in place of the name.
     */
    private void bindSelfEntry(LeaderboardEntry leaderboardEntry) {

        selfItemView.setVisibility(View.VISIBLE);
        selfItemView.setBackgroundColor(getResources().getColor(R.color.leaderboard_self_item_color));
        TextView nameInitials, rank, name, designation, value;
        ImageView current;
        ImageView avatarView;
        nameInitials = selfItemView.findViewById(R.id.nameInitials);
        rank = selfItemView.findViewById(R.id.rank);
        name = selfItemView.findViewById(R.id.name);
        designation = selfItemView.findViewById(R.id.designation);
        value = selfItemView.findViewById(R.id.value);
        current = selfItemView.findViewById(R.id.current);
        avatarView = selfItemView.findViewById(R.id.image);

        JSONObject profileJson = leaderboardEntry.toProfileJson();
        JSONObject rankJson = leaderboardEntry.toRankJson();

        rank.setText("#" + leaderboardEntry.getSNo());
        name.setText(getString(R.string.you));
        designation.setText(profileJson.optString("designations"));
        value.setText(getString(R.string.rupees) + " " + String.valueOf(rankJson.optInt("value")));
        // The task stores the not_available string as the trend when the JSON had none, so that
        // value hides the icon. Any other unknown trend still shows, with resource 0 from
        // getTrendIconRes.
        if (rankJson.optString("trend").equals(getString(R.string.not_available)))
            current.setVisibility(View.INVISIBLE);
        else
            current.setImageResource(LeaderboardAdapter.getTrendIconRes(rankJson.optString("trend")));
        String profilePicUrl = profileJson.optString("profile_pic_thumbnail");
        // An empty thumbnail URL means there is no picture, so the avatar is tinted with pic_color
        // and initials are shown. With a URL, the callback's success does nothing here because
        // this avatar is not topAvatar1, but a load error still resets the scrim to the default
        // colour.
        if (profilePicUrl.equals("")) {
            avatarView.setColorFilter(Color.parseColor(profileJson.optString("pic_color")));
            nameInitials.setText(FeedViewUtils.getInitials(profileJson.optString("name")));
        } else {
            ImageLoader.loadFullWithCallback(profilePicUrl, avatarView, createPicassoCallback(avatarView));
        }

    }

    /**
     * Expects at least three entries already sorted by sNo, so indexes 0, 1 and 2 are ranks one to
     * three. onLeaderboardReady checks the size and must call this before it strips those entries
     * from the list.
     */
    private void bindTopThree() {

        View imageLayout1 = findViewById(R.id.imageLayout1);
        View imageLayout3 = findViewById(R.id.imageLayout3);
        View imageLayout2 = findViewById(R.id.imageLayout2);

        topInitials1 = imageLayout1.findViewById(R.id.nameInitials);
        topInitials2 = imageLayout2.findViewById(R.id.nameInitials);
        topInitials3 = imageLayout3.findViewById(R.id.nameInitials);

        topName1 = findViewById(R.id.learder1Name);
        // An entry whose _id matches the current user, ignoring case, is labelled with the "you"
        // string.
        if (leaderboardEntries.get(0).toProfileJson().optString("_id").equalsIgnoreCase(currentUserId)) {
            topName1.setText(getString(R.string.you));
        } else
            topName1.setText(leaderboardEntries.get(0).toProfileJson().optString("name"));

        topName2 = findViewById(R.id.learder2Name);
        if (leaderboardEntries.get(1).toProfileJson().optString("_id").equalsIgnoreCase(currentUserId)) {
            topName2.setText(getString(R.string.you));
        } else
            topName2.setText(leaderboardEntries.get(1).toProfileJson().optString("name"));

        topName3 = findViewById(R.id.learder3Name);
        if (leaderboardEntries.get(2).toProfileJson().optString("_id").equalsIgnoreCase(currentUserId)) {
            topName3.setText(getString(R.string.you));
        } else
            topName3.setText(leaderboardEntries.get(2).toProfileJson().optString("name"));

        topDesignation1 = findViewById(R.id.learder1Designation);
        topDesignation1.setText(leaderboardEntries.get(0).toProfileJson().optString("designations"));

        topDesignation2 = findViewById(R.id.learder2Designation);
        topDesignation2.setText(leaderboardEntries.get(1).toProfileJson().optString("designations"));

        topDesignation3 = findViewById(R.id.learder3Designation);
        topDesignation3.setText(leaderboardEntries.get(2).toProfileJson().optString("designations"));

        topValue1 = findViewById(R.id.value1);
        topValue1.setText(getString(R.string.rupees) + " " + String.valueOf(leaderboardEntries.get(0).toRankJson().optInt("value")));

        topTrend1 = findViewById(R.id.trend1);
        // The same not_available sentinel used for the self row hides this trend icon.
        if (leaderboardEntries.get(0).toRankJson().optString("trend").equals(getString(R.string.not_available)))
            topTrend1.setVisibility(View.INVISIBLE);
        else
            topTrend1.setImageResource(LeaderboardAdapter.getTrendIconRes(leaderboardEntries.get(0).toRankJson().optString("trend")));


        topValue2 = findViewById(R.id.value2);
        topValue2.setText(getString(R.string.rupees) + " " + String.valueOf(leaderboardEntries.get(1).toRankJson().optInt("value")));

        topTrend2 = findViewById(R.id.trend2);
        if (leaderboardEntries.get(1).toRankJson().optString("trend").equals(getString(R.string.not_available)))
            topTrend2.setVisibility(View.INVISIBLE);
        else
            topTrend2.setImageResource(LeaderboardAdapter.getTrendIconRes(leaderboardEntries.get(1).toRankJson().optString("trend")));

        topValue3 = findViewById(R.id.value3);
        topValue3.setText(getString(R.string.rupees) + " " + String.valueOf(leaderboardEntries.get(2).toRankJson().optInt("value")));

        topTrend3 = findViewById(R.id.trend3);
        if (leaderboardEntries.get(2).toRankJson().optString("trend").equals(getString(R.string.not_available)))
            topTrend3.setVisibility(View.INVISIBLE);
        else
            topTrend3.setImageResource(LeaderboardAdapter.getTrendIconRes(leaderboardEntries.get(2).toRankJson().optString("trend")));


        // The first avatar is found directly under its layout, while the second and third are
        // reached through an inner image_view.
        topAvatar1 = imageLayout1.findViewById(R.id.image1);
        String profilePicUrl1 = leaderboardEntries.get(0).toProfileJson().optString("profile_pic_thumbnail");
        // A slot without a picture applies the default scrim right away. If the first avatar does
        // have a picture, its Palette result replaces that colour once its load succeeds.
        if (profilePicUrl1.equals("")) {
            topAvatar1.setColorFilter(Color.parseColor(leaderboardEntries.get(0).toProfileJson().optString("pic_color")));
            topInitials1.setText(FeedViewUtils.getInitials(leaderboardEntries.get(0).toProfileJson().optString("name")));
            applyDefaultScrim();
        } else {
            // Only this load's success triggers applyPaletteScrim, because the callback compares
            // its avatar with topAvatar1, which is assigned just above.
            ImageLoader.loadFullWithCallback(profilePicUrl1, topAvatar1, createPicassoCallback(topAvatar1));

        }

        topAvatar2 = imageLayout2.findViewById(R.id.image_view).findViewById(R.id.image);
        String profilePicUrl2 = leaderboardEntries.get(1).toProfileJson().optString("profile_pic_thumbnail");
        if (profilePicUrl2.equals("")) {
            topAvatar2.setColorFilter(Color.parseColor(leaderboardEntries.get(1).toProfileJson().optString("pic_color")));
            topInitials2.setText(FeedViewUtils.getInitials(leaderboardEntries.get(1).toProfileJson().optString("name")));
            applyDefaultScrim();
        } else {
            ImageLoader.loadFullWithCallback(profilePicUrl2, topAvatar2, createPicassoCallback(topAvatar2));
        }

        topAvatar3 = imageLayout3.findViewById(R.id.image_view).findViewById(R.id.image);
        String profilePicUrl3 = leaderboardEntries.get(2).toProfileJson().optString("profile_pic_thumbnail");
        if (profilePicUrl3.equals("")) {
            topAvatar3.setColorFilter(Color.parseColor(leaderboardEntries.get(2).toProfileJson().optString("pic_color")));
            topInitials3.setText(FeedViewUtils.getInitials(leaderboardEntries.get(2).toProfileJson().optString("name")));
            applyDefaultScrim();
        } else {
            ImageLoader.loadFullWithCallback(profilePicUrl3, topAvatar3, createPicassoCallback(topAvatar3));
        }

    }

    /**
     * Called from onLeaderboardReady just before the adapter is attached. setHasFixedSize tells
     * RecyclerView that changes to the adapter's contents do not alter its own size.
     */
    private void setupRecyclerView() {

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setSaveEnabled(true);

    }

    /**
     * Runs in onCreate right after setContentView, since every view it looks up comes from that
     * layout.
     */
    private void setupToolbar() {

        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        toolbar3 = findViewById(R.id.profile_toolbar);
        toolbar3.setTitle("");
        toolbar3.setNavigationIcon(R.drawable.back_icon);
        toolbar3.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon acts as the back action.
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar3);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleView = findViewById(R.id.title);
        titleView.setText(getString(R.string.leaderboard_title));
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.expandedappbar);
        AppBarLayout appBarLayout = findViewById(R.id.appBar);
        // The listener uses opacityFilterView, which onCreate assigns just after this method
        // returns.
        appBarLayout.addOnOffsetChangedListener(new CollapsingAppBarListener() {
            @Override
            public void onScrollProgress(AppBarLayout appBarLayout, int collapsingOffset, int totalScrollPercent) {
                // totalScrollPercent already includes the 200-pixel head start, so the overlay
                // fades in ahead of the collapse; for example, 75 gives alpha 0.75.
                float alpha = totalScrollPercent != 0 ? totalScrollPercent / 100f : 0f;
                opacityFilterView.setAlpha(alpha);
                // The title colour moves from leaderboard_title_dark at 0 percent collapsed to
                // white at 100, and at 50 each channel sits halfway between the two.
                titleView.setTextColor(blendColor(getResources().getColor(R.color.leaderboard_title_dark), android.graphics.Color.WHITE, (float) collapsingOffset / 100));
                // From 65 percent collapsed onward the filled back icon is shown; below that,
                // back_icon is shown.
                if (collapsingOffset >= 65) {
                    toolbar3.setNavigationIcon(R.drawable.back_icon_filled);
                } else {
                    toolbar3.setNavigationIcon(R.drawable.back_icon);
                }
            }
        });

    }

    /**
     * Called from onPostExecute on the main thread. The header and list become visible even with
     * fewer than three entries, in which case the header slots stay unbound and the list holds
     * every entry.
     */
    @Override
    public void onLeaderboardReady(ArrayList<LeaderboardEntry> leaderboardEntries, LeaderboardEntry self) {

        this.leaderboardEntries = leaderboardEntries;
        headerView.setVisibility(View.VISIBLE);
        contentListView.setVisibility(View.VISIBLE);
        boolean hasTopThree = leaderboardEntries.size() >= 3;
        if (hasTopThree)
            bindTopThree();
        // self is non-null only when the task placed the current user beyond third; otherwise the
        // pinned row stays hidden.
        if (self != null)
            bindSelfEntry(self);
        else
            selfItemView.setVisibility(View.GONE);
        setupRecyclerView();
        // The top three are shown in the header, the list holds the rest
        if (hasTopThree) {
            // Three removals at index 0 drop ranks one to three, since each removal shifts the
            // rest down; five entries, for example, leave the former indexes 3 and 4. The list is
            // changed in place, so the leaderboardEntries field loses them too.
            leaderboardEntries.remove(0);
            leaderboardEntries.remove(0);
            leaderboardEntries.remove(0);
        }
        // The adapter keeps this same list, so any later change to leaderboardEntries changes what
        // it binds.
        adapter = new LeaderboardAdapter(leaderboardEntries, this);
        recyclerView.setAdapter(adapter);

    }


    /**
     * Makes one callback per avatar load. Success recolours the scrim only for topAvatar1, so the
     * second and third avatars and the self row never affect it. An error on any of them sets the
     * fixed default colours, matching applyDefaultScrim.
     */
    public Callback createPicassoCallback(final ImageView avatar) {

        return new Callback() {
            @Override
            public void onSuccess() {
                if (avatar.equals(topAvatar1))
                    applyPaletteScrim();
            }

            @Override
            public void onError(Exception exception) {
                collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.calrono_title));
                collapsingToolbar.setStatusBarScrimColor(getResources().getColor(R.color.calrono_title));
                opacityFilterView.setBackgroundColor(getResources().getColor(R.color.calrono_title));
                opacityFilterView.setAlpha(0);
            }
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When feeds are disabled for this account, the activity closes before any layout or task
        // is set up, and the return stops the rest of onCreate from running.
        if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())) {
            finish();
            return;
        }
        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(R.style.LeaderBoardTheme);
        setContentView(R.layout.activity_leaderboard_deatils);
        setupToolbar();
        try {
            // Unparseable data falls back to an empty object. The task then finds no "data" array,
            // its loop throws on the null array, and the exception is caught, so the listener is
            // never called and the views stay hidden.
            responseJson = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            responseJson = new JSONObject();
            e.printStackTrace();
        }
        // The header, list and self row stay hidden until onLeaderboardReady reveals them.
        headerView = findViewById(R.id.header);
        headerView.setVisibility(View.GONE);
        contentListView = findViewById(R.id.content_list);
        contentListView.setVisibility(View.GONE);
        selfItemView = findViewById(R.id.listHeader);
        selfItemView.setVisibility(View.GONE);
        opacityFilterView = findViewById(R.id.opacityFilter);
        // Read before the task starts, since doInBackground compares each entry's _id with it.
        currentUserId = accountDetails.optString("userId");
        // The activity serves as both the context and the listener.
        new LoadLeaderboardTask(LeaderboardDetailsActivity.this, LeaderboardDetailsActivity.this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Turns responseJson into sorted entries off the main thread and returns "success", or null on
     * any exception. entries and self are fields so onPostExecute can pass them on. As an inner
     * class it reads the activity's responseJson and currentUserId and calls its getString.
     */
    class LoadLeaderboardTask extends AsyncTask<Void, Void, String> {
        private LeaderboardListener listener;
        private ArrayList<LeaderboardEntry> entries = new ArrayList<>();
        private LeaderboardEntry self = new LeaderboardEntry();

        public LoadLeaderboardTask(Activity activity, LeaderboardListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... voids) {
            try {

                // Each element carries profile fields at its top level and rank fields (value,
                // trend, sNo) in a nested "data" object.
                JSONArray data = responseJson.optJSONArray("data");
                // Stays null unless the current user appears at array index 3 or later and ranks
                // outside the top three, so the initial instance is always discarded.
                self = null;
                for (int i = 0; i < data.length(); i++) {

                    JSONObject entry = data.optJSONObject(i);
                    JSONObject rank = entry.optJSONObject("data");

                    // The current user gets a separate row only when outside the top three
                    if (entry.optString("_id").equals(currentUserId) && i > 2) {

                        self = new LeaderboardEntry();
                        self.setProfile(entry.optString("_id"), entry.optString("name"), entry.optString("designations"),
                                entry.optString("profile_pic_thumbnail"), entry.optString("pic_color"));
                        // A missing trend is stored as the not_available string, the value that
                        // the header and self row test to hide the icon.
                        if (rank.has("trend"))
                            self.setValueAndTrend(rank.optInt("value"), rank.optString("trend"));
                        else {
                            self.setValueAndTrend(rank.optInt("value"), getString(R.string.not_available));
                        }
                        self.setSNo(rank.optInt("sNo"));
                    } else {
                        // Everyone else goes straight into the list, including the current user
                        // when found at array index 0 to 2.
                        LeaderboardEntry temp = new LeaderboardEntry();
                        temp.setProfile(entry.optString("_id"), entry.optString("name"), entry.optString("designations"),
                                entry.optString("profile_pic_thumbnail"), entry.optString("pic_color"));
                        if (rank.has("trend"))
                            temp.setValueAndTrend(rank.optInt("value"), rank.optString("trend"));
                        else {
                            temp.setValueAndTrend(rank.optInt("value"), getString(R.string.not_available));
                        }
                        temp.setSNo(rank.optInt("sNo"));
                        entries.add(temp);
                    }
                }
                // Orders entries ascending by sNo. An entry without sNo reads as 0 and sorts
                // first.
                class SnoComparator implements Comparator<LeaderboardEntry> {
                    @Override
                    public int compare(LeaderboardEntry o1, LeaderboardEntry o2) {
                        return Integer.valueOf(o1.toRankJson().optInt("sNo")).compareTo(Integer.valueOf(o2.toRankJson().optInt("sNo")));
                    }
                }
                // The self entry is put back and sorted with the others to find its real position,
                // because the loop chose it by array index, not by rank.
                if (self != null)
                    entries.add(self);
                Collections.sort(entries, new SnoComparator());
                // Ranked beyond third, the entry is taken out of the list and kept as self;
                // otherwise it stays in the list and self becomes null. For example, found at
                // array index 5 with sNo 2, it sorts to index 1 and ends up in the header; with
                // sNo 10 and at least three better ranks, it sorts past index 2 and gets the
                // pinned row.
                if (self != null) {
                    if (entries.indexOf(self) > 2)
                        entries.remove(self);
                    else
                        self = null;
                }

            } catch (Exception e) {
                // Any failure, including a missing "data" array or a missing nested rank object,
                // is logged and makes the result null.
                Log.e(getString(R.string.error), Log.getStackTraceString(e));
                return null;
            }
            return "success";
        }

        /**
         * Runs on the main thread, so the listener can update views. A null result delivers
         * nothing, and the screen keeps its hidden state.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null)
                listener.onLeaderboardReady(entries, self);
        }


    }
}
