/*
 * Fills one feed row in a RecyclerView from a Feeds object and handles the row's actions: like,
 * comments, likes list, share, detail, overflow menu and document download. The click handlers for
 * like, comments, likes, share, detail and header look up the feed through
 * feedAdapter.getFeed(getAdapterPosition()). They therefore act on the item the row shows at tap
 * time, not on an object captured at bind time. Likes, disable and delete change the Feeds object
 * and the local tables from CalronoDBTools at once, and send the server request without waiting
 * for its result. The static commentCountSource is shared by every holder, so only one
 * comment-count observer is tracked at a time.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.feeds.FeedCommentsActivity;
import mobi.calrono.app.feeds.FeedLikesActivity;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.feedsV2.TagListAdapter;
import mobi.calrono.app.feedsV2.DocumentViewHolder;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.DocumentModel;
import mobi.calrono.app.feedsV2.models.EventModel;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.FeedsUser;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.LinkPreviewCard;
import mobi.calrono.app.newfeeds.FeedItemActions;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.DownloadListener;
import mobi.calrono.appsv2.FileDownloader;
import mobi.calrono.appsv2.TagSearchActivity;
import mobi.calrono.appsv2.WorkflowActivity;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public abstract class FeedViewHolder extends RecyclerView.ViewHolder implements FeedItemActions {
    /**
     * Only read, as the request code for the comments screen; it is shared by all holders.
     */
    static int requestCode = 1;
    /**
     * Counts holders built across all instances; it is used only by the verbose log in the
     * constructor.
     */
    static int bindCount;
    public ImageView shareButton;
    public ImageView likeButton, commentButton, overflowButton, downloadButton;
    public View linkSection, contentView;
    public ImageView profileImage;
    public TextView contentText, dateText, designationText, nameText, likeCountText, commentCountText;
    /**
     * Built once per holder from the adapter's feedType; bindPins refills it with each feed's
     * pins.
     */
    TagListAdapter tagAdapter;
    RecyclerView tagsList;
    LinkPreviewCard linkPreview;
    protected FeedsAdapter feedAdapter;
    Fragment fragment;
    /**
     * Parses createdAt after DateStringConverter.convert has run. Locale.US keeps the parsing of
     * digits and fields independent of the device locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    View tagSection;
    ProgressBar downloadProgress;
    LinearLayout profileSection;
    private LinearLayout commentLayout;
    /**
     * Static, so every holder shares it. It is the LiveData whose comment-count observer is
     * currently registered, and it is replaced on each launch of the comments screen.
     */
    private static LiveData<?> commentCountSource;

    public FeedViewHolder(final View view, Fragment fragment, FeedsAdapter feedAdapter) {
        super(view);
        this.fragment = fragment;
        this.feedAdapter = feedAdapter;
        // bindViews reads feedAdapter.getCommentsDisabled(), so fragment and feedAdapter must be
        // assigned before this call.
        bindViews(view);
        // Created after bindViews has run, so tagsList only gets this adapter once bindPins sets
        // it.
        tagAdapter = new TagListAdapter(this.feedAdapter.feedType);
        Log.v("adapter_oncreate", bindCount++ + "");
    }


    /**
     * Called from DeleteConfirmClickListener. It posts the delete for the feed id, then dismisses
     * whatever dialog FeedViewUtils.currentDialog holds. The caller updates the local feed and
     * tables afterwards.
     */
    final void removeFeed(Feeds feed) {
        deleteFeedOnServer(feed.getId());
        FeedViewUtils.currentDialog.dismiss();
    }

    /**
     * Picks the action from the current flag, sends it, then flips the flag and stores it.
     * Example: a feed with disabled false posts to .../feedId/disable/, then becomes disabled, and
     * the group table gets 1 for its id.
     */
    final void toggleDisabled(Feeds feed) {
        BaseActivity baseActivity = (BaseActivity) fragment.getActivity();
        JSONObject actionData = new JSONObject();
        String action;
        if (!feed.getDisabled()) {
            action = "disable";
        } else {
            action = "enable";
        }
        // The path is feeds/{accountId}/{userId}/{feedId}/{action}/ under AppConstants.baseUrl,
        // with the ids read from the activity's accountDetails JSON. A missing key leaves an empty
        // segment, because optString returns an empty string.
        String url = AppConstants.baseUrl + "feeds/" + baseActivity.accountDetails.optString("accountId") + "/" + baseActivity.accountDetails.optString("userId") + "/" + feed.getId() + "/" + action + "/";
        CalronoHelper.putSafe(actionData, "url", url);
        PostToServerTask postToServerTask = new PostToServerTask(baseActivity.getApplicationContext(), 1, baseActivity.accountDetails.optString("accountId"));
        postToServerTask.execute(actionData);
        // The flag flips as soon as the request is queued, without waiting for a reply. The menu
        // title and stored rows show the new state at once.
        feed.setDisabled(!feed.getDisabled());
        // The event table and the group table each keep the disabled state, so both are written.
        CalronoDBTools.getInstance(fragment.getContext()).getEventDao().updateFeed(feed);
        CalronoDBTools.getInstance(fragment.getContext()).getGroupDao().setDisabled(feed.getId(), feed.getDisabled() ? 1 : 0);

    }

    /**
     * Returns the you_feeds string when the owner is the signed-in user, and the owner's name
     * otherwise. When the fragment has no activity, it also falls back to the name.
     */
    private String getUserDisplayName(FeedsUser feedOwner) {
        BaseActivity baseActivity = (BaseActivity) fragment.getActivity();
        if (baseActivity != null)
            return feedOwner.get_id().equals(baseActivity.getUserId()) ? baseActivity.getResources().getString(R.string.you_feeds) : feedOwner.getName();
        return feedOwner.getName();
    }

    private View.OnClickListener createLikesListClickListener() {
        return view -> openLikes(view);
    }

    /**
     * Builds and shows the overflow popup for this feed. The title of the item at index 1 is set
     * after show() to match the disabled flag, so that item must stay second in feed_popup_delete.
     * Centre gravity is applied only on API 23 and later, where PopupMenu.setGravity exists.
     */
    private boolean showFeedMenu(View view, Feeds feed) {
        PopupMenu popup = new PopupMenu(fragment.getActivity(), view);
        popup.setOnMenuItemClickListener(new FeedMenuClickListener(this, feed));
        popup.inflate(R.menu.feed_popup_delete);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            popup.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        //showing popup menu
        popup.show();
        if (feed.getDisabled())
            popup.getMenu().getItem(1).setTitle(R.string.enable);
        else
            popup.getMenu().getItem(1).setTitle(R.string.disable);
        return false;
    }

    /**
     * Opens the comments screen for the feed at this row's position. It returns early when the row
     * has no adapter position, when the feed has no server id yet, or when the feed is disabled
     * and isDifferent reports its id and temp id as the same.
     */
    private void openComments(final View view) {
        if (getAdapterPosition() < 0)
            return;
        // getFeed reads the adapter's current list, so the action applies to whatever item now
        // sits at this position.
        final Feeds feed = feedAdapter.getFeed(getAdapterPosition());
        if (feed.getId() == null)
            return;
        if (feed.getDisabled() && !FeedViewUtils.isDifferent(feed.getId(), feed.getTemp_id())) {
            return;
        }
        // Read before the deferred launch, so the screen opens with the count that was shown at
        // tap time.
        final int comment_count = feed.getComment_count();

        // The zoom plays on the comment icon. Its listener does nothing, so the launch below does
        // not wait for the animation to end.
        Animation zoomInAnimation = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.apply_leave_zoom_in);
        zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        commentButton.startAnimation(zoomInAnimation);
        // Posting moves the launch to a later main-thread message, after the animation has
        // started.
        view.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the guard above, this check rejects the feed whenever isDifferent is
                // false, whether it is disabled or not.
                if (!FeedViewUtils.isDifferent(feed.getId(), feed.getTemp_id()))
                    return;
                VideoPlayerManager.getInstance().release();

                final Intent intent = new Intent(fragment.getContext(), FeedCommentsActivity.class);
                intent.putExtra("comment_count", comment_count);
                intent.putExtra("type", feed.getType());
                intent.putExtra("_id", feed.getId());
                if (feed.getDisabled()) {
                    intent.putExtra("disabled", true);
                }
                // source and source_id name where the feed was posted: group, channel or event,
                // with that object's id. Any other postedIn value, or none, sends both as null.
                String source = null, source_id = null;
                if (feed.getPostedIn() != null) {
                    if (feed.getPostedIn().equals("group")) {
                        source_id = feed.getGroup().getId();
                        source = "group";
                    } else if (feed.getPostedIn().equals("channel")) {
                        source_id = feed.getChannel().getId();
                        source = "channel";
                    } else if (feed.getPostedIn().equals("event")) {
                        source_id = feed.getEvent().getId();
                        source = "event";
                    }
                }
                intent.putExtra("source", source);

                intent.putExtra("source_id", source_id);
                // The result comes back to the fragment's onActivityResult under requestCode,
                // which is 1.
                fragment.startActivityForResult(intent, requestCode);
                // Each launch registers an observer tied to the fragment's lifecycle, replacing
                // the one from the previous launch. It copies the stored comment count into this
                // feed object until it is replaced or the fragment is destroyed.
                refreshCommentCount(feed);
            }
        });
    }


    /**
     * Opens the list of users who liked the feed. It uses the same position, id and disabled
     * guards as openComments, and does nothing when the like count is zero or less. The result
     * returns to the fragment under request code 16.
     */
    private void openLikes(final View view) {
        if (getAdapterPosition() < 0)
            return;
        final BaseFeeds feed = feedAdapter.getFeed(getAdapterPosition());
        if (feed.getId() == null)
            return;
        if (feed.getDisabled() && !FeedViewUtils.isDifferent(feed.getId(), feed.getTemp_id())) {
            return;
        }

        if (feed.getLiked_count() <= 0)
            return;
        VideoPlayerManager.getInstance().release();

        Intent intent = new Intent(fragment.getContext(), FeedLikesActivity.class);
        // The account details travel to the likes screen as their JSON string form.
        intent.putExtra("accountDetailsDto", ((BaseActivity) fragment.getActivity()).accountDetails.toString());
        intent.putExtra("action", "like");
        intent.putExtra("_id", feed.getId());
        fragment.startActivityForResult(intent, 16);

    }

    /**
     * Flips the like on the current feed: the count, icon and database change at once, and the
     * server is told after. The network check comes first, so an offline tap only shows a toast
     * and changes nothing.
     */
    private void toggleLike(final View view) {
        if (!NetworkUtils.isNetworkAvailable(fragment.getContext())) {
            Toast.makeText(fragment.getContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        int adapterPosition = getAdapterPosition();
        if (adapterPosition < 0)
            return;
        final Feeds feed = feedAdapter.getFeed(adapterPosition);
        if (feed.getId() == null) {
            return;
        }
        if (feed.getDisabled() && !FeedViewUtils.isDifferent(feed.getId(), feed.getTemp_id())) {
            return;
        }
        final ImageView likeIcon = view.findViewById(R.id.ivLike);
        view.post(new Runnable() {
            @Override
            public void run() {
                // Stricter than the guard above: any disabled feed is skipped here, as is any feed
                // for which isDifferent is false.
                if (feed.getDisabled() || !FeedViewUtils.isDifferent(feed.getId(), feed.getTemp_id()))
                    return;

                final BaseActivity baseActivity = (BaseActivity) fragment.getActivity();
                // Example: a liked feed with 5 likes becomes unliked with 4, shows "4" with the
                // outline icon, and sends "unlike". A second tap brings it back to 5 and sends
                // "like".
                if (feed.getLiked()) {
                    feed.setLiked(false);
                    feed.setLiked_count(feed.getLiked_count() - 1);
                    likeCountText.setText("" + feed.getLiked_count());
                    likeButton.setImageResource(R.drawable.ic_like_icon);
                    sendLikeStatus(fragment.getContext(), baseActivity.getAccountId(), baseActivity.getUserId(), feed.getId(), "unlike");
                } else {
                    feed.setLiked(true);
                    feed.setLiked_count(feed.getLiked_count() + 1);
                    likeCountText.setText("" + feed.getLiked_count());
                    likeButton.setImageResource(R.drawable.ic_like_fill);
                    sendLikeStatus(fragment.getContext(), baseActivity.getAccountId(), baseActivity.getUserId(), feed.getId(), "like");
                }
                // The new state is stored whatever the server answers, since sendLikeStatus leaves
                // every response unhandled.
                saveLikeState(feed);
            }
        });
    }

    /**
     * Opens the detail screen for the row's feed. Video is released before the checks, so even an
     * ignored tap stops playback. Polls, detected by adapter type or feed type, go to the poll
     * screen. Other feeds get a feed item intent, which carries the search tags when the host is
     * TagSearchActivity.
     */
    private void openFeedDetail(final View view) {
        if (getAdapterPosition() < 0)
            return;
        BaseFeeds baseFeeds = feedAdapter.getFeed(getAdapterPosition());
        VideoPlayerManager.getInstance().release();
        if (baseFeeds.getId().equals("") || !FeedViewUtils.isDifferent(baseFeeds.getId(), baseFeeds.getTemp_id()))
            return;
        if (feedAdapter.feedType.equals("poll") || baseFeeds.getType().equals("poll") || feedAdapter.feedType.equals("global_search_poll")) {
            ActivityLauncher.openPollDetails(fragment.getActivity(), baseFeeds.getId(), feedAdapter.feedType, 0);
        } else {
            // Here the activity starts the intent, so TagSearchActivity, not the fragment,
            // receives the result for request code 10.
            if (fragment.getActivity() instanceof TagSearchActivity) {
                final Intent intent = ActivityLauncher.createFeedItemIntentWithPins(fragment.getActivity(), feedAdapter.feedType, baseFeeds.getId(), ((TagSearchActivity) fragment.getActivity()).tags.toString());
                ((TagSearchActivity) fragment.getActivity()).startActivityForResult(intent, 10);
            } else {
                final Intent intent = ActivityLauncher.createFeedItemIntent(fragment.getActivity(), feedAdapter.feedType, baseFeeds.getId(), true);
                fragment.startActivityForResult(intent, 10);
            }
        }
    }

    /**
     * Shares the feed's share link as plain text through the system chooser. Feeds with a null or
     * empty link, or for which isDifferent is false, are ignored.
     */
    private void shareFeed(View view) {
        if (getAdapterPosition() < 0)
            return;
        BaseFeeds baseFeeds = feedAdapter.getFeed(getAdapterPosition());
        if (!FeedViewUtils.isDifferent(baseFeeds.getId(), baseFeeds.getTemp_id()))
            return;
        if (baseFeeds.getShare_link() == null || baseFeeds.getShare_link().length() == 0)
            return;
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, baseFeeds.getShare_link());
        // These extras add the origin and the adapter's feed type to the shared text.
        sharingIntent.putExtra("source", "share");
        sharingIntent.putExtra("other_post_source", feedAdapter.feedType);
        sharingIntent.setType("text/plain");
        fragment.startActivity(Intent.createChooser(sharingIntent, "Send To"));
    }

    private View.OnClickListener createLikeClickListener() {
        return view -> toggleLike(view);
    }

    /**
     * Static, so it can be called without a holder. It sends like or unlike through Retrofit's
     * ApiService, with the account, user and feed ids and the action as arguments. Every callback
     * is empty, so neither success nor failure changes local state.
     */
    public static void sendLikeStatus(Context context, String accountId, String userId, String feedId, String action) {
        String url = AppConstants.baseUrl + "feeds/" + accountId + "/" + userId + "/" + feedId + "/" + action + "/";
        ApiService apiService = RetrofitFactory.createRetrofit(context).create(ApiService.class);
        apiService.performFeedAction(accountId, userId, feedId, action).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(final ResponseBody res) {

            }

            @Override
            public void onFailure(final Throwable e) {
            }

            @Override
            public void onError(final String errorMessage) {
            }

            @Override
            public void onNetworkError(final IOException ex) {
            }
        });

    }

    /**
     * Binds a document attachment and sets its status. The status is "downloading" when a
     * downloader is cached for the file id, "local" when fileId.extension exists in the docs
     * folder, and "server" otherwise. Extension rule: use getExtension() when it is non-empty and
     * at most 4 characters, else the text after the last dot of the file path. Example: a null
     * extension with a path ending "report.pdf" gives "pdf". A path with no dot gives the whole
     * path, since lastIndexOf returns -1 and -1 + 1 is 0.
     */
    public static void bindDocument(final Activity activity, final DocumentModel document, DocumentViewHolder holder, DownloadListener downloadListener, FeedsAdapter adapter) {
        holder.fileNameText.setText(document.getFilename());
        holder.fileSizeText.setText(document.getFilesize());
        // This id is the key of the downloader cache and the base of the local file name.
        final String fileId = CalronoHelper.urlToId(document.getFilepath());
        FileDownloader fileDownloader = WorkflowActivity.getCached(fileId);
        String extension;
        if (document.getExtension() != null && !document.getExtension().equals("") && document.getExtension().length() <= 4) {
            extension = document.getExtension();
        } else {
            extension = document.getFilepath().substring(document.getFilepath().lastIndexOf(".") + 1);
        }
        // Attaching the listener again lets a download that began under an earlier bind report its
        // progress to this row.
        if (fileDownloader != null) {
            fileDownloader.setListener(downloadListener);
            holder.downloadHint.setVisibility(View.GONE);
            document.setStatus("downloading");
        } else if (document.getStatus() == null || document.getStatus().equals("") || document.getStatus().equals("downloading")) {
            document.setStatus("server");

            if (new File(DocumentHelper.getDocsFilePath(activity, fileId + "." + extension)).exists()) {
                document.setStatus("local");
            } else {
                document.setStatus("server");
            }
        }
        if (document.getStatus().equals("local")) {
            holder.downloadButton.setVisibility(View.INVISIBLE);
        } else if (document.getStatus().equals("downloading")) {
            holder.downloadHint.setVisibility(View.INVISIBLE);
        } else {
            // Any status other than local or downloading counts as downloadable. The button and
            // hint show, and old progress text is cleared.
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadHint.setVisibility(View.VISIBLE);
            holder.progressText.setText("");
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    document.setStatus("downloading");
                    String extension;
                    if (document.getExtension() == null || document.getExtension().equals("") || document.getExtension().length() > 4) {
                        extension = document.getFilepath().substring(document.getFilepath().lastIndexOf(".") + 1);
                    } else {
                        extension = document.getExtension();
                    }
                    // The chosen extension is saved on the document, so the downloader receives
                    // the same value used for the local file name.
                    document.setExtension(extension);
                    downloadDocument(activity, document, fileId, downloadListener);
                    holder.downloadHint.setVisibility(View.GONE);
                }
            });
        }
        holder.documentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a local document checks the file again. If it is gone, the status
                // becomes empty so the next bind works it out from disk, and the adapter, when one
                // was given, is refreshed.
                if (document.getStatus().equals("local")) {
                    try {
                        String fileId = CalronoHelper.urlToId(document.getFilepath());
                        String extension = document.getExtension();
                        if (extension == null || extension.equals("") || extension.length() > 4) {
                            extension = document.getFilepath().substring(document.getFilepath().lastIndexOf(".") + 1);
                        }
                        if (new File(DocumentHelper.getDocsFilePath(activity, fileId + "." + extension)).exists())
                            WorkflowActivity.openFile(activity, fileId + "." + extension);
                        else {
                            document.setStatus("");
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            Toast.makeText(activity, activity.getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Documents that are not local only show the download hint.
                    holder.downloadHint.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private View.OnClickListener createShareClickListener() {
        return view -> shareFeed(view);
    }

    /**
     * Starts a download only when PermissionHelper.requestPermission returns true for storage
     * write. Otherwise it asks for that permission under request code 1111, and this tap does
     * nothing more. The downloader is cached under the file id before it runs; that is how
     * bindDocument finds it and shows the row as downloading.
     */
    public static void downloadDocument(final Activity activity, DocumentModel document, final String id, DownloadListener listener) {
        PermissionHelper permissionHelper = new PermissionHelper(activity);
        if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 321)) {
            FileDownloader documentsFileDownloader = new FileDownloader(activity.getApplicationContext(), listener);
            WorkflowActivity.putCached(id, documentsFileDownloader);
            // Runs on AsyncTask's shared thread pool, with the file path and extension as
            // arguments, so several downloads can run side by side.
            documentsFileDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, document.getFilepath(), document.getExtension());
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1111);
        }
    }

    /**
     * Replaces every URLSpan in the view's text, including those Linkify adds, with a
     * NoUnderlineUrlSpan over the same range. The rebuilt text is then set back on the view.
     */
    private void replaceUrlSpans(TextView textView) {
        final Spannable hyperlinkSpannable = new SpannableString(textView.getText());
        final int end = hyperlinkSpannable.length();
        final URLSpan[] spans = hyperlinkSpannable.getSpans(0, end, URLSpan.class);
        for (final URLSpan urlSpan : spans) {
            final String url = urlSpan.getURL();
            final int start = hyperlinkSpannable.getSpanStart(urlSpan);
            final int finish = hyperlinkSpannable.getSpanEnd(urlSpan);
            hyperlinkSpannable.removeSpan(urlSpan);
            hyperlinkSpannable.setSpan(new NoUnderlineUrlSpan(url), start, finish, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(hyperlinkSpannable);
    }

    /**
     * Keeps one observed comment-count source. Before the new source is observed, observers the
     * fragment holds on the previous source are removed. The static field makes this hold across
     * all holders.
     */
    private <T> void observeCommentCount(LiveData<T> source, Observer<? super T> observer) {
        if (commentCountSource != null)
            commentCountSource.removeObservers(fragment);
        commentCountSource = source;
        source.observe(fragment, observer);
    }

    /**
     * Observes the stored event, post or poll row and copies its comment count into the in-memory
     * feed, then redraws the whole adapter on each change. Null rows are ignored. For any other
     * type no observer is registered, and the previous one stays active.
     */
    private void refreshCommentCount(final Feeds feed) {
        String type = feed.getType();
        switch (type) {
            case "event":
                observeCommentCount(CalronoDBTools.getInstance(fragment.getContext()).getEventDao().getEventFeed(feed.getId()), new Observer<Feeds>() {
                    @Override
                    public void onChanged(Feeds postEventFeed) {
                        if (postEventFeed != null) {
                            feed.setComment_count(postEventFeed.getComment_count());
                            feedAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            case "post":
                observeCommentCount(CalronoDBTools.getInstance(fragment.getContext()).getEventDao().getPostFeed(feed.getId()), new Observer<Feeds>() {
                    @Override
                    public void onChanged(Feeds userPostFeed) {
                        if (userPostFeed != null) {
                            feed.setComment_count(userPostFeed.getComment_count());
                            feedAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            case "poll":
                observeCommentCount(CalronoDBTools.getInstance(fragment.getContext()).getEventDao().getPollFeed(feed.getId()), new Observer<Feeds>() {
                    @Override
                    public void onChanged(Feeds pollFeed) {
                        if (pollFeed != null) {
                            feed.setComment_count(pollFeed.getComment_count());
                            feedAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Writes the liked flag as 1 or 0, with the count, to the group table, then to the matching
     * post, poll or event table, on the thread pool rather than the main thread. Feeds of other
     * types only update the group table.
     */
    private void saveLikeState(final Feeds feed) {
        new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... params) {
                CalronoDBTools.getInstance(fragment.getContext()).getGroupDao().updateLikes(feed.getId(), feed.getLiked() ? 1 : 0, feed.getLiked_count());
                if ("post".equals(feed.getType())) {
                    CalronoDBTools.getInstance(fragment.getContext()).getEventDao().updatePostFeed(feed);
                } else if ("poll".equals(feed.getType())) {
                    CalronoDBTools.getInstance(fragment.getContext()).getEventDao().updatePollFeed(feed);
                } else if ("event".equals(feed.getType())) {
                    CalronoDBTools.getInstance(fragment.getContext()).getEventDao().updateFeed(feed);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Header taps open a profile or the place the feed was posted. In group and event feeds, the
     * owner's profile always opens. Elsewhere channel, event and group are tried in that order.
     * The owner's profile opens only when the owner id differs from the adapter's feedId.
     */
    private View.OnClickListener createHeaderClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (getAdapterPosition() < 0)
                    return;
                final BaseFeeds feed = feedAdapter.getFeed(getAdapterPosition());
                if (feedAdapter.feedType.equals("group") || feedAdapter.feedType.equals("event")) {
                    ActivityLauncher.openUserProfile(fragment.getActivity(), feed.getOwner().get_id(), ((BaseActivity) fragment.getActivity()).accountDetails);
                } else {
                    if (feed.getChannel() != null) {
                        ActivityLauncher.openChannelDetails(fragment.getActivity(), feed.getChannel().getId());
                    } else if (feed.getEvent() != null) {
                        ActivityLauncher.openEventDetails(fragment.getActivity(), feed.getEvent().getId(), "normal_post");
                    } else if (feed.getGroup() != null) {
                        ActivityLauncher.openGroupDetails(fragment.getActivity(), feed.getGroup().getId(), "group_details", feed.getGroup().getName());
                    } else {
                        if (feedAdapter.feedId == null || !feedAdapter.feedId.equals(feed.getOwner().get_id()))
                            ActivityLauncher.openUserProfile(fragment.getActivity(), feed.getOwner().get_id(), ((BaseActivity) fragment.getActivity()).accountDetails);
                    }
                }
            }
        };
    }

    /**
     * Looks up the row's views. Many are optional and stay null when the layout lacks them, which
     * is why later code checks them. The download button and progress bar start hidden. When the
     * adapter disables comments, the comment count and icon are hidden.
     */
    public void bindViews(View view) {
        tagSection = view.findViewById(R.id.tagSection);
        nameText = view.findViewById(R.id.name);
        designationText = view.findViewById(R.id.designation);
        dateText = view.findViewById(R.id.date);
        contentText = view.findViewById(R.id.text);
        overflowButton = (ImageView) view.findViewById(R.id.overflow);
        linkSection = view.findViewById(R.id.linkDisplySection);
        likeButton = (ImageView) view.findViewById(R.id.ivLike);
        likeCountText = (TextView) view.findViewById(R.id.likeCount);
        commentCountText = (TextView) view.findViewById(R.id.commentCount);
        shareButton = (ImageView) view.findViewById(R.id.share);
        downloadButton = view.findViewById(R.id.download);
        if (downloadButton != null)
            downloadButton.setVisibility(View.GONE);
        downloadProgress = view.findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
        profileImage = (ImageView) view.findViewById(R.id.profilePic);
        commentLayout = view.findViewById(R.id.ll_comment);
        commentButton = view.findViewById(R.id.ivFeedComment);

        tagsList = view.findViewById(R.id.tagsList);
        if (tagsList != null) {
            tagsList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
            tagsList.setHasFixedSize(true);
            // On the constructor's call, tagAdapter is still null; bindPins attaches the real
            // adapter later.
            tagsList.setAdapter(tagAdapter);
        }
        if (linkSection != null)
            linkPreview = new LinkPreviewCard(linkSection);
        profileSection = view.findViewById(R.id.profileSection);
        contentView = view.findViewById(R.id.content);

        if (this.feedAdapter.getCommentsDisabled()) {
            if (commentCountText != null)
                commentCountText.setVisibility(View.GONE);
            if (commentButton != null) {
                commentButton.setVisibility(View.GONE);
            }
        }
    }

    public View.OnClickListener createCommentButtonListener() {
        return view -> openComments(view);
    }

    /**
     * Sends the delete through PostToServerTask, with a JSON body that holds the feed id under _id
     * and the target address under url. Example: account a1, user u1 and feed f9 target
     * feeds/a1/u1/f9/delete/ under the base URL.
     */
    public void deleteFeedOnServer(String roomTopicId) {
        String url = AppConstants.baseUrl + "feeds//delete/";
        BaseActivity baseActivity = (BaseActivity) fragment.getActivity();
        JSONObject formDetails = new JSONObject();
        JSONObject feedDetails = new JSONObject();
        CalronoHelper.putSafe(formDetails, "_id", roomTopicId);
        CalronoHelper.putSafe(feedDetails, "data", formDetails);
        CalronoHelper.putSafe(feedDetails, "url", formDetails);
        String formUrl = AppConstants.baseUrl + "feeds/" + baseActivity.accountDetails.optString("accountId") + "/" + baseActivity.accountDetails.optString("userId") + "/" + roomTopicId + "/delete/";
        CalronoHelper.putSafe(formDetails, "url", formUrl);
        PostToServerTask postToServerTask = new PostToServerTask(fragment.getContext(), 1, baseActivity.accountDetails.optString("accountId"));
        postToServerTask.execute(formDetails);
    }

    /**
     * Builds "posted by " followed by the display name, drawn bold, grey and without underline, as
     * a link that opens the owner's profile.
     */
    public SpannableStringBuilder buildPostedBySpan(final FeedsUser feedOwner) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("posted by ");
        SpannableString span = new SpannableString(getUserDisplayName(feedOwner));
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityLauncher.openUserProfile(fragment.getActivity(), feedOwner.get_id(), ((BaseActivity) fragment.getActivity()).accountDetails);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(fragment.getContext(), R.color.grey_text_clr));
                ds.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append(span);
        return ssb;
    }

    /**
     * Attaches the row's click handlers. shareButton, likeButton, likeCountText and commentLayout
     * are used without null checks, so every layout using this holder must contain them. One
     * header listener is shared by the picture, name and designation.
     */
    public void setClickListeners() {
        shareButton.setOnClickListener(createShareClickListener());
        likeButton.setOnClickListener(createLikeClickListener());
        likeCountText.setOnClickListener(createLikesListClickListener());
        // The whole comment layout, not just the icon, opens the comments screen.
        commentLayout.setOnClickListener(createCommentButtonListener());
        if (contentText != null) {
            contentText.setOnClickListener(createOpenFeedClickListener());
        }
        final View.OnClickListener headerClickListener = createHeaderClickListener();
        if (profileImage != null)
            profileImage.setOnClickListener(headerClickListener);
        if (nameText != null) {
            nameText.setOnClickListener(headerClickListener);
        }
        if (designationText != null) {
            designationText.setOnClickListener(headerClickListener);
        }
    }

    public View.OnClickListener createOpenFeedClickListener() {
        return view -> openFeedDetail(view);
    }

    void bindCommentCount(final Feeds baseFeeds) {
        commentCountText.setText(String.valueOf(baseFeeds.getComment_count()));
    }

    /**
     * In an event's own feed, the row shows the owner. Elsewhere it shows the event: its first
     * image as thumbnail, or the events icon when it has no images, with a posted-by link below
     * the name.
     */
    public void bindEvent(final EventModel event, final FeedsUser feedOwner) {
        if (feedAdapter.feedType != null && feedAdapter.feedType.equals("event")) {
            FeedViewUtils.bindProfilePicOnly(profileSection, CalronoHelper.parseJson(new Gson().toJson(feedOwner)));
            designationText.setText(feedOwner.getDesignations());
            nameText.setText(getUserDisplayName(feedOwner));
        } else {
            CircularImageView imgProfilePic = profileSection.findViewById(R.id.profilePic);
            imgProfilePic.setColorFilter(0);
            ((TextView) profileSection.findViewById(R.id.defText)).setText("");
            if (event.getImages() == null || event.getImages().size() <= 0) {
                Drawable drawable = ContextCompat.getDrawable(imgProfilePic.getContext(), R.drawable.ic_events_medium);
                imgProfilePic.setImageDrawable(drawable);
            } else {
                ImageLoader.loadThumbnail((String) event.getImages().get(0), imgProfilePic);
            }

            nameText.setText(event.getName());
            designationText.setText(buildPostedBySpan(feedOwner));
        }
    }

    /**
     * A createdAt value that fails to convert or parse is only logged, and dateText keeps its
     * previous text.
     */
    void bindDate(final Feeds feed) {
        try {
            Date postDate = dateFormat.parse(DateStringConverter.convert(feed.getCreatedAt()));
            dateText.setText(DateFormatter.formatOrEmpty(postDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the pins when the feed has any. For the listed adapter types they load with an empty
     * source id. In other feeds the source is the feed's event, channel or group, in that order,
     * with its name as the label. With no pins, the section hides and the adapter's tags are
     * cleared.
     */
    void bindPins(Feeds feed) {
        if (feed.getPins() != null && feed.getPins().size() > 0) {
            tagSection.setVisibility(View.VISIBLE);
            if (feedAdapter.feedType.equals("wall") || feedAdapter.feedType.equals("user") || feedAdapter.feedType.equals("poll") || feedAdapter.feedType.equals("tags")
                    || feedAdapter.feedType.equals("global_search_post") || feedAdapter.feedType.equals("myday") || feedAdapter.feedType.equals("global_search_poll")) {
                tagAdapter.update(feed.getPins(), feedAdapter.feedType, (fragment.getActivity() instanceof TagSearchActivity), "");
                if (feedAdapter.feedType.equals("global_search_post")) {
                    tagAdapter.setSource("Post");
                }
                tagsList.setAdapter(tagAdapter);
            } else {
                if (feed.getEvent() != null) {
                    tagAdapter.update(feed.getPins(), feedAdapter.feedType, (fragment.getActivity() instanceof TagSearchActivity), feed.getEvent().getId());
                    tagAdapter.setSource(feed.getEvent().getName());
                    tagsList.setAdapter(tagAdapter);
                } else if (feed.getChannel() != null) {
                    tagAdapter.update(feed.getPins(), feedAdapter.feedType, (fragment.getActivity() instanceof TagSearchActivity), feed.getChannel().getId());
                    tagAdapter.setSource(feed.getChannel().getName());
                    tagsList.setAdapter(tagAdapter);
                } else if (feed.getGroup() != null) {
                    tagAdapter.update(feed.getPins(), feedAdapter.feedType, (fragment.getActivity() instanceof TagSearchActivity), feed.getGroup().getId());
                    tagAdapter.setSource(feed.getGroup().getName());
                    tagsList.setAdapter(tagAdapter);
                }
            }
            if (tagAdapter != null) {
                tagAdapter.setHost(fragment.getActivity());
            }
        } else {
            tagSection.setVisibility(View.GONE);
            tagAdapter.setTags(null);
        }
    }

    // Untagged texts longer than 500 characters are cut and end with a grey "read more" hint.
    void bindText(final Feeds feed) {
        // A span string already cached on the feed skips all of the building below.
        SpannableString spanString;
        if (feed.getSpanString() == null) {
            SpannableString tagSpan = null;
            boolean append = false;
            if (feed.getTags() != null) {
                // Tagged feeds take their text from FeedViewUtils.buildFeedText.
                // LinkMovementMethod makes the clickable spans in it respond to taps.
                tagSpan = FeedViewUtils.buildFeedText(fragment.getActivity(), feed, ((BaseActivity) fragment.getActivity()).accountDetails, true);

                if (contentText != null)
                    contentText.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                // Example: a 600-character text keeps its first 497 characters, then "..." and the
                // read_more string, so the body is 500 characters before the hint. Exactly 500
                // characters are shown unchanged.
                if (feed.getText() != null && feed.getText().length() > 500) {
                    append = true;
                }
                String displayText;
                if (append) {
                    displayText = feed.getText().substring(0, 497);
                    displayText += "...";
                    displayText += fragment.getActivity().getString(R.string.read_more);
                } else {
                    displayText = feed.getText() != null ? feed.getText() : "";
                }
                if (contentText != null)
                    contentText.setText(displayText);
            }
            // Hashtags are highlighted over the tag span, or over the text just put on the view.
            // Without contentText, the plain text passed is empty.
            spanString = FeedViewUtils.highlightHashtags(fragment.getActivity(), tagSpan, contentText != null ? contentText.getText().toString() : "", ((BaseActivity) fragment.getActivity()).accountDetails);
            if (append) {
                // Only the final 9 characters are coloured grey, whatever the length of the
                // read_more string.
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(fragment.getActivity().getApplicationContext(), R.color.fab_text_grey)), spanString.length() - 9, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            spanString = feed.getSpanString();
        }
        if (contentText != null) {
            contentText.setFocusableInTouchMode(false);
            contentText.setText(spanString);
            // Linkify adds URL spans for web, email, phone and map matches, and replaceUrlSpans
            // then draws them without underline. Clearing the paint flag removes any underline set
            // on the whole view.
            Linkify.addLinks(contentText, Linkify.ALL);
            replaceUrlSpans(contentText);
            contentText.setPaintFlags(contentText.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        }

    }


    /**
     * In a group's own feed, the row shows the owner. Elsewhere it shows the group's picture and
     * name, with a posted-by link to the owner.
     */
    public void bindGroup(final GroupModel groups, final FeedsUser feedOwner) {
        if (feedAdapter.feedType != null && feedAdapter.feedType.equals("group")) {
            FeedViewUtils.bindProfilePicOnly(profileSection, CalronoHelper.parseJson(new Gson().toJson(feedOwner)));
            designationText.setText(feedOwner.getDesignations());
            nameText.setText(getUserDisplayName(feedOwner));
        } else {
            FeedViewUtils.bindPicByType(3, profileSection, CalronoHelper.parseJson(new Gson().toJson(groups).toString()));
            designationText.setText(buildPostedBySpan(feedOwner));
            nameText.setText(groups.getName());
        }
    }

    void bindLikeState(final Feeds baseFeeds) {
        likeCountText.setText(String.valueOf(baseFeeds.getLiked_count()));
        if (baseFeeds.getLiked()) {
            likeButton.setImageResource(R.drawable.ic_like_fill);
        } else {
            likeButton.setImageResource(R.drawable.ic_like_icon);
        }
    }

    /**
     * Shows the link preview when the feed has URL metadata and hides the section otherwise.
     * Layouts without a link section are skipped. Exceptions are only logged, and the row keeps
     * its previous state.
     */
    public void bindUrlMetadata(final Feeds baseFeeds) {
        try {
            if (linkSection == null)
                return;
            if (baseFeeds.getUrl_metadata() != null) {
                // This local holds the text and shadows the contentText view field, which is why
                // the calls below use this.contentText. For polls it holds the question.
                final String contentText;
                if (baseFeeds.getType().equals("poll")) {
                    contentText = baseFeeds.getQuestion();
                } else {
                    contentText = baseFeeds.getText();
                }
                linkSection.setVisibility(View.VISIBLE);
                linkPreview.bindMeta(baseFeeds.getUrl_metadata());

                // :: hide content text if does not contain any other text-data
                if (contentText != null && baseFeeds.getUrl_metadata().getUrl() != null && baseFeeds.getUrl_metadata().getUrl().trim().equals(contentText.trim()))
                    this.contentText.setVisibility(View.GONE);
                else
                    this.contentText.setVisibility(View.VISIBLE);
            } else {
                linkSection.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the overflow menu is offered. Global search and myday feeds never show it.
     * Otherwise the owner always sees it, and so do admins of the channel or group the feed was
     * posted in. A feed with no postedIn shows it only to its owner. Example: postedIn group,
     * another user as owner and group admin true gives a visible button.
     */
    void bindOwnerActions(final Feeds feed) {
        if (overflowButton != null) {
            if (feedAdapter != null && ("global_search_post".equals(feedAdapter.feedType) || "global_search_poll".equals(feedAdapter.feedType) || "myday".equals(feedAdapter.feedType))) {
                overflowButton.setVisibility(View.GONE);
                return;
            }
            if (feed.getPostedIn() != null) {
                if (feed.getOwner().get_id().equals(feedAdapter.userId) || (feed.getPostedIn().equals("channel") && feed.getChannel() != null && feed.getChannel().getAdmin())) {
                    overflowButton.setVisibility(View.VISIBLE);
                } else if (feed.getOwner().get_id().equals(feedAdapter.userId) || (feed.getPostedIn().equals("group") && feed.getGroup() != null && feed.getGroup().getAdmin())) {
                    overflowButton.setVisibility(View.VISIBLE);
                } else if (feed.getPostedIn().equals("event") && feed.getOwner().get_id().equals(feedAdapter.userId)) {
                    overflowButton.setVisibility(View.VISIBLE);
                } else {
                    overflowButton.setVisibility(View.GONE);
                }
            } else {
                if (feed.getOwner().get_id().equals(feedAdapter.userId)) {
                    overflowButton.setVisibility(View.VISIBLE);
                } else {
                    overflowButton.setVisibility(View.GONE);
                }
            }
            // Set again on each bind, so the listener holds the feed now shown. Taps do nothing
            // while isDifferent is false for the feed's id and temp id.
            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (FeedViewUtils.isDifferent(feed.getId(), feed.getTemp_id()))
                        showFeedMenu(overflowButton, feed);
                }
            });
        }

    }

    /**
     * Picks the header source in this order: channel, then group, then event, else the owner.
     */
    void bindSource(final Feeds baseFeeds) {
        if (baseFeeds.getChannel() != null) {
            bindChannel(baseFeeds.getChannel());
        } else if (baseFeeds.getGroup() != null) {
            bindGroup(baseFeeds.getGroup(), baseFeeds.getOwner());
        } else if (baseFeeds.getEvent() != null) {
            bindEvent(baseFeeds.getEvent(), baseFeeds.getOwner());
        } else {
            bindUser(baseFeeds.getOwner());
        }
    }

    private void bindChannel(final ChannelModel channel) {
        nameText.setText(channel.getName());
        designationText.setText(channel.getHashtag() == null ? "" : channel.getHashtag());
        FeedViewUtils.bindPicByType(1, profileSection, CalronoHelper.parseJson(new Gson().toJson(channel).toString()));
    }

    public void bindUser(final FeedsUser feedOwner) {
        try {
            nameText.setText(getUserDisplayName(feedOwner));
            designationText.setText(feedOwner.getDesignations());
            FeedViewUtils.bindProfilePicOnly(profileSection, CalronoHelper.parseJson(new Gson().toJson(feedOwner).toString()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the share button for every feed; the feed argument is not used.
     */
    void bindShareVisibility(final Feeds feed) {
        shareButton.setVisibility(View.VISIBLE);
    }

    public void onFeedBound(Feeds feed) {
        // :: does nothing by default
    }

    /**
     * Opens its link on click as URLSpan does, but draws without underline; replaceUrlSpans
     * installs it in place of plain URLSpans.
     */
    class NoUnderlineUrlSpan extends URLSpan {
        NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
