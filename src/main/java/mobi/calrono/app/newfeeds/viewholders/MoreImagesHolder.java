/*
 * Shows the first four images of a post that has more than four, plus a "+N" badge for the rest; a
 * tap on any image opens the full-screen viewer at that slot. The views and the click wiring are
 * set up in the bindViews override, so these fields stay null until it has run. bindComments loads
 * the four URLs, sets the badge text and attaches one listener per image. The other bind overrides
 * each forward to a single inherited helper.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.util.ImageLoader;

public class MoreImagesHolder extends FeedViewHolder {
    public ImageView firstImage;
    public ImageView secondImage;
    public ImageView thirdImage;
    public ImageView fourthImage;
    public TextView totalImageCount;

    public MoreImagesHolder(final View itemView, final Fragment fragment, final FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
    }


    @Override
    public void bindMenu(Feeds feeds) {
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
        totalImageCount = itemView.findViewById(R.id.totalImage);

        // Done here once per view lookup, not per bind, so rebinding does not stack click
        // handlers.
        setClickListeners();
        contentView.setOnClickListener(createOpenFeedClickListener());

    }

    @Override
    public void bindHeader(Feeds data) {
        bindSource(data);
    }

    @Override
    public void bindComments(final Feeds post) {
        // Indexes 0 to 3 are read directly, so the list must hold at least four URLs.
        List<String> images = post.getImages();

        ImageLoader.loadImageSafely(images.get(0), firstImage);
        ImageLoader.loadImageSafely(images.get(1), secondImage);
        ImageLoader.loadImageSafely(images.get(2), thirdImage);
        ImageLoader.loadImageSafely(images.get(3), fourthImage);

        // The badge counts the images beyond the four shown: with 7 images it reads "+3", and with
        // exactly 4 it would read "+0".
        totalImageCount.setText("+" + (images.size() - 4));

        // These listeners are replaced on each bind and capture the current post, so a recycled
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
     * The full list is passed, not only the four visible images, with the tapped slot's index (0
     * to 3) as the start.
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
