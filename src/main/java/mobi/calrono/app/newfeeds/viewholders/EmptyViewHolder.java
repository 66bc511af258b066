/*
 * A feed row holder whose ten bind hooks are all empty, so binding any feed leaves the inflated
 * layout unchanged. Unlike the sibling holders, its constructor adds no click listeners of its
 * own.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.view.View;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;

public class EmptyViewHolder extends FeedViewHolder {
    public EmptyViewHolder(View contentView, Fragment fragment, FeedsAdapter feedAdapter) {
        super(contentView, fragment, feedAdapter);
    }

    @Override
    public void bindShare(Feeds feed) {

    }
    @Override
    public void bindMenu(Feeds feed) {
    }

    @Override
    public void bindAuthor(Feeds feed) {
    }

    @Override
    public void bindContent(Feeds feed) {
    }


    @Override
    public void bindTime(Feeds feed) {
    }

    @Override
    public void bindLikes(Feeds feed) {

    }

    @Override
    public void bindTags(Feeds feed) {

    }

    @Override
    public void bindLocation(Feeds feed) {

    }

    @Override
    public void bindComments(Feeds feed) {

    }

    @Override
    public void bindHeader(Feeds feed) {

    }
}
