/*
 * Shows one poll post and lets the user like it, vote on it, open its comments, share it and
 * invite members to it. onCreate binds the views and reads the intent extras. It then observes a
 * locally stored copy of the post, picked by source and pins, and calls bindFeed each time that
 * copy emits. When no copy exists, or the screen was opened from a notification, fetchPollDetails
 * asks the server for the post and stores it. Likes and votes change the in-memory Feeds object
 * and both local tables right away, and a failed vote request rolls the vote back. The comment and
 * invite screens report back through onActivityResult.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feedsV2.CalronoSearchActivity;
import mobi.calrono.app.feedsV2.TagListAdapter;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.Option;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.newfeeds.viewholders.FeedViewHolder;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.FieldSource;
import mobi.calrono.appsv2.FieldSourceDefaults;
import mobi.calrono.appsv2.ToolbarStyler;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as an animation listener only through empty callbacks, and answers the FieldSource queries
 * by delegating to FieldSourceDefaults.
 */
public class PollDetailsActivity extends FeedBaseActivity implements Animation.AnimationListener, FieldSource {
    //common Views
    TextView titleView, secondNameView, timeView, nameView;

    //Poll Views
    View voteDetailsSection, contentView;
    TextView totalVoteView, timeLeftView, commentCountView, multiPollLabel, voteButton, likeBtn;
    RecyclerView tagList;
    TagListAdapter tagAdapter;

    RelativeLayout headSection;
    LinearLayout likeSection, commentSection, headerSectionLayout;
    private View shareSection;
    /**
     * feedId names the post for every load, fetch and invite. source decides which local table is
     * observed and whether a server fetch is forced, and the value "notification" does both.
     */
    String feedId, source;
    /**
     * Created in onCreate before the local data is observed, because both bindFeed and
     * fetchPollDetails call it.
     */
    protected PollViewHolder pollActions;
    ProgressBar loader;

    /**
     * Stays null unless the intent carries "pins". onCreate only checks it for null, and a
     * non-null value makes a "wall" post load from the group table instead of the event table.
     */
    public JSONArray pins;

    /**
     * Parses createdAt strings after DateStringConverter has normalised them. The US locale keeps
     * parsing the same on every device.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    /**
     * Starts as an empty placeholder so the field is never null before onCreate replaces it with
     * the query result. onActivityResult and the invite click read its current value.
     */
    LiveData<Feeds> feedLiveData = new MutableLiveData<>();



    /**
     * Controls whether onCreateOptionsMenu inflates the invite action. onCreate sets it to false,
     * and bindFeed is the only place that sets it to true.
     */
    private boolean showInvite;

