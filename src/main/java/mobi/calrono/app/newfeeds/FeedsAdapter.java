/*
 * Paged RecyclerView adapter for feed items. getItemViewType sorts each item into a code from 0 to
 * 17. onCreateViewHolder uses that code both as an index into layoutIds and as the selector in
 * ViewHolderFactory. onBindViewHolder then runs the same chain of bind calls on whichever holder
 * results. Holders receive the adapter itself, so they can read its public fields, getFeed and
 * getCommentsDisabled.
 */
package mobi.calrono.app.newfeeds;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.paging.PagedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.viewholders.DocumentHolder;
import mobi.calrono.app.newfeeds.viewholders.DocumentPairViewHolder;
import mobi.calrono.app.newfeeds.viewholders.EmptyViewHolder;
import mobi.calrono.app.newfeeds.viewholders.EventViewHolder;
import mobi.calrono.app.newfeeds.viewholders.FeedViewHolder;
import mobi.calrono.app.newfeeds.viewholders.FourImagesHolder;
import mobi.calrono.app.newfeeds.viewholders.ImageGalleryViewHolder;
import mobi.calrono.app.newfeeds.viewholders.MoreImagesHolder;
import mobi.calrono.app.newfeeds.viewholders.PlainPostHolder;
import mobi.calrono.app.newfeeds.viewholders.PlainTextViewHolder;
import mobi.calrono.app.newfeeds.viewholders.PollViewHolder;
import mobi.calrono.app.newfeeds.viewholders.PostHeaderHolder;
import mobi.calrono.app.newfeeds.viewholders.SearchTextViewHolder;
import mobi.calrono.app.newfeeds.viewholders.SingleImageHolder;
import mobi.calrono.app.newfeeds.viewholders.ThreeImagesHolder;
import mobi.calrono.app.newfeeds.viewholders.UserViewHolder;
import mobi.calrono.app.newfeeds.viewholders.VideoUploadHolder;
import mobi.calrono.app.newfeeds.viewholders.VideoViewHolder;

import org.json.JSONObject;

public class FeedsAdapter extends PagedListAdapter<Feeds, FeedViewHolder> {
    public Fragment fragment;
    public String searchText;
    public String feedType;
    public String feedId;
    public String userId;
    public String accessToken;
    /**
     * Static, so it counts holders created by every adapter instance in the process; it is only
     * used in the verbose log line.
     */
    private static int createdHolderCount = 0;
    /**
     * Stays false unless the stored feeds metadata exists and has is_comment_enabled set to false;
     * a missing key counts as enabled.
     */
    boolean commentsDisabled;
    /**
     * Indexed by view type, so order matters: entry n is the layout for code n from
     * getItemViewType, e.g. 14 inflates feed_unhandled and 17 feeds_title. A new type needs a
     * layout at the matching index and a case in ViewHolderFactory.
     */
    public final int[] layoutIds = {
            R.layout.feed_new_item_text, R.layout.feed_new_item_one, R.layout.feed_new_item_two,
            R.layout.feed_new_item_three, R.layout.feed_new_item_four, R.layout.feed_new_item,
            R.layout.feed_new_item_event, R.layout.feed_item_poll, R.layout.new_poll_reult,
            R.layout.feed_single_documents, R.layout.feed_multiple_documents, R.layout.feeds_newpost, R.layout.feed_new_video_item, R.layout.feed_video_loading,
            R.layout.feed_unhandled, R.layout.feed_user, R.layout.feeds_view_all,R.layout.feeds_title
    };

    static {
        new HashMap<>();
    }

    /*
        feedsAdapter constructor, get passed fragment, feedType and id.

        feedType can be event, wall, global_search_post etc
     */
    public FeedsAdapter(Fragment fragment, String feedType, String id) {
        // The diff callback lets submitList compare old and new pages and update only the rows
        // that changed.
        super(DiffCallbackFactory.getInstance().feedsCallback());
        new ArrayList<>();
        this.fragment = fragment;
        this.feedType = feedType;
        this.feedId = id;
        // Both casts assume the fragment is attached to a BaseActivity; accessToken holds
        // getAccountId's value and is the key for the metadata lookup below.
        this.userId = ((BaseActivity) fragment.getActivity()).getUserId();
        this.accessToken = ((BaseActivity) fragment.getActivity()).getAccountId();
        JSONObject data = AppDatabase.getInstance(fragment.getContext()).findAppMetaData("feeds", fragment.getContext(), accessToken);
        if (data != null) {
            if (!data.optBoolean("is_comment_enabled", true)) {
                this.commentsDisabled = true;
            } else {
                commentsDisabled = false;
            }
        }
    }

