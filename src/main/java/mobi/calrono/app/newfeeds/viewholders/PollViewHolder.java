/*
 * Draws one poll in a feed list and handles voting on it. bindComments does the poll drawing. It
 * fills the question, image, vote count and time left. It then shows result bars for voted or
 * expired polls, or selectable rows for open ones, and sets up the vote button and the owner-only
 * details section. Single-choice polls vote on a tap through VoteClickListener. Multi-choice polls
 * toggle options locally and send every chosen index when the vote button is pressed: both local
 * tables are written before the request, and the vote is taken back if the request fails.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.feedsV2.CalronoSearchActivity;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.Option;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedListFragment;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.newfeeds.SearchAllFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.PollFeedFragment;
import mobi.calrono.appsv2.TagSearchActivity;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollViewHolder extends FeedViewHolder {


    ImageView pollImage = null;
    View option1View = null;
    View option2View = null;
    View option3View = null;
    View option4View = null;
    View option5View = null;
    View option6View = null;
    View option7View = null;
    View option8View = null;
    View option9View = null;
    View option10View = null;
    /**
     * optionViews holds the ten rows in order, and progressBars, optionLabels and progressLabels
     * are filled from those rows in the same order, so index i in any of the four lists belongs to
     * the row for option i.
     */
    List<View> optionViews = null;
    List<ProgressBar> progressBars = new ArrayList<>();
    List<TextView> optionLabels = new ArrayList<>();
    List<TextView> progressLabels = new ArrayList<>();
    TextView voteButton;
    View voteDetailsSection;
    TextView totalVotesView;
    TextView timeLeftView;

    public PollViewHolder(View itemView, Fragment fragment, FeedsAdapter feedsAdapter) {
        super(itemView,fragment,feedsAdapter);


        pollImage = itemView.findViewById(R.id.pollImage);
        itemView.findViewById(R.id.likeCommentSection);
        voteButton = itemView.findViewById(R.id.voteBtn);
        TextView multiPollLabel = itemView.findViewById(R.id.multiPollLbl);
        voteDetailsSection = itemView.findViewById(R.id.voteDetailsSection);
        option1View = itemView.findViewById(R.id.option1);
        option2View = itemView.findViewById(R.id.option2);
        option3View = itemView.findViewById(R.id.option3);
        option4View = itemView.findViewById(R.id.option4);
        option5View = itemView.findViewById(R.id.option5);
        option6View = itemView.findViewById(R.id.option6);
        option7View = itemView.findViewById(R.id.option7);
        option8View = itemView.findViewById(R.id.option8);
        option9View = itemView.findViewById(R.id.option9);
        option10View = itemView.findViewById(R.id.option10);
        totalVotesView = itemView.findViewById(R.id.totalVote);
        timeLeftView = itemView.findViewById(R.id.timeLeft);
        optionViews = new ArrayList<>();
        optionViews.add(option1View);
        optionViews.add(option2View);
        optionViews.add(option3View);
        optionViews.add(option4View);
        optionViews.add(option5View);
        optionViews.add(option6View);
        optionViews.add(option7View);
        optionViews.add(option8View);
        optionViews.add(option9View);
        optionViews.add(option10View);
        // Every row uses the same child ids, so each lookup is made inside its own row; on
        // itemView, findViewById would return the first row's child every time.
        progressBars.add(optionViews.get(0).findViewById(R.id.pollProgressBar));
        progressBars.add(optionViews.get(1).findViewById(R.id.pollProgressBar));
        progressBars.add(optionViews.get(2).findViewById(R.id.pollProgressBar));
        progressBars.add(optionViews.get(3).findViewById(R.id.pollProgressBar));
        progressBars.add(optionViews.get(4).findViewById(R.id.pollProgressBar));
        progressBars.add(optionViews.get(5).findViewById(R.id.pollProgressBar));
        progressBars.add(optionViews.get(6).findViewById(R.id.pollProgressBar));
        progressBars.add(optionViews.get(7).findViewById(R.id.pollProgressBar));
        progressBars.add(optionViews.get(8).findViewById(R.id.pollProgressBar));
        progressBars.add(optionViews.get(9).findViewById(R.id.pollProgressBar));
        optionLabels.add(optionViews.get(0).findViewById(R.id.pollItems));
        optionLabels.add(optionViews.get(1).findViewById(R.id.pollItems));
        optionLabels.add(optionViews.get(2).findViewById(R.id.pollItems));
        optionLabels.add(optionViews.get(3).findViewById(R.id.pollItems));
        optionLabels.add(optionViews.get(4).findViewById(R.id.pollItems));
        optionLabels.add(optionViews.get(5).findViewById(R.id.pollItems));
        optionLabels.add(optionViews.get(6).findViewById(R.id.pollItems));
        optionLabels.add(optionViews.get(7).findViewById(R.id.pollItems));
        optionLabels.add(optionViews.get(8).findViewById(R.id.pollItems));
        optionLabels.add(optionViews.get(9).findViewById(R.id.pollItems));
        progressLabels.add(optionViews.get(0).findViewById(R.id.pollProgress));
        progressLabels.add(optionViews.get(1).findViewById(R.id.pollProgress));
        progressLabels.add(optionViews.get(2).findViewById(R.id.pollProgress));
        progressLabels.add(optionViews.get(3).findViewById(R.id.pollProgress));
        progressLabels.add(optionViews.get(4).findViewById(R.id.pollProgress));
        progressLabels.add(optionViews.get(5).findViewById(R.id.pollProgress));
        progressLabels.add(optionViews.get(6).findViewById(R.id.pollProgress));
        progressLabels.add(optionViews.get(7).findViewById(R.id.pollProgress));
        progressLabels.add(optionViews.get(8).findViewById(R.id.pollProgress));
        progressLabels.add(optionViews.get(9).findViewById(R.id.pollProgress));

        // setupClickListeners attaches listeners to pollImage and voteDetailsSection, so it must
        // run after the lookups above have filled them.
        setClickListeners();
        setupClickListeners();
    }

    /**
     * Opens the poll details for the feed at this holder's current adapter position, read at tap
     * time rather than bind time.
     */
    private View.OnClickListener createItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = getAdapterPosition();
                // getAdapterPosition is negative while the row has no position, for example while
                // it is being removed; the tap is then ignored.
                if (pos < 0) return;
                BaseFeeds feed = feedAdapter.getFeed(pos);
                // Inside TagSearchActivity the screen's tags, as a string, go along to
                // openPollDetailsWithPins; any other host uses openPollDetails.
                if (fragment.getActivity() instanceof TagSearchActivity) {
                    ActivityLauncher.openPollDetailsWithPins(fragment.getActivity(), feed.getId(), feedAdapter.feedType, ((TagSearchActivity) fragment.getActivity()).tags.toString());
                } else {
                    ActivityLauncher.openPollDetails(fragment.getActivity(), feed.getId(), feedAdapter.feedType,0);
                }
            }
        };
    }

    /**
     * Returns the raw value bindResultsView puts on a bar. For single-choice polls it is votes ×
     * 100, read against a bar whose max is total × 100, so 3 of 12 votes gives 300 of 1200, a
     * quarter full. For multi-choice polls it is a true percent on a 0–100 bar: the option's share
     * of the total once voted or expired (3 of 12 gives 25.0, and a null or zero total gives 0),
     * otherwise 100 or 0 by the user's own selection.
     */
    private double computeVotePercent(Feeds d, Option o) {
        if (!d.getAllow_multiple_options()) {
            return o.getVotes() * 100;
        }
        double p = 0;
        if (d.getVoted() || "expired".equals(d.getTime_left().toLowerCase())) {
            double totalVotes = d.getTotal_votes() == null ? 0 : d.getTotal_votes();
            double optionVotes = o.getVotes();
            if (totalVotes != 0) p = (optionVotes / totalVotes) * 100;
        } else {
            // Before voting, a multi-option poll shows only the user's own selection
            if (!o.getVoted()) {
                p = 0;
            } else {
                p = 100;
            }
        }
        return p;
    }

    /**
     * Collects the positions of the options toggled on, in list order; with options 0 and 2
     * selected it returns [0,2]. An empty array means nothing is selected.
     */
    private JSONArray selectedOptionIndexes(Feeds e) {
        JSONArray indexes = new JSONArray();
        List<Option> options = e.getOptions();
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getVoted()) indexes.put(i);
        }
        return indexes;
    }

    /**
     * Row tag parsed back by castVoteDelayed and VoteDelayedRunnable to find the tapped option,
     * for example {"_id": id, "position": 2}.
     */
    private JSONObject buildVoteTag(String id, int position) {
        JSONObject o = new JSONObject();
        try {
            o.put("_id", id);
            o.put("position", position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Empty while a multi-choice poll has selections not yet sent; otherwise the user's own option
     * reads like "You 25%" and the others like "25%".
     */
    private String formatPercentLabel(Feeds e, Option o, int p) {
        if (e.getMultiple_option_selected() && !e.getVoted()) return "";
        if (o.getVoted()) return "You " + p + "%";
        return p + "%";
    }

    /**
     * Marks the poll voted and redraws through the adapter of whichever of the four fragment types
     * hosts this holder; under any other fragment there is no redraw.
     */
    private void refreshAfterVote(Feeds e) {
        e.setVoted(true);
        try {
            if (fragment instanceof FeedListFragment) ((FeedListFragment) fragment).adapter.notifyDataSetChanged();
            else if (fragment instanceof FeedsFragment)
                ((FeedsFragment) fragment).adapter.notifyDataSetChanged();
            else if (fragment instanceof PollFeedFragment)
                ((PollFeedFragment) fragment).adapter.notifyDataSetChanged();
            else if (fragment instanceof SearchAllFragment)
                ((SearchAllFragment) fragment).adapter.notifyDataSetChanged();
        } catch (Exception d1) {
            d1.printStackTrace();
        }
    }

    /**
     * Takes back a vote the server did not take: the poll is unvoted in both tables and redrawn.
     */
    private void revertVote(Feeds e, BaseActivity a, String message) {
        e.setVoted(false);
        // Undoes the +1 made when the vote button was pressed. The option selections stay as they
        // are, so the vote button shows again with the same choices.
        e.setTotal_votes(e.getTotal_votes() - 1);
        CalronoDBTools.getInstance(a.getApplicationContext()).getEventDao().updateFeed(e);
        // The voted column is written as 0 because the poll was just unmarked above.
        CalronoDBTools.getInstance(a.getApplicationContext()).getGroupDao().updatePollVotes(e.getId(), e.getTotal_votes(), 0, e.getMultiple_option_selected() ? 1 : 0, new Gson().toJson(e.getOptions()));
        Toast.makeText(a, message, Toast.LENGTH_LONG).show();
        feedAdapter.notifyDataSetChanged();
    }

    /**
     * True as soon as one option is marked; an empty list gives false.
     */
    private boolean anyOptionVoted(List<Option> options) {
        boolean v = false;
        for (int a = 0; a < options.size(); a++) {
            if (options.get(a).getVoted()) {
                v = true;
                break;
            }
        }
        return v;
    }

    // Toggles the tapped option locally and stores the poll state; the votes are sent later with the vote button
    private void castVoteDelayed(Feeds feed, BaseActivity a, View v) {
        // View.postDelayed queues the Runnable on the view's message queue, so the toggle runs on
        // the UI thread 100 ms after the tap.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A poll without a server id, or a disabled one, ignores the tap without
                    // changing anything.
                    if (feed.getId() == null || feed.getId().equals("") ) return;
                    if(feed.getDisabled())
                    {
                        return;
                    }

                    // The tag set by buildVoteTag supplies the tapped position; a non-numeric
                    // position is printed and ends the run before any change.
                    JSONObject tag = CalronoHelper.parseJson(v.getTag().toString());
                    int pos = Integer.parseInt(tag.optString("position"));
                    toggleOptionVote(feed, pos);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // The redraw makes the row bar and the vote button reflect the new selection,
                    // and then the poll is stored in both tables; any failure here is printed and
                    // ends the run.
                    if (fragment instanceof FeedListFragment) ((FeedListFragment) fragment).adapter.notifyDataSetChanged();
                    else if (fragment instanceof FeedsFragment)
                        ((FeedsFragment) fragment).adapter.notifyDataSetChanged();
                    else if (fragment instanceof PollFeedFragment)
                        ((PollFeedFragment) fragment).adapter.notifyDataSetChanged();
                    else if (fragment instanceof SearchAllFragment)
                        ((SearchAllFragment) fragment).adapter.notifyDataSetChanged();

                    CalronoDBTools.getInstance((a.getApplicationContext())).getEventDao().updateFeed(feed);
                    CalronoDBTools.getInstance((a.getApplicationContext())).getGroupDao().updatePollVotes(feed.getId(), feed.getTotal_votes(), feed.getVoted() ? 1 : 0, feed.getMultiple_option_selected() ? 1 : 0, new Gson().toJson(feed.getOptions()));
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            }
        }, 100);
    }

    /**
     * Sends one multipart form with a single "bulkData" field holding JSON such as {"_id": id,
     * "indexes": [0,2]}. The caller has already marked the poll voted, so each callback either
     * confirms that through refreshAfterVote or undoes it through revertVote.
     */
    private void sendBulkVote(Feeds feed, BaseActivity a, JSONArray indexes) {
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "_id", feed.getId());
        CalronoHelper.putSafe(data, "indexes", indexes);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData", data.toString());
        MultipartBody requestBody = builder.build();
        RetrofitFactory.createRetrofit(a)
                .create(ApiService.class)
                .votePoll(requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    // A failed vote is taken back, so the poll can be voted on again.
                    @Override
                    public void onNetworkError(IOException e) {
                        revertVote(feed, a, a.getString(R.string.network_not_available));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        revertVote(feed, a, a.getString(R.string.network_not_available));
                    }

                    @Override
                    public void onError(String error) {
                        revertVote(feed, a, error);
                    }

                    @Override
                    public void onSuccess(ResponseBody response) {
                        JSONObject reply;
                        try {
                            // An unreadable body becomes an empty object, whose missing "success"
                            // reads as false, so the vote is taken back.
                            reply = CalronoHelper.parseJson(response.string());
                        } catch (IOException e) {
                            reply = new JSONObject();
                        }
                        if (reply.optBoolean("success")) refreshAfterVote(feed);
                        else revertVote(feed, a, reply.optString("error"));
                    }
                });
    }

    private void setupClickListeners() {
        pollImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = getAdapterPosition();
                if(pos<0)return;
                BaseFeeds feed = feedAdapter.getFeed(pos);
                // Only the first image opens full screen, passed as a one-item JSON array with
                // position 0.
                if (feed.getImages()!=null && feed.getImages().size() > 0) {
                    Intent intent = new Intent(fragment.getActivity(), FullScreenImageDisply.class);
                    JSONArray images = new JSONArray();
                    images.put(feed.getImages().get(0));
                    intent.putExtra("images", images.toString());
                    intent.putExtra("position", 0);
                    view.getContext().startActivity(intent);
                }
            }
        });

        voteDetailsSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = getAdapterPosition();
                if(pos<0)return;
                BaseFeeds feed = feedAdapter.getFeed(pos);
                // Opens the vote-details search for this poll, passing the signed-in account's
                // details as a string; updateVoteDetailsVisibility shows this section only to the
                // poll's owner.
                if (feed.getOwner().get_id() != null) {
                    Intent intent = new Intent(fragment.getActivity(), CalronoSearchActivity.class);
                    intent.putExtra("accountDetailsDto", ((BaseActivity) fragment.getActivity()).accountDetails.toString());
                    intent.putExtra("action", "poll");
                    intent.putExtra("_id", feed.getId());
                    fragment.startActivity(intent);
                }
            }
        });

        // A tap elsewhere on the post opens the poll details.
        contentView.setOnClickListener(createItemClickListener());


    }

    private void bindFeedContent(Feeds feed,Activity activity) {
        // Cleared first so a recycled row does not show the previous poll's image while the new
        // one loads, or when this poll has none.
        pollImage.setImageBitmap(null);
        String question = feed.getQuestion();
        if (question != null) {
            // With tags the question is built as a spannable, and LinkMovementMethod makes its
            // clickable spans respond to taps.
            if(feed.getTags()!=null){
                SpannableString ss = FeedViewUtils.buildFeedText(fragment.getActivity(), feed,((BaseActivity) activity).accountDetails,true);
                contentText.setMovementMethod(LinkMovementMethod.getInstance());
                contentText.setText(ss);
            }else {
                contentText.setText(feed.getQuestion());
            }
            contentText.setVisibility(View.VISIBLE);
        } else {
            contentText.setVisibility(View.GONE);
        }


        if (feed.getImages() != null && feed.getImages().size() > 0) {
            pollImage.setVisibility(View.VISIBLE);
            ImageLoader.loadMedium((String) feed.getImages().get(0), pollImage);
        } else {
            pollImage.setVisibility(View.GONE);
        }

        if (totalVotesView != null) {
            int total = feed.getTotal_votes() == null ? 0 : feed.getTotal_votes();
            // 0 and 1 use the singular: 0 gives "0 vote", 1 gives "1 vote", 2 gives "2 votes".
            if(total<=1){
                totalVotesView.setText(total+" vote");
            }else {
                totalVotesView.setText(total+" votes");
            }
        }

        if (timeLeftView != null) {
            // A null time left blanks the text so a recycled row does not keep another poll's
            // value.
            if (feed.getTime_left() != null) {
                timeLeftView.setText(feed.getTime_left());
            } else {
                timeLeftView.setText("");
            }
        }
    }

    /**
     * Multi-choice rows only toggle a selection locally; nothing is sent until the vote button is
     * pressed.
     */
    private View.OnClickListener createMultiVoteListener(Feeds f, BaseActivity a) {
        return v -> castVoteDelayed(f, a, v);
    }

    /**
     * Single-choice rows vote straight away on a tap, through VoteClickListener and
     * VoteDelayedRunnable.
     */
    private View.OnClickListener createSingleVoteListener(Feeds f, Activity a, boolean checkAnim) {
        return new VoteClickListener(this, f, a);
    }

    /**
     * The details section is visible only when the poll owner's id equals the adapter's userId.
     */
    private void updateVoteDetailsVisibility(Feeds f) {
        if (f.getOwner().get_id().equals(feedAdapter.userId)) {
            voteDetailsSection.setVisibility(View.VISIBLE);
        } else {
            voteDetailsSection.setVisibility(View.GONE);
        }
    }

    /** A poll is expired when its time left says so; one without a time left is not. */
    private static boolean isExpired(Feeds feed) {
        return feed.getTime_left() != null && feed.getTime_left().toLowerCase().equals("expired");
    }

    /**
     * The button shows only while the poll is unvoted, not expired and has at least one option
     * toggled on; INVISIBLE rather than GONE keeps its space in the layout.
     */
    private void setupVoteButton(Feeds f) {
        if (voteButton != null) {
            if (!f.getVoted() && f.getMultiple_option_selected() && !isExpired(f)) {
                voteButton.setVisibility(View.VISIBLE);
                voteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A disabled post or a missing network stops the vote with a message
                        // before anything changes.
                        if(f.getDisabled()){
                            Toast.makeText(voteButton.getContext(), v.getContext().getString(R.string.post_disabled), Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (!NetworkUtils.isNetworkAvailable(v.getContext())) {
                            Toast.makeText(voteButton.getContext(), v.getContext().getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray indexes = selectedOptionIndexes(f);
                        if (indexes != null && indexes.length() > 0) {
                            // The vote is applied locally first: the total goes up by one (a null
                            // total becomes 1), voted is set and both tables are written;
                            // sendBulkVote then confirms or reverts it.
                            f.setTotal_votes(f.getTotal_votes() == null ? 1 : f.getTotal_votes() + 1);
                            f.setVoted(true);
                            CalronoDBTools.getInstance((voteButton.getContext()))
                                    .getEventDao().updateFeed(f);
                            CalronoDBTools.getInstance((voteButton.getContext()))
                                    .getGroupDao().updatePollVotes(f.getId(), f.getTotal_votes(), f.getVoted() ? 1 : 0, f.getMultiple_option_selected() ? 1 : 0, new Gson().toJson(f.getOptions()));
                            sendBulkVote(f, (BaseActivity) fragment.getActivity(), indexes);
                        } else {
                            Toast.makeText(voteButton.getContext(), v.getContext().getString(R.string.select_multi_options), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                voteButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Applies a single-choice vote to the model: the poll is marked voted, the option is marked,
     * and the option count and the total each go up by one. A bad position is caught and printed;
     * because voted is set first, it stays set even then.
     */
    final void applySingleVote(Feeds f, int pos) {
        try {
            f.setVoted(true);
            f.getOptions().get(pos).setVoted(true);
            int v = f.getOptions().get(pos).getVotes();
            f.getOptions().get(pos).setVotes(v + 1);
            f.setTotal_votes(f.getTotal_votes() == null ? 0 : f.getTotal_votes() + 1);
        } catch (Exception d) {
            d.printStackTrace();
        }
    }

    /**
     * Flips one option of a multi-choice poll and keeps multiple_option_selected true exactly
     * while some option is on. Before setVoted(true) the check sees the list without this option,
     * so the first selection sets the flag; after unmarking, removing the last selection clears
     * it. Toggling option 1 on from none sets the flag, and toggling it off again clears it.
     */
    private void toggleOptionVote(Feeds f, int pos) {
        try {
            int v = f.getOptions().get(pos).getVotes();
            if (f.getOptions().get(pos).getVoted()) {
                f.getOptions().get(pos).setVoted(false);
                f.getOptions().get(pos).setVotes(v - 1);
                if (!anyOptionVoted(f.getOptions())) f.setMultiple_option_selected(false);
            } else {
                f.getOptions().get(pos).setVotes(v + 1);
                if (!anyOptionVoted(f.getOptions())) f.setMultiple_option_selected(true);
                f.getOptions().get(pos).setVoted(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws an open poll: one visible row per option, up to ten, with labels and no percentages. A
     * multi-choice option toggled on gets a full bar and white text, and every other option an
     * empty bar and dark text. Rows past the option count are hidden and their bars reset, since a
     * recycled holder may have shown more options before.
     */
    public void bindMultiOptions(Feeds e, Activity a,boolean checkAnim) {
        List<Option> options = e.getOptions();
        int total = e.getTotal_votes() == null ? 0 : e.getTotal_votes();

        for (int i = 0; i < optionViews.size(); i++) {
            if (i < options.size()) {
                if (i > 9) {
                    break;
                }
                Option option = options.get(i);
                JSONObject tag = buildVoteTag(e.getId(), i);
                optionViews.get(i).setVisibility(View.VISIBLE);
                ProgressBar progressBar = progressBars.get(i);
                TextView optionLabel = optionLabels.get(i);
                TextView progressLabel = progressLabels.get(i);
                progressLabel.setVisibility(View.GONE);
                progressBar.setMax(100);
                progressBar.setProgress(1);
                optionLabel.setText(option.getText());
                // The tag carries the poll id and this row's position for the click handlers.
                optionViews.get(i).setTag(tag);

                if (e.getAllow_multiple_options() && option.getVoted()) {
                    progressBar.setProgress(100);
                    optionLabel.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    // Progress was set to 1 just above, so this leaves the bar at 0.
                    progressBar.setProgress(progressBar.getProgress() - 1);
                    optionLabel.setTextColor(Color.parseColor("#323232"));
                }

                // Taps are wired only while the poll can be voted on and is not expired; otherwise
                // the row is disabled.
                if (e.getCan_vote() && !isExpired(e)) {
                    if (e.getAllow_multiple_options()) {
                        optionViews.get(i).setOnClickListener(createMultiVoteListener(e, (BaseActivity) a));
                    } else {
                        optionViews.get(i).setOnClickListener(createSingleVoteListener(e, a, checkAnim));
                    }
                    optionViews.get(i).setEnabled(true);
                } else {
                    optionViews.get(i).setEnabled(false);
                }
            } else {
                ProgressBar progressBar = progressBars.get(i);
                progressBar.setProgress(0);
                progressBar.clearAnimation();
                optionViews.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Draws results: each option row shows its label, bar and percent label, and rows past the
     * option count are hidden with their bars reset.
     */
    public void bindResultsView(Feeds e, BaseActivity a) {
        List<Option> options = e.getOptions();
        // Single-choice bars take total × 100 as their max so they can hold computeVotePercent's
        // votes × 100 directly: 3 of 12 votes fills 300 of 1200. A null total counts as 0.
        int total = e.getTotal_votes() == null ? 0 : e.getTotal_votes() * 100;
        for (int i = 0; i < optionViews.size(); i++) {
            if (i < options.size()) {
                if (i > 9) {
                    break;
                }
                Option option = options.get(i);
                optionViews.get(i).setVisibility(View.VISIBLE);
                ProgressBar progressBar = progressBars.get(i);
                TextView optionLabel = optionLabels.get(i);
                TextView progressLabel = progressLabels.get(i);
                progressLabel.setVisibility(View.VISIBLE);
                optionLabel.setText(option.getText());
                if (e.getAllow_multiple_options()) {
                    progressBar.setMax(100);
                } else {
                    progressBar.setMax(total);
                }
                progressBar.setProgress(1);
                double percent = computeVotePercent(e, option);
                if (e.getAllow_multiple_options()) {
                    // Multi-choice percents are already on a 0–100 scale and are rounded, so 33.3
                    // shows as 33.
                    progressLabel.setText(formatPercentLabel(e, option, (int) Math.round(percent)));
                } else {
                    // With no votes the single-choice label shows 0; otherwise (percent / total) ×
                    // 100 turns the scaled value back into a share, so 300 / 1200 × 100 gives 25,
                    // truncated to an int.
                    if (total == 0) progressLabel.setText(formatPercentLabel(e, option, 0));
                    else
                        progressLabel.setText(formatPercentLabel(e, option, (int) ((percent / total) * 100)));
                }

                progressBar.setProgress((int) Math.round(percent));

                JSONObject tag = new JSONObject();
                try {
                    tag.put("_id", e.getId());
                    tag.put("position", i);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                optionViews.get(i).setTag(tag);

                // When bindComments calls this, the poll is voted or expired, so the rows end
                // disabled with their listener cleared.
                if (e.getCan_vote() && !isExpired(e) && !e.getVoted()) {
                    if (e.getAllow_multiple_options()) {
                        optionViews.get(i).setOnClickListener(createMultiVoteListener(e, a));
                    } else {
                        optionViews.get(i).setOnClickListener(createSingleVoteListener(e, a, false));
                    }
                    optionViews.get(i).setEnabled(true);
                } else {
                    optionViews.get(i).setEnabled(false);
                    optionViews.get(i).setOnClickListener(null);
                }
            } else {
                ProgressBar progressBar = progressBars.get(i);
                progressBar.setProgress(0);
                progressBar.clearAnimation();
                optionViews.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each of these overrides forwards to the inherited helper it calls; the poll-specific drawing
     * is in bindComments.
     */
    @Override
    public void bindMenu(Feeds e) {
        onFeedBound(e);
    }

    @Override
    public void bindShare(Feeds feed) {
        bindPins(feed);
    }

    @Override
    public void bindLikes(Feeds e) {
        bindLikeState(e);
    }

    @Override
    public void bindAuthor(Feeds e) {
        bindDate(e);
    }

    @Override
    public void bindContent(Feeds e) {
       bindOwnerActions(e);
    }

    @Override
    public void bindTags(Feeds e) {
        bindCommentCount(e);
    }

    @Override
    public void bindHeader(Feeds e) {
        bindSource(e);
    }

    /**
     * Order matters here. Results are drawn before the poll is marked voted, and setupVoteButton
     * runs afterwards, so an expired poll is drawn as results and then gets no vote button.
     */
    @Override
    public void bindComments(Feeds e) {
       bindFeedContent(e,fragment.getActivity());
        // Voted or expired polls show results; open polls show selectable options
        if (e.getVoted() || isExpired(e)) {
            bindResultsView(e, (BaseActivity) fragment.getActivity());
            e.setVoted(true);
            e.setAnimated(true);
        } else {
            bindMultiOptions(e, fragment.getActivity(), true);
        }
        setupVoteButton(e);
        updateVoteDetailsVisibility(e);
    }

    @Override
    public void bindLocation(Feeds e) {
        bindShareVisibility(e);
    }

    @Override
    public void bindTime(Feeds e) {
        bindText(e);

    }
}
