/*
 * Shows a channel and keeps it current: onResume runs loadChannel, and its ChannelCallback hands
 * the "result" object to showChannel. showChannel publishes the model in channel, stores it
 * locally, fills the header and builds the tabs on the first load only. Follow taps and member
 * removals from the people tab each send one request and redraw the follower line from the
 * server's answer. The edit menu item is shown only to admins, and showChannel and
 * onCreateOptionsMenu both set it, because either may run first.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.IOException;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.FieldSource;
import mobi.calrono.appsv2.FieldSourceUtils;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One channel, opened with its "_id": cover and profile picture, name, followers and the follow
 * button, and tabs for its posts, its description and pins (ChannelDetailsFragment reads channel)
 * and its followers. "pins" and "search_key" are handed on to the tabs; with "pins", a tapped pin
 * goes back to the caller as the result.
 */
public class ChannelDetailsActivity extends BaseActivity implements ArrayCallback, FieldSource {
    /**
     * Null until the first load finishes; later loads replace the value, so tabs that read it see
     * the newest copy.
     */
    public MutableLiveData<ChannelModel> channel = new MutableLiveData<>();
    String channelId;
    String searchKey;
    ImageView coverView;
    CircularImageView profileView;
    TextView initialsView, nameView, followersView;
    Button followButton;
    ProgressBar loader;
    ViewPager viewPager;
    TabLayout tabLayout;
    MenuItem editItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_details);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        CachedTheme theme = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, theme);
        applyStatusBarStyle(theme.surfaceColor);
        channelId = getIntent().getStringExtra("_id");
        searchKey = getIntent().getStringExtra("search_key");
        coverView = findViewById(R.id.coverPic);
        profileView = findViewById(R.id.profilePic);
        initialsView = findViewById(R.id.defText);
        nameView = findViewById(R.id.channelName);
        followersView = findViewById(R.id.followersCount);
        followButton = findViewById(R.id.followButton);
        loader = findViewById(R.id.loader);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tab);
        // The click does nothing until a channel has loaded, because toggleFollow needs the
        // current model.
        followButton.setOnClickListener(view -> toggleFollow());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, so an edit made in the channel form shows at once.
        loadChannel();
    }

    void loadChannel() {
        // Without a network the screen keeps whatever it showed before, and the loader is never
        // turned on.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.no_network_available), Toast.LENGTH_LONG).show();
            return;
        }
        loader.setVisibility(View.VISIBLE);
        // ChannelCallback hides the loader in every outcome and calls the lambda only for a
        // successful reply that has a "result" object.
        RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class)
                .getChannel(channelId).enqueue(new ChannelCallback(result -> {
                    loader.setVisibility(View.GONE);
                    // The JSON is turned back into text so Gson can build the model from it.
                    showChannel(new Gson().fromJson(result.toString(), ChannelModel.class));
                }));
    }

    /** Shows the channel and keeps it in the local store, where the channel form reads it. */
    void showChannel(ChannelModel model) {
        // Read before setValue, so the tabs are built once; later resumes only refresh the header
        // and the shared model.
        boolean first = channel.getValue() == null;
        channel.setValue(model);
        model.setSourceType("channel");
        // The write runs on a new thread so the database work stays off the UI thread; the screen
        // doesn't wait for it.
        new Thread(() -> CalronoDBTools.getInstance(getApplicationContext()).getEventDao().saveChannel(model)).start();
        nameView.setText(model.getName());
        showFollowers(model);
        if (model.getCover_pic() != null) {
            ImageLoader.loadMedium(model.getCover_pic(), coverView);
        }
        // The thumbnail wins over the initials; without one the initials show over the profile
        // view, tinted with pic_color when the server sends it. Color.parseColor throws on text it
        // can't read.
        if (model.getProfile_pic_thumbnail() != null) {
            initialsView.setText("");
            ImageLoader.loadMedium(model.getProfile_pic_thumbnail(), profileView);
        } else {
            initialsView.setText(FeedViewUtils.getInitials(model.getName()));
            if (model.getPic_color() != null) profileView.setColorFilter(Color.parseColor(model.getPic_color()));
        }
        // editItem is null until the menu is built; onCreateOptionsMenu then sets its visibility
        // itself from channel.
        if (editItem != null) editItem.setVisible(model.getAdmin());
        if (first) setupTabs(model);
    }

    void showFollowers(ChannelModel model) {
        // A missing count shows as 0, and the plural form is picked by the number: 1 gives the
        // singular text, 0 or 5 the plural.
        int followers = model.getFollowers() == null ? 0 : model.getFollowers();
        followersView.setText(getResources().getQuantityString(R.plurals.follower_with_count, followers, followers));
        // A missing following flag counts as not following.
        boolean following = Boolean.TRUE.equals(model.getFollowing());
        followButton.setText(following ? R.string.following : R.string.follow);
    }

    void setupTabs(ChannelModel model) {
        String[] titles = {getString(R.string.posts), getString(R.string.about), getString(R.string.people)};
        // The pager asks getItem only for a page it hasn't created yet, so each fragment gets its
        // arguments once, from the model of the first load. Position 0 is posts, 1 is about, and
        // any other position is people.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putString("_id", channelId);
                args.putString("type", "channel");
                if (position == 0) {
                    Fragment posts = new FeedsFragment();
                    // Only admins get the new-post option in the posts tab.
                    args.putBoolean("newPost", model.getAdmin());
                    args.putString("search_key", searchKey);
                    posts.setArguments(args);
                    return posts;
                } else if (position == 1) {
                    Fragment about = new ChannelDetailsFragment();
                    if (getIntent().hasExtra("pins")) args.putString("pins", getIntent().getStringExtra("pins"));
                    about.setArguments(args);
                    return about;
                }
                args.putBoolean("profileAdmin", model.getAdmin());
                UsersListFragment people = UsersListFragment.newInstance(args);
                // Admins can pick people in the list, and the picks come back to onArrayResult.
                people.setSelectable(model.getAdmin());
                people.setSelectionListener(ChannelDetailsActivity.this);
                return people;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // A limit of three keeps all pages alive, so swiping never rebuilds a tab.
        viewPager.setOffscreenPageLimit(titles.length);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Follows or unfollows; the server's answer gives the new state and count. The last admin
     * cannot leave the channel.
     */
    void toggleFollow() {
        ChannelModel model = channel.getValue();
        if (model == null) return;
        // Blocks only when the user follows, is an admin, and admin_count is known and at most 1.
        // With admin_count 1 this shows the message and sends nothing; a missing count lets the
        // request through.
        if (Boolean.TRUE.equals(model.getFollowing()) && model.getAdmin() && model.getAdmin_count() != null && model.getAdmin_count() <= 1) {
            Toast.makeText(this, R.string.unfollow_one_admin, Toast.LENGTH_LONG).show();
            return;
        }
        RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class)
                .followChannel(channelId).enqueue(new ChannelCallback(result -> {
                    // The reply's values replace the local ones; a missing field reads as false or
                    // 0.
                    model.setFollowing(result.optBoolean("following"));
                    model.setFollowers(result.optInt("followers"));
                    showFollowers(model);
                }));
    }

    /** Removes the followers chosen in the people tab; the server's answer gives the new count. */
    @Override
    public void onArrayResult(JSONArray arr) {
        // The removal is sent as a JSON object in the multipart form field "bulkData".
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "type", "channel");
        CalronoHelper.putSafe(data, "_id", channelId);
        CalronoHelper.putSafe(data, "action", "member");
        CalronoHelper.putSafe(data, "members", arr);
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", data.toString()).build();
        RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class)
                .removeMembers(getAccountId(), getUserId(), body).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody response) {
                        JSONObject result;
                        try {
                            // A body that can't be read becomes an empty object, which then counts
                            // as a failure and shows the default error text.
                            result = CalronoHelper.parseJson(response.string());
                        } catch (IOException e) {
                            result = new JSONObject();
                        }
                        ChannelModel model = channel.getValue();
                        // On success with no loaded model, nothing is shown.
                        if (result.optBoolean("success") && model != null) {
                            model.setFollowers(result.optInt("users_count"));
                            showFollowers(model);
                        } else if (!result.optBoolean("success")) {
                            Toast.makeText(ChannelDetailsActivity.this, result.optString("reason", getString(R.string.errorToast)), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNetworkError(IOException e) {
                        Toast.makeText(ChannelDetailsActivity.this, R.string.network_conn_problems, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Toast.makeText(ChannelDetailsActivity.this, R.string.errorToast, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(ChannelDetailsActivity.this, R.string.errorToast, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Receives the "result" object of a successful reply.
     */
    interface ResultListener {
        void onResult(JSONObject result);
    }

    /**
     * Shared by the channel load and the follow request. onFailure and onError only hide the
     * loader and tell the user nothing.
     */
    class ChannelCallback implements Callback<ResponseBody> {
        final ResultListener listener;

        ChannelCallback(ResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(ResponseBody body) {
            loader.setVisibility(View.GONE);
            JSONObject response;
            try {
                response = CalronoHelper.parseJson(body.string());
            } catch (IOException e) {
                response = new JSONObject();
            }
            // Needs both success true and a "result" object; otherwise it shows the server's
            // reason, or the default error text when no reason is given.
            if (response.optBoolean("success") && response.optJSONObject("result") != null) {
                listener.onResult(response.optJSONObject("result"));
            } else {
                Toast.makeText(ChannelDetailsActivity.this, response.optString("reason", getString(R.string.errorToast)), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onNetworkError(IOException e) {
            loader.setVisibility(View.GONE);
            Toast.makeText(ChannelDetailsActivity.this, R.string.network_conn_problems, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure(Throwable t) {
            loader.setVisibility(View.GONE);
        }

        @Override
        public void onError(String e) {
            loader.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.channel_details, menu);
        editItem = menu.findItem(R.id.edit);
        // Hidden when the channel hasn't loaded yet; showChannel shows it later for an admin.
        editItem.setVisible(channel.getValue() != null && channel.getValue().getAdmin());
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.back));
        getContentHelper().setNavigationClickListener(view -> finish());
        getContentHelper().setStyledTitle(getString(R.string.channels));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            // Opens the channel form in edit mode for this channel.
            Intent intent = new Intent(this, NewChannelActivity.class);
            intent.putExtra("_id", channelId);
            intent.putExtra("mode", "edit");
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenName() {
        return "channel_details";
    }

    /**
     * Each FieldSource method hands this activity to FieldSourceUtils and returns its answer:
     * hasMoreFields returns isDirty, isEmptyForm returns isValid, getFieldList returns
     * emptyFieldValues, and containsField returns isFieldDisabled.
     */
    @Override
    public boolean hasMoreFields() {
        return FieldSourceUtils.isDirty(this);
    }

    @Override
    public boolean isEmptyForm() {
        return FieldSourceUtils.isValid(this);
    }

    @Override
    public JSONArray getFieldList() {
        return FieldSourceUtils.emptyFieldValues(this);
    }

    @Override
    public boolean containsField(String q) {
        return FieldSourceUtils.isFieldDisabled(this, q);
    }
}