    /*
        In getItemViewType, we check the type of feed item and return the corresponding value
     */

    @Override
    public int getItemViewType(int position) {
        // The order of checks decides overlaps: null and deleted items come first, then a post
        // with any videos, then documents before images. So a post with two docs and three images
        // returns 10, not 3, and a post with a video and images returns 12 or 13.
        Feeds feedsItem = getItem(position);
        if (feedsItem == null) {
            return 14;
        }
        if (feedsItem.getDeleted()) {
            return 14;
        } else if (feedsItem.getType().equals("newPost")) {
            return 11;
        } else if (feedsItem.getType().equals("post") && feedsItem.getVideos() != null && feedsItem.getVideos().size() > 0) {
            // A video post whose id equals its temp_id gets 13, the feed_video_loading layout,
            // instead of the normal video layout 12.
            if (feedsItem.getId() != null && feedsItem.getTemp_id() != null) {
                if ((feedsItem.getId()).equals(feedsItem.getTemp_id())) {
                    return 13;
                }
            }
            return 12;
        } else if (feedsItem.getType().equals("post") && (feedsItem.getDocs() != null && feedsItem.getDocs().size() == 1)) {
            return 9;
        } else if (feedsItem.getType().equals("post") && (feedsItem.getDocs() != null && feedsItem.getDocs().size() > 1)) {
            return 10;
        }else if (feedsItem.getType().equals("post") && (feedsItem.getImages() != null && feedsItem.getImages().size() == 1)) {
            return 1;
        } else if (feedsItem.getType().equals("post") && (feedsItem.getImages() != null && feedsItem.getImages().size() == 2)) {
            return 2;
        } else if (feedsItem.getType().equals("post") && (feedsItem.getImages() != null && feedsItem.getImages().size() == 3)) {
            return 3;
        } else if (feedsItem.getType().equals("post") && (feedsItem.getImages() != null && feedsItem.getImages().size() == 4)) {
            return 4;
        } else if (feedsItem.getType().equals("post") && (feedsItem.getImages() != null && feedsItem.getImages().size() > 4)) {
            return 5;
        } else if (feedsItem.getType().equals("post") && (feedsItem.getImages() == null || feedsItem.getImages().size() == 0) &&
                (feedsItem.getDocs() == null || feedsItem.getDocs().size() == 0) &&
                (feedsItem.getVideos() == null || feedsItem.getVideos().size() == 0)) {
            return 0;
        } else if (feedsItem.getType().equals("event")) {
            return 6;
        } else if ((feedsItem.getType().equals("poll") && feedsItem.getVoted()) || ("expired".equals(feedsItem.getTime_left() == null ? "" : feedsItem.getTime_left().toLowerCase()))) {
            return 8;
        } else if (feedsItem.getType().equals("poll") && !feedsItem.getVoted()) {
            return 7;
        } else if (feedsItem.getType().equals("title"))
            return 17;
        else if (feedsItem.getType().equals("view_all"))
            return 16;
        else if (feedsItem.getType().equals("feeds_user"))
            return 15;
        else {
            return 14;
        }
    }

    /**
     * Public wrapper because PagedListAdapter.getItem is protected; returns null for a position
     * whose page is not loaded yet.
     */
    public Feeds getFeed(int index) {
        return getItem(index);
    }

    public boolean getCommentsDisabled() {
        return commentsDisabled;
    }

