/*
 * Renders a channel, group or person search result as a name and picture, and opens the matching
 * detail screen when the row is tapped. bindComments sets the name from the item's text and loads
 * the picture. bindMenu installs the tap handler, which calls openTarget. openTarget and the
 * picture fallback both branch on the same source strings: channel, group and people.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.ChannelDetailsActivity;
import mobi.calrono.app.feedsV2.GroupsDetailActivity;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.UserProfileActivity;

public class UserViewHolder extends FeedViewHolder {
    TextView nameView;
    ImageView profileImage4;
    public UserViewHolder(View v, Fragment fragment, FeedsAdapter feedAdapter) {
        super(v, fragment, feedAdapter);
        nameView = v.findViewById(R.id.name);
        profileImage4 = v.findViewById(R.id.profilePic);
    }

    /**
     * The equals calls are made on the constants, so a null source simply matches nothing. Any
     * source other than the three handled ones makes the tap do nothing. Channel and group screens
     * also get the adapter's search text, groups get type set to group, and people get only the
     * id.
     */
    private void openTarget(Feeds source) {
        if ("channel".equals(source.getSource())) {
            Intent channel = new Intent(fragment.getActivity(), ChannelDetailsActivity.class);
            channel.putExtra("_id", source.getId());
            channel.putExtra("search_key", feedAdapter.searchText);
            fragment.startActivity(channel);
        } else if ("group".equals(source.getSource())) {
            Intent channel = new Intent(fragment.getActivity(), GroupsDetailActivity.class);
            channel.putExtra("_id", source.getId());
            channel.putExtra("type", "group");
            channel.putExtra("search_key", feedAdapter.searchText);
            fragment.startActivity(channel);
        } else if ("people".equals(source.getSource())) {
            Intent channel = new Intent(fragment.getActivity(), UserProfileActivity.class);
            channel.putExtra("_id", source.getId());
            fragment.startActivity(channel);
        }
    }

    @Override
    public void bindMenu(final Feeds feeds) {
        // The listener is replaced on every bind and captures that bind's item.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTarget(feeds);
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

    }

    @Override
    public void bindComments(Feeds feeds) {

        nameView.setText(feeds.getText());
        // The first image is loaded at medium size. Without images, a per-source default icon is
        // used instead. For an unknown source with no images, the ImageView is left as it was, so
        // a recycled row keeps whatever picture it showed before.
        if (feeds.getImages() != null && !feeds.getImages().isEmpty()) {
            ImageLoader.loadMedium(feeds.getImages().get(0), profileImage4);
        } else {
            if ("channel".equals(feeds.getSource())) {
                profileImage4.setImageResource(R.drawable.default_channel);
            } else if ("group".equals(feeds.getSource())) {
                profileImage4.setImageResource(R.drawable.group_icon);
            } else if ("people".equals(feeds.getSource())) {
                profileImage4.setImageResource(R.drawable.icon_user);
            }
        }
    }

    @Override
    public void bindLocation(Feeds feeds) {
    }

    @Override
    public void bindTime(Feeds feeds) {
    }
}
