/*
 * Shows a paged list of email threads, one row per CustomerEmail, and opens the thread screen when
 * a row is tapped. The paging base class compares incoming pages using the static callback,
 * creates holders from email_trail_layout and binds each visible item through
 * EmailViewHolder.bind. Binding fills in the sender, subject, HTML snippet, time, thread and open
 * counts and the attachment icon, then sets a click handler. The account details JSON given at
 * construction is shared by every row and sent as a string with each thread it opens.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.email.EmailListActivity;
import mobi.calrono.app.email.models.CustomerEmail;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;

import org.json.JSONObject;

public class EmailThreadAdapter extends PagedListAdapter<CustomerEmail, EmailThreadAdapter.EmailViewHolder> {
    private static DiffUtil.ItemCallback<CustomerEmail> diffCallback = new DiffUtil.ItemCallback<CustomerEmail>() {

        @Override
        public boolean areItemsTheSame(CustomerEmail post1, CustomerEmail post2) {
            // Two rows are the same item when their _id values match, so a thread whose content
            // changes keeps its position and holder.
            boolean isSame = post1.get_id().equals(post2.get_id());
            return isSame;
        }

        @Override
        public boolean areContentsTheSame(CustomerEmail post1, CustomerEmail post2) {
            // Contents count as unchanged when the hash codes are equal, so a row is redrawn only
            // when CustomerEmail's hashCode reflects the change.
            boolean isSame = post1.hashCode() == post2.hashCode();
            return isSame;
        }
    };

    /**
     * Turned into a string on every row click and passed to the thread screen under
     * "accountDetailsDto".
     */
    JSONObject accountDetails;

    protected EmailThreadAdapter(JSONObject accountDetails) {
        super(diffCallback);
        this.accountDetails = accountDetails;
    }

    @Override
    public void onBindViewHolder(EmailViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    // Starts a background task that currently does no work.
    private void preloadThread(Context context, CustomerEmail email) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public EmailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.email_trail_layout, parent, false);
        return new EmailViewHolder(view);
    }

    class EmailViewHolder extends RecyclerView.ViewHolder {

        private TextView subjectView;
        private TextView timeView;
        private TextView messageView;
        private TextView defTextView;
        private TextView nameView;
        private TextView threadCountView;
        private TextView unreadCountView;
        private ImageView attachmentView;
        private ImageView profilePicView;
        /**
         * Each holder has its own formatter, which bindTime uses to turn the epoch value into a
         * "dd-MM-yyyy HH:mm:ss" string and back again.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

        EmailViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            timeView = (TextView) view.findViewById(R.id.time);
            subjectView = (TextView) view.findViewById(R.id.subject);
            messageView = (TextView) view.findViewById(R.id.message);
            profilePicView = (ImageView) view.findViewById(R.id.profilePic);
            defTextView = (TextView) view.findViewById(R.id.defText);
            threadCountView = (TextView) view.findViewById(R.id.threadCount);
            unreadCountView = (TextView) view.findViewById(R.id.unreadMsgCount);
            attachmentView = (ImageView) view.findViewById(R.id.iv_attachment);
        }

        private void bindTime(CustomerEmail email) {
            try {

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(email.getDate());
                // The epoch millis are formatted to "dd-MM-yyyy HH:mm:ss", rewritten by
                // DateStringConverter, parsed back with the same pattern and then rendered by
                // DateFormatter, so the converter's output must keep that pattern for the parse to
                // work.
                timeView.setText(DateFormatter.formatOrEmpty(dateFormat.parse(DateStringConverter.convert(dateFormat.format(cal.getTime())))));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        private void bindSender(CustomerEmail email) {
            // Reset first because holders are recycled; otherwise a row with no thumbnail could
            // show the previous email's picture.
            profilePicView.setImageResource(R.drawable.circle_vector);
            if (email != null) {
                // A null or empty sender name falls back to the from address.
                if (email.getSender_name() != null && email.getSender_name().length() > 0) {
                    nameView.setText(email.getSender_name());
                } else {
                    nameView.setText(email.getFrom_mail());
                }

                if (email.getSender_profile_pic_thumbnail() != null && !email.getSender_profile_pic_thumbnail().equals("")) {
                    mobi.calrono.app.util.ImageLoader.loadMedium(email.getSender_profile_pic_thumbnail(), profilePicView);
                    // The initials are cleared when a thumbnail loads so they don't draw over the
                    // picture.
                    defTextView.setText("");
                } else {
                    defTextView.setText(FeedViewUtils.getInitials(email.getFrom_mail()));
                }
            } else {
                nameView.setText(email.getFrom_mail());
                defTextView.setText(FeedViewUtils.getInitials(email.getFrom_mail()));
            }
        }

        public void bind(final CustomerEmail email) {

            subjectView.setText(email.getSubject());
            messageView.setText(android.text.Html.fromHtml(email.getSnippet() == null ? "" : email.getSnippet()));
            bindSender(email);
            bindTime(email);
            // The count picks the plural form and is also the format argument, so a count of 1
            // selects the singular string and shows "1".
            threadCountView.setText(threadCountView.getContext().getResources().getQuantityString(R.plurals.email_thread_count, email.getCount(), email.getCount()));
            unreadCountView.setText(unreadCountView.getContext().getResources().getString(R.string.open_count, email.getReceiver_open_mail_count()));
            // GONE rather than INVISIBLE, so rows without attachments give up the icon's space.
            attachmentView.setVisibility(email.getHas_attachment() ? View.VISIBLE : View.GONE);
            // The click handler uses the email bound here, so it opens the thread this row shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), EmailListActivity.class);
                    intent.putExtra("accountDetailsDto", accountDetails.toString());
                    intent.putExtra("_id", email.get_id());
                    intent.putExtra("message-id", email.getMessage_id());
                    intent.putExtra("emailThread", email.getEmailThread());
                    // Unread ids are sent only when the list is non-null and non-empty; the cast
                    // requires the list to be an ArrayList at runtime.
                    if (email.getUnread_message_ids() != null)
                        if (email.getUnread_message_ids().size() > 0) {
                            intent.putStringArrayListExtra("unread_message_ids", (ArrayList<String>) email.getUnread_message_ids());
                        }
                    view.getContext().startActivity(intent);
                    preloadThread(view.getContext(), email);
                }
            });

        }
    }
}
