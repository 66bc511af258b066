/*
 * Click listener for a single-choice option row: it holds the holder, the poll and the activity,
 * and on each tap schedules a VoteDelayedRunnable on the tapped view 100 ms later.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.app.Activity;
import android.view.View;

import mobi.calrono.app.feedsV2.models.Feeds;

class VoteClickListener implements View.OnClickListener{
    final PollViewHolder holder;
    final Feeds feed;
    final Activity activity;

    VoteClickListener(PollViewHolder pollViewHolder, Feeds f, Activity a) {
        this.holder = pollViewHolder;
        this.feed = f;
        this.activity=a;
    }

    @Override
    public void onClick(View v) {
        v.postDelayed(new VoteDelayedRunnable(this,v), 100);
    }

}
