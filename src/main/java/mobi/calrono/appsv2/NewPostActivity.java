/*
 * Runs the screen where a signed-in user writes a feed post: text with mentions, images,
 * documents, one video, a poll, pinned tags and a posting target (wall, channel, group or event).
 * onCreate binds views, reads intent extras and wires listeners, then applyPostSource may start an
 * attachment flow. Each picker or helper screen is opened with a request code and answered in
 * onActivityResult, which fills imagePaths, docJsons, video or pins; sourceLiveData carries the
 * current attachment mode, and its observer shows or hides the toolbar buttons. On Post,
 * submitPost completes the shared postJson, stores a local copy, sends it through PostUploader or
 * UploadManager, and finishes.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.CardHost;
import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.LinkPreviewCard;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.FileDownloadTask;
import mobi.calrono.app.feeds.PostUploader;
import mobi.calrono.app.feeds.tagview.TaggableEditText;
import mobi.calrono.app.feedsV2.CalronoSearchActivity;
import mobi.calrono.app.feedsV2.TagListAdapter;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.feedsV2.models.VideoModel;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FullScreenPlayer;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.DateSelectionCallback;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.DatePickerHelper;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.camera.CameraActivity;
import mobi.calrono.appsv2.theme.CachedTheme;
import mobi.calrono.appsv2.u4.UploadManager;
import mobi.calrono.appsv2.u4.UploadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state lives in fields that many methods share: postJson is the one mutable payload built up
 * during the session, and imagePaths, docJsons and video hold the chosen attachments. The four
 * FieldSource methods at the end return FieldSourceDefaults results computed with this activity.
 */
public class NewPostActivity extends BaseActivity  implements CardHost, FieldSource {

    TaggableEditText postText;
    RelativeLayout textContainer;

    /**
     * Video thumbnails keyed by the video's URI string. VideoLoadTask.doInBackground fills it, and
     * both onPostExecute and submitVideoPost read it with that same string.
     */
    HashMap<String, Bitmap> thumbnailCache = new HashMap<>();

    LinearLayout profileSec;
    /**
     * Pinned tags from the tags picker (request 6). fillPostDefaults copies them into postJson
     * only when non-empty, and handleExit counts them as entered content.
     */
    JSONArray pins;
    PermissionHelper permissionManager;

    JSONObject ownerJson;
    Switch multiSelectSwitch;
    ImageView profilePic, closeButton;
    TextView nameView, designationView;
    /**
     * sourceType starts as the "source" extra but is overwritten with the video URI string when a
     * video is picked (request 7), so later checks against "poll" or "share" then see that URI.
     */
    String sourceType, postedIn, otherPostSource, sourceId, eventPostSource;
    /**
     * Single payload for the whole session: listeners, pickers and fillPostDefaults keep adding
     * keys, and clearPost and clearLocation remove them. Its "type" key equal to "poll" is what
     * marks poll mode for submitPost and handleExit.
     */
    JSONObject postJson = new JSONObject();
    /**
     * URI strings of attached images in display order; the full-screen viewer gets its start
     * position from indexOf on this list.
     */
    List<String> imagePaths = new ArrayList<>();
    /**
     * One JSON object per ready document, with keys filepath, filename, actual_filename, filesize
     * and extension. The same object is the row view's tag, so removal by tag drops exactly that
     * entry.
     */
    List<JSONObject> docJsons = new ArrayList<>();
    /**
     * Starts at 2 until loadAccountSettings replaces it from the account's upload limits on a
     * background thread.
     */
    private int maxFileCount = 2;
    CachedTheme mediaSource;
    /**
     * Filled by loadAccountSettings from the second element of the account limits, or 1 * 1024 *
     * 1024 = 1048576 when none are found.
     */
    float maxImageSize;
    /**
     * Running sum of the byte lengths of local documents; addDocument adds each file's length and
     * both removal paths subtract it again.
     */
    private float totalFileSize = 0;
    /**
     * Drive download tasks started by addDocument. Any of them in RUNNING state hides the media
     * buttons in the mode observer and the poll button in updatePollButtonVisibility.
     */
    private ArrayList<FileDownloadTask> uploadTasks = new ArrayList<>();
    /**
     * Current attachment mode: "all", "images", "docs", "audio", "videos" or "poll". Values are
     * posted, so the observer in setupListeners applies them later on the main thread.
     */
    MutableLiveData<String> sourceLiveData = new MutableLiveData<>();
    Toolbar toolbar;
    View pollButton, videoButton, folderLayout, cameraLayout, voiceRecord, attachFiles, tagButton, linkDisplaySection, profileSection, toolbarDivider;
    View pollSection;
    /**
     * Inflated poll option rows in screen order; the add-option button stops at 10 and
     * collectPollOptions reads them in this order.
     */
    List<View> pollViews = new ArrayList<>();
    LinkPreviewCard linkPreview;
    LinearLayout imageHolder, docsHolder, videoHolder, pollItemHolder;
    View endDateSection;
    TextView endDateView;
    ImageView clearPollButton;
    TextView addPollButton;
    Gson gson = new Gson();

    /**
     * Compared with the extension MimeTypeMap gives for a picked video; a match, or no known
     * extension at all, rejects the pick in onActivityResult.
     */
    ArrayList<String> blockedVideoExtensions = new ArrayList<>(Arrays.asList("flv", "mov", "avi", "wmv", "webm"));


    RecyclerView tagsList;

    /**
     * The single attached video: set by VideoLoadTask on its worker thread and cleared by
     * removeVideo. While non-null, submitPost sends the post through submitVideoPost.
     */
    VideoModel video;


