/*
 * Binds a feed item that shows two images side by side. The constructor finds both image views and
 * sets a row click that opens the feed. bindComments loads the first two entries of the feed's
 * image list and sets per-image click handlers, which open the full-screen viewer over the whole
 * list at position 0 or 1. The other bind hooks forward to inherited helpers.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;

public class ImageGalleryViewHolder extends FeedViewHolder {

    public ImageView firstImage;
    public ImageView secondImage;

    public ImageGalleryViewHolder(View contentView, Fragment fragment, FeedsAdapter feedAdapter) {
        super(contentView, fragment, feedAdapter);
        new JSONArray();
        firstImage = contentView.findViewById(R.id.imageGallery1);
        secondImage = contentView.findViewById(R.id.imageGallery2);
        setClickListeners();
        contentView.setOnClickListener(createOpenFeedClickListener());

    }

    @Override
    public void bindTags(Feeds feed) {
        bindCommentCount(feed);
    }

    @Override
    public void bindHeader(Feeds feed) {
        bindSource(feed);
    }

    @Override
    public void bindLikes(Feeds feed) {
        bindLikeState(feed);
    }

    @Override
    public void bindTime(Feeds feed) {
        bindText(feed);
    }

    @Override
    public void bindAuthor(Feeds feed) {
        bindDate(feed);
    }

    @Override
    public void bindMenu(Feeds feed) {
        onFeedBound(feed);
    }

    @Override
    public void bindContent(Feeds feed) {
        bindOwnerActions(feed);
    }

    @Override
    public void bindShare(Feeds feed) {
        bindPins(feed);
    }

    @Override
    public void bindLocation(Feeds feed) {
        bindShareVisibility(feed);
    }

    @Override
    public void bindComments(Feeds feed) {
        // Needs a non-null list with at least two entries, because images.get(1) throws otherwise.
        // Entries past the second are not shown here but are still passed to the full-screen
        // viewer.
        List<String> images = feed.getImages();
        ImageLoader.loadImageSafely(images.get(0), firstImage);
        ImageLoader.loadImageSafely(images.get(1), secondImage);

        // The listeners are replaced on every bind and capture this feed, so a recycled view opens
        // the images of the item it now shows.
        firstImage.setOnClickListener(view -> openFirstImage(feed, view));
        secondImage.setOnClickListener(view -> openSecondImage(feed, view));
    }

    private void openFirstImage(Feeds feed, View view) {
        // Passes the whole list with start index 0 so the viewer can page through the rest;
        // openSecondImage does the same from index 1.
        FeedViewUtils.openFullScreenImages(fragment, feed.getImages(), 0);
    }

    private void openSecondImage(Feeds feed, View view) {
        FeedViewUtils.openFullScreenImages(fragment, feed.getImages(), 1);
    }
}
