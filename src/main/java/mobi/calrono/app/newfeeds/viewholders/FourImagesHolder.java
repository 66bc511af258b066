/*
 * Shows the first four images of a feed post in a grid, and a tap opens a full-screen viewer
 * starting at the tapped picture. Holders that find their views in the constructor work
 * differently; here the image views and the click wiring are set up in the bindViews override, so
 * these fields stay null until bindViews has run. bindComments then loads four URLs and attaches
 * one listener per image. The remaining bind overrides each forward to a single inherited helper.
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

public class FourImagesHolder extends FeedViewHolder {
    public ImageView firstImage;
    public ImageView secondImage;
    public ImageView thirdImage;
    public ImageView fourthImage;

    public FourImagesHolder(final View itemView, final Fragment fragment, final FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
        new JSONArray();
    }

    @Override
    public void bindMenu(final Feeds feeds) {
        onFeedBound(feeds);
    }

    @Override
    public void bindShare(final Feeds data) {
        bindPins(data);
    }

    @Override
    public void bindLikes(final Feeds data) {
        bindLikeState(data);
    }

    @Override
    public void bindAuthor(final Feeds data) {
        bindDate(data);
    }

    @Override
    public void bindContent(final Feeds data) {
        bindOwnerActions(data);
    }

    @Override
    public void bindTags(final Feeds data) {
        bindCommentCount(data);
    }

    @Override
    public void bindViews(final View itemView) {
        super.bindViews(itemView);

        firstImage = itemView.findViewById(R.id.imageGallery1);
        secondImage = itemView.findViewById(R.id.imageGallery2);
        thirdImage = itemView.findViewById(R.id.imageGallery3);
        fourthImage = itemView.findViewById(R.id.imageGallery4);

        // Click wiring lives here rather than in bindComments, so it happens once per view lookup
        // and not on every rebind.
        setClickListeners();
        contentView.setOnClickListener(createOpenFeedClickListener());
    }

    @Override
    public void bindHeader(Feeds data) {
        bindSource(data);
    }

    @Override
    public void bindComments(final Feeds post) {

        // Expects at least four entries, because indexes 0 to 3 are read directly. Images past the
        // fourth are not shown by this holder.
        List<String> images = post.getImages();

        ImageLoader.loadImageSafely(images.get(0), firstImage);
        ImageLoader.loadImageSafely(images.get(1), secondImage);
        ImageLoader.loadImageSafely(images.get(2), thirdImage);
        ImageLoader.loadImageSafely(images.get(3), fourthImage);


        // These listeners are replaced on every bind and capture the current post, so a recycled
        // row opens the images of the post it shows now.
        firstImage.setOnClickListener(v -> {
            onFirstImageClick(post, v);
        });
        secondImage.setOnClickListener(v -> {
            onSecondImageClick(post, v);
        });
        thirdImage.setOnClickListener(v -> {
            onThirdImageClick(post, v);
        });
        fourthImage.setOnClickListener(v -> {
            onFourthImageClick(post, v);
        });
    }

    /**
     * Each handler passes the whole image list and a fixed start index that matches its slot: 0
     * for the first image through 3 for the fourth.
     */
    private void onThirdImageClick(Feeds feeds, View v) {
        FeedViewUtils.openFullScreenImages(fragment, feeds.getImages(), 2);
    }

    private void onFourthImageClick(Feeds feeds, View v) {
        FeedViewUtils.openFullScreenImages(fragment, feeds.getImages(), 3);
    }

    private void onFirstImageClick(Feeds feeds, View v) {
        FeedViewUtils.openFullScreenImages(fragment, feeds.getImages(), 0);
    }

    private void onSecondImageClick(Feeds feeds, View v) {
        FeedViewUtils.openFullScreenImages(fragment, feeds.getImages(), 1);
    }

    @Override
    public void bindLocation(final Feeds data) {
        bindShareVisibility(data);
    }

    @Override
    public void bindTime(final Feeds data) {
        bindText(data);
    }
}
