/*
 * Feed row for a post with one image. The constructor finds the image view and wires the shared
 * click handlers. bindComments loads the first URL and makes a tap open the full-screen viewer at
 * index 0, and the other bind overrides each forward to one inherited helper.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.util.ImageLoader;

public class SingleImageHolder extends FeedViewHolder {
    public ImageView image;

    public SingleImageHolder(final View itemView, final Fragment fragment, final FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);

        image = itemView.findViewById(R.id.imageGallery1);

        setClickListeners();
        // Set once at construction; only the image listener below is replaced on each bind.
        contentView.setOnClickListener(createOpenFeedClickListener());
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
    public void bindHeader(Feeds data) {
        bindSource(data);
    }

    @Override
    public void bindComments(final Feeds data) {
        // Only index 0 is loaded. Any further images are not shown, but the whole list is still
        // handed to the viewer on a tap.
        ImageLoader.loadImageSafely((data).getImages().get(0), image);

        image.setOnClickListener(v -> {
            FeedViewUtils.openFullScreenImages(fragment, data.getImages(), 0);
        });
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
