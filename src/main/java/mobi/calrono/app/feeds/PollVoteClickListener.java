/*
 * Turns a tap on a single-choice option row into a PollVoteRunnable, posted on that view 100 ms
 * later, which carries this listener's holder, poll and details activity.
 */
package mobi.calrono.app.feeds;

import android.view.View;

import mobi.calrono.app.feedsV2.models.Feeds;

class PollVoteClickListener implements View.OnClickListener {
    final PollViewHolder holder;
    final Feeds feeds;
    final PollDetailsActivity activity;

    PollVoteClickListener(PollViewHolder holder, Feeds feeds, PollDetailsActivity activity) {
        this.holder = holder;
        this.feeds = feeds;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        view.postDelayed(new PollVoteRunnable(this, view), 100);
    }
}
