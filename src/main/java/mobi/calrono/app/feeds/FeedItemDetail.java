/*
 * Shows one feed post in full. It reads the post id and source from the intent, loads the post as
 * LiveData from a local DAO chosen by that source, and rebinds every section of the screen on each
 * emission: header, text, link preview, images, pins, video, documents, counts and action buttons.
 * A null emission means the post is not stored locally, so it is fetched from the server and
 * inserted into the group DAO that the observed query reads from. Video playback goes through the
 * shared VideoPlayerManager singleton, which saves positions on pause, on destroy and before
 * fullscreen. Audio progress is driven by a Handler runnable that reposts itself every 100ms.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobi.calrono.app.LinkPreviewCard;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.player.PlayerCallback;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.feedsV2.TagListAdapter;
import mobi.calrono.app.feedsV2.DocumentViewHolder;
import mobi.calrono.app.feedsV2.models.DocumentModel;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.FeedsUser;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.feedsV2.models.VideoObj;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FullScreenPlayer;
import mobi.calrono.app.newfeeds.VideoDataSource;
import mobi.calrono.app.newfeeds.viewholders.FeedViewHolder;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.DownloadListener;
import mobi.calrono.appsv2.FieldSourceUtils;
import mobi.calrono.appsv2.FieldSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedItemDetail extends FeedBaseActivity implements Animation.AnimationListener, PlayerCallback, FieldSource {
    Animation zoomInAnimation;
    /**
     * Pin ids parsed from the "pins" intent extra, or null when the extra is absent; it selects
     * the DAO in onCreate and backs the FieldSource methods.
     */
    public JSONArray pins;
    /**
     * Starts as an empty placeholder that never emits, and onCreate replaces it with a DAO query
     * before anything observes it.
     */
    LiveData<Feeds> feedLiveData = new MutableLiveData<>();
    TextView commentCountView;
    LinearLayout likeSection, commentSection;
    View shareSection;
    TextView titleView, timeView, nameView, secondNameView;
    View profileSection;
    TagListAdapter pinnedAdapter;
    RecyclerView recycler, tagListView;
    ImageGalleryAdapter imagesAdapter;
    ImageView profilePicView, groupPicView;
    TextView groupNameView;
    LinearLayout headerSection, docSection, videoSection;
    ProgressBar loader;
    /**
     * Parses the created-at string after DateStringConverter has normalised it; the US locale
     * keeps month names and digits stable across device settings.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    View linkDisplaySection;
    LinkPreviewCard linkPreviewHelper;
    private String source;
    View headerView;
    /**
     * Maps each document's filepath to its inflated row, so a later document with the same
     * filepath replaces the earlier entry.
     */
    private HashMap<String, View> fileViews = new HashMap<>();
    MediaPlayer mediaPlayer2;
    private Handler handler = new Handler();
    private HashMap<String, DownloadProgressTask> downloadTasks = new HashMap<>();
    private Runnable progressRunnable2;
    ImageView playIcon;
    LinearLayout playButton;
    SeekBar seekBar;
    TextView durationView;
    ImageView thumbPreview;
    ImageView playVideoButton;
    FrameLayout videoThumbnail;
    SimpleExoPlayer player;
    RelativeLayout fullscreenButton;
    /**
     * Index from the intent, defaulting to 0, passed to the player manager as the current index
     * when video playback starts.
     */
    int position;
    String feedId;

    public FeedItemDetail(){
        new JSONArray();
        // The runnable reposts itself every 100ms whether or not audio is playing, and it only
        // updates the seek bar and time text while mediaPlayer2 exists and is playing.
        progressRunnable2 = new Runnable() {
            @Override
            public void run() {
                if (seekBar != null && mediaPlayer2 != null && mediaPlayer2.isPlaying()) {
                    seekBar.setProgress(mediaPlayer2.getCurrentPosition());
                    durationView.setText(FeedViewUtils.formatDuration(mediaPlayer2.getCurrentPosition()));
                }
                handler.postDelayed(this, 100); // update every 100ms
            }
        };

    }

    /**
     * Used as the toolbar's back action, so the toolbar arrow runs the same release-and-finish
     * step as a plain close.
     */
    private View.OnClickListener createBackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseResources();
                finish();
            }
        };
    }

    /**
     * Must run after bindViews and before the DAO is chosen in onCreate, because that choice
     * depends on the source and pins read here.
     */
    private void readIntentExtras() {
        boolean isProfileSectionEnabled = getIntent().getBooleanExtra("isProfileSectionEnabled", true);

        // For a notification launch, the post id comes from the JSON in "notification_data" rather
        // than "_id", and source is forced to "notification" so onCreate also fetches a fresh copy
        // from the server.
        if (getIntent().getBooleanExtra("notification", false)) {
            JSONObject notification = CalronoHelper.parseJson(getIntent().getStringExtra("notification_data"));
            feedId = notification.optString("_id");
            handleNotification(notification);
            source = "notification";
        } else {
            feedId = getIntent().getStringExtra("_id");
            position = getIntent().getIntExtra("position", 0);

            // Without a "source" extra, source stays null; bindFeed then treats the post like a
            // wall post for the pin list.
            if (getIntent().hasExtra("source")) {
                source = getIntent().getStringExtra("source");
            }
        }

        if (getIntent().hasExtra("pins")) {
            pins = CalronoHelper.parseJsonArray(getIntent().getStringExtra("pins"));
        }
    }

    /**
     * Shows the localised "you" label instead of the name when the owner id matches the signed-in
     * user.
     */
    private String getOwnerDisplayName(FeedsUser owner) {
        return owner.get_id().equals(getUserId())
                ? getResources().getString(R.string.you_feeds)
                : owner.getName();
    }

    /**
     * Rebuilds the document rows from scratch; clearing the container first keeps repeated
     * LiveData emissions from stacking duplicate rows.
     */
    private void showDocuments(Feeds feed) {
        LayoutInflater inflater = LayoutInflater.from(this);
        docSection.removeAllViews();

        for(int i=0; i<feed.getDocs().size(); i++){
            DocumentModel documentModel = feed.getDocs().get(i);
            View row = inflater.inflate(R.layout.document_viewer, null, false);
            TextView nameView = row.findViewById(R.id.fileName);
            TextView percentView = row.findViewById(R.id.downloadPercentage);
            ProgressBar progressBar = row.findViewById(R.id.download_progress_bar);
            String filepath = documentModel.getFilepath();
            String filename = documentModel.getFilename();
            // The file type is the text after the last dot: "report.final.pdf" gives index 13 and
            // type "pdf". A name with no dot gives index 0, so the whole name becomes the type.
            int startIndex = filename.lastIndexOf(".") + 1;
            String type = filename.substring(startIndex);
            nameView.setText(filename);
            TextView fileSizeView = row.findViewById(R.id.fileSize);
            View progressSection = row.findViewById(R.id.progressSection);
            // This local docSection is the row's inner section and shadows the field; the row is
            // added to the field through this.docSection.
            View docSection = row.findViewById(R.id.docSection);
            String fileSize = documentModel.getFilesize();

            // A missing or non-numeric size throws here; the failure is only logged and the row
            // keeps its layout's default size text.
            try {
                fileSizeView.setText(DocumentHelper.formatFileSize(Float.parseFloat(fileSize)));
            }
            catch (Exception e){
                Log.e("FeedItemDetail", Log.getStackTraceString(e));
            }
            ImageView fileTypeImage = row.findViewById(R.id.fileTypeImage);
            int res = DocumentHelper.getFileIconResource(type);
            fileTypeImage.setImageResource(res);

            this.docSection.addView(row);
            fileViews.put(filepath, row);


            ImageView actionButton = row.findViewById(R.id.actionBtn);
            DocumentViewHolder viewHolder = new DocumentViewHolder(progressBar, percentView, actionButton,
                    nameView, fileSizeView, progressSection, docSection);

            FeedViewHolder.bindDocument(this, documentModel, viewHolder, new DownloadListener() {
                @Override
                public void onProgress(int progress) {
                    progressBar.setProgress(progress);
                    percentView.setText(progress + getString(R.string.percent_symbol));
                }

                @Override
                public void onFinished(boolean success) {
                    if (success) {
                        documentModel.setStatus("local");
                        progressSection.setVisibility(View.GONE);
                        CalronoDBTools.getInstance(getApplicationContext()).getEventDao().updateFeed(feed);
                    }
                }
            }, null);
        }
    }

    /**
     * Some views belong to the activity layout and others to the separately inflated header, which
     * bindFeed inserts into ownerSection later. The like count view is stored in emptyStateTitle
     * and the like button in avatarImage.
     */
    private void bindViews(){
        headerView = getLayoutInflater().inflate(R.layout.feed_header, null, false);

        toolbar = findViewById(R.id.tool_bar);
        tagListView = findViewById(R.id.tagList);

        ImageView tagIcon = findViewById(R.id.tagIcon);
        ImageView feedProfilePic = headerView.findViewById(R.id.feed_profile_pic);
        profilePicView = headerView.findViewById(R.id.profilePic);
        LinearLayout headSection = headerView.findViewById(R.id.head_section);
        headerSection = headerView.findViewById(R.id.headerSection);
        groupPicView = headerSection.findViewById(R.id.groupPic);
        groupNameView = headerSection.findViewById(R.id.groupName);
        TextView defText = headerSection.findViewById(R.id.defText);
        titleView = headerView.findViewById(R.id.tvTitle);
        TextView separator = headerView.findViewById(R.id.titleName);
        timeView = headerView.findViewById(R.id.tvTime);
        nameView = headerView.findViewById(R.id.tvName);
        secondNameView = headerView.findViewById(R.id.tvSecondName);
        avatarImage = findViewById(R.id.ivLike);
        LinearLayout commentLayout = findViewById(R.id.commentLayout);
        profileSection = headerView.findViewById(R.id.profileSection);
        linkDisplaySection = headerView.findViewById(R.id.linkDisplySection);
        emptyStateTitle = findViewById(R.id.likeCount);
        commentCountView = findViewById(R.id.commentCount);
        likeSection = findViewById(R.id.likeSection);
        commentSection = findViewById(R.id.commentSection);
        recycler = findViewById(R.id.recycler);
        loader = findViewById(R.id.loader);
        View card = headerView.findViewById(R.id.mediaPlayer);
        shareSection = findViewById(R.id.shareSection);
        playButton = headerView.findViewById(R.id.playButton);
        seekBar = headerView.findViewById(R.id.seekBar);
        ImageView downloadButton = headerView.findViewById(R.id.downloadButton);
        RelativeLayout progressLayout = headerView.findViewById(R.id.progressLayout);
        TextView downloadPercentage = headerView.findViewById(R.id.downloadPercentage);
        ProgressBar progressBar = headerView.findViewById(R.id.circle_progress_bar);
        durationView = headerView.findViewById(R.id.duration);
        playIcon = headerView.findViewById(R.id.ivPlay);

        docSection = findViewById(R.id.docSection);
        videoSection = findViewById(R.id.videoSection);

        // LinkMovementMethod makes the spans added later by Linkify and the hashtag highlighter
        // respond to taps.
        if (titleView != null) {
            titleView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Looks up the button inside videoThumbnail, so it only works once playVideo has added the
     * player view to that frame.
     */
    private void setupFullscreenButton() {
        fullscreenButton = videoThumbnail.findViewById(R.id.exo_fullscreen_button);
        ImageView fullscreenIcon = videoThumbnail.findViewById(R.id.exo_fullscreen_icon);

        fullscreenButton.setOnClickListener(v -> onFullscreenButtonClick(v));
    }

    private void onFullscreenButtonClick(View v) {
        pauseAndOpenFullScreen();
    }

    /**
     * Does nothing until mediaPlayer2 exists. A playing player is paused and gets the play icon.
     * Otherwise playback starts, the seek bar's maximum is set to the duration in milliseconds so
     * progress values map directly to playback positions, and the 100ms updates begin.
     */
    private void togglePlayback(View playButton) {
        if (mediaPlayer2 == null) {
            return;
        }
        if (mediaPlayer2 == null) {
            mediaPlayer2.start();
            seekBar.setMax(mediaPlayer2.getDuration());
            playIcon.setImageResource(R.drawable.icon_pause);
            startProgressUpdates();
        } else if (mediaPlayer2.isPlaying()) {
            mediaPlayer2.pause();
            playIcon.setImageResource(R.drawable.icon_play);
            cancelProgressTimer();
        } else {
            if (!mediaPlayer2.isPlaying()) {
                if (mediaPlayer2 != null) {
                    mediaPlayer2.start();
                    seekBar.setMax(mediaPlayer2.getDuration());
                    playIcon.setImageResource(R.drawable.icon_pause);
                    startProgressUpdates();
                }
            }
        }
        Log.v("feedsapp", getString(R.string.audio_recording_successful));
    }

    /**
     * Always plays the first video of the post; the view argument is not used.
     */
    private void playFeedVideo(Feeds feed, View view) {
        playVideo(feed.getVideos().get(0), position);
    }

    /**
     * Only comment-related actions open the comments screen, at position 0 with a count of 0. The
     * updated count comes back through onActivityResult under COMMENTS_REQUEST_CODE, and any other
     * action is ignored here.
     */
    private void handleNotification(JSONObject notification){
        String action = notification.optString("action");
        switch (action){
            case "commented_in_group":
            case "commented":
            case "commented_in_channel":
            case "mentioned_in_comment":
                Intent intent = new Intent(this, FeedCommentsActivity.class);
                intent.putExtra("position", 0);
                intent.putExtra("accountDetailsDto", accountDetails.toString());
                intent.putExtra("comment_count", 0);
                intent.putExtra("_id", notification.optString("_id"));
                intent.putExtra("disabled", false);
                startActivityForResult(intent, FeedBaseActivity.COMMENTS_REQUEST_CODE);
                break;
        }
    }

    /**
     * Hands the local path, id and current volume of the first video to the fullscreen screen, and
     * saves the playback position first so either screen can resume where the other stopped.
     */
    private void openFullScreenPlayer() {
        Intent intent = new Intent(this, FullScreenPlayer.class);
        intent.putExtra("uri", FeedViewUtils.getLocalVideoPath(this, feedLiveData.getValue().getVideos().get(0).getFilepath()));  // Passing the video URI to fullscreen activity
        intent.putExtra("video_id", feedLiveData.getValue().getVideos().get(0).getId());
        intent.putExtra("volume", player.getVolume());
        VideoPlayerManager.getInstance().savePosition(feedLiveData.getValue().getVideos().get(0).getId());
        startActivityForResult(intent, 104);
    }


    /**
     * Reached from two paths: onCreate for notification launches, and the observer whenever the
     * local query emits null.
     */
    private void fetchNotificationPost() {
        try {
            loader.setVisibility(View.VISIBLE);
            // The request target is built as baseUrl + "feeds/" + accountId + "/" + userId + "/" +
            // feedId + "/get/" and sent inside the JSON body under "url".
            String url = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/" + feedId + "/get/";
            JSONObject jsonObject = new JSONObject();
            CalronoHelper.putSafe(jsonObject, "url", url);
            PostToServerTask postToServerTask = new PostToServerTask(getApplicationContext(), new PostCallback() {
                @Override
                public void onResult(String response, int httpCode) {
                    // Only an HTTP 200 with a body is parsed. The post is tagged with the current
                    // source before insertion, so the group DAO query keyed by that source can
                    // return it.
                    if (httpCode == 200 && response != null) {
                        JsonElement responseJson = new JsonParser().parse(response);
                        if (responseJson.getAsJsonObject().get("success").getAsBoolean()) {
                            OtherPosts newsFeedF = new Gson().fromJson(responseJson.getAsJsonObject().get("result").getAsJsonObject(), OtherPosts.class);
                            newsFeedF.setSourceType(source);
                            CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().insertPost(newsFeedF);

                            if (source != null && source.equals("notification")) {
                                // For notification launches the liked flag (stored as 1 or 0), the
                                // like count and the comment count are synced into both DAOs, so
                                // other lists showing this post match the server.
                                CalronoDBTools.getInstance(getApplicationContext()).getEventDao().updateLikeAndCommentCount(newsFeedF.getId(), newsFeedF.getLiked() ? 1 : 0, newsFeedF.getLiked_count(), newsFeedF.getComment_count());
                                CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().updateLikeAndCommentCount(newsFeedF.getId(), newsFeedF.getLiked() ? 1 : 0, newsFeedF.getLiked_count(), newsFeedF.getComment_count());
                            }
                        } else {
                            // A failure with a reason shows that reason and closes the screen as
                            // cancelled; a failure without a reason leaves the screen open with
                            // the loader hidden.
                            if (responseJson.getAsJsonObject().get("reason") != null) {
                                Toast.makeText(getApplicationContext(), responseJson.getAsJsonObject().get("reason").getAsString(), Toast.LENGTH_LONG).show();
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }

                    }
                    // Runs after every result, including non-200 responses, so the loader never
                    // stays visible once a response arrives.
                    loader.setVisibility(View.GONE);
                }
            }, 1, accountDetails.optString("accountId"));
            postToServerTask.execute(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag defaults to enabled when missing, and this method only ever hides the comment
     * section; it never shows it again.
     */
    private void hideCommentsIfDisabled() {
        try {
            JSONObject metaData = AppDatabase.getInstance(getApplicationContext()).findAppMetaData("feeds", getApplicationContext(), getAccountId());
            if (metaData != null) {
                if (!metaData.optBoolean("is_comment_enabled", true)) {
                    if (commentSection != null) {
                        commentSection.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse failures are swallowed and leave the time view unchanged. Posts from the current year
     * omit the year.
     */
    private void bindCreatedDate(Feeds feeds) {
        if (feeds.getCreatedAt() != null) {
            try {
                Calendar createdAt = Calendar.getInstance();
                createdAt.setTime(dateFormat.parse(DateStringConverter.convert(feeds.getCreatedAt())));
                Calendar today = Calendar.getInstance();
                boolean isCurrentYear = (today.get(Calendar.YEAR) == createdAt.get(Calendar.YEAR));
                SimpleDateFormat targetDateFormat;
                if (isCurrentYear) {
                    targetDateFormat = new SimpleDateFormat("dd MMM hh:mm a", Locale.US);
                } else {
                    targetDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);
                }
                // The formatted text is lowercased and then its first four characters are
                // uppercased. This capitalises only the month's first letter: "05 mar 02:30 pm"
                // becomes "05 Mar 02:30 pm", and the am/pm marker stays lowercase.
                String datePosted = targetDateFormat.format(dateFormat.parse(DateStringConverter.convert(feeds.getCreatedAt()))).toLowerCase();
                datePosted = datePosted.substring(0, 4).toUpperCase() + datePosted.substring(4);
                timeView.setText(datePosted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Designations are shown only for posts outside a channel. Every other case clears the text so
     * a rebind never keeps stale text.
     */
    private void bindDesignations(Feeds feeds) {
        if (feeds.getChannel() == null) {
            if((feeds.getOwner() != null) && (feeds.getOwner().getDesignations() != null) && (!feeds.getOwner().getDesignations().isEmpty())) {
                secondNameView.setText(feeds.getOwner().getDesignations());

            } else {
                secondNameView.setText("");
            }
        } else {
            secondNameView.setText("");
        }
    }

    /**
     * When the trimmed post text is exactly the preview URL, the text is hidden so the link does
     * not appear twice.
     */
    private void bindUrlMetadata(Feeds feeds) {
        if (feeds.getUrl_metadata() != null) {
            linkDisplaySection.setVisibility(View.VISIBLE);
            linkPreviewHelper.bindMeta(feeds.getUrl_metadata());

            if (feeds.getUrl_metadata().getUrl().trim().equals(feeds.getText().trim())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }
        } else {
            linkDisplaySection.setVisibility(View.GONE);
        }
    }

    /**
     * Each emission triggers a full rebind. The audio play listener is attached here, so bindViews
     * must already have run.
     */
    private void observeFeed() {
        feedLiveData.observe(this, new Observer<Feeds>() {
            @Override
            public void onChanged(Feeds feeds) {
                if (feeds != null) {
                    bindFeed(feeds);
                } else {
                    fetchNotificationPost();
                }
            }
        });
        playButton.setOnClickListener(this::togglePlayback);
    }

    /**
     * Channel takes priority over group, and group over event. A personal post shows the owner and
     * links to the profile. A channel post hides the group header and shows the channel. Group and
     * event posts show the owner's name plus a header naming the group or event, with the header
     * opening that group or event and the picture opening the owner's profile.
     */
    private void bindOwner(Feeds feeds) {
        if (feeds.getChannel() == null && feeds.getGroup() == null && feeds.getEvent() == null) {
            nameView.setText(feeds.getOwner() != null ? getOwnerDisplayName(feeds.getOwner()) : "");
            FeedViewUtils.bindProfilePicOnly(profileSection, CalronoHelper.parseJson(new Gson().toJson(feeds.getOwner()).toString()));
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openUserProfile(FeedItemDetail.this, feeds.getOwner().get_id(), accountDetails);
                }
            });

            profileSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openUserProfile(FeedItemDetail.this, feeds.getOwner().get_id(), accountDetails);
                }
            });

        } else {
            // Hidden first, then shown again only in the group and event branches, so channel
            // posts end with no group header.
            headerSection.setVisibility(View.GONE);

            if (feeds.getChannel() != null) {

                nameView.setText(feeds.getChannel().getName());

                if (feeds.getChannel().getProfile_pic_thumbnail() != null) {
                    ImageLoader.loadThumbnail(feeds.getChannel().getProfile_pic_thumbnail(), profilePicView);
                } else {
                    profilePicView.setImageResource(R.drawable.ic_channels_medium);
                }

                profileSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openChannelDetails(FeedItemDetail.this, feeds.getChannel().getId());
                    }
                });

                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openChannelDetails(FeedItemDetail.this, feeds.getChannel().getId());
                    }
                });
            } else if (feeds.getGroup() != null) {
                    nameView.setText(feeds.getOwner() != null ? getOwnerDisplayName(feeds.getOwner()) : "");
                    headerSection.setVisibility(View.VISIBLE);
                    groupNameView.setText(feeds.getGroup().getName());

                    headerSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityLauncher.openGroupDetails(FeedItemDetail.this, feeds.getGroup().getId(),
                                    "group_details", feeds.getGroup().getName());
                        }
                    });

                // An empty thumbnail string is treated like a missing one and falls back to the
                // default group icon.
                if (feeds.getGroup().getProfile_pic_thumbnail() != null && !feeds.getGroup().getProfile_pic_thumbnail().equals("")) {
                    ImageLoader.loadThumbnail(feeds.getGroup().getProfile_pic_thumbnail(), groupPicView);
                } else {
                    groupPicView.setImageResource(R.drawable.ic_group_medium);
                }

                    FeedViewUtils.bindProfilePicOnly(profileSection, CalronoHelper.parseJson(new Gson().toJson(feeds.getOwner()).toString()));
                    profileSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityLauncher.openUserProfile(FeedItemDetail.this, feeds.getOwner().get_id(), accountDetails);
                        }
                    });
                } else if (feeds.getEvent() != null){
                    nameView.setText(feeds.getOwner() != null ? getOwnerDisplayName(feeds.getOwner()) : "");
                    headerSection.setVisibility(View.VISIBLE);
                    groupNameView.setText(feeds.getEvent().getName());

                    // Set the click listener for the header section
                    headerSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityLauncher.openEventDetails(FeedItemDetail.this, feeds.getEvent().getId(), "normal_post");
                        }
                    });

                    // Uses the event's first image as its picture, with the default events icon
                    // when there are none.
                    if (feeds.getEvent().getImages() != null && feeds.getEvent().getImages().size() > 0) {
                        ImageLoader.loadThumbnail(feeds.getEvent().getImages().get(0), groupPicView);
                    } else {
                        groupPicView.setImageResource(R.drawable.ic_events_medium);
                    }

                    FeedViewUtils.bindProfilePicOnly(profileSection, CalronoHelper.parseJson(new Gson().toJson(feeds.getOwner()).toString()));
                    profileSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityLauncher.openUserProfile(FeedItemDetail.this, feeds.getOwner().get_id(), accountDetails);
                        }
                    });
                }
        }
    }

    /**
     * Tagged posts get their spans from buildFeedTextNoLimit; untagged posts get only hashtag
     * highlighting over the raw text. Linkify runs last so it works on the final text.
     */
    private void bindText(Feeds feeds) {
        if (feeds.getTags() != null) {
            SpannableString string = FeedViewUtils.buildFeedTextNoLimit(this, feeds, accountDetails, true);
            titleView.setText(string);
        } else {
            titleView.setText(feeds.getText());
            SpannableString string = FeedViewUtils.highlightHashtags(this, null, titleView.getText().toString(), accountDetails);
            titleView.setText(string);
        }
        Linkify.addLinks(titleView, Linkify.ALL);
    }

    /**
     * Only prepares the inline preview: the shared player is attached with this activity as
     * callback, the first video's thumbnail and play button are shown, and playback waits for a
     * tap. The delete icon from the shared layout is always hidden.
     */
    private void initVideoSection(Feeds feeds) {
        View view = findViewById(R.id.content);
        thumbPreview = findViewById(R.id.thumbPrev);
        playVideoButton = findViewById(R.id.btn_playVideo);
        View deleteVideo = findViewById(R.id.ivDelete);
        videoThumbnail = findViewById(R.id.video_thumbnail);
        deleteVideo.setVisibility(View.GONE);

        player = VideoPlayerManager.getInstance().attachPlayer(this, this);

        Picasso.get().load(feeds.getVideos().get(0).getThumbnail()).into(thumbPreview);
        playVideoButton.setVisibility(View.VISIBLE);
        thumbPreview.setVisibility(View.VISIBLE);
        playVideoButton.setOnClickListener(v2 -> playFeedVideo(feeds, v2));
    }

    /**
     * Cancels the progress timer.
     * <p>
     * This method should be called when the progress update timer needs to be canceled.
     */
    private void cancelProgressTimer() {
        // The null check covers the case where no timer was ever created.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * Linear scan comparing each element's string form with the id; an empty list or a null id
     * gives false.
     */
    public static boolean containsPin(String _id, JSONArray pinsList) {
        for (int i = 0; i < pinsList.length(); i++) {
            if (pinsList.optString(i).equals(_id)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Posts the first tick 100ms later, after which the runnable keeps reposting itself.
     */
    public void startProgressUpdates() {
        handler.postDelayed(progressRunnable2, 100);
    }


    /**
     * Stops inline playback before opening fullscreen so the two players do not play at once.
     */
    public void pauseAndOpenFullScreen() {
        player.setPlayWhenReady(false);
        openFullScreenPlayer();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Tells the user whether the failure coincides with having no network or is a playback
        // error.
        if (NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "Error Playing video...", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Internet not avaliable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Reads the id of the post's first video from the current LiveData value, so a post must
        // already be bound.
        String id = feedLiveData.getValue().getVideos().get(0).getId();
        VideoPlayerManager manager = VideoPlayerManager.getInstance();
        // 4: playback has ended
        if (playbackState == 4) {
            // Clear saved position when playback ends
            manager.clearPosition(id);
            manager.removeFromParent();
        }
    }

    public void releaseResources() {
    }

    /**
     * Any other video that is playing is detached and its position saved first. The player view is
     * then added to the thumbnail frame, the fullscreen button is wired, and a media source is
     * built from the video's local path and prepared. Finally any saved position is restored and
     * playback starts.
     */
    public void playVideo(VideoObj videoObj, final int index) {
        VideoPlayerManager manager = VideoPlayerManager.getInstance();

        if (manager.playing) {
            manager.detachAndSave();
        }

        manager.currentUrl = videoObj.getId();
        thumbPreview.setVisibility(View.GONE);
        playVideoButton.setVisibility(View.GONE);

        VideoPlayerManager.currentIndex = index;
        // The view must be in the frame before setupFullscreenButton, which finds the fullscreen
        // controls inside it.
        videoThumbnail.addView(manager.getOrCreatePlayerView(getApplicationContext()));

        setupFullscreenButton();

        String uri = FeedViewUtils.getLocalVideoPath(this, videoObj.getFilepath());
        Uri parsedUri = Uri.parse(uri);

        MediaSource mediaSource = VideoDataSource.getInstance().createMediaSource(parsedUri, videoObj.getId());

        player.prepare(mediaSource);
        manager.getOrCreatePlayerView(getApplicationContext()).setPlayer(player);
        manager.playing = true;

        // Restore the saved playback position of this video
        if (manager.positions.containsKey(videoObj.getId())) {
            // A saved position equal to the duration means the video ended, so it restarts at 0;
            // any other saved position resumes where it stopped.
            if (player.getDuration() == manager.positions.get(videoObj.getId())) {
                player.seekTo(0);
            } else {
                player.seekTo(manager.positions.get(videoObj.getId()));
            }
        }

        player.setPlayWhenReady(true);
        manager.currentId = videoObj.getId();
    }


    /***************************************************************************
     * Lifecycle
     **************************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FeedBaseActivity.COMMENTS_REQUEST_CODE) {
            // Writes the returned comment count (0 when the extra is missing) into the in-memory
            // post and both DAOs. Changing the value in place does not notify LiveData observers,
            // so the count on screen refreshes only on a new emission.
            if (resultCode != RESULT_CANCELED && feedLiveData.getValue() != null) {
                feedLiveData.getValue().setComment_count(data.getIntExtra("comment_count", 0));
                CalronoDBTools.getInstance(getApplicationContext()).getEventDao().updateFeed(feedLiveData.getValue());
                CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().updateCommentCount(feedLiveData.getValue().getId(), feedLiveData.getValue().getComment_count());
            }
        }
    }

    @Override
    public void onBackPressed() {
        releaseResources();
        // Every pending download task is cancelled, with interruption allowed, before the screen
        // closes.
        for (Map.Entry<String, DownloadProgressTask> entry : downloadTasks.entrySet()) {
            System.out.println(entry.getKey() + " = " + entry.getValue());
            entry.getValue().cancel(true);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exits before inflating anything when feeds are turned off for the account.
        if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())) {
            finish();
            return;
        }

        // finish() does not return, so a recreated activity still runs the rest of setup before it
        // closes.
        if(savedInstanceState != null){
            finish();
        }

        setContentView(R.layout.feed_post_details);

        // bindViews must come first: readIntentExtras and observeFeed use the views, and the
        // LinkPreviewCard below needs linkDisplaySection.
        bindViews();
        readIntentExtras();
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoomInAnimation.setAnimationListener(this);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.device_titlebar));
        }

        setupToolbar(getString(R.string.post), createBackClickListener());

        linkPreviewHelper = new LinkPreviewCard(linkDisplaySection);

        // Wall posts opened without pins come from the event DAO. Every other case queries the
        // group DAO by id, account and source, which is where fetchNotificationPost inserts posts.
        if (source != null && source.equals("wall") && pins == null) {
            feedLiveData = CalronoDBTools.getInstance(getApplicationContext()).getEventDao().getFeedById(feedId);
        } else {
            feedLiveData = CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().getFeedById(feedId, getAccountId(), source);
        }

        observeFeed();
        hideCommentsIfDisabled();

        if (source != null && source.equals("notification")) {
            fetchNotificationPost();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getContentHelper().setStyledTitle(getString(R.string.post));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves and detaches the shared player so the next screen using it can resume the stored
        // position.
        VideoPlayerManager.getInstance().detachAndSave();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved on every pause, including when the fullscreen screen or another
        // app comes to the front.
        VideoPlayerManager.getInstance().detachAndSave();
    }

    @Override
    public boolean isEmptyForm() {
        return pins != null;
    }


    /***************************************************************************
     * Binding
     **************************************************************************/

    public void bindFeed(Feeds feeds) {
        if(feeds!= null) {
            bindCreatedDate(feeds);
            bindDesignations(feeds);
            bindOwner(feeds);
            bindText(feeds);
            bindUrlMetadata(feeds);

            ((LinearLayout)findViewById(R.id.ownerSection)).removeAllViews();
            ((LinearLayout)findViewById(R.id.ownerSection)).addView(headerView);

            recycler.setLayoutManager(new LinearLayoutManager(this));
            if(feeds.getImages() != null){
                imagesAdapter = new ImageGalleryAdapter(this, feeds.getImages());
                recycler.setAdapter(imagesAdapter);

            }else{
                imagesAdapter = new ImageGalleryAdapter(this, feeds.getImages());
                recycler.setAdapter(imagesAdapter);
            }

            tagListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

            // The pin list's scope comes from the source. Null, "myday" and "notification" fall
            // back to "wall" with no parent id. Event, channel and group sources pass their
            // parent's id and name so the tags link back to it.
            if (source == null || source.equals("myday") || source.equals("notification")){
                pinnedAdapter = new TagListAdapter(feeds.getPins(), "wall", false, "");
            }else if(source.equals("wall") || source.equals("user") || source.equals("poll") || source.equals("tags") || source.equals("global_search_post")){
                pinnedAdapter = new TagListAdapter(feeds.getPins(), source, false, "");
            }else if (source.equals("event")){
                pinnedAdapter = new TagListAdapter(feeds.getPins(), source, false, feeds.getEvent().getId());
                pinnedAdapter.setSource(feeds.getEvent().getName());
            } else if (source.equals("channel")){
                pinnedAdapter = new TagListAdapter(feeds.getPins(), source, false, feeds.getChannel().getId());
                pinnedAdapter.setSource(feeds.getChannel().getName());
            } else if (source.equals("group")){
                pinnedAdapter = new TagListAdapter(feeds.getPins(), source, false, feeds.getGroup().getId());
                pinnedAdapter.setSource(feeds.getGroup().getName());
            }

            // The video section is set up only when the post has at least one video.
            if(feeds.getVideos() != null && feeds.getVideos().size()>0){
                videoSection.setVisibility(View.VISIBLE);
                initVideoSection(feeds);
            }

            pinnedAdapter.setHost(this);
            tagListView.setAdapter(pinnedAdapter);


            // The scroll container is revealed only when the document list is present.
            if(feeds.getDocs() != null){
                showDocuments(feeds);
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            }

            updateLikeIcon();

            emptyStateTitle.setText(String.valueOf(feeds.getLiked_count()));
            commentCountView.setText(String.valueOf(feeds.getComment_count()));

            setupActions();
        }
    }

    /**
     * Reads the liked flag from the current LiveData value, so it expects a bound post.
     */
    public void updateLikeIcon(){
        if(feedLiveData != null) {
            if (feedLiveData.getValue().getLiked()) {
                avatarImage.setImageResource(R.drawable.ic_like_fill);
            } else {
                avatarImage.setImageResource(R.drawable.ic_like_icon);
            }
        }
    }

    public void setupActions(){
        // Like requires network. The request sends "unlike" or "like" based on the state before
        // the toggle. For a post that is not disabled, the flag and count then flip locally and
        // are saved to both DAOs: a post not liked with count 7 sends "like" and becomes liked
        // with count 8.
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    FeedViewHolder.sendLikeStatus(getApplicationContext(), getAccountId(), getUserId(), feedLiveData.getValue().getId(), feedLiveData.getValue().getLiked() ? "unlike" : "like");;

                    if (!feedLiveData.getValue().getDisabled()) {
                        if(feedLiveData.getValue().getId() != null) {
                            if (feedLiveData.getValue().getLiked()) {
                                feedLiveData.getValue().setLiked(false);
                                feedLiveData.getValue().setLiked_count(feedLiveData.getValue().getLiked_count() - 1);
                                emptyStateTitle.setText("" + feedLiveData.getValue().getLiked_count());
                                avatarImage.setImageResource(R.drawable.ic_like_icon);
                            } else {
                                feedLiveData.getValue().setLiked(true);
                                feedLiveData.getValue().setLiked_count(feedLiveData.getValue().getLiked_count() + 1);
                                emptyStateTitle.setText("" + feedLiveData.getValue().getLiked_count());
                                avatarImage.setImageResource(R.drawable.ic_like_fill);
                            }
                        }

                        CalronoDBTools.getInstance(getApplicationContext()).getEventDao().updateFeed(feedLiveData.getValue());
                        CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().updateLikes(feedLiveData.getValue().getId(), feedLiveData.getValue().getLiked() ? 1 : 0, feedLiveData.getValue().getLiked_count());
                    }
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }
            }
        });

        // These listeners capture the post value at bind time; setupActions runs on every bind, so
        // they follow the latest emission.
        commentSection.setOnClickListener(FeedViewUtils.createCommentClickListener(this, feedLiveData.getValue()));

        likeSection.setOnClickListener(FeedViewUtils.createLikesClickListener(this, feedLiveData.getValue()));

        shareSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing happens only for a non-empty share link, which is sent as plain text
                // through the system chooser.
                if(feedLiveData.getValue().getShare_link() != null && feedLiveData.getValue().getShare_link().length() != 0) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, feedLiveData.getValue().getShare_link());
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, "Send To"));
                }
            }
        });
    }

    // Anim

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }


    @Override
    public JSONArray getFieldList() {
        // Returns an empty array instead of null when no pins were passed, so callers can always
        // iterate.
        return pins == null ? new JSONArray() : pins;
    }

    @Override
    public boolean containsField(String fieldId) {
        // False whenever no pin list was passed; otherwise it matches by string equality through
        // containsPin.
        return pins != null && containsPin(fieldId, pins);
    }

    @Override
    public boolean hasMoreFields() {
        // Delegates to FieldSourceUtils with this activity as the source.
        return FieldSourceUtils.isDirty(this);
    }

}
