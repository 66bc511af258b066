/*
 * Handles the overflow menu for one feed row. Delete asks for confirmation and passes the work to
 * DeleteConfirmClickListener. The disable item switches the feed between disabled and enabled
 * through the holder. Both actions need a network connection; when offline they only show a toast.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.helpers.NetworkUtils;

class FeedMenuClickListener implements PopupMenu.OnMenuItemClickListener {

    final FeedViewHolder holder;
    final Feeds feed;

    FeedMenuClickListener(FeedViewHolder holder, Feeds feed) {
        this.holder = holder;
        this.feed = feed;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_delete:
                if (NetworkUtils.isNetworkAvailable(holder.fragment.getContext())) {
                    // Any playing video is released before the confirmation dialog is shown.
                    VideoPlayerManager.getInstance().release();
                    FeedViewUtils.showDialogSafely(holder.fragment.getActivity(), holder.fragment.getContext().getString(R.string.delete_assurance_prompt), R.drawable.icon_delete_header, holder.fragment.getContext().getResources().getColor(R.color.logout_header), new DeleteConfirmClickListener(this), null, holder.fragment.getContext().getString(R.string.delete));

                } else {
                    Toast.makeText(holder.fragment.getContext(), holder.fragment.getContext().getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }
                // Returning true marks the item as handled, even when only the offline toast was
                // shown.
                return true;
            case R.id.disable_activities:
                if (NetworkUtils.isNetworkAvailable(holder.fragment.getContext())) {
                    holder.toggleDisabled(feed);
                } else {
                    Toast.makeText(holder.fragment.getContext(), holder.fragment.getContext().getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                break;
        }
        // Unknown item ids return false, so the menu can pass the click on.
        return false;
    }
}
