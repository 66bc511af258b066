/*
 * Binds one poll post into a feed row or a details page and handles votes on it. findViews must
 * run first, because it collects the ten option rows into optionViews, and the option-binding
 * methods index that list by option position. bindFeed resets those rows and fills in the image,
 * vote count, time left and question. bindOptions then draws result bars and attaches vote
 * listeners, while bindPollOptions shows a plain option list. Each bound row carries a JSON tag
 * with the poll id and its position. A tap reads that tag: a multi-choice tap toggles the option
 * locally and saves it, and a single-choice tap goes through PollVoteClickListener and recordVote.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.post.FeedItemHolder;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.Option;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ActivityLauncher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollViewHolder extends FeedItemHolder {

    ImageView pollImage = null;
    TextView questionText = null;
    View option1 = null;
    View option2 = null;
    View option3 = null;
    View option4 = null;
    View option5 = null;
    View option6 = null;
    View option7 = null;
    View option8 = null;
    View option9 = null;
    View option10 = null;
    /**
     * Filled by findViews in the order option1 to option10, so index i shows options.get(i) and
     * its tag records position i; an option past the tenth has no row.
     */
    List<View> optionViews = null;
    TextView timeLeft;
    View viewSection;
    TextView totalVotes;
    View fieldSection1;
    View fieldSection2;
    View fieldSection3;
    View fieldSection4;
    View fieldSection5;
    List<JSONObject> itemList = new ArrayList<JSONObject>();
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);
    SimpleDateFormat serverDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm a", Locale.US);
    SimpleDateFormat serverDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    SimpleDateFormat serverTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    public PollViewHolder(FeedBaseActivity activity, FeedItemsAdapter feedItemsAdapter) {
        super(activity, feedItemsAdapter);
    }

    public PollViewHolder(FeedBaseActivity activity) {
        super(activity, null);
    }

    /**
     * When tags are present, FeedViewUtils builds the question as a span string, and
     * LinkMovementMethod is set so any clickable spans in it respond to taps; without tags the
     * plain question is shown, and a null question clears the view.
     */
    private void bindQuestion(Feeds feeds) {
        if (feeds.getQuestion() != null) {
            if(feeds.getTags()!=null) {
                SpannableString spannableString = FeedViewUtils.buildFeedText(activity, feeds, activity.accountDetails,true);
                questionText.setMovementMethod(LinkMovementMethod.getInstance());
                questionText.setText(spannableString);
            } else {
                questionText.setText(feeds.getQuestion());
            }
        } else {
            questionText.setText("");
        }
    }

    /**
     * A null total counts as 0, and totals of 0 or 1 use the singular, so 0 gives "0 vote" and 2
     * gives "2 votes".
     */
    private void bindTotalVotes(Feeds feeds) {
        if(totalVotes!=null) {
            int total = feeds.getTotal_votes()==null?0:feeds.getTotal_votes();
            if (total <=1) {
                totalVotes.setText(total + " vote");
            } else {
                totalVotes.setText(total + " votes");
            }
        }
    }

    /**
     * Only the first image is shown, at medium size, and the view is hidden when there are none; a
     * tap opens the full-screen viewer with the whole list, starting at index 0.
     */
    private void bindImages(Feeds feeds) {
        final List<String> images = feeds.getImages();
        if(images!=null && images.size()>0) {
            pollImage.setVisibility(View.VISIBLE);
            ImageLoader.loadMedium(images.get(0), pollImage);
        } else {
            pollImage.setVisibility(View.GONE);
        }
        pollImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openFullScreenImages(activity, new JSONArray(images),0);
            }
        });
    }

    /**
     * The text is compared with "expired" ignoring case, and that value shows the closed string
     * resource instead; any other value is shown as given, and null clears the view.
     */
    private void bindTimeLeft(Feeds feeds) {

        if(timeLeft!=null) {
            if(feeds.getTime_left() !=null) {
                if (feeds.getTime_left().toLowerCase().equals("expired")) {
                    timeLeft.setText(R.string.closed);
                }else {
                    timeLeft.setText(feeds.getTime_left());
                }
            } else {
                timeLeft.setText("");
            }
        }
    }

    /**
     * Multi-choice taps toggle the tapped option through handleVoteClick rather than casting a
     * single vote.
     */
    private View.OnClickListener multiVoteListener(final Feeds feeds, final PollDetailsActivity activity) {
        return view -> handleVoteClick(feeds, activity, view);
    }

    public View.OnClickListener singleVoteListener(final Feeds feeds, final PollDetailsActivity activity) {
        return new PollVoteClickListener(this, feeds, activity);
    }

    /**
     * Runs 100 ms after the tap, posted on the view, and needs a non-empty poll id and a poll that
     * is not disabled. The option index comes from the row's tag, so {"position":2} toggles
     * options.get(2). The changed poll is written to both the event DAO and the group DAO, but the
     * row is not redrawn here. A tag without a position gives an empty string, and parseInt then
     * throws a NumberFormatException that is caught before anything changes.
     */
    private void handleVoteClick(final Feeds feeds, final PollDetailsActivity activity, View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((feeds.getId() != null && !feeds.getId().equals("")) && !feeds.getDisabled()) {
                        JSONObject tag = CalronoHelper.parseJson(view.getTag().toString());
                        toggleVote(feeds, Integer.parseInt(tag.optString("position")));
                        CalronoDBTools.getInstance(activity.getApplicationContext()).getEventDao().updateFeed(feeds);
                        CalronoDBTools.getInstance(activity.getApplicationContext()).getGroupDao().updateVotes(feeds.getId(), feeds.getTotal_votes(), feeds.getVoted() ? 1 : 0, feeds.getMultiple_option_selected() ? 1 : 0, new Gson().toJson(feeds.getOptions()));
                    }
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Hides all ten rows and zeroes their bars, so no row keeps an earlier poll's state until an
     * option-bind method shows the rows this poll needs.
     */
    private void resetOptionViews() {
        for (int i = 0; i < optionViews.size(); i++) {
            ProgressBar progressBar = optionViews.get(i).findViewById(R.id.pollProgressBar);
            progressBar.setProgress(0);
            progressBar.clearAnimation();
            optionViews.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * For single-choice polls, computePercent returns votes × 100 and the bar's max is total votes
     * × 100. So 3 of 12 votes gives progress 300 of 1200 and the label (300 / 1200) × 100 = 25%.
     * For multi-choice polls the max is 100, because computePercent already returns a percent.
     */
    public void bindOptions(final Feeds feeds, final PollDetailsActivity activity) {
        final List<Option> options = feeds.getOptions();
        int total_votes_100 = feeds.getTotal_votes() == null ? 0 : feeds.getTotal_votes() * 100;
        for (int i = 0; i < optionViews.size(); i++) {
            if (i < options.size()) {
                if(i>9) return;
                Option option = options.get(i);
                optionViews.get(i).setVisibility(View.VISIBLE);
                ProgressBar progressBar = optionViews.get(i).findViewById(R.id.pollProgressBar);
                TextView pollOptionProgressView = optionViews.get(i).findViewById(R.id.pollProgress);
                TextView pollOptionsView = optionViews.get(i).findViewById(R.id.pollItems);

                progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_bg_result));

                pollOptionProgressView.setVisibility(View.VISIBLE);
                double progress = computePercent(feeds, option);
                pollOptionsView.setText(option.getText());
                // Multi-choice percents are rounded, so 2 of 3 shows 67%, though formatPercent
                // blanks them until the user has voted.
                if (feeds.getAllow_multiple_options()) {
                    pollOptionProgressView.setText(formatPercent(feeds, option, (int) Math.round(progress)));
                } else {
                    // With no votes the division is skipped and 0% is shown; otherwise the cast
                    // truncates, so 1 of 3 votes shows 33%.
                    if (total_votes_100 == 0) pollOptionProgressView.setText(formatPercent(feeds, option, 0));
                    else
                        pollOptionProgressView.setText(formatPercent(feeds, option, (int) ((progress / total_votes_100) * 100)));
                }
                if (feeds.getAllow_multiple_options()) {
                    progressBar.setMax(100);
                } else {
                    progressBar.setMax(total_votes_100);
                }

                //0 votes
                if (progress == 0) {
                    int maxValue = progressBar.getMax();
                    if(maxValue==0) maxValue=1;
                    progressBar.setMax(Math.min(maxValue*1000,1000));
                    progress = 1;
                }
                progressBar.setProgress((int)Math.round(progress));

                pollOptionsView.setTextColor(Color.parseColor("#323232"));
                pollOptionProgressView.setTextColor(Color.parseColor("#323232"));
                // The vote handlers parse this tag back from view.getTag().toString() to find
                // which option was tapped.
                JSONObject tag = new JSONObject();
                try {
                    tag.put("_id", feeds.getId());
                    tag.put("position", i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                optionViews.get(i).setTag(tag);

                // A row takes taps only while the poll allows voting, has not expired and has no
                // vote from the user yet; otherwise it is disabled and its listener is removed.
                // getTime_left must be non-null on this path.
                if (feeds.getCan_vote() && !feeds.getTime_left().toLowerCase().equals("expired") && !feeds.getVoted()) {
                    if (feeds.getAllow_multiple_options()) {
                        optionViews.get(i).setOnClickListener(multiVoteListener(feeds, activity));
                    } else {
                        optionViews.get(i).setOnClickListener(singleVoteListener(feeds, activity));
                    }
                    optionViews.get(i).setEnabled(true);
                } else {
                    optionViews.get(i).setEnabled(false);
                    optionViews.get(i).setOnClickListener(null);
                }
                progressBar.invalidate();
            } else {
                ProgressBar progressBar = optionViews.get(i).findViewById(R.id.pollProgressBar);
                progressBar.setProgress(0);
                progressBar.clearAnimation();
                optionViews.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when the current time is after the end date, parsed as dd-MM-yyyy HH:mm in
     * the default time zone. A parse failure is logged and reported as not expired, so
     * PollVoteRunnable goes on with the vote.
     */
    final boolean hasExpired(Feeds feeds) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        try {
            Date endDate = formatter.parse(DateUtils2.convertDateFormat(FeedViewUtils.formatDate(feeds.getEnd_date()), "dd-MM-yyyy HH:mm", "dd-MM-yyyy HH:mm"));
            boolean hasExpired = Calendar.getInstance().getTime().after(endDate);
            if (hasExpired) return true;
            else return false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Multi-choice after the user voted or the poll expired: the option's share of total votes in
     * percent, so 4 of 10 gives 40.0, and 0 when the total is 0 or null. Multi-choice before
     * voting: 100 for the user's own pick and 0 otherwise. Single-choice: raw votes × 100, which
     * bindOptions scales against total votes × 100.
     */
    private double computePercent(Feeds feeds, Option option) {
        if (feeds.getAllow_multiple_options()) {
            if (feeds.getVoted() || "expired".equals(feeds.getTime_left().toLowerCase())) {
                double total_votes = feeds.getTotal_votes() == null ? 0.0 : feeds.getTotal_votes();
                double option_votes = option.getVotes();
                return total_votes != 0 ? (option_votes / total_votes) * 100 : 0;
            }
            return option.getVoted() ? 100.0 : 0.0;
        } else {
            return option.getVotes() * 100;
        }
    }

    /**
     * Multi-choice polls show no percent until the user has voted; the user's own option is
     * prefixed, as in "You 40%".
     */
    private String formatPercent(Feeds feeds, Option option, int percent) {
        if (feeds.getAllow_multiple_options() && !feeds.getVoted()) {
            return "";
        }
        if (option.getVoted()) {
            return "You " + percent + "%";
        } else {
            return percent + "%";
        }
    }

    private boolean hasAnyVoted(List<Option> options) {
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getVoted()) return true;
        }
        return false;
    }

    /**
     * Flips the user's pick on one option and moves that option's count by one, leaving the poll's
     * total unchanged. hasAnyVoted is checked before the new pick is marked, so
     * multiple_option_selected turns true only on the first pick and false once the last pick is
     * removed. A bad index throws inside the try and is only logged.
     */
    private void toggleVote(Feeds feeds, int index) {
        try {
            int count = feeds.getOptions().get(index).getVotes();
            if (feeds.getOptions().get(index).getVoted()) {
                feeds.getOptions().get(index).setVoted(false);
                feeds.getOptions().get(index).setVotes(count - 1);
                if (!hasAnyVoted(feeds.getOptions()))
                    feeds.setMultiple_option_selected(false);
            } else {
                feeds.getOptions().get(index).setVotes(count + 1);
                if (!hasAnyVoted(feeds.getOptions()))
                    feeds.setMultiple_option_selected(true);
                feeds.getOptions().get(index).setVoted(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the poll and the option as voted, and adds one to both the option's count and the
     * total, with a null total counting as 0. Callers redraw from these values. An exception such
     * as an out-of-range index is logged and not rethrown.
     */
    public void recordVote(Feeds feeds, int index) {
        try {
            feeds.setVoted(true);
            feeds.getOptions().get(index).setVoted(true);

            int count = feeds.getOptions().get(index).getVotes();
            feeds.getOptions().get(index).setVotes(count + 1);
            feeds.setTotal_votes((feeds.getTotal_votes() == null ? 0 : feeds.getTotal_votes()) + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before any bind method. The five field sections must exist in the inflated layout,
     * because their children are looked up on them directly.
     */
    @Override
    public void findViews(View view) {
        super.findViews(view);
        LinearLayout pollItemContainer = view.findViewById(R.id.pollItemContainer);
        questionText = view.findViewById(R.id.tvPollQuestion);
        pollImage = view.findViewById(R.id.pollImage);
        view.findViewById(R.id.polls);
        TextView voteButton = view.findViewById(R.id.voteBtn);
        option1 = view.findViewById(R.id.option1);
        option2 = view.findViewById(R.id.option2);
        option3 = view.findViewById(R.id.option3);
        option4 = view.findViewById(R.id.option4);
        option5 = view.findViewById(R.id.option5);
        option6 = view.findViewById(R.id.option6);
        option7 = view.findViewById(R.id.option7);
        option8 = view.findViewById(R.id.option8);
        option9 = view.findViewById(R.id.option9);
        option10 = view.findViewById(R.id.option10);

        totalVotes = view.findViewById(R.id.totalVote);
        timeLeft = view.findViewById(R.id.timeLeft);
        viewSection = view.findViewById(R.id.viewSection);
        ImageView iv_more = view.findViewById(R.id.ivMore);
        fieldSection1 = view.findViewById(R.id.fieldSection1);
        fieldSection2 = view.findViewById(R.id.fieldSection2);
        fieldSection3 = view.findViewById(R.id.fieldSection3);
        fieldSection4 = view.findViewById(R.id.fieldSection4);
        fieldSection5 = view.findViewById(R.id.fieldSection5);

        TextView field1Section1 = fieldSection1.findViewById(R.id.field1);
        TextView field1Section2 = fieldSection2.findViewById(R.id.field1);
        TextView field1Section3 = fieldSection3.findViewById(R.id.field1);
        TextView field1Section4 = fieldSection4.findViewById(R.id.field1);
        TextView field1Section5 = fieldSection5.findViewById(R.id.field1);

        TextView field2Section1 = fieldSection1.findViewById(R.id.field2);
        TextView field2Section2 = fieldSection2.findViewById(R.id.field2);
        TextView field2Section3 = fieldSection3.findViewById(R.id.field2);
        TextView field2Section4 = fieldSection4.findViewById(R.id.field2);
        TextView field2Section5 = fieldSection5.findViewById(R.id.field2);

        RelativeLayout holderSection1 = fieldSection1.findViewById(R.id.holder);
        RelativeLayout holderSection2 = fieldSection2.findViewById(R.id.holder);
        RelativeLayout holderSection3 = fieldSection3.findViewById(R.id.holder);
        RelativeLayout holderSection4 = fieldSection4.findViewById(R.id.holder);
        RelativeLayout holderSection5 = fieldSection5.findViewById(R.id.holder);


        optionViews = new ArrayList<>();
        optionViews.add(option1);
        optionViews.add(option2);
        optionViews.add(option3);
        optionViews.add(option4);
        optionViews.add(option5);
        optionViews.add(option6);
        optionViews.add(option7);
        optionViews.add(option8);
        optionViews.add(option9);
        optionViews.add(option10);
    }

    /**
     * Shows the options as a list without percent labels. The bar is full, with white text, for a
     * multi-choice option the user picked; otherwise it is set to 1 and then lowered to 0. Unlike
     * bindOptions, rows stay tappable after the user has voted, as long as the poll allows voting
     * and has not expired.
     */
    public void bindPollOptions(Feeds feeds, PollDetailsActivity pollDetailsActivity) {
        List<Option> options = feeds.getOptions();
        for (int i = 0; i < optionViews.size(); i++) {
            if (i < options.size()) {
                if(i>9) return;
                Option option = options.get(i);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("_id",feeds.getId());
                    jsonObject.put("position",i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                optionViews.get(i).setVisibility(View.VISIBLE);
                ProgressBar progressBar = optionViews.get(i).findViewById(R.id.pollProgressBar);
                TextView pollOptionsView = optionViews.get(i).findViewById(R.id.pollItems);
                TextView pollOptionProgressView = optionViews.get(i).findViewById(R.id.pollProgress);
                pollOptionProgressView.setVisibility(View.GONE);

                progressBar.setMax(100);
                progressBar.setProgress(1);
                if(feeds.getAllow_multiple_options()&&option.getVoted()==true) {
                    progressBar.setProgress(100);
                    pollOptionsView.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    progressBar.setProgress(progressBar.getProgress()-1);
                    pollOptionsView.setTextColor(Color.parseColor("#323232"));
                }
                pollOptionsView.setText(option.getText());
                optionViews.get(i).setTag(jsonObject);
                if(feeds.getCan_vote()&&!feeds.getTime_left().toLowerCase().equals("expired")) {
                    if(feeds.getAllow_multiple_options()) {
                        optionViews.get(i).setOnClickListener(multiVoteListener(feeds, pollDetailsActivity));
                    } else {
                        optionViews.get(i).setOnClickListener(singleVoteListener(feeds, pollDetailsActivity));
                    }
                    optionViews.get(i).setEnabled(true);
                } else {
                    optionViews.get(i).setEnabled(false);
                }
            } else {
                ProgressBar progressBar = optionViews.get(i).findViewById(R.id.pollProgressBar);
                progressBar.setProgress(0);
                progressBar.clearAnimation();
                optionViews.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * A wall row (Feed1Activity): the post's header, then the poll read as a Feeds model. Its
     * options only list; a vote is given on the poll's details page, which a tap on the row opens.
     */
    @Override
    public void bindItem(int position, JSONObject item) {
        super.bindItem(position, item);
        Feeds feeds = new Gson().fromJson(item.toString(), Feeds.class);
        bindFeed(feeds, activity);
        bindPollOptions(feeds, null);
        // The listeners bindPollOptions attached hold the null activity passed above, so all of
        // them are removed here.
        for (View option : optionViews) option.setOnClickListener(null);
    }

    /**
     * Fills the parts shared by the row and the details page and hides every option row; callers
     * follow with bindOptions or bindPollOptions to show the options.
     */
    public void bindFeed(Feeds feeds, Activity pollDetailsActivity) {
        resetOptionViews();
        bindImages(feeds);
        bindTotalVotes(feeds);
        bindTimeLeft(feeds);
        bindQuestion(feeds);
        viewSection.setVisibility(View.GONE);
    }

    public void onStatusChanged(String status) {}
}
