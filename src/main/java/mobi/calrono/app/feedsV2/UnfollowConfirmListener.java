/*
 * Confirm action of the unfollow dialog: it sends the request for the model held by the
 * FollowClickListener, then dismisses the dialog FeedViewUtils keeps as current.
 */
package mobi.calrono.app.feedsV2;

import android.view.View;

import mobi.calrono.app.feeds.FeedViewUtils;

class UnfollowConfirmListener implements View.OnClickListener {

    final FollowClickListener listener;

    UnfollowConfirmListener(final FollowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View view) {
        listener.adapter.sendFollowRequest(listener.model);
        FeedViewUtils.currentDialog.dismiss();
    }
}