    /**
     * Callback that PostUploader receives from sendPostRequest. Only a 200 status whose body has
     * success true and a non-null result is stored through saveFeedResponse; in every other case
     * nothing more happens, and an exception while storing is printed.
     */
    private void handlePostResponse(String responseText, int statusCode) {
        if (statusCode == 200) {
            JSONObject response = CalronoHelper.parseJson(responseText);
            if (response.optBoolean("success")) {
                try {
                    JSONObject postJson = response.optJSONObject("result");
                    if (postJson != null) {
                        saveFeedResponse(postJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.v("", "");
    }

    /**
     * Wired to the video button. It hides the keyboard first; on API 23 and up a missing storage
     * grant triggers a request with code 188, whose grant opens the video picker in
     * onRequestPermissionsResult, and otherwise the picker opens at once.
     */
    private void onPickFileClick(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        188
                );
            } else {
                openGallery();
            }
        } else {
            openGallery();
        }
    }

    /**
     * The four trigger methods click a toolbar button in code, so the button's own listener, with
     * its permission checks, starts the flow; applyPostSource queues them with post().
     */
    private void triggerCameraClick() {
        cameraLayout.performClick();
    }

    private void triggerFilesClick() {
        attachFiles.performClick();
    }

    private void triggerTagsClick() {
        tagButton.performClick();
    }

    private void triggerGalleryClick() {
        folderLayout.performClick();
    }

    /**
     * Callers add the URI to imagePaths before calling this, and the size checks here plus the
     * viewer's indexOf depend on that order. Both the row and the image carry the URI as tag: the
     * row tag lets removeImage find the path, the image tag gives the viewer's start index.
     */
    private void addImageThumbnail(String fileUri) {
        View view = getLayoutInflater().inflate(R.layout.feed_image_disply, null, false);
        final ImageView imageView = (ImageView) view.findViewById(R.id.picture);
        ImageView deleteButton = (ImageView) view.findViewById(R.id.ivDelete);
        deleteButton.setOnClickListener(deleteImageListener(view));
        view.setTag(fileUri);
        imageView.setTag(fileUri);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openFullScreenImages(NewPostActivity.this, new JSONArray(imagePaths), imagePaths.indexOf(v.getTag()));
            }
        });
        ProgressBar loadProgress = (ProgressBar) view.findViewById(R.id.imageLoaderProgress);
        loadProgress.setVisibility(View.GONE);
        ImageLoader.loadFullWithCallback(fileUri, imageView, null);
        imageHolder.addView(view);
        // validatePoll rejects polls with more than one image, so a second image hides the poll
        // button: with two paths, size 2 > 1.
        if (imagePaths != null && imagePaths.size() > 1) {
            pollButton.setVisibility(View.GONE);
        }
        // In poll mode the camera and gallery buttons disappear once an image exists, which keeps
        // a poll to one picture through these buttons.
        if (sourceType != null && sourceType.equals("poll")) {
            if (imagePaths.size() != 0) {
                cameraLayout.setVisibility(View.GONE);
                folderLayout.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Request code 1; a RESULT_OK result adds data.getData() as an image in onActivityResult.
     */
    private void openCamera() {
        startActivityForResult(new Intent(this, CameraActivity.class), 1);
    }

    /**
     * Request code 5; a result code of 1 with activity "channel" or "group" makes that the posting
     * target in onActivityResult.
     */
    private void openTagSearch() {
        Intent intent = new Intent(this, CalronoSearchActivity.class);
        intent.putExtra("accountDetailsDto", accountDetails.toString());
        intent.putExtra("action", "select");
        startActivityForResult(intent, 5);
    }

    /**
     * Mention suggestions are searched in the account and user context; group and channel posts
     * narrow the search with sourceId, and event posts also pass "event_mention_users". Other
     * sources keep only the base context.
     */
    private void setupTagging() {
        postText.setSearchContext(getAccountId(), getUserId());
        if (otherPostSource != null && (otherPostSource.equals("group") || otherPostSource.equals("channel"))) {
            postText.updateSearchParams(otherPostSource, null, sourceId);
        } else if (otherPostSource != null && otherPostSource.equals("event")) {
            postText.updateSearchParams(otherPostSource, "event_mention_users", sourceId);
        }
        postText.attachSuggestions(null, textContainer);
        postText.setHint(Html.fromHtml(getString(R.string.tagInPostMsg)));
    }

    /**
     * ownerJson is built synchronously because setupProfileHeader and fillPostDefaults read it
     * right after; only the upload limits are fetched on the thread pool. Posting "all" gives the
     * observer its first mode.
     */
    private void loadAccountSettings() {
        ownerJson = FeedViewUtils.buildUserJson(getApplicationContext(), getAccountId());
        permissionManager = new PermissionHelper(this);
        sourceLiveData.postValue("all");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                int[] fileLimit = DocumentHelper.getAccountUploadLimits(getApplicationContext(),
                        accountDetails.optString("accountId"));
                // With no limits returned the account gets one file and a 1048576-byte image size;
                // otherwise the first array element is the file count and the second the image
                // size.
                if (fileLimit == null) {
                    maxFileCount = 1;
                    maxImageSize = 1 * 1024 * 1024;
                } else {
                    maxFileCount = fileLimit[0];
                    maxImageSize = fileLimit[1];
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs from bindViews once postText is found. linkDisplaySection's visibility later decides
     * whether fillPostDefaults attaches the preview's JSON under AppConstants.urlMetadataKey.
     */
    private void setupLinkPreview() {
        linkPreview = new LinkPreviewCard(linkDisplaySection, this);
        linkPreview.watchInput(postText);
        linkPreview.clearClickListener();
        linkPreview.showCloseButton();
    }

    /**
     * Checks three routes in order: a poll (postJson type "poll"), then an attached video, then a
     * plain post. Poll and plain posts go through sendPostRequest; all three end with setResult
     * and finish, but only when validation passes.
     */
    private void submitPost() {
        if (postJson.optString("type").equals("poll")) {
            JSONArray pollOptions = collectPollOptions();
            if (validatePoll(pollOptions)) {
                fillPostDefaults();
                // The post text becomes the poll question; a blank question passes validatePoll
                // only when an image is attached.
                CalronoHelper.putSafe(postJson, "question", postText.getText().toString());
                CalronoHelper.putSafe(postJson, "options", pollOptions);
                CalronoHelper.putSafe(postJson, "can_vote", true);
                CalronoHelper.putSafe(postJson, "voted", false);
                CalronoHelper.putSafe(postJson, "total_votes", 0);
                CalronoHelper.putSafe(postJson, "time_left", "");
                // allow_multiple_options is written only when the switch is on, so single choice
                // shows up as a missing key rather than false.
                if (multiSelectSwitch.isChecked()) {
                    CalronoHelper.putSafe(postJson, "allow_multiple_options", true);
                }
                sendPostRequest(AppConstants.baseUrl + "feeds/poll/");
                setResult(Activity.RESULT_OK);
                finish();
            }
            return;
        }
        if (video != null) {
            submitVideoPost();
            return;
        }
        // hasContent shows the empty-post toast itself, so a failing check simply leaves the
        // screen open.
        if (hasContent()) {
            fillPostDefaults();
            if (docJsons.size() > 0) {
                CalronoHelper.putSafe(postJson, "docs", new JSONArray(docJsons));
            }
            CalronoHelper.putSafe(postJson, "text", postText.getText().toString());
            CalronoHelper.putSafe(postJson, "type", "post");
            // The finishing result carries the full payload as JSON text under "data"; the poll
            // route returns RESULT_OK without data.
            Intent result = new Intent();
            result.putExtra("data", postJson.toString());
            sendPostRequest(AppConstants.baseUrl + "feeds/post/");
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    /**
     * The local copy is stored under temp_id before the request starts. The URL and payload are
     * wrapped as {"url","data"} and handed to PostUploader, which runs on a plain new thread and
     * reports back through handlePostResponse.
     */
    private void sendPostRequest(String targetUrl) {
        saveDraftLocally();
        JSONObject payload = new JSONObject();
        CalronoHelper.putSafe(payload, "url", targetUrl);
        CalronoHelper.putSafe(payload, "data", postJson);
        PostUploader uploader = new PostUploader(this, (body, status) ->
                handlePostResponse(body, status), 2, accountDetails.optString("accountId"), payload, "newPost");
        new Thread(uploader).start();
    }

    /**
     * No direct request here: the payload plus video metadata goes into an UploadTask registered
     * under the video's file UUID, and UploadManager.begin starts the upload from the file path.
     * temp_id is regenerated after fillPostDefaults, so the local copy and the upload data share
     * the later value.
     */
    private void submitVideoPost() {
        if (video != null) {
            fillPostDefaults();
            Intent result = new Intent();
            CalronoHelper.putSafe(postJson, "text", postText.getText().toString());
            CalronoHelper.putSafe(postJson, "type", "post");
            CalronoHelper.putSafe(postJson, "account_id", getAccountId());
            ArrayList<VideoModel> videos = new ArrayList<>();
            videos.add(video);
            // The video list goes through Gson to JSON text and is parsed back into an org.json
            // array, so postJson holds plain JSON rather than model objects.
            CalronoHelper.putSafe(postJson, "videos", CalronoHelper.parseJsonArray(gson.toJson(videos)));
            CalronoHelper.putSafe(postJson, "temp_id", UUID.randomUUID().toString());
            saveDraftLocally();
            result.putExtra("feed", postJson.toString());
            UploadTask uploadTask = new UploadTask("feeds");
            uploadTask.setUploadData(postJson);
            uploadTask.setResponse(CalronoHelper.parseJson(gson.toJson(video)));
            // The cache key is the same URI string VideoLoadTask used, so a video without an
            // extracted frame gives a null thumbnail.
            if (thumbnailCache != null) {
                uploadTask.setThumbnail(thumbnailCache.get(video.getFilepath()));
            }
            // buildPostedInTarget returns null for wall posts, so only channel, group and event
            // uploads carry target info.
            uploadTask.setInfo(buildPostedInTarget());
            UploadManager.register(video.getFileUuid(), uploadTask);
            System.out.println("addThumbnailObserver NewPostActivity -- videos.FileUUID  : " + video.getFileUuid());
            UploadManager.begin(getApplicationContext(), video.getFilepath(), video.getFileUuid());
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    /**
     * The channel id and its JSON come from the search result extras; the header is then refreshed
     * from a synchronous DAO lookup, and when that finds nothing postJson is still updated but the
     * header keeps its old content.
     */
    private void handleChannelResult(Intent data) {
        CalronoHelper.putSafe(postJson, "postedIn", "channel");
        CalronoHelper.putSafe(postJson, "channelId", data.getStringExtra("_id"));
        CalronoHelper.putSafe(postJson, "channel", CalronoHelper.parseJson(data.getStringExtra("data")));
        ChannelModel channel = CalronoDBTools.getInstance(getApplicationContext()).getEventDao().getChannelNow(data.getStringExtra("_id"));
        if (channel != null) {
            nameView.setText(channel.getName());
            designationView.setText(channel.getHashtag() == null ? "" : channel.getHashtag());
            FeedViewUtils.bindPicByType(1, profileSec, CalronoHelper.parseJson(new Gson().toJson(channel).toString()));
        }
    }

    /**
     * Keeps two option rows undeletable: at two rows both delete buttons are invisible, and from
     * three rows on the first two are shown too. Rows after the second keep the visibility their
     * layout gives them.
     */
    private void updatePollDeleteButtons() {
        if (pollViews.size() > 2) {
            pollViews.get(0).findViewById(R.id.delButton).setVisibility(View.VISIBLE);
            pollViews.get(1).findViewById(R.id.delButton).setVisibility(View.VISIBLE);
        } else if (pollViews.size() == 1) {
            pollViews.get(0).findViewById(R.id.delButton).setVisibility(View.INVISIBLE);
        } else {
            pollViews.get(0).findViewById(R.id.delButton).setVisibility(View.INVISIBLE);
            pollViews.get(1).findViewById(R.id.delButton).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Common fields every submitted post carries; each submit route calls it once before writing
     * its type-specific keys. Every call creates a new temp_id and seq_id.
     */
    private void fillPostDefaults() {
        CalronoHelper.putSafe(postJson, "timezone", FeedViewUtils.getTimeZoneId());
        CalronoHelper.putSafe(postJson, "device", "android");
        CalronoHelper.putSafe(postJson, "createdAt", DateStringConverter.formatDate(Calendar.getInstance().getTime()));
        JSONArray tagged = FeedViewUtils.getTaggedUsersJson(postText);
        if (tagged != null && tagged.length() != 0) {
            CalronoHelper.putSafe(postJson, "tags", tagged);
        }
        if (imagePaths.size() > 0) {
            CalronoHelper.putSafe(postJson, "images", new JSONArray(imagePaths));
        }
        CalronoHelper.putSafe(postJson, "temp_id", UUID.randomUUID().toString());
        // Link metadata is attached only while the preview card is visible, so a closed preview
        // sends none even when the text still has a link.
        if (linkDisplaySection.getVisibility() == View.VISIBLE) {
            CalronoHelper.putSafe(postJson, AppConstants.urlMetadataKey, linkPreview.toJson());
        }
        if (pins != null && pins.length() > 0) {
            CalronoHelper.putSafe(postJson, "pins", pins);
        }
        CalronoHelper.putSafe(postJson, "liked_count", 0);
        CalronoHelper.putSafe(postJson, "comment_count", 0);
        CalronoHelper.putSafe(postJson, "liked", false);
        CalronoHelper.putSafe(postJson, "owner", ownerJson);
        // seq_id is a fixed literal prefix followed by a random UUID.
        CalronoHelper.putSafe(postJson, "seq_id", "yyyyy" + UUID.randomUUID().toString());
        CalronoHelper.putSafe(postJson, "account_id", getAccountId());
    }

    /**
     * The profile picture is cleared first so a stale image does not stay if the group is not in
     * the local database. Unlike the channel path, only postedIn and groupId are stored, with no
     * group object.
     */
    private void handleGroupResult(Intent data) {
        CalronoHelper.putSafe(postJson, "postedIn", "group");
        CalronoHelper.putSafe(postJson, "groupId", data.getStringExtra("_id"));
        GroupModel group = CalronoDBTools.getInstance(getApplicationContext()).getEventDao().getGroupNow(data.getStringExtra("_id"));
        profilePic.setImageBitmap(null);
        if (group != null) {
            nameView.setText(group.getName());
            designationView.setText("");
            FeedViewUtils.bindPicByType(3, profileSec, CalronoHelper.parseJson(new Gson().toJson(group).toString()));
        }
    }

    /**
     * The delete button's tag is its own row, so one shared listener shape removes the right row
     * from both pollViews and pollItemHolder. Buttons are refreshed before the new row is added,
     * once pollViews already counts it.
     */
    private void addPollOption() {
        View pollItem = getLayoutInflater().inflate(R.layout.feed_new_poll_item, null, false);
        ImageView deleteButton = (ImageView) pollItem.findViewById(R.id.delButton);
        deleteButton.setTag(pollItem);
        EditText pollInput = (EditText) pollItem.findViewById(R.id.newPollText);
        pollInput.requestFocus();
        pollViews.add(pollItem);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View pollItem = (View) v.getTag();
                pollViews.remove(pollItem);
                pollItemHolder.removeView(pollItem);
                updatePollDeleteButtons();
            }
        });
        updatePollDeleteButtons();
        pollItemHolder.addView(pollItem);
    }

    /**
     * Reads a shared stream and text from the launching intent. Logged-out users get a message and
     * the screen closes before anything is filled. Text is prefilled before files; without the
     * storage grant the request uses code 4097, whose result re-reads EXTRA_STREAM and calls
     * handleSharedFiles.
     */
    private void handleShareIntent() {
        Bundle bundle = getIntent().getExtras();
        Object shared = null;
        String initialText = null;
        if (bundle != null) {
            shared = bundle.get(Intent.EXTRA_STREAM);
            initialText = bundle.getString(Intent.EXTRA_TEXT);
        }
        if (!CalronoHelper.isLoggedIn(this)) {
            Toast.makeText(getApplicationContext(), getString(R.string.logged_out_while_share_msg), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setPrefilledText(initialText);
        if (shared != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    handleSharedFiles(shared);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4097);
                }
            } else {
                handleSharedFiles(shared);
            }
        }
    }

    /**
     * Asks only for the missing permissions under code 121 and returns true only when both
     * write-storage and camera are already granted; after a request, onRequestPermissionsResult
     * opens the camera only if every result is granted.
     */
    private boolean checkCameraPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> needed = new ArrayList<>();

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.CAMERA);
        }
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[needed.size()]), 121);
            return false;
        }
        return true;
    }

