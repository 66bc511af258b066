/*
 * Shows a search-result section row: its text comes from bindComments and its source from the base
 * bindSource in bindHeader. bindMenu makes the whole row tappable; a tap asks the hosting
 * CalronoSearchActivity to switch to the tab for the item's source. The remaining hooks are empty.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.CalronoSearchActivity;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;

public class SearchTextViewHolder extends FeedViewHolder {
    public TextView textView;

    public SearchTextViewHolder(View v, Fragment fragment, FeedsAdapter feedAdapter) {
        super(v, fragment, feedAdapter);
        this.textView = v.findViewById(R.id.text);
    }


    @Override
    public void bindMenu(final Feeds feeds) {
        // A new listener is set on every bind and captures that bind's feeds, so a recycled row
        // always targets the item it currently shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when the fragment is attached to a CalronoSearchActivity. In any other
                // host, or when detached, the tap does nothing.
                if (fragment.getActivity() != null && fragment.getActivity() instanceof CalronoSearchActivity) {
                    ((CalronoSearchActivity) fragment.getActivity()).selectTab(feeds.getSource());
                }

            }
        });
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
        // The only base helper this holder uses; all other shared row parts are left unbound.
        bindSource(feeds);

    }

    @Override
    public void bindComments(Feeds feeds) {
        textView.setText(feeds.getText());
    }

    @Override
    public void bindLocation(Feeds feeds) {
    }

    @Override
    public void bindTime(Feeds feeds) {
    }
}
