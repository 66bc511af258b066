/*
 * Decides what a tap on a channel's follow or following button does. Offline, it only shows a
 * toast. A channel that is not followed, including a null flag, is followed at once through the
 * adapter. A followed channel asks for confirmation first, unless the user is its last admin.
 */
package mobi.calrono.app.feedsV2;

import android.view.View;
import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.NetworkUtils;

class FollowClickListener implements View.OnClickListener {
    final ChannelAdapter adapter;
    final ChannelModel model;

    FollowClickListener(final ChannelAdapter adapter, final ChannelModel model) {
        this.adapter = adapter;
        this.model = model;
    }

    @Override
    public void onClick(final View view) {
        // Is there internet connection ?
        if(NetworkUtils.isOnline(adapter.activity.getApplicationContext())) {
            // has user already followed?
            if (Boolean.TRUE.equals(model.getFollowing())){
                // An admin with admin_count 1 (or 0) gets a toast and no request. With admin_count
                // 2, the dialog opens and UnfollowConfirmListener sends the request on confirm.
                if (model.getAdmin() && model.getAdmin_count() <= 1){
                    Toast.makeText(adapter.activity.getApplicationContext(),
                        R.string.unfollow_one_admin, Toast.LENGTH_LONG).show();
                }else {
                    // ask for confirmation
                    FeedViewUtils.showDialogSafely(adapter.activity,
                        adapter.activity.getString(R.string.unfollow_msg),
                        R.drawable.icon_channel_header,
                        adapter.activity.getResources().getColor(R.color.channel_header),
                        new UnfollowConfirmListener(this),
                        null,
                        adapter.activity.getString(R.string.unfollow));
                }
            }else{
                // send follow/unfollow request to the server
                adapter.sendFollowRequest(model);
            }
        }else {
            Toast.makeText(adapter.activity.getApplicationContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
        }
    }
}