    /**
     * The mode observer works in three stages: the switch sets a base button set for the mode,
     * existing content then hides more, and finally any running Drive download hides the media
     * buttons. For example, "docs" with one document leaves only attach visible, because video is
     * hidden and attach survives while docs exist.
     */
    private void setupListeners() {
        sourceLiveData.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String val) {
                int i = 0;
                switch (val) {
                    case "images":
                        cameraLayout.setVisibility(View.VISIBLE);
                        folderLayout.setVisibility(View.VISIBLE);
                        attachFiles.setVisibility(View.GONE);
                        voiceRecord.setVisibility(View.GONE);
                        videoButton.setVisibility(View.GONE);
                        break;
                    case "docs":
                        cameraLayout.setVisibility(View.GONE);
                        folderLayout.setVisibility(View.GONE);
                        attachFiles.setVisibility(View.VISIBLE);
                        voiceRecord.setVisibility(View.GONE);
                        videoButton.setVisibility(View.GONE);
                        pollButton.setVisibility(View.GONE);
                        break;
                    case "all":
                        cameraLayout.setVisibility(View.VISIBLE);
                        folderLayout.setVisibility(View.VISIBLE);
                        attachFiles.setVisibility(View.VISIBLE);
                        pollButton.setVisibility(View.VISIBLE);
                        videoButton.setVisibility(View.VISIBLE);

                        break;
                    case "audio":
                        cameraLayout.setVisibility(View.GONE);
                        videoButton.setVisibility(View.GONE);
                        folderLayout.setVisibility(View.GONE);
                        attachFiles.setVisibility(View.GONE);
                        pollButton.setVisibility(View.GONE);
                        break;
                    case "videos":
                        videoButton.setVisibility(View.VISIBLE);
                        cameraLayout.setVisibility(View.GONE);
                        folderLayout.setVisibility(View.GONE);
                        attachFiles.setVisibility(View.GONE);
                        pollButton.setVisibility(View.GONE);
                        break;
                    case "poll":
                        if (imagePaths != null && imagePaths.size() != 0) {
                            cameraLayout.setVisibility(View.VISIBLE);
                            folderLayout.setVisibility(View.VISIBLE);
                        } else {
                            cameraLayout.setVisibility(View.VISIBLE);
                            folderLayout.setVisibility(View.VISIBLE);
                        }
                        attachFiles.setVisibility(View.GONE);
                        voiceRecord.setVisibility(View.GONE);
                        videoButton.setVisibility(View.GONE);
                        pollButton.setVisibility(View.GONE);
                        break;
                }
                // Any image, document or poll row hides the video button. The attach button is
                // hidden unless documents already exist, which keeps images and documents from
                // mixing in one post.
                if ((imagePaths != null && imagePaths.size() > 0) || (docJsons != null && docJsons.size() > 0) || (pollViews != null && pollViews.size() > 0)) {
                    videoButton.setVisibility(View.GONE);

                    if(docJsons != null && docJsons.size()==0){
                        attachFiles.setVisibility(View.GONE);
                    }

                }
                // Outside "all", one running download is enough to hide video, camera and gallery;
                // the loop stops at the first one found.
                if (!val.equals("all")) {
                    if (uploadTasks.size() > 0) {
                        for (; i < uploadTasks.size(); i++) {
                            if (uploadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                                videoButton.setVisibility(View.GONE);
                                cameraLayout.setVisibility(View.GONE);
                                folderLayout.setVisibility(View.GONE);
                                break;
                            }
                        }
                    }
                }
            }
        });

        // On API 23 and up the camera opens here only when both permissions are already held;
        // otherwise it opens later from the 121 permission result.
        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkCameraPermissions()) {
                        openCamera();
                    }
                } else {
                    openCamera();
                }
            }
        });

        // The image picker (request 2) opens at once only when permissionManager.requestPermission
        // returns true; otherwise the 4096 branch of onRequestPermissionsResult opens it after a
        // grant. The flag passed is false only in poll mode.
        folderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean timePermitted;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (permissionManager.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 4096)) {
                        String str = sourceType;
                        timePermitted = false;
                        if (str == null || !str.equals("poll")) {
                            timePermitted = true;
                        }
                        FeedViewUtils.openImagePicker(NewPostActivity.this, 2, timePermitted);
                    }
                } else {
                    String str = sourceType;
                    timePermitted = false;
                    if (str == null || !str.equals("poll")) {
                        timePermitted = true;
                    }
                    FeedViewUtils.openImagePicker(NewPostActivity.this, 2, timePermitted);
                }
            }
        });

        // Storage permission uses code 180, whose grant opens the document picker; the picker
        // itself answers to request 3.
        attachFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(NewPostActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                180
                        );
                    } else {
                        DocumentHelper.openDocumentPicker(NewPostActivity.this, 3);
                    }
                } else {
                    DocumentHelper.openDocumentPicker(NewPostActivity.this, 3);
                }
            }
        });

        // The target can be chosen only when no postedIn extra fixed it at launch.
        profileSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postedIn == null) {
                    NewPostActivity.this.openTagSearch();
                }
            }
        });

        // With no target in postJson the button opens the target search; otherwise it clears the
        // chosen channel or group and redraws the owner's header.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postJson.optString("postedIn").equals("")) {
                    NewPostActivity.this.openTagSearch();
                    return;
                }
                clearLocation();
                setupProfileHeader();
            }
        });

        // Entering poll mode happens only once; the "type" key it sets is what submitPost and
        // handleExit check.
        pollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!postJson.optString("type").equals("poll")) {
                    CalronoHelper.putSafe(postJson, "type", "poll");
                    showPollMode();
                    attachFiles.setVisibility(View.GONE);
                    pollButton.setVisibility(View.GONE);
                    videoButton.setVisibility(View.GONE);
                }
            }
        });
        clearPollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPost();
            }
        });
        // Caps the poll at 10 option rows.
        addPollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pollViews.size() < 10) {
                    addPollOption();
                } else {
                    Toast.makeText(getApplicationContext(), NewPostActivity.this.getString(R.string.max_10_options), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Request code 6, passing the current pins so the picker can show them.
        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                ActivityLauncher.openTagsPicker(NewPostActivity.this, "post", pins, 6);
            }
        });
        // Dates before now cannot be picked. validatePoll parses end_date with "dd-MM-yyyy
        // HH:mm:ss"; a value it cannot parse only prints the exception there and skips the
        // 10-minute check.
        endDateSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerHelper abc = new DatePickerHelper();
                abc.setMinDateMillis(Calendar.getInstance().getTimeInMillis());

                abc.showDateTimePicker(NewPostActivity.this, Calendar.getInstance(), new DateSelectionCallback() {
                    @Override
                    public void onDateSelected(Date date) {
                        SimpleDateFormat internalFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                        SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);

                        endDateView.setText(displayFormat.format(date));
                        CalronoHelper.putSafe(postJson, "end_date", DateUtils2.formatDefault(date));
                    }
                });
            }
        });

        videoButton.setOnClickListener(v -> onPickFileClick(v));


    }


    /**
     * Leaves poll mode by dropping the type and end date and every option row. Video and file
     * buttons come back only when no images or documents are attached.
     */
    private void clearPost() {
        postJson.remove("type");
        postJson.remove("end_date");
        endDateView.setText("");
        pollButton.setVisibility(View.VISIBLE);
        pollItemHolder.removeAllViews();
        pollViews.clear();
        pollSection.setVisibility(View.GONE);
        if (imagePaths != null && imagePaths.size() == 0 && docJsons != null && docJsons.size() == 0) {
            videoButton.setVisibility(View.VISIBLE);
            attachFiles.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the first action from the launch extras, checked in order: video picker, camera,
     * files, tags, gallery, poll, else a plain or shared post. The clicks are queued with post()
     * so they run after onCreate returns, when the listeners from setupListeners are in place.
     */
    private void applyPostSource() {

        // The video route asks for storage under code 188 and otherwise opens the video picker
        // right away.
        if (sourceType != null && sourceType.equals("videos")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            188
                    );
                } else {
                    openGallery();
                }
            } else {
                openGallery();
            }
        } else if (sourceType != null && sourceType.equals("images")) {
            cameraLayout.post(() -> triggerCameraClick());
        } else if (sourceType != null && sourceType.equals("files")) {
            attachFiles.post(() -> triggerFilesClick());
        } else if (sourceType != null && sourceType.equals("tags")) {
            tagButton.post(() -> triggerTagsClick());
        } else if (sourceType != null && sourceType.equals("gallery")) {
            folderLayout.post(() -> triggerGalleryClick());
        } else if ((otherPostSource != null && otherPostSource.equals("poll") && (sourceType == null || !sourceType.equals("share")))
                || (sourceType != null && sourceType.equals("poll"))) {
            CalronoHelper.putSafe(postJson, "type", "poll");
            showPollMode();
            // The clear-poll button is offered only for wall posts; elsewhere it stays invisible
            // but keeps its space.
            if (otherPostSource != null && otherPostSource.equals("wall")) {
                clearPollButton.setVisibility(View.VISIBLE);
            } else {
                clearPollButton.setVisibility(View.INVISIBLE);
            }
            attachFiles.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
            sourceLiveData.postValue("poll");
            pollButton.setVisibility(View.GONE);
        } else {
            // A missing other_post_source becomes "wall", which sends the local copy and the
            // server result to the feed table in saveDraftLocally and saveFeedResponse.
            if (otherPostSource == null) {
                otherPostSource = "wall";
            }
            handleShareIntent();
            postText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(postText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Removes only channel and group target keys. eventId and event stay, but an event target
     * comes only from the postedIn extra, which also makes the close button invisible.
     */
    private void clearLocation() {
        postJson.remove("postedIn");
        postJson.remove("channelId");
        postJson.remove("channel");

        postJson.remove("groupId");
        postJson.remove("group");
    }


    /**
     * Runs after an image is removed. Two or more images, any document or a video row hide the
     * poll button, and so does poll mode. When tasks exist but none is running nothing changes;
     * only with no tasks at all does the button show.
     */
    private void updatePollButtonVisibility() {
        if ((imagePaths != null && imagePaths.size() > 1) || (docJsons != null && docJsons.size() > 0) || videoHolder.getChildCount() > 0) {
            pollButton.setVisibility(View.GONE);
        } else if (sourceType != null && sourceType.equals("poll")) {
            pollButton.setVisibility(View.GONE);
        } else if (uploadTasks.size() > 0) {
            for (int i = 0; i < uploadTasks.size(); i++) {
                if (uploadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                    pollButton.setVisibility(View.GONE);
                    break;
                }
            }
        } else {
            pollButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Needs postedIn to be non-null, which its one caller ensures. The LiveData observers are tied
     * to this activity's lifecycle and refresh both the header and the embedded channel, group or
     * event object whenever the stored row changes.
     */
    private void loadPostedIn() {
        if (postedIn.equals("channel")) {
            CalronoHelper.putSafe(postJson, "postedIn", "channel");
            CalronoHelper.putSafe(postJson, "channelId", sourceId);
            CalronoDBTools.getInstance(getApplicationContext()).getEventDao().observeChannel(sourceId).observe(this, new Observer<ChannelModel>() {
                @Override
                public void onChanged(ChannelModel channel) {
                    if (channel != null) {
                        nameView.setText(channel.getName());
                        FeedViewUtils.bindPicByType(1, profileSec, CalronoHelper.parseJson(new Gson().toJson(channel).toString()));
                        CalronoHelper.putSafe(postJson, "channel", CalronoHelper.parseJson(new Gson().toJson(channel).toString()));
                    }
                }
            });
        } else if (postedIn.equals("group")) {
            CalronoHelper.putSafe(postJson, "postedIn", "group");
            CalronoHelper.putSafe(postJson, "groupId", sourceId);
            CalronoDBTools.getInstance(getApplicationContext()).getEventDao().observeGroup(sourceId).observe(this, new Observer<GroupModel>() {
                @Override
                public void onChanged(GroupModel group) {
                    if (group != null) {
                        nameView.setText(group.getName());
                        FeedViewUtils.bindPicByType(3, profileSec, CalronoHelper.parseJson(new Gson().toJson(group).toString()));
                        CalronoHelper.putSafe(postJson, "group", CalronoHelper.parseJson(new Gson().toJson(group).toString()));
                    }
                }
            });
        } else if (postedIn.equals("event")) {
            CalronoHelper.putSafe(postJson, "postedIn", "event");
            CalronoHelper.putSafe(postJson, "eventId", sourceId);
            // Event posts read from the event DAO when event_post_source is "event" and from the
            // feed table otherwise; without that extra only postedIn and eventId are set.
            if (eventPostSource != null) {
                if (eventPostSource.equals("event")) {
                    CalronoDBTools.getInstance(getApplicationContext()).getChannelDao().observeEvent(sourceId, eventPostSource).observe(this, new Observer<Events>() {
                        @Override
                        public void onChanged(Events event) {
                            if (event != null) {
                                showEventInfo(event);
                            }
                        }
                    });
                } else {
                    CalronoDBTools.getInstance(getApplicationContext()).getEventDao().observeFeed(sourceId).observe(this, new Observer<Feeds>() {
                        @Override
                        public void onChanged(Feeds feed) {
                            if (feed != null) {
                                showEventInfo(feed);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the event's first image, or a default event icon when it has none, and embeds the
     * event in postJson through a Gson round trip.
     */
    private void showEventInfo(BaseFeeds event) {
        nameView.setText(event.getName());
        List<String> eventImages = event.getImages();
        if (eventImages != null && eventImages.size() > 0) {
            ImageLoader.loadThumbnail(eventImages.get(0), profilePic);
        } else {
            profilePic.setImageResource(R.drawable.ic_events_medium);
        }
        JSONObject json = CalronoHelper.parseJson(new Gson().toJson(event));
        CalronoHelper.putSafe(postJson, "event", json);
    }

    /**
     * Always starts with exactly two empty options. defaultEndDate also writes end_date into
     * postJson, so a fresh poll passes the blank-duration check.
     */
    private void showPollMode() {
        pollItemHolder.removeAllViews();
        pollSection.setVisibility(View.VISIBLE);
        endDateView.setText(defaultEndDate());
        addPollOption();
        addPollOption();
        postText.requestFocus();
    }

    /**
     * Without a fixed target the owner's picture, name and designations are shown and the close
     * button becomes a next arrow that opens target search; with one, the target is loaded and the
     * button is hidden.
     */
    private void setupProfileHeader() {
        if (postedIn == null) {
            closeButton.setImageResource(R.drawable.next_btn_vector);
            FeedViewUtils.bindProfilePic(findViewById(R.id.profileSec), ownerJson, CalronoHelper.dpToPx(35, getApplicationContext()));
            nameView.setText(ownerJson.optString("name"));
            designationView.setText(ownerJson.optString("designations"));
        } else {
            loadPostedIn();
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The default end is exactly one day ahead; opened at 10:00, the poll ends at 10:00 the next
     * day. The stored value uses DateUtils2's format, while the returned display text uses the
     * device's default locale.
     */
    private String defaultEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        new Date();
        CalronoHelper.putSafe(postJson, "end_date", DateUtils2.formatDefault(calendar.getTime()));
        return new SimpleDateFormat("dd MMM yyyy hh:mm a").format(calendar.getTime());
    }

    /**
     * Text that is only whitespace is ignored, so the field keeps its hint.
     */
    private void setPrefilledText(String text) {
        if (text != null && !text.trim().equals("")) {
            postText.setText(text);
        }
    }



    /**
     * MimeTypeMap gives the extension without a dot, for example "pdf" for "application/pdf", and
     * null for a type it does not know.
     */
    private String getExtensionFromMime(String mimeType) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /**
     * Adds one document row. Drive URIs are staged through a FileDownloadTask; other URIs are read
     * in place and get their docJsons entry at once. The mode is posted as "docs" before any check
     * runs.
     */
    private void addDocument(Uri docUri) {
        try {
            setSourceType("docs");
            // With maxFileCount 2 and two documents present, 2 + 1 > 2 rejects the third. Drive
            // files still downloading have no docJsons entry, so they do not count here.
            if (docJsons.size() + 1 > maxFileCount) {
                Toast.makeText(getApplicationContext(), getString(R.string.max_upload_file_limit) + maxFileCount + getString(R.string.files), Toast.LENGTH_SHORT).show();
                return;
            }
            // Duplicates are found by comparing the URI string with each entry's filepath.
            boolean alreadyAdded = false;
            for (JSONObject doc : docJsons) {
                if (docUri.toString().equals(doc.optString("filepath"))) {
                    alreadyAdded = true;
                    break;
                }
            }
            if (alreadyAdded) {
                Toast.makeText(getApplicationContext(), getString(R.string.file_alread_added), Toast.LENGTH_SHORT).show();
                return;
            }
            View docView = LayoutInflater.from(this).inflate(R.layout.document_viewer, null, false);
            ((RelativeLayout) docView.findViewById(R.id.progressLayout)).setVisibility(View.GONE);

            ImageView iconView = (ImageView) docView.findViewById(R.id.actionBtn);
            iconView.setImageResource(R.drawable.close_gray_vector);
            iconView.setVisibility(View.VISIBLE);

            ImageView fileIcon = (ImageView) docView.findViewById(R.id.fileTypeImage);
            TextView fileName = (TextView) docView.findViewById(R.id.fileName);
            TextView fileSize = (TextView) docView.findViewById(R.id.fileSize);

            ProgressBar downloadBar = (ProgressBar) docView.findViewById(R.id.download_progress_bar);

            if (DocumentHelper.isGoogleDriveUri(docUri) || DocumentHelper.isGoogleDriveLegacyUri(docUri)) {
                DocumentFile driveFile = DocumentFile.fromSingleUri(this, docUri);

                String driveName = driveFile.getName();
                String driveType = getExtensionFromMime(driveFile.getType());
                // Nine extensions are accepted: pdf, doc, docx, xls, xlsx, txt, csv, ppt and pptx;
                // anything else stops with a toast before the row is added.
                if (!driveType.equals("pdf") && !driveType.equals("doc") && !driveType.equals("docx")
                        && !driveType.equals("xls") && !driveType.equals("xlsx") && !driveType.equals("txt")
                        && !driveType.equals("csv") && !driveType.equals("ppt") && !driveType.equals("pptx")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                    return;
                }
                // Staged name is "DOC-", the current milliseconds, then the extension, which keeps
                // names apart for files added in different milliseconds.
                String stagedFileName = "DOC-" + System.currentTimeMillis() + "." + driveType;

                fileIcon.setImageResource(DocumentHelper.getFileIconResource("drive"));
                fileName.setText(driveName);
                fileSize.setText(R.string.calculating);
                // The task gets the staged name, display name and URI as its three arguments.
                // Unlike the local branch, docJsons gets no entry here.
                FileDownloadTask downloadTask = new FileDownloadTask(this, fileIcon, downloadBar, docView);
                downloadTask.execute(stagedFileName, driveName, docUri.toString());
                uploadTasks.add(downloadTask);
                downloadBar.setVisibility(View.VISIBLE);
                // Removal goes through removeDocumentTask with the download task, so cancelling
                // also stops the task and drops it from uploadTasks.
                iconView.setOnClickListener(cancelDocumentListener(docView, stagedFileName, docJsons.size(), docUri, downloadTask));
                docsHolder.addView(docView);
            } else {
                downloadBar.setVisibility(View.GONE);
                DocumentFile docFile = DocumentFile.fromSingleUri(this, docUri);
                String displaySize = DocumentHelper.formatFileSize(docFile.length());
                // formatFileSize's "0 bytes" text marks a zero-length result. The message shown
                // depends on docFile.exists(). Either way the file is not added.
                if (displaySize.equals("0 bytes") && docFile.exists()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.fileEmptyToast), Toast.LENGTH_LONG).show();
                    return;
                }
                if (displaySize.equals("0 bytes")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.fileAbsentToast), Toast.LENGTH_LONG).show();
                    return;
                }

                totalFileSize = totalFileSize + (float) docFile.length();

                String fileNameForServer = docFile.getName();
                String fileType = getExtensionFromMime(docFile.getType());
                // The same nine-extension list as the Drive branch.
                if (!fileType.equals("pdf") && !fileType.equals("doc") && !fileType.equals("docx")
                        && !fileType.equals("xls") && !fileType.equals("xlsx") && !fileType.equals("txt")
                        && !fileType.equals("csv") && !fileType.equals("ppt") && !fileType.equals("pptx")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                    return;
                }

                fileIcon.setImageResource(DocumentHelper.getFileIconResource(fileType));
                fileName.setText(fileNameForServer);
                fileSize.setText(displaySize);

                String stagedFileName = "DOC-" + System.currentTimeMillis() + "." + fileType;
                JSONObject docJson = new JSONObject();
                CalronoHelper.putSafe(docJson, "filepath", docUri.toString());
                CalronoHelper.putSafe(docJson, "filename", fileNameForServer);
                CalronoHelper.putSafe(docJson, "actual_filename", stagedFileName);
                CalronoHelper.putSafe(docJson, "filesize", displaySize);
                CalronoHelper.putSafe(docJson, "extension", fileType);

                // The tag is the docJson itself, which removeDocument uses to drop that exact
                // entry.
                docView.setTag(docJson);
                docsHolder.addView(docView);
                docJsons.add(docJson);
                iconView.setOnClickListener(deleteDocumentListener(docView, stagedFileName, docJsons.size() - 1, docUri));
                // Tapping the row opens the document with its URI and MIME type.
                docView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DocumentHelper.viewDocument(NewPostActivity.this, docUri, docFile.getType());
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while reading the file ends the add with a toast and is reported
            // through AppUtils.reportAnomaly.
            Toast.makeText(getApplicationContext(), getString(R.string.fileNotReadToast), Toast.LENGTH_SHORT).show();
            AppUtils.reportAnomaly(getApplicationContext(), e, null);
            e.printStackTrace();
        }
    }


    /**
     * Asks the ContentResolver for the URI's MIME type and maps it to an extension; the result is
     * null when either step has no answer.
     */
    private String getFileExtension(Uri uri) {
        ContentResolver resolver = getContentResolver();
        String mimeType = resolver.getType(uri);
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /**
     * A shared list is classified item by item, and the first item's category fixes the type for
     * the rest. Mixed categories open the different-files dialog; for example two images are both
     * added, while an image followed by a document stops at the dialog. A single item is handled
     * directly.
     */
    private void handleSharedFiles(Object fileData) {
        if (fileData instanceof ArrayList) {
            String fileType = "";
            for (int i = 0; i < ((ArrayList) fileData).size(); i++) {
                String uriType = DocumentHelper.getExtensionFromContentType(this, Uri.parse(((ArrayList) fileData).get(i).toString()));
                if (i == 0) {
                    if (uriType == null) {
                        finish();
                    } else if (uriType.equalsIgnoreCase("not_supported")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    } else {
                        fileType = uriType;
                    }
                } else if (uriType != null) {
                    if (uriType.equalsIgnoreCase("not_supported")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (!fileType.equalsIgnoreCase(uriType)) {
                        showDifferentFilesDialog();
                        return;
                    }
                } else {
                    finish();
                }
            }
            // Only "image" and "doc" lists are attached; any other category returns without adding
            // anything.
            if (fileType.equalsIgnoreCase("image")) {
                for (Object item : (ArrayList) fileData) {
                    imagePaths.add(item.toString());
                    addImageThumbnail(item.toString());
                }
                return;
            } else if (fileType.equalsIgnoreCase("doc")) {
                for (Object item : (ArrayList) fileData) {
                    addDocument(Uri.parse(item.toString()));
                }
                return;
            } else if (fileType.equalsIgnoreCase("not_supported")) {
                Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                finish();
                return;
            } else {
                return;
            }
        }
        // A single stream with no category closes the screen through the finish() after this
        // block.
        String uriType = DocumentHelper.getExtensionFromContentType(this, Uri.parse(fileData.toString()));
        if (uriType != null) {
            if (uriType.equalsIgnoreCase("image")) {
                imagePaths.add(fileData.toString());
                addImageThumbnail(fileData.toString());
                return;
            } else if (uriType.equalsIgnoreCase("doc")) {
                addDocument(Uri.parse(fileData.toString()));
                return;
            } else if (uriType.equalsIgnoreCase("not_supported")) {
                Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                finish();
                return;
            } else {
                return;
            }
        }
        finish();
    }

    /**
     * Copies the launch extras into fields that setupTagging, setupProfileHeader, applyPostSource
     * and the save paths read later, so it runs early in onCreate.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        sourceType = intent.getStringExtra("source");
        postedIn = intent.getStringExtra("postedIn");
        intent.getStringExtra("_id");
        otherPostSource = intent.getStringExtra("other_post_source");
        sourceId = intent.getStringExtra("source_id");
        if (intent.hasExtra("event_post_source")) {
            eventPostSource = intent.getStringExtra("event_post_source");
        }
    }

    /**
     * The dialog cannot be cancelled, and its only button closes the whole screen, dropping the
     * share.
     */
    private void showDifferentFilesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.differentFilesMsg).setCancelable(false)
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        NewPostActivity.this.finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Blank rows are skipped and the kept text is not trimmed; each option starts at 0 votes. Rows
     * "Yes", "  " and "No" give two options.
     */
    private JSONArray collectPollOptions() {
        JSONArray array = new JSONArray();
        Iterator<View> iterator = pollViews.iterator();
        while (iterator.hasNext()) {
            EditText editText = (EditText) ((View) iterator.next()).findViewById(R.id.newPollText);
            if (!editText.getText().toString().trim().equals("")) {
                JSONObject option = new JSONObject();
                CalronoHelper.putSafe(option, "text", editText.getText().toString());
                CalronoHelper.putSafe(option, "votes", 0);
                array.put(option);
            }
        }
        return array;
    }


    /**
     * Wall posts are inserted into the feed table. Shares go to a target other than "user" are not
     * stored; everything else updates the other-posts table, tagged with otherPostSource as its
     * source type.
     */
    private void saveFeedResponse(JSONObject result) {
        Gson gson = new Gson();
        com.google.gson.JsonObject object = gson.fromJson(result.toString(), com.google.gson.JsonObject.class);
        if (otherPostSource != null && otherPostSource.equals("wall")) {
            Feeds wallPost = gson.fromJson(object, Feeds.class);
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().insertFeedPost(wallPost);
            return;
        }
        if (sourceType != null && sourceType.equals("share") && (otherPostSource == null || !otherPostSource.equals("user"))) {
            return;
        }
        OtherPosts otherPost = gson.fromJson(object, OtherPosts.class);
        otherPost.setSourceType(otherPostSource);
        CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao().updatePost(otherPost);
    }

    /**
     * For postedIn "group" with groupId "g1" this gives {"type":"group","_id":"g1"}; a wall post,
     * with no postedIn, gives null.
     */
    private JSONObject buildPostedInTarget() {
        JSONObject info = new JSONObject();
        CalronoHelper.putSafe(info, "type", postJson.optString("postedIn"));
        String postedIn = postJson.optString("postedIn");
        switch (postedIn) {
            case "channel":
                CalronoHelper.putSafe(info, "_id", postJson.optString("channelId"));
                break;
            case "group":
                CalronoHelper.putSafe(info, "_id", postJson.optString("groupId"));
                break;
            case "event":
                CalronoHelper.putSafe(info, "_id", postJson.optString("eventId"));
                break;
            default:
                return null;
        }
        return info;
    }

    /**
     * getValue does not see a value that is still pending from postValue, so two quick calls with
     * the same new value can both post it.
     */
    private void setSourceType(String val) {
        if (sourceLiveData.getValue() == null || !sourceLiveData.getValue().equals(val)) {
            sourceLiveData.postValue(val);
        }
    }

    /**
     * Opens the video picker under request 7, whatever the method's name suggests.
     */
    private void openGallery() {
        FeedViewUtils.openVideoPicker(this, 7);
    }

    private boolean hasContent() {
        if (isPostEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.post_is_empty_text), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Closes quietly only when nothing was entered: no text, images, documents, pins or video, and
     * for a poll no filled option. Anything else asks through the discard dialog.
     */
    private void handleExit() {
        if ((postText.getText() == null || postText.getText().toString().equals(""))
                && (imagePaths.size() == 0 && docJsons.size() == 0 && (pins == null || pins.length() <= 0) && video == null)) {
            if (postJson.optString("type").equals("poll")) {
                JSONArray pollOptions = collectPollOptions();
                if (pollOptions == null || pollOptions.length() <= 0) {
                    finish();
                } else {
                    FeedViewUtils.showDiscardDialog(this);
                }
            } else {
                finish();
            }
        } else {
            FeedViewUtils.showDiscardDialog(this);
        }
    }

    /**
     * Checks run in order: question or image, end date present, at least two options, end at least
     * 10 minutes ahead, no duplicates, at most one image. An end 5 minutes from now fails the
     * 10-minute check.
     */
    private boolean validatePoll(JSONArray options) {
        if (postText.getText().toString().trim().equals("")) {
            if (imagePaths == null || imagePaths.size() == 0) {
                Toast.makeText(getApplicationContext(), "Poll text is empty", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        if (postJson.optString("end_date").equals("")) {
            Toast.makeText(getApplicationContext(), R.string.duration_left_blank, Toast.LENGTH_LONG).show();
            return false;
        } else if (options != null && options.length() <= 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.put_poll_option), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            SimpleDateFormat sdf;
            if (!postJson.optString("end_date").equals("")) {
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.MINUTE, 10);
                    sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                    Date endDate = DateUtils2.parseDate(postJson.optString("end_date"), "dd-MM-yyyy HH:mm:ss");
                    if (endDate.before(cal.getTime())) {
                        Toast.makeText(getApplicationContext(), getString(R.string.min_duration_of_10), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (options != null) {
                HashSet<String> seenValues = new HashSet<>();

                for (int i = 0; i < options.length(); i++) {
                    JSONObject opt = options.optJSONObject(i);
                    String optionText = opt.optString("text").trim();
                    if (!optionText.equals("")) {
                        // Duplicates are found case-insensitively on the untrimmed text, so "Yes"
                        // and "yes" clash while "Yes" and "Yes " do not.
                        if (!seenValues.add(opt.optString("text").toLowerCase())) {
                            Toast.makeText(getApplicationContext(), getString(R.string.duplicate_value), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                }
            }
            if (imagePaths == null || imagePaths.size() <= 1) {
                return true;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.one_image_error), Toast.LENGTH_SHORT).show();
            return false;
        }

    }


    /**
     * Has to run first in onCreate because every later setup step uses these views. It also
     * installs the toolbar as the action bar and creates the link preview card.
     */
    private void bindViews() {
        profileSec = (LinearLayout) findViewById(R.id.profileSec);
        profileSection = (View) findViewById(R.id.profileSection);
        nameView = (TextView) findViewById(R.id.name);
        toolbarDivider = (View) findViewById(R.id.toolbarDivider);
        designationView = (TextView) findViewById(R.id.desig);
        postText = (TaggableEditText) findViewById(R.id.postText);
        findViewById(R.id.mediaPlayer);
        linkDisplaySection = findViewById(R.id.linkDisplySection);
        textContainer = (RelativeLayout) findViewById(R.id.textContainer);
        cameraLayout = findViewById(R.id.cameraLayout);
        folderLayout = findViewById(R.id.folderLayout);
        attachFiles = findViewById(R.id.attachFiles);
        voiceRecord = findViewById(R.id.voiceRecord);
        imageHolder = (LinearLayout) findViewById(R.id.imageHolder);
        docsHolder = (LinearLayout) findViewById(R.id.docsHolder);
        videoHolder = (LinearLayout) findViewById(R.id.videoHolder);
        profilePic = (ImageView) findViewById(R.id.profilePic);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        pollButton = findViewById(R.id.ivPoll);
        videoButton = findViewById(R.id.ivVideo);
        pollSection = findViewById(R.id.pollSection);
        pollItemHolder = (LinearLayout) findViewById(R.id.pollItemHolder);
        clearPollButton = (ImageView) findViewById(R.id.clearPollSection);
        addPollButton = (TextView) findViewById(R.id.addNewPoll);
        endDateSection = findViewById(R.id.endDateSection);
        endDateView = (TextView) findViewById(R.id.endDate);
        tagButton = findViewById(R.id.ivTag);
        tagsList = (RecyclerView) findViewById(R.id.tagsList);
        multiSelectSwitch = (Switch) findViewById(R.id.multiSelectSwitch);
        tagsList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        setSupportActionBar(toolbar);
        setupLinkPreview();
        toolbarDivider.setVisibility(View.GONE);
    }

    /**
     * Stores the unsent payload with temp_id as its id, so the post exists locally before the
     * server answers. Wall posts go to the feed table and the rest to the other-posts table; a
     * Gson parse error is printed and skipped.
     */
    private void saveDraftLocally() {
        try {
            if (otherPostSource != null && otherPostSource.equals("wall")) {
                Feeds feed = new Gson().fromJson(postJson.toString(), Feeds.class);
                feed.setId(feed.getTemp_id());
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().insertFeed(feed);
            } else if (sourceType != null && sourceType.equals("share")
                    && !(sourceType.equals("share") && otherPostSource != null
                    && otherPostSource.equals("poll") && postJson.optString("type").equals("poll"))
                    && (otherPostSource == null || !otherPostSource.equals("user"))) {
                // Of shares, only shared polls and user posts are stored as other posts
                return;
            } else {
                OtherPosts feed = new Gson().fromJson(postJson.toString(), OtherPosts.class);
                feed.setSourceType(otherPostSource);
                feed.setId(feed.getTemp_id());
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao().insertPost(feed);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }


    /**
     * Whitespace-only text counts as empty; pins or poll options alone do not make a post
     * non-empty.
     */
    private boolean isPostEmpty() {
        if (postText.getText().toString().trim().equals("")) {
            if ((imagePaths == null || imagePaths.size() == 0)
                    && (docJsons == null || docJsons.size() == 0)
                    && video == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The path comes from the row's tag. Afterwards camera and gallery show again when there is no
     * source and images remain, or in poll mode with no images left; every other case posts "all"
     * and lets the observer rebuild the buttons.
     */
    private void removeImage(View imageView, View deleteButton) {
        imagePaths.remove(imageView.getTag());
        imageHolder.removeView(imageView);
        updatePollButtonVisibility();
        if (sourceType == null && imagePaths.size() != 0) {
            cameraLayout.setVisibility(View.VISIBLE);
            folderLayout.setVisibility(View.VISIBLE);
        } else if (sourceType != null && sourceType.equals("poll") && imagePaths.size() == 0) {
            cameraLayout.setVisibility(View.VISIBLE);
            folderLayout.setVisibility(View.VISIBLE);
        } else {
            sourceLiveData.postValue("all");
        }
    }

    /**
     * Subtracts the file's current length from totalFileSize, reporting any read error instead of
     * stopping; the last removed document returns the mode to "all".
     */
    private void removeDocument(View docView, Uri docUri, View deleteButton) {
        docsHolder.removeView(docView);
        docJsons.remove(docView.getTag());
        try {
            DocumentFile file = DocumentFile.fromSingleUri(this, docUri);
            totalFileSize -= file.length();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.reportAnomaly(getApplicationContext(), e, null);
        }
        if (docJsons.size() == 0) {
            setSourceType("all");
        }
    }

    /**
     * A running task gets AsyncTask.cancel(true) first, then the task's own cancel(). The mode
     * returns to "all" only when no documents and no tasks remain.
     */
    private void removeDocumentTask(FileDownloadTask task, View docView, Uri docUri, View deleteButton) {
        if (task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        docsHolder.removeView(docView);
        task.cancel();
        docJsons.remove(docView.getTag());
        uploadTasks.remove(task);
        try {
            DocumentFile file = DocumentFile.fromSingleUri(this, docUri);
            totalFileSize -= file.length();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.reportAnomaly(getApplicationContext(), e, null);
        }
        if (docJsons.size() == 0 && uploadTasks.size() == 0) {
            setSourceType("all");
        }
    }


    /**
     * Without a network connection the post is not submitted and nothing is saved; the user only
     * sees a toast.
     */
    private void onPostClick(View v) {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        submitPost();
    }

    /**
     * Removes only the given row and shows a toast; docJsons and uploadTasks are left as they are.
     */
    public void DriveFileAddingError(View DView) {
        docsHolder.removeView(DView);
        Toast.makeText(getApplicationContext(), getString(R.string.fileNotaddedToast), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the same keys as the local branch of addDocument and tags the row with the object,
     * which lets removeDocumentTask remove that very entry later.
     */
    public void addDocumentEntry(View json, Uri fileUri,String actualName, String fileName, String fileSize, String fileExtension) {
        JSONObject docJson = new JSONObject();
        CalronoHelper.putSafe(docJson, "filepath", fileUri.toString());
        CalronoHelper.putSafe(docJson, "filename", fileName);
        CalronoHelper.putSafe(docJson, "filesize", fileSize);
        CalronoHelper.putSafe(docJson, "actual_filename", actualName);
        CalronoHelper.putSafe(docJson, "extension", fileExtension);
        json.setTag(docJson);
        docJsons.add(docJson);
    }

    /**
     * Loads the cached theme and applies its surfaceColor to the status bar; onCreate calls it
     * before onCreateOptionsMenu styles the toolbar.
     */
    public void setupToolbar() {
        mediaSource = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, mediaSource);
        applyStatusBarStyle(mediaSource.surfaceColor);
    }

    public View.OnClickListener deleteImageListener(View imageView) {
        return v -> removeImage(imageView, v);
    }


    View.OnClickListener deleteDocumentListener(View docView, String fileUri, int pos, Uri docUri) {
        return v -> removeDocument(docView, docUri, v);
    }

    View.OnClickListener cancelDocumentListener(View docView, String fileUri, int pos, Uri docUri, FileDownloadTask downloadTask) {
        return v -> removeDocumentTask(downloadTask, docView, docUri, v);
    }

    /**
     * Dispatches on request code: 1 camera image, 2 gallery images, 3 documents, 5 posting target,
     * 6 pinned tags, 7 video; a result for code 4 is read and then ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (resultCode == 1) {
                String activity = data.getStringExtra("activity");
                if (activity.equals("channel")) {
                    return;
                } else if (activity.equals("group")) {
                    return;
                } else {
                    return;
                }
            }
            return;
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // A new image keeps poll mode when the source is "poll" and otherwise switches to
            // "images".
            setSourceType(sourceType != null && sourceType.equals("poll") ? "poll" : "images");
            imagePaths.add(data.getData().toString());
            addImageThumbnail(data.getData().toString());
            return;
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            setSourceType(sourceType != null && sourceType.equals("poll") ? "poll" : "images");
            // A multi-select returns its URIs in ClipData with getData() null; each is added in
            // the order picked.
            if (data.getData() == null) {
                ClipData selectionData = data.getClipData();
                for (int i = 0; i < selectionData.getItemCount(); i++) {
                    Uri singleUri = selectionData.getItemAt(i).getUri();
                    imagePaths.add(singleUri.toString());
                    addImageThumbnail(singleUri.toString());
                }
                return;
            }
            Uri singleUri = data.getData();
            imagePaths.add(singleUri.toString());
            addImageThumbnail(singleUri.toString());
            return;
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            if (data.getData() != null) {
                addDocument(data.getData());
            } else {
                ClipData selectionData = data.getClipData();
                // A large multi-select is trimmed to maxFileCount before adding: with 5 chosen and
                // a limit of 2, only the first 2 are tried, then the limit toast shows.
                // addDocument still checks the count against documents already attached.
                int end = selectionData.getItemCount();
                if (end > maxFileCount) {
                    end = maxFileCount;
                }
                for (int i = 0; i < end; i++) {
                    addDocument(selectionData.getItemAt(i).getUri());
                }
                if (selectionData.getItemCount() > maxFileCount) {
                    Toast.makeText(getApplicationContext(), getString(R.string.max_upload_file_limit) + maxFileCount + " file(s).", Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            }
            return;
        } else if (requestCode == 5) {
            if (resultCode == 1) {
                closeButton.setImageResource(R.drawable.icon_audio_close);
                String activity = data.getStringExtra("activity");
                if (activity.equals("channel")) {
                    handleChannelResult(data);
                    return;
                } else if (activity.equals("group")) {
                    handleGroupResult(data);
                    return;
                } else {
                    return;
                }
            }
            return;
        } else if (!(requestCode == 6 && resultCode == RESULT_OK)) {
            if (requestCode == 7 && resultCode == RESULT_OK && data != null && data.getData() != null) {
                // Video picked from storage
                Uri uri = data.getData();
                try {
                    // A persistable grant keeps read access to the URI after this activity ends;
                    // providers that refuse it throw SecurityException, which is only printed.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                sourceType = uri.toString();
                String extension = getFileExtension(uri);

                // A missing extension also counts as unsupported. VideoLoadTask gets the URI
                // string and the extension.
                if (extension != null && !blockedVideoExtensions.contains(extension)) {
                    setSourceType("videos");
                    new VideoLoadTask().execute(sourceType, extension);
                } else {
                    Toast.makeText(this, getString(R.string.not_supported_file), Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else {
            // The tags come back as a JSON array of strings that replaces pins and fills the
            // horizontal tags list; getAsString needs every element to be a primitive.
            String feedType = data.getStringExtra("tags");
            if (feedType != null) {
                JsonArray tagsArray = new JsonParser().parse(feedType).getAsJsonArray();
                pins = CalronoHelper.parseJsonArray(tagsArray.toString());

                List<String> currencyTags = new ArrayList<>();
                if (tagsArray != null && tagsArray.size() > 0) {
                    for (int i = 0; i < tagsArray.size(); i++) {
                        currencyTags.add(tagsArray.get(i).getAsString());
                    }
                }
                TagListAdapter adapter = new TagListAdapter(currencyTags, null, true, "");
                adapter.setHost(this);
                tagsList.setAdapter(adapter);
                return;
            }
            return;
        }
    }

    /**
     * Back goes through the same empty-or-discard check as the toolbar's navigation icon.
     */
    @Override
    public void onBackPressed() {
        handleExit();
    }

    /**
     * Order matters: views are bound first, extras are read before any step that checks sourceType
     * or postedIn, ownerJson loads before the header uses it, and listeners are attached before
     * applyPostSource queues button clicks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        bindViews();
        readIntentExtras();
        setupToolbar();
        loadAccountSettings();
        setupTagging();
        setupListeners();
        setupProfileHeader();
        applyPostSource();
    }

    /**
     * The done item's label becomes the Post button; the title changes to the poll title when
     * other_post_source is "poll".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        MenuItem doneItem = menu.findItem(R.id.action_done);
        TextView actionMenuLabel = (TextView) doneItem.getActionView().findViewById(R.id.menuItemText);
        actionMenuLabel.setText(getString(R.string.post));
        actionMenuLabel.setTextColor(ContextCompat.getColor(this, R.color.calrono_blue));
        actionMenuLabel.setOnClickListener(v -> onPostClick(v));
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
        actionMenuLabel.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ripple_menu_item));
        getContentHelper().setStyledTitle(getString(R.string.new_post));
        if (otherPostSource != null && otherPostSource.equals("poll")) {
            getContentHelper().setStyledTitle(getString(R.string.new_poll));
        }
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleExit();
            }
        });
        return true;
    }

    /**
     * Each code resumes the flow that asked for it: 4097 shared files, 121 camera, 4096 image
     * picker, 188 video picker, 180 document picker; other codes go to PermissionHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 4097) {
            // Runs regardless of the grant result, re-reading EXTRA_STREAM from the launching
            // intent.
            handleSharedFiles(getIntent().getExtras().get(Intent.EXTRA_STREAM));
            return;
        }
        if (requestCode == 121) {
            // The camera opens only when every requested permission was granted.
            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                openCamera();
                return;
            }
            return;
        } else if (requestCode == 4096) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String str = sourceType;
                FeedViewUtils.openImagePicker(NewPostActivity.this, 2, str == null || !str.equals("poll"));
            }
        } else if (requestCode == 188) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
        } else if (requestCode == 180) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DocumentHelper.openDocumentPicker(NewPostActivity.this, 3);
            }
        } else {
            permissionManager.onRequestPermissionsResult(requestCode, null, permissions, grantResults);
        }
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
    public boolean containsField(String path) {
        return FieldSourceDefaults.isFieldDisabled(this, path);
    }

    /**
     * Loads one picked video: onPreExecute puts in a fresh row with a spinner, replacing any
     * earlier video row; doInBackground reads name, size, dimensions and a frame; onPostExecute
     * fills the row or removes it. Arguments are the URI string and its extension.
     */
    public class VideoLoadTask extends AsyncTask<String, Float, Boolean> {

        View view;
        ImageView imageThumb, deleteBTN;
        ProgressBar progressBar;
        String uriStr;

        @Override
        protected Boolean doInBackground(String... strings) {
            String filepath = strings[0];
            String type = strings[1];
            // Size, width and height stay 0 when reading fails before they are set.
            long fileSize = 0;
            Integer videoWidth = 0, videoHeight = 0;
            Bitmap thumbnailBmp;
            try {

                String fileName = "";
                DocumentFile dfile = DocumentFile.fromSingleUri(NewPostActivity.this, Uri.parse(filepath));
                fileName = dfile.getName();
                fileSize = dfile.length();

                // Videos above 150 MB are rejected
                if (fileSize > 157286400L) {
                    return false;
                }

                // The retriever is released in finally, even when reading metadata throws.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                retriever.setDataSource(NewPostActivity.this, Uri.parse((filepath)));

                // Integer.valueOf throws when the metadata value is missing or not a number, which
                // drops into the catch below.
                videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));

                videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                thumbnailBmp = retriever.getFrameAtTime();

                } finally {
                retriever.release();
                }

                // Cached under the URI string so onPostExecute and submitVideoPost can look the
                // frame up.
                if (thumbnailBmp != null) {
                    thumbnailCache.put(filepath, thumbnailBmp);
                }

                // Spaces become underscores, so "my clip.mp4" becomes "my_clip.mp4".
                fileName = fileName.replace(' ', '_');


                // The third argument is the extension followed by the text of a Timestamp for the
                // current time.
                video = new VideoModel(fileName, filepath, type + new Timestamp(System.currentTimeMillis()).toString(), type, videoWidth, videoHeight, fileSize);



            } catch (Exception e) {
                // After a failure the model gets that generated text as its name too, and keeps
                // whatever size and dimensions were read before the error.
                video = new VideoModel(type + new Timestamp(System.currentTimeMillis()).toString(), filepath, type + new Timestamp(System.currentTimeMillis()).toString(), type, videoWidth, videoHeight, fileSize);
            }
            uriStr = strings[0];

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Success only means the size check passed; the thumbnail is null when no frame could
            // be taken.
            if (success) {
                setSourceType("videos");
                imageThumb.setImageBitmap(thumbnailCache.get(uriStr));
                imageThumb.setOnClickListener(v -> playVideo(v));
                view.setTag(uriStr);
                progressBar.setVisibility(View.GONE);
            } else {
                // Only the size limit leads here: the row goes away, the mode returns to "all" and
                // the 150 MB message shows.
                setSourceType("all");
                if (videoHolder.getChildCount() > 0) {
                    videoHolder.removeAllViews();
                }
                Toast.makeText(getApplicationContext(),
                        getString(R.string.max_upload_file_limit) + "150 MB" + getString(R.string.videos),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            view = getLayoutInflater().inflate(R.layout.feed_video_display, null, false);
            imageThumb = (ImageView) view.findViewById(R.id.thumbPrev);
            deleteBTN = (ImageView) view.findViewById(R.id.ivDelete);
            deleteBTN.setOnClickListener(v -> removeVideo(v));
            progressBar = (ProgressBar) view.findViewById(R.id.videoLoaderProgress);
            progressBar.setVisibility(View.VISIBLE);
            if (videoHolder.getChildCount() > 0) {
                videoHolder.removeAllViews();
            }
            videoHolder.addView(view);
        }

        /**
         * Plays the picked URI full screen; before doInBackground has set uriStr, a tap does
         * nothing.
         */
        private void playVideo(View v) {
            Intent videoIntent = new Intent(getApplicationContext(), FullScreenPlayer.class);
            if (uriStr != null) {
                videoIntent.putExtra("uri", uriStr);
                startActivity(videoIntent);
            }
        }

        /**
         * Removes the row from its parent and clears the video, so submitPost no longer takes the
         * video route; the cached thumbnail stays in thumbnailCache.
         */
        private void removeVideo(View v) {
            ((ViewGroup) view.getParent()).removeView(view);
            video = null;
            NewPostActivity.this.setSourceType("all");
        }
    }
}
