/*
 * Feed row for a post with no attachment. The constructor wires the inherited click handlers and
 * the open-feed listener, and each bind override forwards to one inherited helper, except
 * bindComments, which does nothing.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.view.View;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;

public class PlainPostHolder extends FeedViewHolder{

    public PlainPostHolder(final View itemView, final Fragment fragment, final FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);

        setClickListeners();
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

    /**
     * This row has no attachment data to bind, so the method is empty.
     */
    @Override
    public void bindComments(final Feeds data) {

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
