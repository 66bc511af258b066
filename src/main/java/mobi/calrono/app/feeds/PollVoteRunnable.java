/*
 * Casts a single-choice vote once the posted delay has passed. It shows a toast when there is no
 * network, when the poll is deleted or when it has expired. Otherwise it records the vote on the
 * in-memory poll, redraws the details page, posts the vote to the server and saves the updated
 * poll to both local DAOs.
 */
package mobi.calrono.app.feeds;

import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONException;
import org.json.JSONObject;

class PollVoteRunnable implements Runnable {
    final PollVoteClickListener listener;
    final View view;

    PollVoteRunnable(PollVoteClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            if (!NetworkUtils.isConnected(view.getContext()))
                Toast.makeText(view.getContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
            else if (listener.feeds.getCan_vote() && !listener.feeds.getDisabled()) {
                // Reached only when voting is allowed and the poll is not disabled; otherwise the
                // tap ends with no message.
                if (listener.feeds.getDeleted()) {
                    Toast.makeText(listener.activity, listener.activity.getString(R.string.poll_disabled), Toast.LENGTH_LONG).show();
                } else if (listener.holder.hasExpired(listener.feeds)) {
                    Toast.makeText(listener.activity, listener.activity.getString(R.string.poll_expired), Toast.LENGTH_LONG).show();
                } else {
                    // The tag was set by the option-bind methods; a missing position gives "", and
                    // the NumberFormatException it causes is caught below before any vote is
                    // recorded.
                    JSONObject tag = new JSONObject(view.getTag().toString());
                    listener.holder.recordVote(listener.feeds, Integer.parseInt(tag.optString("position")));
                    // The page is redrawn from the locally updated counts before the server
                    // request starts.
                    listener.activity.bindFeed(listener.feeds);
                    try {
                        JSONObject postData = new JSONObject();
                        // The URL has the form baseUrl +
                        // feeds/accountId/userId/pollId/position/vote/, so the server learns the
                        // chosen option from the path alone.
                        postData.put("url", AppConstants.baseUrl + "feeds/" + listener.activity.accountDetails.optString("accountId") + "/" + listener.activity.accountDetails.optString("userId") + "/" + tag.optString("_id") + "/" + tag.optString("position") + "/vote/");
                        PostToServerTask postToServerTask = new PostToServerTask(listener.activity.getApplicationContext(), 1);
                        postToServerTask.execute(postData);
                        CalronoDBTools.getInstance(listener.activity.getApplicationContext()).getEventDao().updateFeed(listener.feeds);
                        CalronoDBTools.getInstance(listener.activity.getApplicationContext()).getGroupDao().updateVotes(listener.feeds.getId(), listener.feeds.getTotal_votes(), listener.feeds.getVoted() ? 1 : 0, listener.feeds.getMultiple_option_selected() ? 1 : 0, new Gson().toJson(listener.feeds.getOptions()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
