/*
 * Lists polls with their question, time left and a "voted" or "vote" label. A tap observes the
 * stored feed for that poll through the Room DAO, scoped to the fragment's lifecycle, and then
 * opens the poll details screen. When the stored feed changes, its voted flag is copied into the
 * row's OtherPosts and the list is redrawn. openedPoll makes sure only the most recently opened
 * poll is observed.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.appsv2.ActivityLauncher;

import org.json.JSONObject;

public class PollsAdapter extends RecyclerView.Adapter<PollsAdapter.PollViewHolder> {

    private List<OtherPosts> polls = new ArrayList<>();
    CalronoMyDayFragment fragment;
    JSONObject accountDetails;
    /**
     * LiveData for the most recently opened poll. It is kept so the next tap can remove its
     * observers first.
     */
    LiveData<Feeds> openedPoll;

    public PollsAdapter(CalronoMyDayFragment fragment, JSONObject accountDetails) {
        this.fragment = fragment;
        this.accountDetails = accountDetails;
    }

    /**
     * A null feed, meaning no stored row for that id yet, is ignored and leaves the row unchanged.
     */
    private void onVoteResult(OtherPosts poll, Feeds feed) {
        if (feed != null) {
            poll.setVoted(feed.getVoted());
            notifyDataSetChanged();
        }
    }

    /**
     * This observes the stored feed for this poll, scoped to the fragment's lifecycle, before
     * opening the details screen. A vote saved there then flows back into this row's voted flag.
     * Each click replaces the observer of the poll opened before.
     */
    private void onPollClicked(OtherPosts poll, View v) {
        if (openedPoll != null) {
            openedPoll.removeObservers(fragment);
        }
        // Looks up the stored feed by the poll id, the account's accountId and the "myday" source.
        openedPoll = CalronoDBTools.getInstance(fragment.getContext()).getGroupDao().getFeedById(
                poll.getId(),
                accountDetails.optString("accountId"),
                "myday"
        );
        openedPoll.observe(fragment, p -> {
            onVoteResult(poll, p);
        });
        ActivityLauncher.openPollDetails(fragment.getActivity(), poll.getId(), "myday", 89);
    }

    @Override
    public int getItemCount() {
        return polls == null ? 0 : polls.size();
    }

    @Override
    public void onBindViewHolder(@NonNull PollViewHolder holder, int position) {
        final OtherPosts poll = polls.get(position);
        holder.bind(poll);
        holder.itemView.setOnClickListener(v -> onPollClicked(poll, v));
    }

    @NonNull
    @Override
    public PollViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_layout, parent, false);
        return new PollViewHolder(itemView);
    }

    /**
     * Replaces the list reference without notifying. A null list gives zero rows.
     */
    public void setPolls(List<OtherPosts> polls) {
        this.polls = polls;
    }

    class PollViewHolder extends RecyclerView.ViewHolder {

        private TextView questionText;
        private TextView deadlineText;
        private TextView answerText;

        PollViewHolder(@NonNull View itemView) {
            super(itemView);

            questionText = itemView.findViewById(R.id.question_textView);
            deadlineText = itemView.findViewById(R.id.deadline_textView);
            answerText = itemView.findViewById(R.id.answer_textView);
        }
        /**
         * Sets the three text views. The label string comes from the poll's voted flag.
         */
        public void bind(OtherPosts item) {
            questionText.setText(item.getQuestion());

            // Deadline/Time Left
            deadlineText.setText(item.getTime_left());

            // Answer / Vote status
            answerText.setText(item.getVoted() ?
                    answerText.getContext().getString(R.string.poll_voted) :
                    answerText.getContext().getString(R.string.poll_vote));
        }
    }
}
