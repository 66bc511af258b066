package mobi.calrono.app.newfeeds.viewholders;

import android.view.View;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;

/**
 * Every setup hook is a no-op, so this row shows only its inflated layout and no feed data.
 */
public class EmptyViewHolder extends FeedViewHolder {
    public EmptyViewHolder(View contentView, Fragment fragment, FeedsAdapter feedAdapter) {
        super(contentView, fragment, feedAdapter);
    }

    @Override
    public void setupPins(Feeds feed) {

    }
    @Override
    public void setupFeedState(Feeds feed) {
    }

    @Override
    public void setupDate(Feeds feed) {
    }

    @Override
    public void setupOwnerActions(Feeds feed) {
    }


    @Override
    public void setupText(Feeds feed) {
    }

    @Override
    public void setupLikes(Feeds feed) {

    }

    @Override
    public void setupCommentCount(Feeds feed) {

    }

    @Override
    public void setupLocation(Feeds feed) {

    }

    @Override
    public void setupContent(Feeds feed) {

    }

    @Override
    public void setupSource(Feeds feed) {

    }
}
