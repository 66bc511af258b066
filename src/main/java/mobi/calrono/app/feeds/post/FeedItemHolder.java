/*
 * Binds one feed entry, a JSON object in the adapter's comments array, onto a recycled row view.
 * findViews must run first: it caches the row's widgets and records the body text's default
 * typeface and size. bindItem then fills those widgets from the entry and tags several views with
 * the row position or the entry id. setClickListeners wires handlers that read those tags back.
 * The like handler changes the entry's liked flag and count in place before it posts a like or
 * unlike request. Channel and group headers reuse objects kept in adapter maps keyed by their id.
 */
package mobi.calrono.app.feeds.post;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mobi.calrono.app.LinkPreviewCard;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.ChannelStore;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedBaseActivity;
import mobi.calrono.app.feeds.FeedChannel;
import mobi.calrono.app.feeds.FeedHomeActivity;
import mobi.calrono.app.feeds.FeedItemsAdapter;
import mobi.calrono.app.feeds.FeedLikesActivity;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.GroupItem;
import mobi.calrono.app.feeds.GroupStore;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.dates.DateFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedItemHolder {
    /**
     * Used for the time label in bindItem; SimpleDateFormat keeps mutable parse state, so this
     * shared static instance must only be used from one thread at a time.
     */
    public static final SimpleDateFormat serverDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    private TextView nameText, secondNameText, bodyText, timeText;
    public ImageView defaultImage;
    protected FeedItemsAdapter itemsAdapter;
    public ImageView overflowMenu;
    private RelativeLayout rootLayout;
    private ImageView likeIcon;
    private TextView likeCountText;
    private TextView commentCountText;
    private RelativeLayout headSection;
    private LinearLayout contentSection;
    protected FeedBaseActivity activity;
    private LinearLayout postContainer;
    /**
     * Built per holder in the constructor; a channel is stored here before its feed is opened.
     */
    ChannelStore channelCache;
    GroupStore groupCache;
    private View profileSection;
    private FrameLayout headerImageSection;
    private LinearLayout feedItemLayout;
    private View headerView;
    private TextView titleText;
    View linkDisplaySection;
    /**
     * Per-holder formatter with the same server pattern, used only for the profile-mode date line.
     */
    SimpleDateFormat dateFormat;
    /**
     * Captured in findViews before any styling, so bindItem can restore the font on a recycled row
     * after a "bdc" entry changed it.
     */
    private Typeface defaultBodyTypeface;
    private float defaultBodyTextSize;

    /**
     * Both stores are created on the application context rather than the activity, and each holder
     * gets its own pair.
     */
    public FeedItemHolder(FeedBaseActivity activity, FeedItemsAdapter itemsAdapter) {
        dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        new SimpleDateFormat("dd MMM hh:mm a", Locale.US);
        this.activity = activity;
        this.itemsAdapter = itemsAdapter;
        this.channelCache = new ChannelStore(activity.getApplicationContext());
        this.groupCache = new GroupStore(activity.getApplicationContext());
        new Handler();
    }

    /**
     * Builds the tag object for the head section from the owner's "_id" and "name" plus the whole
     * owner object; a missing key becomes an empty string through optString.
     */
    private JSONObject buildUserInfo(JSONObject owner) {
        JSONObject user_info = new JSONObject();
        CalronoHelper.putSafe(user_info, "user_id", owner.optString("_id"));
        CalronoHelper.putSafe(user_info, "name", owner.optString("name"));
        CalronoHelper.putSafe(user_info, "owner", owner);
        return user_info;
    }

    /**
     * Opens the likers list only when the count on screen is not "0". It reads the label at click
     * time, so a count just changed by the like toggle is honoured.
     */
    private View.OnClickListener createLikesListener(final String feedId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!likeCountText.getText().toString().trim().equals("0")) {
                    Intent intent = new Intent(activity, FeedLikesActivity.class);
                    intent.putExtra("accountDetailsDto", itemsAdapter.activity.accountDetails.toString());
                    intent.putExtra("action", "like");
                    intent.putExtra("_id", feedId);
                    // Request code 16 marks the result coming back from the likers screen.
                    activity.startActivityForResult(intent, 16);
                }
            }
        };
    }

    /**
     * Plays the zoom animation first, then defers the toggle with view.post so that it runs after
     * the current click has been dispatched; without network it shows a toast and changes nothing.
     */
    private View.OnClickListener createLikeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    // The clicked view is the like icon itself, and findViewById also matches a
                    // view's own id, so this returns the same icon.
                    ImageView likeicon = view.findViewById(R.id.ivLike);
                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.apply_leave_zoom_in);
                    anim.setAnimationListener(activity);
                    likeicon.startAnimation(anim);
                    view.post(new Runnable() {
                        public void run() {
                            JSONObject data = null;
                            try {
                                // The tag is the JSON set in bindItem holding "_id" and
                                // "position", rebuilt here from its string form.
                                data = new JSONObject(view.getTag().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The position is stored as an int but read back as a string and
                            // parsed, so 3 becomes "3" and then 3 again.
                            int position = Integer.parseInt(data.optString("position"));
                            JSONObject feedObj = itemsAdapter.comments.optJSONObject(position);
                            // Toggles only entries that are not disabled and that already have a
                            // server "_id". The id check reads activity.feedAdapter at the same
                            // index, while the update below goes to itemsAdapter's entry.
                            if (!feedObj.optBoolean("disabled") && activity.feedAdapter.comments.optJSONObject(position).has("_id")) {
                                ImageView like_icon = view.findViewById(R.id.ivLike);
                                String url;
                                // The entry and the label change before any request is sent. For
                                // example, a liked entry with count 5 becomes unliked with count
                                // 4, the label shows "4", and the unlike URL is used.
                                if (feedObj.optBoolean("liked")) {
                                    CalronoHelper.putSafe(feedObj, "liked", Boolean.FALSE);
                                    CalronoHelper.putSafe(feedObj, "liked_count", feedObj.optInt("liked_count") - 1);
                                    likeCountText.setText("" + feedObj.optInt("liked_count"));
                                    like_icon.setBackgroundResource(R.drawable.feed_like_animator_back);
                                    ((AnimationDrawable) like_icon.getBackground()).start();
                                    // The URL is baseUrl + "feeds/" + accountId + "/" + userId +
                                    // "/" + feed id + "/unlike/"; the like branch differs only in
                                    // its last segment.
                                    url = AppConstants.baseUrl + "feeds/" + itemsAdapter.activity.accountDetails.optString("accountId") + "/" + itemsAdapter.activity.accountDetails.optString("userId") + "/" + data.optString("_id") + "/unlike/";
                                } else {
                                    CalronoHelper.putSafe(feedObj, "liked", Boolean.TRUE);
                                    CalronoHelper.putSafe(feedObj, "liked_count", feedObj.optInt("liked_count") + 1);
                                    likeCountText.setText("" + feedObj.optInt("liked_count"));
                                    like_icon.setBackgroundResource(R.drawable.feed_like_animator);
                                    ((AnimationDrawable) like_icon.getBackground()).start();
                                    url = AppConstants.baseUrl + "feeds/" + itemsAdapter.activity.accountDetails.optString("accountId") + "/" + itemsAdapter.activity.accountDetails.optString("userId") + "/" + data.optString("_id") + "/like/";
                                }
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("url", url);
                                    // The callback body is empty, so the local change stays
                                    // whatever the server returns.
                                    new PostToServerTask(activity.getApplicationContext(), new PostCallback() {
                                        @Override
                                        public void onResult(String message, int height) {
                                        }
                                    }, 1, activity.accountDetails.optString("accountId")).execute(new JSONObject[]{json});
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    Toast.makeText(activity.getApplicationContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * Channel posts hide the group header and show the channel's name and hashtag in the head
     * section. The FeedChannel is reused from commentHolders by channel id, or created and stored
     * the first time that id appears.
     */
    private void bindChannel(JSONObject feedObj, JSONObject owner) {
        headerView.setVisibility(View.GONE);
        JSONObject channel = feedObj.optJSONObject("channel");
        FeedChannel channelObj;
        defaultImage.setImageResource(R.drawable.icon_channel);
        if (itemsAdapter.commentHolders.containsKey(channel.optString("_id"))) {
            channelObj = itemsAdapter.commentHolders.get(channel.optString("_id"));
        } else {
            channelObj = new FeedChannel(channel);
            itemsAdapter.commentHolders.put(channel.optString("_id"), channelObj);
        }
        FeedViewUtils.bindProfilePicOnly(profileSection, channel);
        nameText.setText(channelObj.getName());
        secondNameText.setText(channelObj.getHashtag());
        headSection.setTag(channelObj);
        // The click reads the channel back from the tag and stores it in channelCache. It opens
        // the channel feed only while the adapter's profileSectionEnabled flag is set.
        headSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemsAdapter.profileSectionEnabled) {
                    FeedChannel channelObj = (FeedChannel) view.getTag();
                    channelCache.insert(channelObj);
                    Intent intent = new Intent(activity, FeedHomeActivity.class);
                    intent.putExtra("accountDetailsDto", itemsAdapter.activity.accountDetails.toString());
                    intent.putExtra("status", activity.feedAdapter.statusArray.toString());
                    intent.putExtra("activity", "channel");
                    intent.putExtra("channel_id", channelObj.getChannelId());
                    activity.startActivityForResult(intent, FeedItemsAdapter.detailRequestCode);
                }
            }
        });
    }

    /**
     * Group posts show the group header except inside the "group" activity. The head section shows
     * the poster's name and designation, and the title comes from a GroupItem reused from
     * reactionHolders by group id.
     */
    private void bindGroup(JSONObject feedObj, JSONObject owner) {
        if (itemsAdapter.activityName.equals("group")) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
        }
        FeedViewUtils.bindProfilePicOnly(profileSection, owner);
        defaultImage.setImageResource(R.drawable.icon_group);
        JSONObject group = feedObj.optJSONObject("group");
        GroupItem groupObj;
        if (itemsAdapter.reactionHolders.containsKey(group.optString("_id"))) {
            groupObj = itemsAdapter.reactionHolders.get(group.optString("_id"));
        } else {
            groupObj = new GroupItem(group);
            itemsAdapter.reactionHolders.put(group.optString("_id"), groupObj);
        }
        titleText.setText(groupObj.getName());
        if (titleText != null) {
            titleText.setTextColor(activity.themeConfig.primaryTextColor);
        }
        nameText.setText(owner.optString("name"));
        secondNameText.setText(owner.optString("designations"));
        // The header image comes from the group object, while the profile picture above came from
        // the owner.
        FeedViewUtils.bindProfilePicOnly(headerImageSection, group);
        headerView.setTag(groupObj);
        headSection.setTag(buildUserInfo(owner));
        headSection.setOnClickListener(itemsAdapter.createProfileClickListener());
        // Unlike the channel header, this opens the group feed with no enabled check. It first
        // saves the group into groupCache and uses request code 9.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupItem groupObj = (GroupItem) view.getTag();
                groupCache.saveGroup(groupObj);
                Intent intent = new Intent(activity, FeedHomeActivity.class);
                intent.putExtra("accountDetailsDto", itemsAdapter.activity.accountDetails.toString());
                intent.putExtra("status", activity.feedAdapter.statusArray.toString());
                intent.putExtra("activity", "group");
                intent.putExtra("group_id", groupObj.getId());
                activity.startActivityForResult(intent, 9);
            }
        });
    }

    /**
     * This must run before bindItem or setClickListeners, because they use the fields it sets. If
     * any lookup or colour call in the try block throws, the rest of that block is skipped and the
     * error is only printed. The header lookups after the block still run.
     */
    public void findViews(View convertView) {
        try {
            this.headSection = convertView.findViewById(R.id.head_section);
            this.overflowMenu = convertView.findViewById(R.id.overflow_menu);
            this.postContainer = convertView.findViewById(R.id.feedPostContainer);
            this.contentSection = convertView.findViewById(R.id.content_section);
            this.feedItemLayout = convertView.findViewById(R.id.feedItem);
            LinearLayout audioContainer = convertView.findViewById(R.id.feedAudioContainer);
            ImageView profilePic = convertView.findViewById(R.id.profilePic);
            this.nameText = convertView.findViewById(R.id.tvName);
            this.nameText.setTextColor(activity.themeConfig.primaryTextColor);
            this.secondNameText = convertView.findViewById(R.id.tvSecondName);
            this.secondNameText.setTextColor(activity.themeConfig.secondaryTextColor);
            this.timeText = convertView.findViewById(R.id.tvTime);
            this.bodyText = convertView.findViewById(R.id.text);
            if (this.bodyText != null) {
                // The link preview section is looked up only when the row has a body text view.
                this.linkDisplaySection = convertView.findViewById(R.id.linkDisplySection);
            }
            this.likeIcon = convertView.findViewById(R.id.ivLike);
            this.likeCountText = convertView.findViewById(R.id.tvLike);
            this.likeCountText.setTextColor(activity.themeConfig.primaryTextColor);
            this.rootLayout = convertView.findViewById(R.id.rootLayout);
            this.commentCountText = convertView.findViewById(R.id.tvComment);
            this.commentCountText.setTextColor(activity.themeConfig.primaryTextColor);
            this.profileSection = convertView.findViewById(R.id.profileSection);
            this.headerImageSection = convertView.findViewById(R.id.headerImageSection);
            this.bodyText.setTextColor(activity.themeConfig.primaryTextColor);
            // These overwrite the primary colour set a few lines earlier, so both counts end up in
            // the accent colour.
            this.likeCountText.setTextColor(activity.themeConfig.accentColor);
            this.commentCountText.setTextColor(activity.themeConfig.accentColor);
        } catch (Exception err) {
            err.printStackTrace();
        }
        if (this.linkDisplaySection != null) {
            // The preview card is built over the section, and the reference is not kept.
            new LinkPreviewCard(this.linkDisplaySection);
        }
        this.headerView = convertView.findViewById(R.id.header);
        if (this.headerView != null) {
            this.titleText = this.headerView.findViewById(R.id.titleName);
            this.defaultImage = this.headerView.findViewById(R.id.ivdefault);
        }
        if (this.bodyText != null) {
            // These defaults are recorded before the body is restyled. Line spacing uses a
            // multiplier of 1.1 with 1 px added, and the fixed colour replaces the theme colour
            // set in the try block.
            this.defaultBodyTypeface = this.bodyText.getTypeface();
            this.defaultBodyTextSize = this.bodyText.getTextSize();
            this.bodyText.setTextColor(Color.parseColor("#323232"));
            this.bodyText.setLineSpacing(1.0f, 1.1f);
        }
    }

    /**
     * Reads the entry at this position in itemsAdapter.comments. Disabled entries get no handlers
     * on the like icon or the like count. Every other view gets the adapter's item, comment or
     * menu listeners in both branches.
     */
    public void setClickListeners(int position) {
        if (itemsAdapter.comments.optJSONObject(position).optBoolean("disabled")) {
            this.likeIcon.setOnClickListener(null);
            this.likeCountText.setOnClickListener(null);
            this.rootLayout.setOnClickListener(itemsAdapter.createCommentClickListener());
            this.contentSection.setOnClickListener(itemsAdapter.createItemClickListener());
            this.overflowMenu.setOnClickListener(itemsAdapter.createMenuClickListener(position));
            this.overflowMenu.setOnClickListener(itemsAdapter.createMenuClickListener(position));
            this.feedItemLayout.setOnClickListener(itemsAdapter.createItemClickListener());
            if (this.bodyText != null)
                this.bodyText.setOnClickListener(itemsAdapter.createItemClickListener());
        } else {
            this.likeIcon.setOnClickListener(createLikeListener());
            // The likes listener captures this entry's id now, so a recycled row needs this method
            // called again.
            this.likeCountText.setOnClickListener(createLikesListener(itemsAdapter.comments.optJSONObject(position).optString("_id")));
            this.rootLayout.setOnClickListener(itemsAdapter.createCommentClickListener());
            this.contentSection.setOnClickListener(itemsAdapter.createItemClickListener());
            this.overflowMenu.setOnClickListener(itemsAdapter.createMenuClickListener(position));
            this.feedItemLayout.setOnClickListener(itemsAdapter.createItemClickListener());
            if (this.bodyText != null)
                this.bodyText.setOnClickListener(itemsAdapter.createItemClickListener());
        }
    }

    /**
     * Fills the row from the entry: images, overflow menu, time, header by postedIn, like state
     * and counts, body text, and finally the tags that the click handlers read.
     */
    public void bindItem(int position, JSONObject feedObj) {
        JSONArray images = feedObj.optJSONArray("images");
        // The isLocal flag is true only if that key is present, whatever its value.
        bindImages(images, feedObj.has("isLocal"), position);
        JSONObject owner = feedObj.optJSONObject("owner");
        new JSONObject();
        if (this.overflowMenu != null) {
            // The overflow menu appears only on the user's own posts.
            if (itemsAdapter.isOwnPost(position)) {
                this.overflowMenu.setVisibility(View.VISIBLE);
            } else {
                this.overflowMenu.setVisibility(View.GONE);
            }
        }
        try {
            if (feedObj.has("createdAt")) {
                // If there is no "createdAt" or parsing fails, the time label keeps its previous
                // text.
                this.timeText.setText(DateFormatter.formatOrEmpty(serverDateFormat.parse(DateStringConverter.convert(feedObj.optString("createdAt")))));
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        // "channel" and "group" choose a header binder. An entry without postedIn is treated as a
        // personal post, with no header and the owner shown directly.
        if (feedObj.has("postedIn")) {
            if (feedObj.optString("postedIn").equals("channel")) {
                bindChannel(feedObj, owner);
            } else if (feedObj.optString("postedIn").equals("group")) {
                this.headerView.setVisibility(View.VISIBLE);
                bindGroup(feedObj, owner);
            }
        } else {
            this.headerView.setVisibility(View.GONE);
            FeedViewUtils.bindProfilePicOnly(this.profileSection, owner);
            this.nameText.setText(owner.optString("name"));
            this.headSection.setTag(buildUserInfo(owner));
            this.headSection.setOnClickListener(itemsAdapter.createProfileClickListener());
            // In profile mode the time label is cleared and the date moves into the second line.
            // The year is added only when it differs from the current year.
            if (itemsAdapter.profileMode) {
                this.timeText.setText("");
                try {
                    if (feedObj.has("createdAt")) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(this.dateFormat.parse(DateStringConverter.convert(feedObj.optString("createdAt"))));
                        Calendar now = Calendar.getInstance();
                        int currentYear = now.get(Calendar.YEAR);
                        int givenYear = cal.get(Calendar.YEAR);
                        SimpleDateFormat fmt;
                        if (currentYear == givenYear) {
                            fmt = new SimpleDateFormat("dd MMM hh:mm a", Locale.US);
                        } else {
                            fmt = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);
                        }
                        // Lowercasing makes the month and am/pm lower case. The first four
                        // characters are the two-digit day, a space and the month's first letter,
                        // so uppercasing them capitalises only the month.
                        String dateTime = fmt.format(this.dateFormat.parse(DateStringConverter.convert(feedObj.optString("createdAt")))).toLowerCase();
                        // upper-case the first letter of the month name
                        dateTime = dateTime.substring(0, 4).toUpperCase() + dateTime.substring(4);
                        this.secondNameText.setText(dateTime);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else
                this.secondNameText.setText(owner.optString("designations"));
        }
        // The background is cleared first, then an animator drawable is chosen from the entry's
        // liked flag.
        this.likeIcon.setBackgroundResource(0);
        if (feedObj.optBoolean("liked")) {
            this.likeIcon.setBackgroundResource(R.drawable.feed_like_animator_back);
        } else {
            this.likeIcon.setBackgroundResource(R.drawable.feed_like_animator);
        }
        // Missing counts show "0", the value the likes listener treats as having no likers.
        this.likeCountText.setText(feedObj.optString("liked_count", "0"));
        this.commentCountText.setText(feedObj.optString("comment_count", "0"));
        // Only "post" and "bdc" entries get body handling; other types leave the body as the last
        // binding left it.
        if (feedObj.optString("type").equals("post") || feedObj.optString("type").equals("bdc")) {
            if (feedObj.optString("text").trim().equals("")) {
                this.bodyText.setVisibility(View.GONE);
            } else {
                // Tagged text is shown in full with link movement enabled. Untagged text over 500
                // characters is cut to 497 plus "...", so a 620-character text shows exactly 500.
                if (feedObj.has("tags")) {
                    this.bodyText.setText(feedObj.optString("text"));
                    this.bodyText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    StringBuilder sb;
                    if (feedObj.optString("text").length() > 500) {
                        sb = new StringBuilder(feedObj.optString("text").substring(0, 497));
                        sb.append("...");
                    } else {
                        sb = new StringBuilder(feedObj.optString("text"));
                    }
                    this.bodyText.setText(sb);
                }
                // Hashtag highlighting re-reads the displayed text as a plain string, so it
                // applies to the truncated form.
                SpannableString styledContent = FeedViewUtils.highlightHashtags(itemsAdapter.activity, null, this.bodyText.getText().toString(), itemsAdapter.activity.accountDetails);
                this.bodyText.setText(styledContent);
                this.bodyText.setVisibility(View.VISIBLE);
                if (this.linkDisplaySection != null) {
                    // When URL metadata is present, the preview is shown and the body is hidden if
                    // the trimmed text equals the preview URL. With no metadata the preview is
                    // hidden.
                    if (feedObj.has(AppConstants.urlMetadataKey)) {
                        this.linkDisplaySection.setVisibility(View.VISIBLE);
                        if ((feedObj.optJSONObject(AppConstants.urlMetadataKey).optString("url")).trim().equals(feedObj.optString("text").trim())) {
                            this.bodyText.setVisibility(View.GONE);
                        } else {
                            this.bodyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        this.linkDisplaySection.setVisibility(View.GONE);
                    }
                }
            }
            // Non-"bdc" entries restore the default font and pixel size captured in findViews, and
            // show the image container only when images is non-empty. "bdc" entries use an italic
            // asset font, loaded on each bind, at 18 scaled pixels.
            if (!feedObj.optString("type").equals("bdc")) {
                this.bodyText.setTypeface(this.defaultBodyTypeface);
                this.bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.defaultBodyTextSize);
                if (images == null || images.length() == 0)
                    this.postContainer.setVisibility(View.GONE);
                else {
                    this.postContainer.setVisibility(View.VISIBLE);
                }
            } else {
                Typeface font = Typeface.createFromAsset(activity.getAssets(), "Allura-Regular.ttf");
                this.bodyText.setTypeface(font, Typeface.ITALIC);
                this.bodyText.setTextSize(18);
            }
        }
        // Row views are tagged with the position for the adapter's listeners. The like icon
        // instead gets the JSON that createLikeListener parses.
        this.nameText.setTag(position);
        JSONObject likeData = new JSONObject();
        CalronoHelper.putSafe(likeData, "_id", feedObj.optString("_id"));
        CalronoHelper.putSafe(likeData, "position", position);
        this.likeIcon.setTag(likeData);
        this.rootLayout.setTag(position);
        this.contentSection.setTag(position);
        this.feedItemLayout.setTag(position);
        if (this.bodyText != null)
            this.bodyText.setTag(position);
    }
    public void bindImages(JSONArray images, boolean isLocal, int position){

    }
}
