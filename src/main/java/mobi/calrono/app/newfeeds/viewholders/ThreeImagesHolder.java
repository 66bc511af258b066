/*
 * Shows the first three images of a feed post, and a tap on any of them opens the full-screen
 * viewer at that slot. The views and the click wiring are set up in the bindViews override, so
 * these fields stay null until it has run. bindComments then loads three URLs and attaches one
 * listener per image. The other bind overrides each forward to a single inherited helper.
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

public class ThreeImagesHolder extends FeedViewHolder {

    public ImageView firstImage;
    public ImageView secondImage;
    public ImageView thirdImage;

    public ThreeImagesHolder(final View itemView, final Fragment fragment, final FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
        new JSONArray();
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

        // Wired once per view lookup here, not on every bind.
        setClickListeners();
        contentView.setOnClickListener(createOpenFeedClickListener());
    }

    @Override
    public void bindHeader(Feeds data) {
        bindSource(data);
    }

    @Override
    public void bindComments(final Feeds post) {

        // Indexes 0 to 2 are read directly, so at least three URLs are required; any beyond the
        // third are not shown.
        List<String> images = post.getImages();

        ImageLoader.loadImageSafely(images.get(0), firstImage);
        ImageLoader.loadImageSafely(images.get(1), secondImage);
        ImageLoader.loadImageSafely(images.get(2), thirdImage);


        // These listeners are replaced on every bind and capture the current post, so a recycled
        // row opens the right images.
        firstImage.setOnClickListener(v -> {
            onFirstImageClick(post, v);
        });
        secondImage.setOnClickListener(v -> {
            onSecondImageClick(post, v);
        });
        thirdImage.setOnClickListener(v -> {
            onThirdImageClick(post, v);
        });

    }

    /**
     * Each handler passes the full list and its slot's index, 0 to 2, as the starting picture.
     */
    private void onThirdImageClick(Feeds feeds, View v) {
        FeedViewUtils.openFullScreenImages(fragment, feeds.getImages(), 2);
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