    /**
     * A notification launch takes the post id from the "notification_data" JSON rather than the
     * "_id" extra. It also opens the comments screen at once when the push action is "commented",
     * and it marks the source as "notification", which makes onCreate fetch the post again.
     */
    private void readIntentExtras() {
        if (getIntent().getBooleanExtra("notification", false)) {
            JSONObject pushData = CalronoHelper.parseJson(getIntent().getStringExtra("notification_data"));
            feedId = pushData.optString("_id");
            openCommentsForNotification(pushData);
            source = "notification";
        } else {
            feedId = getIntent().getStringExtra("_id");
            source = getIntent().getStringExtra("source");
        }
        // Only the presence of "pins" matters for choosing the table. The parsed array itself is
        // not read anywhere else in this class.
        if (getIntent().hasExtra("pins")) {
            pins = CalronoHelper.parseJsonArray(getIntent().getStringExtra("pins"));
        }
    }
    /**
     * Captures the Feeds object of the current binding, so each bindFeed call installs a listener
     * for the newest object.
     */
    private View.OnClickListener createLikeClickListener(Feeds feeds) {
        return v -> toggleLike(feeds, v);
    }
    /**
     * Builds the list of option positions the user has checked. For example, options voted as
     * true, false, true give [0, 2]. No checked options give an empty array, which the vote button
     * treats as "select options first".
     */
    private JSONArray collectVotedIndexes(Feeds feeds) {
        JSONArray indexes = new JSONArray();
        List<Option> options = feeds.getOptions();
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getVoted()) {
                indexes.put(i);
            }
        }
        return indexes;
    }

    /**
     * Must run before onFeedLoaded and before any bind method, since those use the toolbar, the
     * text views and the sections assigned here. The like icon view is kept in avatarImage.
     */
    private void bindViews() {
        toolbar = findViewById(R.id.tool_bar);
        tagList = findViewById(R.id.tagList);
        shareSection = findViewById(R.id.shareSection);

        contentView = findViewById(R.id.content);

        //common view
        avatarImage = (ImageView) findViewById(R.id.ivLike);

        likeBtn = (TextView) findViewById(R.id.likeCount);

        commentCountView = (TextView) findViewById(R.id.commentCount);

        likeSection = (LinearLayout) findViewById(R.id.likeSection);
        commentSection = (LinearLayout) findViewById(R.id.commentSection);
        headSection = (RelativeLayout) findViewById(R.id.head_section);
        RelativeLayout viewSection = (RelativeLayout) findViewById(R.id.viewSection);
        headerSectionLayout = (LinearLayout) findViewById(R.id.headerSection);

        titleView = (TextView) findViewById(R.id.titleName);
        totalVoteView = (TextView) findViewById(R.id.totalVote);
        timeLeftView = (TextView) findViewById(R.id.timeLeft);
        voteDetailsSection = findViewById(R.id.voteDetailsSection);
        ImageView pollImageView = (ImageView) findViewById(R.id.pollImage);
        ImageView profilePicView = (ImageView) findViewById(R.id.feed_profile_pic);
        TextView titleTextView = (TextView) findViewById(R.id.tvTitle);

        timeView = (TextView) findViewById(R.id.tvTime);
        nameView = (TextView) findViewById(R.id.tvName);
        secondNameView = (TextView) findViewById(R.id.tvSecondName);
        loader = (ProgressBar) findViewById(R.id.loader);
        voteButton = (TextView) findViewById(R.id.voteBtn);
        multiPollLabel = (TextView) findViewById(R.id.multiPollLbl);
    }

    /**
     * The like or unlike request is built from the liked flag before it is flipped. For example,
     * liked true with count 5 sends "unlike", then sets liked false, count 4 and the outline icon.
     * The request goes out before the disabled check, so a disabled post sends it but its local
     * state and tables stay unchanged. Offline, only a toast appears.
     */
    private void toggleLike(Feeds feeds, View view) {
        if (NetworkUtils.isConnected(getApplicationContext())) {
            FeedViewHolder.sendLikeStatus(
                    getApplicationContext(),
                    getAccountId(),
                    getUserId(),
                    feeds.getId(),
                    feeds.getLiked() ? "unlike" : "like"
            );

            if (!feeds.getDisabled()) {
                if (feeds.getId() != null) {
                    if (feeds.getLiked()) {
                        feeds.setLiked(false);
                        feeds.setLiked_count(feeds.getLiked_count() - 1);
                        likeBtn.setText("" + feeds.getLiked_count());
                        avatarImage.setImageResource(R.drawable.ic_like_icon);
                    } else {
                        feeds.setLiked(true);
                        feeds.setLiked_count(feeds.getLiked_count() + 1);
                        likeBtn.setText("" + feeds.getLiked_count());
                        avatarImage.setImageResource(R.drawable.ic_like_fill);
                    }
                }

                // Both tables are updated so the event-table copy and the group-table copy of the
                // post show the same like state.
                CalronoDBTools.getInstance(getApplicationContext()).getEventDao().updateFeed(feeds);
                CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().updateLikeStatus(
                        feeds.getId(),
                        feeds.getLiked() ? 1 : 0,
                        feeds.getLiked_count()
                );
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available),
                    Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Runs only for push actions equal to "commented", ignoring case. It sends position 0 and
     * comment_count 0, and the comments screen's result comes back through COMMENTS_REQUEST_CODE.
     */
    private void openCommentsForNotification(JSONObject pushData) {
        if (pushData.optString("action").equalsIgnoreCase("commented")) {
            Intent intent = new Intent(this, FeedCommentsActivity.class);
            intent.putExtra("accountDetailsDto", accountDetails.toString());
            intent.putExtra("position", 0);
            intent.putExtra("comment_count", 0);
            intent.putExtra("pushData", pushData.toString());
            intent.putExtra("disabled", false);
            startActivityForResult(intent, FeedBaseActivity.COMMENTS_REQUEST_CODE);
        }
    }



    /**
     * Hides the content and shows the loader until the reply arrives. pollActions must already
     * exist, so this can only run after onCreate has created it.
     */
    private void fetchPollDetails() {
        loader.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        JSONObject pushData = CalronoHelper.parseJson(getIntent().getStringExtra("notification_data"));

        // With accountId "a1", userId "u1" and feedId "f1", the URL is baseUrl +
        // "feeds/a1/u1/f1/get/". The URL is sent inside the request JSON under "url".
        String postUrl = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId")
                + "/" + accountDetails.optString("userId") + "/" + feedId + "/get/";
        JSONObject urlData = new JSONObject();
        CalronoHelper.putSafe(urlData, "url", postUrl);

        pollActions.onStatusChanged(accountDetails.optString("accountId"));
        CalronoHelper.markNotificationFromIntent(this, accountDetails.optString("accountId"));

        // The reply is not bound to the views here. A successful result is stored locally, and the
        // views are filled when the observed data delivers the post to bindFeed.
        PostToServerTask postToServerTask = new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String jsonResult, int statusCode) {
                if (statusCode == 200) {
                    if (jsonResult != null) {
                        JsonElement root = new JsonParser().parse(jsonResult);

                        // When success is false and a reason is given, the reason is shown and the
                        // screen closes with result 0. When success is false with no reason, only
                        // the loader is hidden and the content stays hidden.
                        if (root.getAsJsonObject().get("success").getAsBoolean()) {
                            contentView.setVisibility(View.VISIBLE);
                            OtherPosts feed = new Gson().fromJson(root.getAsJsonObject().get("result").getAsJsonObject(), OtherPosts.class);

                            // Tags the stored post with this screen's source, which the
                            // group-table query in onCreate also filters by.
                            feed.setSourceType(source);
                            CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().insert(feed);
                            if (source != null && source.equals("notification")) {
                                //update liked status and count due to change in status
                                CalronoDBTools.getInstance(getApplicationContext()).getEventDao().updateLikeAndCommentCount(feed.getId(),
                                        feed.getLiked() ? 1 : 0, feed.getLiked_count(), feed.getComment_count());
                                CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().updateLikeAndCommentCount(feed.getId(),
                                        feed.getLiked() ? 1 : 0, feed.getLiked_count(), feed.getComment_count());
                            }
                        } else if (root.getAsJsonObject().get("reason") != null) {
                            Toast.makeText(getApplicationContext(), root.getAsJsonObject().get("reason").getAsString(),
                                    Toast.LENGTH_LONG).show();
                            setResult(0);
                            finish();
                        }
                    }
                }
                // Runs for every reply, including non-200 replies and null bodies. In those cases
                // the screen is left with no loader and no visible content.
                loader.setVisibility(View.GONE);
            }

        }, 1, accountDetails.optString("accountId"));
        postToServerTask.execute(new JSONObject[]{urlData});
    }

    /**
     * Sends one multipart form field, "bulkData", holding JSON such as {"_id": id, "indexes": [0,
     * 2]}. The caller has already counted the vote locally, so every outcome except a reply whose
     * success is true goes through revertVote.
     */
    private void submitVotes(Feeds feeds, JSONArray indexes) {
        JSONObject bulkData = new JSONObject();
        CalronoHelper.putSafe(bulkData, "_id", feeds.getId());
        CalronoHelper.putSafe(bulkData, "indexes", indexes);

        MultipartBody.Builder requestBody = new MultipartBody.Builder();
        requestBody.setType(MultipartBody.FORM);
        requestBody.addFormDataPart("bulkData", bulkData.toString());

        RetrofitFactory.createRetrofit(this)
                .create(ApiService.class)
                .votePoll(requestBody.build())
                .enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody response) {
                JSONObject reply;
                // A body that can't be read becomes an empty object, so its missing success flag
                // triggers a revert with an empty error text.
                try {
                    reply = CalronoHelper.parseJson(response.string());
                } catch (IOException e) {
                    reply = new JSONObject();
                }
                if (!reply.optBoolean("success")) revertVote(feeds, reply.optString("error"));
            }

            @Override
            public void onError(String errorMessage) {
                revertVote(feeds, errorMessage);
            }

            @Override
            public void onFailure(Throwable t) {
                revertVote(feeds, getString(R.string.network_not_available));
            }

            @Override
            public void onNetworkError(IOException e) {
                revertVote(feeds, getString(R.string.network_not_available));
            }
        });
    }

    /**
     * Undoes what the vote button did: voted goes back to false, the total drops by one, and both
     * tables are rewritten. The per-option voted flags keep their values, so the user's checked
     * options stay as they were.
     */
    private void revertVote(Feeds feeds, String message) {
        feeds.setVoted(false);
        feeds.setTotal_votes(feeds.getTotal_votes() - 1);
        storeVote(feeds);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /** Writes the post's vote state to both local tables. */
    private void storeVote(Feeds feeds) {
        // The event table receives the whole Feeds object. The group table receives the total, the
        // voted and multiple-selection flags as 1 or 0, and the options serialised as a JSON
        // string.
        CalronoDBTools.getInstance(getApplicationContext()).getEventDao().updateFeed(feeds);
        CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().
                updateVotes(feeds.getId(),
                        feeds.getTotal_votes(),
                        (feeds.getVoted() ? 1 : 0),
                        (feeds.getMultiple_option_selected() ? 1 : 0),
                        ((new Gson()).toJson(feeds.getOptions())));
    }

    /**
     * Reads the account's "feeds" metadata. If "is_comment_enabled" is missing it counts as
     * enabled, and if the metadata is null the section stays visible. Any exception is only
     * logged, so the screen still opens.
     */
    private void hideCommentsIfDisabled() {
        try {
            JSONObject appMetaData = AppDatabase.getInstance(getApplicationContext()).
                    findAppMetaData("feeds", getApplicationContext(), getAccountId());
            if (appMetaData != null && !appMetaData.optBoolean("is_comment_enabled", true)) {
                if(commentSection!=null) {
                    commentSection.setVisibility(View.GONE);
                }
            }

        } catch (Exception e){

            e.printStackTrace();

        }
    }

    /**
     * Shows the year only when the post is from another year. The text is lowercased, then its
     * first four characters, the day and the month's first letter, are uppercased. For example,
     * "05 mar 02:30 pm" becomes "05 Mar 02:30 pm". If parsing fails, the error is logged and the
     * time view stays visible with its earlier text.
     */
    private void showCreatedTime(Feeds feeds) {
        if (feeds.getCreatedAt() != null) {
            timeView.setVisibility(View.VISIBLE);
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateFormat.parse(DateStringConverter.convert(feeds.getCreatedAt())));
                boolean isCurrentYear;

                Calendar now = Calendar.getInstance();
                if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                    isCurrentYear = true;
                } else {
                    isCurrentYear = false;
                }
                SimpleDateFormat sdf = null;
                if (isCurrentYear) {
                    sdf = new SimpleDateFormat("dd MMM hh:mm a", Locale.US);
                } else {
                    sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);
                }

                String date = sdf.format(dateFormat.parse(DateStringConverter.convert(feeds.getCreatedAt()))).toLowerCase();
                // Assumes the formatted text is at least four characters long. Both patterns start
                // with "dd MMM", which always produces that many.
                date = date.substring(0, 4).toUpperCase() + date.substring(4);
                timeView.setText(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the second-name line when there is no owner or the designation is null or empty. It
     * never makes the line visible again, so a later binding with a designation sets text on a
     * hidden view.
     */
    private void showOwnerDesignation(Feeds feeds) {
        if (feeds.getOwner() != null && feeds.getOwner().getDesignations() != null && !feeds.getOwner().getDesignations().isEmpty()) {
            secondNameView.setText(feeds.getOwner().getDesignations());
        } else {
            secondNameView.setVisibility(View.GONE);
        }
    }

    /**
     * "expired", in any letter case, is shown as the localized closed label. Any other value is
     * shown as sent, and null clears the text.
     */
    private void showTimeLeft(Feeds feeds) {
        if (feeds.getTime_left() != null) {
            if (feeds.getTime_left().equalsIgnoreCase("expired")) {
                timeLeftView.setText(R.string.closed);
            } else {
                timeLeftView.setText(feeds.getTime_left());
            }
        } else {
            timeLeftView.setText("");
        }
    }

    private void updateLikeIcon(Feeds feeds) {
        if (feeds.getLiked()) {
            avatarImage.setImageResource(R.drawable.ic_like_fill);
        } else {
            avatarImage.setImageResource(R.drawable.ic_like_icon);
        }
    }

    /**
     * Called from onCreate right after bindViews, because it styles the toolbar found there. It
     * creates the contentHelper that onCreateOptionsMenu uses for the navigation icon and title.
     */
    @Override
    public void onFeedLoaded() {
        super.onFeedLoaded();
        setStatusColor(themeConfig.surfaceColor);
        contentHelper = new ToolbarStyler(toolbar, themeConfig);
        setSupportActionBar(toolbar);
    }


    /**
     * A "channel" post hides the header block, fills the head section with the channel name,
     * hashtag and picture, and opens the channel on tap. An "event" post uses the event name and
     * its first image. Any other non-null postedIn is treated as a group. A null postedIn shows
     * only the owner, and a tap opens the owner's profile.
     */
    private void bindHeaderSection(Feeds feed) {
        if (feed.getPostedIn() != null) {
            headerSectionLayout.setVisibility(View.GONE);
            if (feed.getPostedIn().equals("channel")) {
                nameView.setText(feed.getChannel().getName());
                String second = feed.getChannel().getHashtag() != null ? feed.getChannel().getHashtag() : "";
                secondNameView.setText(second);

                // Looks up the profile picture inside the profileSection layout, because the same
                // id also appears in profileTileSection.
                CircularImageView iconPic = (CircularImageView) findViewById(R.id.profileSection).findViewById(R.id.profilePic);

                if (feed.getChannel().getProfile_pic_thumbnail() != null) {
                    ImageLoader.loadMedium(feed.getChannel().getProfile_pic_thumbnail(), iconPic);
                } else {
                    iconPic.setImageResource(R.drawable.ic_channels_medium);
                }
                headSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openChannelDetails(PollDetailsActivity.this, feed.getChannel().getId());
                    }
                });
            } else if (feed.getPostedIn().equals("event")) {
                headerSectionLayout.setVisibility(View.VISIBLE);

                titleView.setText(feed.getEvent().getName());
                nameView.setText(feed.getOwner().getName());
                showOwnerDesignation(feed);

                FeedViewUtils.bindProfilePicOnly(findViewById(R.id.profileSection),
                        CalronoHelper.parseJson(new Gson().toJson(feed.getOwner()).toString()));

                CircularImageView iconPic = (CircularImageView) findViewById(R.id.profileTileSection).findViewById(R.id.profilePic);

                // Uses the first event image when the list has any entries, and otherwise the
                // default event icon.
                if ((feed.getEvent().getImages() != null && (feed.getEvent().getImages().size() > 0))) {
                    ImageLoader.loadMedium(feed.getEvent().getImages().get(0), iconPic);
                } else {
                    iconPic.setImageResource(R.drawable.ic_events_medium);
                }

                headerSectionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ActivityLauncher.openEventDetails(PollDetailsActivity.this, feed.getEvent().getId(), "normal_post");
                    }
                });
            } else {
                headerSectionLayout.setVisibility(View.VISIBLE);

                titleView.setText(feed.getGroup().getName());
                nameView.setText(feed.getOwner().getName());
                showOwnerDesignation(feed);

                FeedViewUtils.bindProfilePicOnly(findViewById(R.id.profileSection),
                        CalronoHelper.parseJson(new Gson().toJson(feed.getOwner()).toString()));

                FeedViewUtils.bindPicByType(3, findViewById(R.id.profileTileSection),
                        CalronoHelper.parseJson(new Gson().toJson(feed.getGroup()).toString()));

                headerSectionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ActivityLauncher.openGroupDetails(PollDetailsActivity.this, feed.getGroup().getId(), "group_details",feed.getGroup().getName());
                    }
                });
            }
        } else {
            nameView.setText(feed.getOwner().getName());
            FeedViewUtils.bindProfilePicOnly(findViewById(R.id.profileSection),
                    CalronoHelper.parseJson(new Gson().toJson(feed.getOwner()).toString()));

            showOwnerDesignation(feed);
            headSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ActivityLauncher.openUserProfile(PollDetailsActivity.this, feed.getOwner().get_id(),
                            accountDetails);
                }
            });
        }
    }

    /**
     * The button is shown only when the user has not voted, the post's multiple-option-selected
     * flag is set, and the time left is null or not "expired". Otherwise it is made INVISIBLE, so
     * it keeps its space in the layout.
     */
    private void bindVoteButton(Feeds feed) {
        if (voteButton != null) {
            if (!feed.getVoted() && feed.getMultiple_option_selected()
                    && (feed.getTime_left() == null || !("expired".equals(feed.getTime_left().toLowerCase())))) {
                voteButton.setVisibility(View.VISIBLE);
                voteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in this order: disabled post, then connectivity, then at
                        // least one checked option. Only when all pass is the vote counted and
                        // sent.
                        if (feed.getDisabled()) {
                            Toast.makeText(voteButton.getContext(), v.getContext().getString(R.string.post_disabled),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (NetworkUtils.isConnected(v.getContext())) {
                                JSONArray jsonPlanArray = collectVotedIndexes(feed);
                                if (jsonPlanArray != null && jsonPlanArray.length() > 0) {
                                    // A null total becomes 1 and a total of 4 becomes 5. The count
                                    // is raised before the request so the screen updates
                                    // immediately, and revertVote lowers it again on failure.
                                    feed.setTotal_votes((feed.getTotal_votes() == null) ? 1 : feed.getTotal_votes() + 1);
                                    feed.setVoted(true);


                                    // the local database is updated before the vote request completes
                                    storeVote(feed);

                                    submitVotes(feed, jsonPlanArray);
                                } else {
                                    Toast.makeText(voteButton.getContext(), v.getContext().getString(R.string.select_multi_options),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(v.getContext(), getString(R.string.network_not_available),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            } else {
                voteButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A null total counts as 0. Zero and one use the singular, so 0 gives "0 vote" and 3 gives "3
     * votes".
     */
    private void showTotalVotes(Feeds feeds) {
        int totalVotes;
        if (feeds.getTotal_votes() == null) {
            totalVotes = 0;
        } else {
            totalVotes = feeds.getTotal_votes();
        }
        if (totalVotes <= 1) {
            totalVoteView.setText(totalVotes + " vote");
        } else {
            totalVoteView.setText(totalVotes + " votes");
        }
    }

    /**
     * Runs on each emission of the observed post, so every listener and label is replaced each
     * time. A null post is ignored here because the observer sends null to fetchPollDetails
     * instead.
     */
    public void bindFeed(Feeds feed) {
        if (feed == null) {
            return;
        }

        pollActions.bindFeed(feed, this);

        // Runs before the voted flag can be forced true below, so the button still sees the post's
        // original voted state.
        bindVoteButton(feed);

        // A post that is unvoted and not expired gets selectable options. Otherwise results are
        // shown, and the in-memory object is marked voted and animated. Only the object changes,
        // not the tables, and the marking hides the multi-option label further down.
        if (!feed.getVoted() && (feed.getTime_left() == null || !feed.getTime_left().toLowerCase().equals("expired"))) {
            pollActions.bindPollOptions(feed, this);
        } else {
            pollActions.bindOptions(feed, this);
            feed.setVoted(true);
            feed.setAnimated(true);
        }

        likeBtn.setText(String.valueOf(feed.getLiked_count()));
        commentCountView.setText(String.valueOf(feed.getComment_count()));
        showCreatedTime(feed);
        updateLikeIcon(feed);


        // Only the poll's owner sees the vote-details section, and its click handler repeats the
        // same owner check.
        if (feed.getOwner().get_id().equals(accountDetails.optString("userId"))) {
            voteDetailsSection.setVisibility(View.VISIBLE);
        } else {
            voteDetailsSection.setVisibility(View.GONE);
        }

        showTotalVotes(feed);
        showTimeLeft(feed);
        bindHeaderSection(feed);

        if (feed.getAllow_multiple_options() && !feed.getVoted()) {
            multiPollLabel.setVisibility(View.VISIBLE);
        } else {
            multiPollLabel.setVisibility(View.GONE);
        }

        avatarImage.setOnClickListener(createLikeClickListener(feed));
        likeSection.setOnClickListener(FeedViewUtils.createLikesClickListener(this, feed));
        commentSection.setOnClickListener(FeedViewUtils.createCommentClickListener(this, feed));

        // The invite action appears only for the owner's own enabled poll that has not expired and
        // was not posted in a channel, event or group. Rebuilding the menu makes
        // onCreateOptionsMenu inflate it.
        if (feed.getOwner().get_id().equals(accountDetails.optString("userId")) &&
                (feed.getTime_left() == null || !feed.getTime_left().equalsIgnoreCase("expired")) && feed.getPostedIn() == null) {
            if (!feed.getDisabled()) {
                showInvite = true;
                invalidateOptionsMenu();
            }
        }
        voteDetailsSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feed.getOwner().get_id().equals(accountDetails.optString("userId"))) {
                    Intent intent = new Intent(PollDetailsActivity.this, CalronoSearchActivity.class);
                    intent.putExtra("accountDetailsDto", accountDetails.toString());
                    intent.putExtra("action", "poll");
                    intent.putExtra("_id", feed.getId());
                    startActivity(intent);
                }
            }
        });

        shareSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing does nothing when the post has no share link or the link is empty.
                if (feed.getShare_link() != null && (feed.getShare_link().length() != 0)) {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT, feed.getShare_link());
                    share.setType("text/plain");
                    startActivity(Intent.createChooser(share, "Send To"));
                }
            }
        });


        tagList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Posts of type "post" are shown with the "wall" tag style, and any other type is passed
        // through unchanged.
        if (feed.getType().equals("post")) {
            tagAdapter = new TagListAdapter(feed.getPins(), "wall", false,"");
        } else {
            tagAdapter = new TagListAdapter(feed.getPins(), feed.getType(),false,"");
        }
        tagList.setAdapter(tagAdapter);
        tagAdapter.setHost(this);
    }

    /**
     * A comments result with RESULT_FIRST_USER carries the new comment count, defaulting to 0. The
     * count is written to the current post object and to both tables.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FeedBaseActivity.COMMENTS_REQUEST_CODE) {
            if (resultCode == RESULT_FIRST_USER) {
                feedLiveData.getValue().setComment_count(data.getIntExtra("comment_count", 0));
                CalronoDBTools.getInstance(getApplicationContext()).getEventDao().updateFeed(feedLiveData.getValue());
                CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().updateCommentCount(feedLiveData.getValue().getId(), feedLiveData.getValue().getComment_count());
            }
        } else if (requestCode == FeedBaseActivity.INVITE_REQUEST_CODE) {
            if (resultCode == RESULT_FIRST_USER) {
                // The invite screen returns the chosen member ids as a JSON array string. An empty
                // or unparsable result sends nothing.
                JSONArray jsonArray = CalronoHelper.parseJsonArray(data.getStringExtra("selectedId"));
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject privacyAndNotificationData = new JSONObject();
                    JSONObject jsonObject = new JSONObject();
                    CalronoHelper.putSafe(privacyAndNotificationData, "type", "poll");
                    CalronoHelper.putSafe(privacyAndNotificationData, "_id", feedId);
                    CalronoHelper.putSafe(privacyAndNotificationData, "members", jsonArray);
                    CalronoHelper.putSafe(jsonObject, "data", privacyAndNotificationData);
                    // The request JSON wraps {"type": "poll", "_id", "members"} under "data" and
                    // adds the add-members URL under "url". No reply callback is attached.
                    String url = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/"
                            + accountDetails.optString("userId") + "/add-members/";
                    CalronoHelper.putSafe(jsonObject, "url", url);

                    PostToServerTask task = new PostToServerTask(getApplicationContext(), 2, accountDetails.optString("accountId"));
                    task.execute(new JSONObject[]{jsonObject});
                }
            }
        }
    }

    /**
     * The order matters. Views must be bound before the toolbar is styled, the extras must be read
     * before feedId and source are used, and pollActions must exist before the observer can call
     * bindFeed or fetchPollDetails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When feeds are disabled for the account, the screen closes before any layout is set or
        // data is loaded.
        if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())) {
            finish();
            return;
        }
        setContentView(R.layout.feed_poll_result);
        this.bindViews();
        this.onFeedLoaded();
        this.readIntentExtras();
        pollActions = new PollViewHolder(this);
        pollActions.findViews(contentView);
        showInvite = false;
        invalidateOptionsMenu();

        // A "wall" post without pins is read by id from the event table. Every other source,
        // including null, is read from the group table by id, account and source.
        if (source != null && source.equals("wall") && pins == null) {
            feedLiveData = CalronoDBTools.getInstance(getApplicationContext()).getEventDao().getFeedById(feedId);
        } else {
            feedLiveData = CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().getPost(feedId, getAccountId(), source);
        }
        feedLiveData.observe(this, new Observer<Feeds>() {
            @Override
            public void onChanged(Feeds feeds) {
                // An empty local result starts a server fetch. A successful fetch stores the post,
                // which the query can then deliver here.
                if (feeds != null) {
                    bindFeed(feeds);
                } else {
                    fetchPollDetails();
                }
            }
        });

        hideCommentsIfDisabled();
        // A notification launch always refreshes the post from the server, even when a cached copy
        // has already been bound.
        if (source != null && source.equals("notification")) {
            fetchPollDetails();
        }
    }

    /**
     * Runs when the screen starts and again after each invalidateOptionsMenu call. The close icon
     * simply finishes the screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_close));
        getContentHelper().setStyledTitle(getString(R.string.post));
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The invite action reuses the done item's custom view and changes its label to the invite
        // text in the theme's title color.
        if (showInvite) {
            getMenuInflater().inflate(R.menu.filter_page_menu, menu);
            final MenuItem doneMenuItem = menu.findItem(R.id.action_done);
            View inviteView = doneMenuItem.getActionView();
            TextView inviteTextView = inviteView.findViewById(R.id.menuItemText);
            inviteTextView.setText(getString(R.string.invite));
            inviteTextView.setTextColor(themeConfig.titleColor);

            inviteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PollDetailsActivity.this, InviteSelectionActivity.class);
                    intent.putExtra("accountDetailsDto", accountDetails.toString());
                    intent.putExtra("action", "poll");
                    intent.putExtra("title", "Select User");
                    // Reads the current post id from the observed data, which has a value by the
                    // time showInvite can be true.
                    intent.putExtra("_id", feedLiveData.getValue().getId());
                    startActivityForResult(intent, FeedBaseActivity.INVITE_REQUEST_CODE);
                }
            });
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * The three animation callbacks are intentionally empty.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }


    /**
     * Each FieldSource method returns FieldSourceDefaults' answer for this activity and adds no
     * logic of its own.
     */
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
    public boolean containsField(String s) {
        return FieldSourceDefaults.isFieldDisabled(this, s);
    }
}
