/*
 * Carries out a single-choice vote on the UI thread after a tap. It checks the preconditions,
 * applies the vote to the poll model through the holder, redraws the list, stores the poll in both
 * local tables and posts the vote to the server. The tapped row's JSON tag supplies the option
 * position, which is used both for the model and for the request URL.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedListFragment;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.newfeeds.SearchAllFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.appsv2.PollFeedFragment;

import org.json.JSONException;
import org.json.JSONObject;

class VoteDelayedRunnable implements Runnable{
    final VoteClickListener clickListener;
    final View view;

    VoteDelayedRunnable(VoteClickListener clickListener, View view) {
        this.clickListener =clickListener;
        this.view = view;
    }

    @Override
    public void run() {
        JSONObject tag  = null;
        try {
            // No network, a disabled post or a poll without a server id stops the run before
            // anything changes; only the disabled case shows no message.
            if (!NetworkUtils.isNetworkAvailable(view.getContext())) {
                Toast.makeText(view.getContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                return;
            }

            if(clickListener.feed.getDisabled()){
                return;
            }

            if (clickListener.feed.getId() == null || clickListener.feed.getId().equals("")) {
                Toast.makeText(view.getContext(), "Poll syncing...", Toast.LENGTH_LONG).show();
                return;
            }
            // A tag that is not JSON, or a non-numeric position, is printed and ends the run with
            // the poll unchanged.
            tag = new JSONObject(view.getTag().toString());
            int pos = Integer.parseInt(tag.optString("position"));

            clickListener.holder.applySingleVote(clickListener.feed, pos);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The redraw uses the adapter of the hosting fragment type; a failure here is printed, and
        // the store and send below still run.
        try {
            if (clickListener.holder.fragment instanceof FeedListFragment)
                ((FeedListFragment) clickListener.holder.fragment).adapter.notifyDataSetChanged();
            else if (clickListener.holder.fragment instanceof FeedsFragment)
                ((FeedsFragment) clickListener.holder.fragment).adapter.notifyDataSetChanged();
            else if (clickListener.holder.fragment instanceof PollFeedFragment)
                ((PollFeedFragment) clickListener.holder.fragment).adapter.notifyDataSetChanged();
            else if (clickListener.holder.fragment instanceof SearchAllFragment)
                ((SearchAllFragment) clickListener.holder.fragment).adapter.notifyDataSetChanged();

        } catch (Exception d1) {
            d1.printStackTrace();
        }
        try {
            CalronoDBTools.getInstance((clickListener.activity.getApplicationContext())).getEventDao().updateFeed(clickListener.feed);
            CalronoDBTools.getInstance((clickListener.activity.getApplicationContext())).getGroupDao().updatePollVotes(clickListener.feed.getId(), clickListener.feed.getTotal_votes(), clickListener.feed.getVoted() ? 1 : 0, clickListener.feed.getMultiple_option_selected() ? 1 : 0, new Gson().toJson(clickListener.feed.getOptions()));
            JSONObject feedJSOn = new JSONObject();
            // The vote URL ends in the poll id and option position, for example
            // .../feeds/<account>/<user>/<poll id>/2/vote/ for the third option.
            feedJSOn.put("url", AppConstants.baseUrl + "feeds/" + FeedViewUtils.getCurrentAccountId(clickListener.activity.getApplicationContext()) + "/" + FeedViewUtils.getUserId(clickListener.activity.getApplicationContext()) + "/" + clickListener.feed.getId() + "/" + tag.optString("position") + "/vote/");
            PostToServerTask task = new PostToServerTask(clickListener.activity.getApplicationContext(), 1);
            task.execute(feedJSOn);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
