/*
 * Shows a feed item's text in a single TextView. Only bindComments does anything; every other bind
 * hook is empty, so this holder binds no menu, likes, share, author, header or click handling.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;

public class PlainTextViewHolder extends FeedViewHolder {
    public TextView textView;

    public PlainTextViewHolder(View v, Fragment fragment, FeedsAdapter feedAdapter) {
        super(v, fragment, feedAdapter);

        // The view is looked up on the inflated row v, which is the same view the base class holds
        // as itemView.
        this.textView = v.findViewById(R.id.text);
    }

    @Override
    public void bindMenu(Feeds feeds) {

    }

    @Override
    public void bindShare(Feeds feeds) {

    }

    @Override
    public void bindLikes(Feeds feeds) {

    }

    @Override
    public void bindAuthor(Feeds feeds) {

    }

    @Override
    public void bindContent(Feeds feeds) {
    }

    @Override
    public void bindTags(Feeds feeds) {

    }

    @Override
    public void bindHeader(Feeds feeds) {

    }

    @Override
    public void bindComments(Feeds feeds) {
        // Text is set on every bind, so a recycled holder always replaces the previous row's text.
        textView.setText(feeds.getText());
    }

    @Override
    public void bindLocation(Feeds feeds) {
    }

    @Override
    public void bindTime(Feeds feeds) {
    }
}
