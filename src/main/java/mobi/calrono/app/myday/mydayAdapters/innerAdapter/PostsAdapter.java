/*
 * Turns a list of OtherPosts into feed cards in a RecyclerView. getItemViewType picks a card type
 * from each post's videos, documents, images and text, and onCreateViewHolder maps that type to a
 * layout and a PostViewHolder subclass. onBindViewHolder lets the subclass fill the body through
 * bindContent, then fills the shared header and footer itself. Opening a post or its comments
 * detaches the shared VideoPlayerManager player and observes the post's stored Feeds row, so that
 * counts changed on the other screen are copied back into the in-memory post. Document rows go
 * through bindDocument, which tracks each file with the status strings "local", "server" and
 * "downloading".
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import mobi.calrono.app.R;
import mobi.calrono.app.LinkPreviewCard;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.feeds.FeedCommentsActivity;
import mobi.calrono.app.feeds.FeedItemsAdapter;
import mobi.calrono.app.feeds.FeedLikesActivity;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.feeds.player.PlayerCallback;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.feedsV2.DocumentViewHolder;
import mobi.calrono.app.feedsV2.models.DocumentModel;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.feedsV2.models.UserTagModel;
import mobi.calrono.app.feedsV2.models.VideoObj;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.utils.AvatarUtils;
import mobi.calrono.app.newfeeds.FullScreenPlayer;
import mobi.calrono.app.newfeeds.VideoDataSource;
import mobi.calrono.app.newfeeds.viewholders.FeedViewHolder;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.views.LikeImageView;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.DownloadListener;
import mobi.calrono.appsv2.FileDownloader;
import mobi.calrono.appsv2.WorkflowActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.PostViewHolder> {

  /**
   * Backing list for every position lookup. setPosts only swaps this reference and makes no notify
   * call itself.
   */
  List<OtherPosts> posts = new ArrayList<>();
  JSONObject accountDetails;
  CalronoMyDayFragment fragment;
  /**
   * Parses the string DateStringConverter returns for a post's createdAt. It is only used from
   * onBindViewHolder, which RecyclerView calls on the main thread.
   */
  SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
  /**
   * Set once, in the constructor. Every holder reads it in its own constructor to hide the comment
   * icon and count.
   */
  boolean commentsDisabled;
  /**
   * Stored feed observed since a post's details or comments screen was last opened.
   */
  LiveData<Feeds> openedFeed;

  public PostsAdapter(CalronoMyDayFragment fragment, JSONObject accountDetails) {
    this.accountDetails = accountDetails;
    this.fragment = fragment;
    // Must run before any holder exists, because PostViewHolder's constructor reads
    // commentsDisabled only once.
    loadCommentSetting(fragment.getContext());
  }

  /**
   * Has to stay in step with getLayoutForType for the same type numbers. Any other value,
   * including 0, gets an EmptyViewHolder.
   */
  private PostViewHolder createHolderForType(int viewType, View view) {
    if (viewType == 22) {
      return new VideoViewHolder(view);
    } else if (viewType == 1) {
      return new ImageViewHolder(view);
    } else if (viewType == 2) {
      return new LinkPreviewViewHolder(view);
    } else if (viewType == 3) {
      return new TextImagesViewHolder(view);
    } else if (viewType == 4) {
      return new TextFilesViewHolder(view);
    } else if (viewType == 5) {
      return new FilesViewHolder(view);
    } else {
      return new EmptyViewHolder(view);
    }
  }

  @Override
  public int getItemCount() {
    // A null list, which setPosts would accept, counts as zero items.
    return posts == null ? 0 : posts.size();
  }

  @Override
  public int getItemViewType(int position) {
    // The first matching rule wins, so videos outrank everything else. Example: two docs with
    // empty text fail the first docs rule (text length 0) and the "exactly one" rule, so the post
    // gets 5. Three docs with text get 4: the text-and-file card shows the first doc and "+2
    // more". A null images list gives 2 (text or link card) whatever the text is.
    if (posts.get(position).getVideos() != null && posts.get(position).getVideos().size() > 0) {
      return 22;
    } else if (posts.get(position).getDocs() != null
            && Objects.requireNonNull(posts.get(position).getDocs()).size() >= 1
            && posts.get(position).getText() != null
            && posts.get(position).getText().length() != 0) {
      return 4;
    } else if (posts.get(position).getDocs() != null
            && Objects.requireNonNull(posts.get(position).getDocs()).size() == 1) {
      return 4;
    } else if (posts.get(position).getDocs() != null
            && Objects.requireNonNull(posts.get(position).getDocs()).size() > 1) {
      return 5;
    } else if (posts.get(position).getImages() != null
            && posts.get(position).getText() != null
            && !posts.get(position).getText().equals("")) {
      return 3;
    } else if (posts.get(position).getImages() == null) {
      return 2;
    } else if (posts.get(position).getText() != null && !posts.get(position).getText().equals("")) {
      return 0;
    } else {
      return 1;
    }
  }

  /**
   * Throws unless the post at this position has at least one video, so call it only for positions
   * of type 22.
   */
  public VideoObj getFirstVideo(int position) {
    return posts.get(position).getVideos().get(0);
  }

  @Override
  public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the view itself. Passing the parent still
    // gives the inflated root the right layout params.
    int layout = getLayoutForType(viewType);
    return createHolderForType(viewType, LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
  }

  @Override
  public void onBindViewHolder(PostViewHolder holder, int position) {
    OtherPosts post = posts.get(position);
    // Stores the holder on its item view, so code that only has the view can get back to the
    // VideoViewHolder.
    if (holder instanceof VideoViewHolder) {
      ((VideoViewHolder) holder).itemView.setTag(holder);
    }
    // The body is bound first; the header below is bound the same way for every type.
    holder.bindContent(post);
    // The source precedence is channel, then group, then event, then owner, the same order
    // bindActions uses to decide where a header tap goes. For channels the hashtag put into
    // timeView stays only if the date parse below fails.
    if (post.getChannel() != null) {
      holder.nameView.setText(post.getChannel().getName());
      holder.timeView.setText(post.getChannel().getHashtag());
      holder.roleView.setText("");
      if (post.getChannel().getProfile_pic_thumbnail() != null) {
        ImageLoader.loadThumbnail(post.getChannel().getProfile_pic_thumbnail(), holder.picture);
      } else {
        holder.picture.setImageResource(R.drawable.ic_channels_medium);
      }
    } else if (post.getGroup() != null) {
      holder.nameView.setText(post.getGroup().getName());
      if (post.getGroup().getProfile_pic_thumbnail() != null) {
        ImageLoader.loadThumbnail(post.getGroup().getProfile_pic_thumbnail(), holder.picture);
      } else {
        holder.picture.setImageResource(R.drawable.ic_group_medium);
      }
      // Cleared before the optional "posted by" text, because a recycled holder would otherwise
      // keep the previous post's line.
      holder.roleView.setText("");
      if (post.getOwner() != null) {
        if (post.getOwner().getName() != null) {
          holder.roleView.setText(buildPostedBy(post.getOwner().getName()));
        }
      }
    } else if (post.getEvent() != null) {
      holder.nameView.setText(post.getEvent().getName());
      holder.picture.setImageResource(R.drawable.ic_events_medium);
      holder.roleView.setText("");
      if (post.getOwner() != null) {
        if (post.getOwner().getName() != null) {
          holder.roleView.setText(buildPostedBy(post.getOwner().getName()));
        }
      }
    } else {
      // This branch needs a non-null owner: a post with no channel, group or event must carry one.
      loadOwnerPicture(holder.picture, post.getOwner().getProfile_pic_thumbnail(), post.getOwner().getName(), post.getOwner().getPic_color());
      holder.nameView.setText(post.getOwner().getName());
      holder.roleView.setText(post.getOwner().getDesignations());
    }
    // Any failure, from a null date or a bad format, is caught and printed, and timeView keeps
    // whatever text it had.
    try {
      Date parsedate = dateFormat.parse(DateStringConverter.convert(post.getCreatedAt()));
      String formattedDate = DateFormatter.formatOrEmpty(parsedate);
      holder.timeView.setText(formattedDate);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Re-set on every bind from the post object. toggleLike and the feed observers change that
    // object in place, so a rebind shows their values.
    holder.likeCountView.setText(String.valueOf(post.getLiked_count()));
    holder.commentCountView.setText(String.valueOf(post.getComment_count()));
    holder.likeIcon.setLiked(post.getLiked());
  }

  /**
   * Decides the status of one document and its row UI. A download still running in
   * WorkflowActivity's cache wins and gets this row's listener. Otherwise an empty status, or a
   * "downloading" status with no cache entry, is settled by checking whether the file is on disk.
   * Status is non-null after this first block, because every path either sets it or leaves an
   * existing non-empty value.
   */
  public void bindDocument(final Activity activity, final DocumentModel post, DocumentViewHolder docBinder, final DownloadListener callback, PostViewHolder holder) {
    docBinder.fileNameText.setText(post.getFilename());
    docBinder.fileSizeText.setText(post.getFilesize());
    final String fileId = CalronoHelper.urlToId(post.getFilepath());
    FileDownloader cached = WorkflowActivity.getCached(fileId);
    String ext;
    // The declared extension is used only if it is non-empty and at most 4 characters; otherwise
    // the text after the last dot of the filepath is used. Example: extension "document" with a
    // path ending "abc.docx" gives "docx". A path with no dot gives lastIndexOf -1, plus one is 0,
    // so the whole path is used.
    if (post.getExtension() != null && !post.getExtension().equals("") && post.getExtension().length() <= 4) {
      ext = post.getExtension();
    } else {
      ext = post.getFilepath().substring(post.getFilepath().lastIndexOf(".") + 1);
    }

    if (cached != null) {
      // a download for this file is already running: follow its progress
      cached.setListener(callback);
      docBinder.actionView.setVisibility(View.GONE);
      post.setStatus("downloading");
    } else {
      // A "downloading" status with no cache entry means the download is no longer tracked, so the
      // disk decides again.
      if (post.getStatus() == null || post.getStatus().equals("") || post.getStatus().equals("downloading")) {
        final String fileName = DocumentHelper.getDocsFilePath(activity, fileId + "." + ext);
        // The path is built from the file id plus the extension, the same name the open handler
        // below checks for.
        if (new File(fileName).exists()) {
          post.setStatus("local");
        } else {
          post.setStatus("server");
        }
      }
    }

    if (post.getStatus().equals("local")) {
      docBinder.downloadArea.setVisibility(View.INVISIBLE);
    } else if (post.getStatus().equals("downloading")) {
      docBinder.actionView.setVisibility(View.INVISIBLE);
    } else {
      docBinder.downloadArea.setVisibility(View.VISIBLE);
      docBinder.actionView.setVisibility(View.VISIBLE);
      docBinder.percentText.setText("");
      docBinder.downloadArea.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The status is set before the download starts, so a rebind during the download keeps
          // the action view hidden.
          post.setStatus("downloading");
          String ext;
          if (post.getExtension() == null || post.getExtension().equals("") || post.getExtension().length() > 4) {
            ext = post.getFilepath().substring(post.getFilepath().lastIndexOf(".") + 1);
          } else {
            ext = post.getExtension();
          }
          // The chosen extension is written back into the model before downloadDocument receives
          // it.
          post.setExtension(ext);
          FeedViewHolder.downloadDocument(activity, post, fileId, callback);
          docBinder.actionView.setVisibility(View.GONE);
        }
      });
    }

    // A tap opens the file only when its status is "local". For any other status it just shows the
    // action view again.
    docBinder.docSection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (post.getStatus().equals("local")) {
          try {
            String docurl = CalronoHelper.urlToId(post.getFilepath());
            String fileName;
            String ext;
            if (post.getExtension() == null || post.getExtension().equals("") || post.getExtension().length() > 4) {
              ext = post.getFilepath().substring(post.getFilepath().lastIndexOf(".") + 1);
            } else {
              ext = post.getExtension();
            }
            final String fileName1 = DocumentHelper.getDocsFilePath(activity, docurl + "." + ext);
            // The file can have been deleted since the status was set, so the disk is checked
            // again before opening.
            if (new File(fileName1).exists()) {
              fileName = docurl + "." + ext;
              WorkflowActivity.openFile(activity, fileName);
            } else {
              // Clearing the status makes the next bind re-check the disk, and notifyItemChanged
              // triggers that bind, so the row shows the download control again.
              post.setStatus("");
              // The holder can be detached or its item removed by the time of the tap; NO_POSITION
              // has no row to refresh.
              if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                notifyItemChanged(holder.getAdapterPosition());
              }
              Toast.makeText(activity, activity.getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          docBinder.actionView.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  public void setPosts(List<OtherPosts> posts) {
    this.posts = posts;
  }

  /**
   * Must return a layout holding every view id the matching holder class from createHolderForType
   * looks up.
   */
  private int getLayoutForType(int viewType) {
    if (viewType == 22) {
      return R.layout.post_layout_video_only;
    } else if (viewType == 1) {
      return R.layout.post_layout_image_only;
    } else if (viewType == 2) {
      return R.layout.post_layout_text_only;
    } else if (viewType == 3) {
      return R.layout.post_layout_text_image;
    } else if (viewType == 4) {
      return R.layout.post_layout_text_files;
    } else if (viewType == 5) {
      return R.layout.post_layout_only_files;
    } else {
      return R.layout.empty_layout;
    }
  }

  /**
   * Any exception from building the avatar is printed and swallowed, so a bad URL or color cannot
   * abort the bind.
   */
  private void loadOwnerPicture(ImageView picture, String url, String name, String picColor) {
    try {
      AvatarUtils.setAvatar(picture, url, name, picColor);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private SpannableStringBuilder buildPostedBy(String name) {
    SpannableStringBuilder str = new SpannableStringBuilder();
    str.append("posted by ");
    str.append(name);
    // bold the name that follows "posted by "
    str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 10, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    return str;
  }

  /**
   * Reads the "feeds" app metadata for the account. Comments are turned off only when
   * is_comment_enabled is present and false. A missing key, a null config or any exception leaves
   * them on.
   */
  private void loadCommentSetting(Context ctx) {
    try {
      final JSONObject config = AppDatabase
              .getInstance(ctx)
              .findAppMetaData("feeds", ctx, accountDetails.optString("accountId"));
      if (config != null) {
        if (!config.optBoolean("is_comment_enabled", true)) {
          commentsDisabled = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Two paths. When the post has a tags list, FeedViewUtils builds the styled text and links
   * become clickable. Otherwise the plain text goes straight into the TextView, cut to 500
   * characters. highlightHashtags then gets the spannable (null on the plain path) together with
   * the TextView's current text, and its result replaces the text.
   */
  private void bindText(OtherPosts post, TextView textView) {
    SpannableString ss;
    String trimmedText;
    List<UserTagModel> userTags = post.getTags();
    if (userTags != null) {
      ss = FeedViewUtils.buildOtherPostText(fragment.getActivity(), post, accountDetails, true);
      if (textView != null) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
      }
    } else {
      if (post.getText() == null) {
        trimmedText = "";
      } else if (post.getText().length() > 500) {
        trimmedText = new StringBuilder(post.getText().substring(0, 497)).append("...").toString();
      } else {
        trimmedText = post.getText();
      }
      if (textView != null) {
        textView.setText(trimmedText);
      }
      ss = null;
    }
    CharSequence text;
    if (textView != null) {
      text = textView.getText();
    } else {
      text = "";
    }
    ss = FeedViewUtils.highlightHashtags(fragment.getActivity(), ss, text.toString(), accountDetails);
    if (textView != null) {
      textView.setText(ss);
      textView.setFocusableInTouchMode(false);
      // Runs after the final setText, because setText replaces the text Linkify adds its link
      // spans to.
      Linkify.addLinks(textView, Linkify.ALL);
    }
  }

  /**
   * Copies the stored counts and liked flag into the in-memory post. Redraws every row, because
   * the post's position is not tracked here. Then asks the DAO for the same feed query and removes
   * this fragment's observers from the LiveData it returns.
   */
  private void refreshAfterFetch(final OtherPosts post, Feeds fetchedPost) {
    Log.i("tag", "BaseMydayPostViewHolder: ");
    if (fetchedPost != null) {
      post.setLiked_count(fetchedPost.getLiked_count());
      post.setComment_count(fetchedPost.getComment_count());
      post.setLiked(fetchedPost.getLiked());
      notifyDataSetChanged();
      CalronoDBTools.getInstance(fragment.getContext()).getGroupDao()
              .getFeed(fetchedPost.getId(), accountDetails.optString("accountId"), "myday")
              .removeObservers(fragment);
    }
  }

  /**
   * Unlike refreshAfterFetch, this removes no observers. Further changes to the stored row keep
   * updating the post until observeOpenedFeed is called for another post.
   */
  private void updateCounts(OtherPosts post, Feeds result) {
    if (result != null) {
      post.setLiked_count(result.getLiked_count());
      post.setComment_count(result.getComment_count());
      post.setLiked(result.getLiked());
      notifyDataSetChanged();
    }
  }

  /**
   * Detaches the shared video player before the detail screen starts with detailRequestCode.
   */
  private void openPostDetails(OtherPosts post) {
    VideoPlayerManager.getInstance().detachAndSave();
    // Registered before the detail screen starts. LiveData delivers the latest stored value once
    // the fragment is started again, so edits made on the detail screen reach this post.
    observeOpenedFeed(post, result -> refreshAfterFetch(post, result));
    Intent intent = ActivityLauncher.createFeedItemIntent(fragment.getActivity(), "myday", post.getId(), false);
    fragment.startActivityForResult(intent, FeedItemsAdapter.detailRequestCode);
  }

  /**
   * The comments screen opens only when a network is available, with request code 92 and the
   * "disabled" extra added only for disabled posts. The observer is registered even when offline.
   */
  private void openComments(OtherPosts post) {
    VideoPlayerManager.getInstance().detachAndSave();
    if (NetworkUtils.isNetworkAvailable(fragment.getContext())) {
      Intent intent = new Intent(fragment.getContext(), FeedCommentsActivity.class);
      intent.putExtra("comment_count", post.getComment_count());
      intent.putExtra("type", post.getType());
      intent.putExtra("_id", post.getId());
      if (post.getDisabled()) {
        intent.putExtra("disabled", true);
      }
      fragment.startActivityForResult(intent, 92);
    } else {
      Toast.makeText(fragment.getContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
    }
    observeOpenedFeed(post, result -> updateCounts(post, result));
  }

  /**
   * The stored feed of the post just opened is observed; the one opened before is released.
   */
  private void observeOpenedFeed(OtherPosts post, Observer<Feeds> observer) {
    // Only one opened feed is observed at a time. Without this release, every open would add
    // another live observer for an earlier post.
    if (openedFeed != null) {
      openedFeed.removeObservers(fragment);
    }
    openedFeed = CalronoDBTools.getInstance(fragment.getContext()).getGroupDao()
            .getFeed(post.getId(), accountDetails.optString("accountId"), "myday");
    // Uses the fragment as lifecycle owner, so LiveData drops the observer by itself when the
    // fragment is destroyed.
    openedFeed.observe(fragment, observer);
  }

  /**
   * Body for type 2: posts with no images list, shown as text plus an optional link preview card.
   */
  class LinkPreviewViewHolder extends PostViewHolder {

    TextView textView;
    View previewContainer;
    LinkPreviewCard linkPreview;

    public LinkPreviewViewHolder(View itemView) {
      super(itemView);
      textView = (TextView) itemView.findViewById(R.id.post_textView);
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      previewContainer = itemView.findViewById(R.id.link_preview);
      linkPreview = new LinkPreviewCard(previewContainer);
    }

    @Override
    void bindContent(OtherPosts post) {
      textView.setEllipsize(TextUtils.TruncateAt.END);
      bindText(post, textView);
      commentIcon.setOnClickListener(view -> onCommentClick(post, view));
      itemView.setOnClickListener(view -> onItemClick(post, view));
      textView.setOnClickListener(view -> onTextClick(post, view));
      bindActions(post);
      // Runs after bindText so the preview's visibility and max-line rules override the text
      // setup.
      bindLinkPreview(post);
    }

    private void onCommentClick(OtherPosts post, View view) {
      openComments(post);
    }

    private void onItemClick(OtherPosts post, View view) {
      openPostDetails(post);
    }

    private void onTextClick(OtherPosts post, View view) {
      openPostDetails(post);
    }

    public void bindLinkPreview(OtherPosts post) {
      try {
        String text;
        if (post.getUrl_metadata() != null) {
          // For polls the question is the text compared against the preview URL.
          if (post.getType().equals("poll")) {
            text = post.getQuestion();
          } else {
            text = post.getText();
          }
          previewContainer.setVisibility(View.VISIBLE);
          linkPreview.bindMeta(post.getUrl_metadata());
          // hide the text when it is only the previewed link
          if (text != null
                  && post.getUrl_metadata().getUrl() != null
                  && post.getUrl_metadata().getUrl().trim().equals(text.trim())) {
            textView.setVisibility(View.GONE);
          } else {
            textView.setVisibility(View.VISIBLE);
          }
          // Three lines when a preview card is shown, eight when it is not. Any exception while
          // binding the preview is printed and swallowed.
          textView.setMaxLines(3);
        } else {
          previewContainer.setVisibility(View.GONE);
          textView.setMaxLines(8);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Body for type 1: images with no text. It shows up to two images and puts a "+N" counter over a
   * dark overlay for the rest.
   */
  class ImageViewHolder extends PostViewHolder {
    ImageView image1;
    ImageView image2;
    TextView counterView;
    View darkOverlay;

    ImageViewHolder(View itemView) {
      super(itemView);
      image1 = (ImageView) itemView.findViewById(R.id.post_imageView_1);
      image2 = (ImageView) itemView.findViewById(R.id.post_imageView_2);
      counterView = (TextView) itemView.findViewById(R.id.image_counter_textView);
      darkOverlay = itemView.findViewById(R.id.dark_overlay);
    }

    private void onItemClick(OtherPosts post, View view) {
      openPostDetails(post);
    }

    private void onCommentClick(OtherPosts post, View view) {
      openComments(post);
    }

    @Override
    void bindContent(OtherPosts post) {
      // Needs a non-empty images list; type 1 guarantees the list is non-null.
      ImageLoader.loadMedium(post.getImages().get(0), image1);
      if (post.getImages().size() > 1) {
        ImageLoader.loadMedium(post.getImages().get(1), image2);
        image2.setVisibility(View.VISIBLE);
      } else {
        image2.setVisibility(View.GONE);
      }
      // Example: five images show images 0 and 1 plus "+3".
      if (post.getImages().size() > 2) {
        counterView.setVisibility(View.VISIBLE);
        counterView.setText("+" + (post.getImages().size() - 2));
        darkOverlay.setVisibility(View.VISIBLE);
      } else {
        darkOverlay.setVisibility(View.GONE);
        counterView.setVisibility(View.GONE);
      }
      itemView.setOnClickListener(view -> onItemClick(post, view));
      commentIcon.setOnClickListener(view -> onCommentClick(post, view));
      bindActions(post);
    }
  }

  /**
   * Body for type 3: text plus up to three images, with a "+N" counter for the rest.
   */
  class TextImagesViewHolder extends PostViewHolder {
    TextView textView;
    ImageView image1;
    ImageView image2;
    ImageView image3;
    TextView counterView;
    View darkOverlay;

    public TextImagesViewHolder(View itemView) {
      super(itemView);
      image1 = (ImageView) itemView.findViewById(R.id.post_imageView_1);
      image3 = (ImageView) itemView.findViewById(R.id.post_imageView_3);
      image2 = (ImageView) itemView.findViewById(R.id.post_imageView_2);
      counterView = (TextView) itemView.findViewById(R.id.image_counter_textView);
      darkOverlay = itemView.findViewById(R.id.dark_overlay);
      textView = (TextView) itemView.findViewById(R.id.post_textView);
      textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void onItemClick(OtherPosts post, View view) {
      openPostDetails(post);
    }

    private void onTextClick(OtherPosts post, View view) {
      openPostDetails(post);
    }

    private void onCommentClick(OtherPosts post, View view) {
      openComments(post);
    }

    @Override
    void bindContent(OtherPosts post) {
      textView.setEllipsize(TextUtils.TruncateAt.END);
      textView.setMaxLines(3);
      bindText(post, textView);
      if (post.getImages() != null) {
        if (post.getImages().size() >= 1) {
          ImageLoader.loadMedium(post.getImages().get(0), image1);
          image1.setVisibility(View.VISIBLE);
        }
        if (post.getImages().size() >= 2) {
          ImageLoader.loadMedium(post.getImages().get(1), image2);
          image2.setVisibility(View.VISIBLE);
        } else {
          image2.setVisibility(View.GONE);
        }
      } else {
        image1.setVisibility(View.GONE);
        image2.setVisibility(View.GONE);
      }
      itemView.setOnClickListener(view -> onItemClick(post, view));
      textView.setOnClickListener(view -> onTextClick(post, view));
      commentIcon.setOnClickListener(view -> onCommentClick(post, view));
      // Dereferenced without a null check because type 3 is only chosen when images is non-null.
      // Example: six images fill all three slots and show "+3".
      if (post.getImages().size() > 2) {
        ImageLoader.loadMedium(post.getImages().get(2), image3);
        image3.setVisibility(View.VISIBLE);
      } else {
        image3.setVisibility(View.GONE);
      }
      if (post.getImages().size() > 3) {
        counterView.setVisibility(View.VISIBLE);
        counterView.setText("+" + (post.getImages().size() - 3));
        darkOverlay.setVisibility(View.VISIBLE);
      } else {
        darkOverlay.setVisibility(View.GONE);
        counterView.setVisibility(View.GONE);
      }
      bindActions(post);
    }
  }

  /**
   * Body for type 4: text plus the first document as a downloadable row, with a "+N more" link
   * that opens the post.
   */
  class TextFilesViewHolder extends PostViewHolder {
    /**
     * The document this holder currently shows; docCallback clears its status when a download
     * finishes.
     */
    DocumentModel document;
    TextView textView;
    View docSection;
    TextView fileNameView;
    View progressSection;
    TextView fileSizeView;
    TextView downloadPercentView;
    ImageView actionButton;
    ProgressBar progressBar;
    TextView moreView;
    ImageView fileTypeImage;
    DocumentViewHolder docBinder;
    DownloadListener docCallback;

    public TextFilesViewHolder(View itemView) {
      super(itemView);
      textView = (TextView) itemView.findViewById(R.id.post_textView);
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      docSection = itemView.findViewById(R.id.docSection);
      fileNameView = (TextView) itemView.findViewById(R.id.fileName);
      progressSection = itemView.findViewById(R.id.progressSection);
      fileSizeView = (TextView) itemView.findViewById(R.id.fileSize);
      downloadPercentView = (TextView) itemView.findViewById(R.id.downloadPercentage);
      moreView = (TextView) itemView.findViewById(R.id.more);
      actionButton = (ImageView) itemView.findViewById(R.id.actionBtn);
      fileTypeImage = (ImageView) itemView.findViewById(R.id.fileTypeImage);
      progressBar = (ProgressBar) itemView.findViewById(R.id.circle_progress_bar);
      docBinder = new DocumentViewHolder(progressBar, downloadPercentView, actionButton, fileNameView, fileSizeView, progressSection, docSection);
      // One listener per holder, reused across binds. onFinished clears the status of whichever
      // document the holder holds at that moment and rebinds its row, which re-checks the disk.
      docCallback = new DownloadListener() {
        @Override
        public void onProgress(final int i) {
          progressBar.setProgress(i);
          downloadPercentView.setText(i + fragment.getString(R.string.percent_symbol));
        }

        @Override
        public void onFinished(boolean b) {
          document.setStatus("");
          PostsAdapter.this.notifyItemChanged(getAdapterPosition());
        }
      };
    }


    private void onItemClick(OtherPosts post, View view) {
      openPostDetails(post);
    }

    private void onTextClick(OtherPosts post, View view) {
      openPostDetails(post);
    }

    private void onCommentClick(OtherPosts post, View view) {
      openComments(post);
    }

    private void onMoreClick(OtherPosts post, View view) {
      openPostDetails(post);
    }


    @Override
    void bindContent(OtherPosts post) {
      textView.setEllipsize(TextUtils.TruncateAt.END);
      textView.setMaxLines(3);

      bindText(post, textView);
      commentIcon.setOnClickListener(view -> onCommentClick(post, view));
      itemView.setOnClickListener(view -> onItemClick(post, view));
      textView.setOnClickListener(view -> onTextClick(post, view));
      moreView.setOnClickListener(view -> onMoreClick(post, view));

      bindActions(post);
      // Clears the row's download widgets before bindDocument, because a recycled holder may still
      // show another file's progress.
      docBinder.reset();

      List<DocumentModel> documents = post.getDocs();
      if (documents != null && documents.size() > 0) {
        document = documents.get(0);
        bindDocument(fragment.getActivity(), document, docBinder, docCallback, this);
        // The icon comes from the filename's text after the last dot. Example: "report.pdf" gives
        // "pdf". A null filename throws.
        String fileName = (Objects.requireNonNull(documents.get(0).getFilename()).substring(Objects.requireNonNull(documents.get(0).getFilename()).lastIndexOf(".") + 1));
        fileTypeImage.setImageResource(DocumentHelper.getFileIconResource(fileName));
        if (documents.size() > 1) {
          // Example: four documents give "+3" followed by the more_with_space string.
          moreView.setText("+" + (documents.size() - 1) + fragment.getString(R.string.more_with_space));
          moreView.setVisibility(View.VISIBLE);
        } else {
          moreView.setVisibility(View.GONE);
        }
      } else {
        moreView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Body for type 5: two document rows from two included layouts, plus "+N more" for any further
   * files.
   */
  class FilesViewHolder extends PostViewHolder {
    /**
     * Read by the matching callback at the time a download ends, so each callback always clears
     * the document currently bound to its row.
     */
    DocumentModel document1;
    DocumentModel document2;
    View singleDoc;
    View singleDoc1;
    TextView moreView;

    View docSection1;
    TextView fileName1;
    View progressSection1;
    TextView fileSize1;
    TextView downloadPercent1;
    ImageView actionButton1;
    ProgressBar progressBar1;
    ImageView fileTypeImage1;

    View docSection2;
    TextView fileName2;
    View progressSection2;
    TextView fileSize2;
    TextView downloadPercent2;
    ImageView actionButton2;
    ProgressBar progressBar2;
    ImageView fileTypeImage2;

    DocumentViewHolder binder1;
    DocumentViewHolder binder2;

    DownloadListener callback1;
    DownloadListener callback2;

    public FilesViewHolder(View itemView) {
      super(itemView);

      singleDoc = itemView.findViewById(R.id.singleDoc);
      singleDoc1 = itemView.findViewById(R.id.singleDoc1);
      moreView = (TextView) itemView.findViewById(R.id.more);

      // Lookups are scoped to each included layout, because both rows use the same view ids and a
      // lookup from itemView would find only one of them.
      docSection1 = singleDoc.findViewById(R.id.docSection);
      fileName1 = (TextView) singleDoc.findViewById(R.id.fileName);
      progressSection1 = singleDoc.findViewById(R.id.progressSection);
      fileSize1 = (TextView) singleDoc.findViewById(R.id.fileSize);
      downloadPercent1 = (TextView) singleDoc.findViewById(R.id.downloadPercentage);
      actionButton1 = (ImageView) singleDoc.findViewById(R.id.actionBtn);
      fileTypeImage1 = (ImageView) singleDoc.findViewById(R.id.fileTypeImage);
      progressBar1 = (ProgressBar) singleDoc.findViewById(R.id.circle_progress_bar);

      docSection2 = singleDoc1.findViewById(R.id.docSection);
      fileName2 = (TextView) singleDoc1.findViewById(R.id.fileName);
      progressSection2 = singleDoc1.findViewById(R.id.progressSection);
      fileSize2 = (TextView) singleDoc1.findViewById(R.id.fileSize);
      downloadPercent2 = (TextView) singleDoc1.findViewById(R.id.downloadPercentage);
      actionButton2 = (ImageView) singleDoc1.findViewById(R.id.actionBtn);
      fileTypeImage2 = (ImageView) singleDoc1.findViewById(R.id.fileTypeImage);
      progressBar2 = (ProgressBar) singleDoc1.findViewById(R.id.circle_progress_bar);
      binder1 = new DocumentViewHolder(progressBar1, downloadPercent1,
              actionButton1,
              fileName1,
              fileSize1,
              progressSection1,
              docSection1);

      binder2 = new DocumentViewHolder(progressBar2,
              downloadPercent2,
              actionButton2,
              fileName2,
              fileSize2,
              progressSection2,
              docSection2);

      // Each row has its own listener, so progress goes to the right bar. onFinished resets the
      // status and rebinds the row so that bindDocument re-checks the disk.
      callback1 = new DownloadListener() {
        @Override
        public void onProgress(final int i) {
          progressBar1.setProgress(i);
          downloadPercent1.setText(i + fragment.getString(R.string.percent_symbol));
        }

        @Override
        public void onFinished(boolean b) {
          document1.setStatus("");
          if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            PostsAdapter.this.notifyItemChanged(getAdapterPosition());
          }
        }
      };

      callback2 = new DownloadListener() {
        @Override
        public void onProgress(final int i) {
          progressBar2.setProgress(i);
          downloadPercent2.setText(i + fragment.getString(R.string.percent_symbol));
        }

        @Override
        public void onFinished(boolean b) {
          document2.setStatus("");
          if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            PostsAdapter.this.notifyItemChanged(getAdapterPosition());
          }
        }
      };
    }

    private void onCommentClick(OtherPosts post, View view) {
      openComments(post);
    }

    private void onItemClick(OtherPosts post, View view) {
      openPostDetails(post);
    }

    private void onTextClick(OtherPosts post, View view) {
      openPostDetails(post);
    }


    @Override
    void bindContent(OtherPosts post) {
      commentIcon.setOnClickListener(view -> onCommentClick(post, view));
      itemView.setOnClickListener(view -> onItemClick(post, view));
      moreView.setOnClickListener(view -> onTextClick(post, view));
      bindActions(post);

      binder1.reset();
      binder2.reset();

      List<DocumentModel> documents = post.getDocs();
      if (documents != null && documents.size() > 0) {
        document1 = documents.get(0);
        // Type 5 is only chosen when there are more than two... more than one document, so index 1
        // exists here. Example: five documents show two rows and "+3".
        document2 = documents.get(1);
        bindDocument(fragment.getActivity(), document1, binder1, callback1, this);
        bindDocument(fragment.getActivity(), document2, binder2, callback2, this);
        String fileName = Objects.requireNonNull(documents.get(0).getFilename()).substring(Objects.requireNonNull(documents.get(0).getFilename()).lastIndexOf(".") + 1);
        String fileNext = Objects.requireNonNull(documents.get(1).getFilename()).substring(Objects.requireNonNull(documents.get(1).getFilename()).lastIndexOf(".") + 1);
        fileTypeImage1.setImageResource(DocumentHelper.getFileIconResource(fileName));
        fileTypeImage2.setImageResource(DocumentHelper.getFileIconResource(fileNext));
        if (documents.size() > 2) {
          moreView.setText("+" + (documents.size() - 2) + fragment.getString(R.string.more_with_space));
          moreView.setVisibility(View.VISIBLE);
        } else {
          moreView.setVisibility(View.GONE);
        }
      } else {
        moreView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Holder for any unmatched type. onBindViewHolder still fills its header and counts.
   */
  class EmptyViewHolder extends PostViewHolder {
    public EmptyViewHolder(View itemView) {
      super(itemView);
    }

    @Override
    void bindContent(final OtherPosts post) {
    }
  }

  /**
   * Body for type 22: shows the first video's thumbnail until play is tapped. Then it borrows the
   * single player and player view that VideoPlayerManager shares across rows.
   */
  public class VideoViewHolder extends PostViewHolder implements PlayerCallback {

    private VideoObj video;
    public ImageView thumbPrev, playButton, deleteButton;
    TextView textView;
    FrameLayout thumbnailContainer;
    SimpleExoPlayer player;
    RelativeLayout fullscreenButton;

    public VideoViewHolder(View itemView) {
      super(itemView);
      textView = (TextView) itemView.findViewById(R.id.post_textView);
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      thumbnailContainer = (FrameLayout) itemView.findViewById(R.id.video_thumbnail);
      thumbPrev = itemView.findViewById(R.id.thumbPrev);
      playButton = itemView.findViewById(R.id.btn_playVideo);
      deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
      // Always hidden in this list.
      deleteButton.setVisibility(View.GONE);
    }

    /**
     * The fullscreen controls are found inside the player view just added to the container, so
     * this must run after that addView in startPlayback.
     */
    private void setupFullscreen() {
      fullscreenButton = thumbnailContainer.findViewById(R.id.exo_fullscreen_button);
      ImageView icon = thumbnailContainer.findViewById(R.id.exo_fullscreen_icon);
      fullscreenButton.setOnClickListener(this::onFullscreenClick);
    }

    private void onFullscreenClick(View view) {
      pauseAndOpenFullScreen();
    }

    private void onCommentClick(OtherPosts post, View view) {
      openComments(post);
    }

    private void onItemClick(OtherPosts post, View view) {
      openPostDetails(post);
    }

    private void onTextClick(OtherPosts post, View view) {
      openPostDetails(post);
    }

    private void onPlayClick(View view) {
      startPlayback(this.video, getAdapterPosition());
    }

    /**
     * Sends the local video path, the video id and the current volume, and saves the playback
     * position under the id, so playback can resume at the same point. It uses player, which is
     * set only once startPlayback has run; the fullscreen button exists only after that.
     */
    private void openFullScreen() {
      Intent fullscreen = new Intent(fragment.getContext(), FullScreenPlayer.class);
      fullscreen.putExtra("uri", FeedViewUtils.getLocalVideoPath(fragment.getContext(), video.getFilepath()));
      fullscreen.putExtra("video_id", video.getId());
      fullscreen.putExtra("volume", player.getVolume());
      VideoPlayerManager.getInstance().savePosition(video.getId());
      fragment.startActivityForResult(fullscreen, 104);
    }

    public void pauseAndOpenFullScreen() {
      player.setPlayWhenReady(false);
      openFullScreen();
    }

    /**
     * Takes the shared player, detaches and saves whatever was playing, and moves the shared
     * player view into this row in place of the thumbnail. It then prepares a source from the
     * local path keyed by the video id, resumes from any saved position and starts playback.
     * currentIndex records the row position given by the caller.
     */
    private void startPlayback(VideoObj video, int position) {
      player = VideoPlayerManager.getInstance().attachPlayer(fragment.getContext(), this);
      VideoPlayerManager instance = VideoPlayerManager.getInstance();
      if (instance.playing) {
        instance.detachAndSave();
      }
      instance.currentUrl = this.video.getId();
      thumbPrev.setVisibility(View.GONE);
      playButton.setVisibility(View.GONE);
      VideoPlayerManager.currentIndex = position;
      thumbnailContainer.addView(instance.getOrCreatePlayerView(fragment.getActivity()));
      setupFullscreen();

      String path = FeedViewUtils.getLocalVideoPath(fragment.getContext(), video.getFilepath());

      MediaSource newVideoSource = VideoDataSource.getInstance().createMediaSource(Uri
              .parse(path), this.video.getId());

      player.prepare(newVideoSource);

      instance.getOrCreatePlayerView(fragment.getActivity()).setPlayer(player);
      instance.playing = true;
      // resume from the position saved for this video
      if (instance.positions.containsKey(this.video.getId())) {
        // The positions map is keyed by the video id, which bindContent overwrote with the post
        // id.
        player.seekTo(instance.positions.get(this.video.getId()));
      }
      player.setPlayWhenReady(true);
      instance.currentId = video.getId();
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
      // The toast text depends only on whether a network is available at the time of the error.
      if (NetworkUtils.isNetworkAvailable(fragment.getContext())) {
        Toast.makeText(fragment.getContext(), "Error Playing video...", Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(fragment.getContext(), "Internet not avaliable", Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      String id = video.getId();
      VideoPlayerManager instance = VideoPlayerManager.getInstance();
      // 4: playback ended
      if (playbackState == 4) {
        // The saved position is cleared so the next play starts from the beginning; then the
        // player is detached.
        instance.clearPosition(id);
        instance.detachAndSave();
      }
    }

    @Override
    void bindContent(OtherPosts post) {
      textView.setEllipsize(TextUtils.TruncateAt.END);
      textView.setMaxLines(6);
      bindText(post, textView);
      commentIcon.setOnClickListener(view -> onCommentClick(post, view));
      itemView.setOnClickListener(view -> onItemClick(post, view));
      textView.setOnClickListener(view -> onTextClick(post, view));
      // Only the first video is shown. Its id is replaced by the post id, so saved positions and
      // currentId follow the post.
      video = post.getVideos().get(0);
      video.setId(post.getId());
      Picasso.get().load(video.getThumbnail()).into(thumbPrev);
      // The thumbnail and play button are shown again because a recycled holder may still have the
      // player view in place of them.
      playButton.setVisibility(View.VISIBLE);
      thumbPrev.setVisibility(View.VISIBLE);
      playButton.setOnClickListener(v -> onPlayClick(v));
      bindActions(post);
    }
  }

  /**
   * Shared header and footer for every card type: source picture, name, role line, time, like and
   * comment counts, and the header group whose views open the post's source.
   */
  public abstract class PostViewHolder extends RecyclerView.ViewHolder {
    ImageView picture;
    TextView nameView;
    ImageView commentIcon;
    TextView roleView;
    TextView timeView;
    TextView likeCountView;
    TextView commentCountView;
    LikeImageView likeIcon;
    Group group;

    public PostViewHolder(View itemView) {
      super(itemView);
      CardView cardView = itemView.findViewById(R.id.post_cardView);
      picture = itemView.findViewById(R.id.post_imageView);
      commentIcon = itemView.findViewById(R.id.post_comment_imageView);
      likeIcon = itemView.findViewById(R.id.post_like_imageView);
      nameView = itemView.findViewById(R.id.post_name_textView);
      roleView = itemView.findViewById(R.id.post_role_textView);
      timeView = itemView.findViewById(R.id.post_update_time_textView);
      likeCountView = itemView.findViewById(R.id.post_update_like_count_textView);
      commentCountView = itemView.findViewById(R.id.post_update_comment_count_textView);
      Button share_button = itemView.findViewById(R.id.post_share_button);
      group = itemView.findViewById(R.id.group);
      // Reads commentsDisabled once, when the holder is created. The flag is set only in the
      // adapter's constructor, so every holder sees its final value.
      hideCommentsIfDisabled();
    }

    /**
     * Taps on the like icon do nothing for disabled posts.
     */
    private void onLikeClick(OtherPosts post, View view) {
      if (!post.getDisabled()) {
        toggleLike(post, likeIcon, likeCountView);

      }
    }

    /**
     * Offline, only a toast is shown. Online, the player is detached, and the likers screen opens
     * only when the count is non-zero.
     */
    private void onLikeCountClick(OtherPosts post, View view) {
      if (NetworkUtils.isNetworkAvailable(fragment.getContext())) {
        VideoPlayerManager.getInstance().detachAndSave();
        if (post.getLiked_count() != 0) {
          Intent likesIntent = new Intent(fragment.getContext(), FeedLikesActivity.class);
          likesIntent.putExtra("accountDetailsDto", accountDetails.toString());
          likesIntent.putExtra("action", "like");
          likesIntent.putExtra("_id", post.getId());
          fragment.startActivity(likesIntent);
        }
      } else {
        Toast.makeText(fragment.getContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
      }
    }

    /**
     * Changes the state locally first: flips liked, moves the count by one, updates the icon and
     * count, and writes the same values to both the group and event DAOs. Then it posts the like
     * or unlike URL to the server. Example: a liked post with count 4 becomes unliked with count
     * 3, using the ".../unlike/" URL built from account, user and post ids. The server result is
     * only logged; the local change stays as made.
     */
    private void toggleLike(OtherPosts item, LikeImageView likeImageView, TextView likeCount) {
      if (NetworkUtils.isNetworkAvailable(fragment.getContext())) {
        String url;
        if (item.getLiked()) {
          url = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/" + item.getId() + "/unlike/";
          item.setLiked(false);
          item.setLiked_count(item.getLiked_count() - 1);
        } else {
          url = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/" + item.getId() + "/like/";
          item.setLiked(true);
          item.setLiked_count(item.getLiked_count() + 1);
        }
        likeImageView.setLiked(item.getLiked());
        likeCount.setText("" + item.getLiked_count());
        CalronoDBTools.getInstance(itemView.getContext()).getGroupDao().updateLike(item.getId(), item.getLiked() ? 1 : 0, item.getLiked_count());
        CalronoDBTools.getInstance(itemView.getContext()).getEventDao().updateLike(item.getId(), item.getLiked() ? 1 : 0, item.getLiked_count());
        try {
          JSONObject json = new JSONObject();
          json.put("url", url);
          PostToServerTask toServerTask = new PostToServerTask(fragment.getContext(), (result, responseCode) -> {
            Log.i("tag", "handleResponse: " + result);
          }, 1, accountDetails.optString("accountId"));
          toServerTask.execute(json);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        Toast.makeText(fragment.getContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
      }
    }

    private void hideCommentsIfDisabled() {
      try {
        // The null checks let layouts without a comment icon or count view keep working.
        if (commentsDisabled) {
          if (commentIcon != null) {
            commentIcon.setVisibility(View.GONE);
          }
          if (commentCountView != null) {
            commentCountView.setVisibility(View.GONE);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    abstract void bindContent(OtherPosts post);

    /**
     * Wires the like icon and like count to this post. Every view referenced by the header group
     * gets one listener, which detaches the player and then opens the channel, group, event or
     * owner profile, in that order of precedence. The owner path needs a non-null owner.
     */
    public void bindActions(final OtherPosts posts) {
      likeIcon.setOnClickListener(view -> onLikeClick(posts, view));
      likeCountView.setOnClickListener(view -> onLikeCountClick(posts, view));
      // every view of the header group opens the post's source
      for (int id : group.getReferencedIds()) {
        View view = itemView.findViewById(id);
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            VideoPlayerManager.getInstance().detachAndSave();
            if (posts.getChannel() != null) {
              ActivityLauncher.openChannelDetails(fragment.getActivity(), posts.getChannel().getId());
            } else if (posts.getGroup() != null) {
              ActivityLauncher.openGroupDetails(fragment.getActivity(), posts.getGroup().getId(), "group_details", posts.getGroup().getName());
            } else if (posts.getEvent() != null) {
              ActivityLauncher.openEventDetails(fragment.getActivity(), posts.getEvent().getId(), "normal_post");
            } else {
              ActivityLauncher.openUserProfile(fragment.getActivity(), posts.getOwner().get_id(), accountDetails);
            }
          }
        });
      }

    }
  }
}