    @NonNull
    @Override
    public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        // The parameter named position is really the view type from getItemViewType, not an
        // adapter position; it picks both the layout and the holder class, so the two must agree.
        Log.v("adapter_log", "create_holder_" + position + " " + createdHolderCount++);
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutIds[position], viewGroup, false);
        return ViewHolderFactory.createViewHolder(view, fragment, FeedsAdapter.this, position);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedViewHolder viewHolder, int position) {
        Log.v("adapter_log", "bind" + position);
        Feeds feedsItem = getItem(position);
        // Null items are paging placeholders, typed 14, and get no bind calls at all.
        if (feedsItem != null) {
            //search enabled
            FeedViewUtils.setFeedSpanString(feedsItem, (BaseActivity) fragment.getActivity());
            //search end
            viewHolder.bindHeader(feedsItem);
            viewHolder.bindAuthor(feedsItem);
            viewHolder.bindContent(feedsItem);
            viewHolder.bindTime(feedsItem);
            viewHolder.bindComments(feedsItem);
            viewHolder.bindLikes(feedsItem);
            viewHolder.bindTags(feedsItem);
            viewHolder.bindLocation(feedsItem);
            viewHolder.bindShare(feedsItem);
            viewHolder.bindMenu(feedsItem);
            // Tags the video holder's root view with the holder itself, so code that only has the
            // view can get the holder back through getTag.
            if (viewHolder instanceof VideoViewHolder) {
                ((VideoViewHolder) viewHolder).itemView.setTag(viewHolder);
            }
            viewHolder.bindUrlMetadata(feedsItem);
        }
    }

    /*
        this is a factory method to return corresponding ViewHolder
        when we create the ViewHolder
     */
    static class ViewHolderFactory {
        /**
         * Maps a view type to its holder class. 7 and 8 share PollViewHolder though they inflate
         * different poll layouts, and 14 or any unlisted code yields an EmptyViewHolder.
         */
        static FeedViewHolder createViewHolder(View view, Fragment fragment, FeedsAdapter feedsAdapter,int position) {
            FeedViewHolder savedHolder;

            switch (position) {
                case 0:
                    //use the normal holder if it's only text post
                    savedHolder = new PlainPostHolder(view, fragment, feedsAdapter);
                    break;
                case 1:  //one photo layout
                    savedHolder = new SingleImageHolder(view, fragment, feedsAdapter);
                    break;
                case 2:
                    savedHolder = new ImageGalleryViewHolder(view, fragment, feedsAdapter);
                    break;

                case 3:
                    savedHolder = new ThreeImagesHolder(view, fragment, feedsAdapter);
                    break;

                case 4:
                    savedHolder = new FourImagesHolder(view, fragment, feedsAdapter);
                    break;

                case 5:
                    savedHolder = new MoreImagesHolder(view, fragment, feedsAdapter);
                    break;

                case 6:
                    //event holder
                    savedHolder = new EventViewHolder(view, fragment, feedsAdapter);
                    break;

                case 7:
                case 8:
                    //poll holder
                    savedHolder = new PollViewHolder(view, fragment, feedsAdapter);
                    break;

                case 9: // one document
                    savedHolder = new DocumentHolder(view, fragment, feedsAdapter);
                    break;
                case 10: //multiple documents
                    savedHolder = new DocumentPairViewHolder(view, fragment, feedsAdapter);
                    break;
                case 11: //head layout
                    savedHolder = new PostHeaderHolder(view, fragment, feedsAdapter);
                    break;
                case 12://video layout
                    savedHolder = new VideoViewHolder(view, fragment, feedsAdapter);
                    break;
                case 13:
                    savedHolder = new VideoUploadHolder(view, fragment, feedsAdapter);
                    break;
                case 15:
                    savedHolder = new UserViewHolder(view, fragment, feedsAdapter);
                    break;
                case 16:
                    savedHolder = new SearchTextViewHolder(view, fragment, feedsAdapter);
                    break;
                case 17:
                    savedHolder = new PlainTextViewHolder(view, fragment, feedsAdapter);
                    break;
                default:
                    savedHolder = new EmptyViewHolder(view, fragment, feedsAdapter);
                    break;
            }
            return savedHolder;
        }
    }

    /**
     * Only stores the text; it neither reloads nor rebinds the list.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
