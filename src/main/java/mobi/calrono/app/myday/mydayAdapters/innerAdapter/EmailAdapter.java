/*
 * Lists email summaries that show the sender, the subject, a snippet rendered from HTML and a
 * formatted time. Tapping a row opens the email screen with the account details, the message's ids
 * and any unread message ids. It then marks the message as read in the database on a background
 * thread.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.email.EmailListActivity;
import mobi.calrono.app.email.models.MydayEmail;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONObject;

public class EmailAdapter extends RecyclerView.Adapter<EmailAdapter.EmailViewHolder> {

    /**
     * setEmails replaces it without notifying the adapter; a null list yields zero rows.
     */
    private List<MydayEmail> emails = new ArrayList<>();
    /**
     * Sent as a string with every email that is opened, so it must be non-null before any row is
     * tapped.
     */
    JSONObject accountDetails;

    public EmailAdapter(JSONObject accountDetails) {
        this.accountDetails = accountDetails;
    }

    /**
     * Runs the database update on the AsyncTask thread pool, since Room rejects queries on the
     * main thread by default; nothing is reported back to the UI.
     */
    private void markAsRead(final Context context, final MydayEmail event) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                CalronoDBTools
                        .getInstance(context)
                        .getFeedDao()
                        .markAsRead(event.getMessage_id());
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getItemCount() {
        return this.emails == null ? 0 : emails.size();
    }

    @Override
    public void onBindViewHolder(EmailViewHolder holder, int position) {
        holder.bind(emails.get(position));
    }

    @Override
    public EmailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.myday_mail_layout,
                parent, false);
        return new EmailViewHolder(convertView);
    }


    public void setEmails(List<MydayEmail> emails) {
        this.emails = emails;
    }

    class EmailViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView timeText;
        private TextView subjectText;
        private TextView snippetText;
        private ImageView profileImage;
        private TextView defaultText;

        /**
         * One formatter per holder, reused on every bind; Locale.US keeps the digits and layout
         * fixed whatever the device locale.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd-MM-yyyy HH:mm:ss", Locale.US);

        EmailViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.name);
            timeText = (TextView) itemView.findViewById(R.id.time);
            subjectText = (TextView) itemView.findViewById(R.id.subject);
            snippetText = (TextView) itemView.findViewById(R.id.message);
            profileImage = (ImageView) itemView.findViewById(R.id.profilePic);
            defaultText = (TextView) itemView.findViewById(R.id.defText);

        }

        /**
         * Round-trips millis through the pattern text and DateStringConverter before formatting.
         * Any exception is logged, and the time text is cleared.
         */
        private void setTime(final MydayEmail event) {

            try {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(event.getDate());
                // The pattern has no time zone, so both formatting and parsing use the device's
                // default zone.
                timeText.setText(DateFormatter
                        .formatOrEmpty(dateFormat.parse(DateStringConverter.convert(dateFormat
                                .format(cal.getTime())))));

            } catch (Exception e) {
                timeText.setText("");
                e.printStackTrace();
            }
        }

        private void bindSender(final MydayEmail email) {
            // Reset first, because a recycled holder may still show the previous sender's loaded
            // picture.
            this.profileImage.setImageResource(R.drawable.circle_vector);
            if (email != null) {
                // An empty or missing sender name falls back to the from address.
                if (email.getSender_name() != null && email.getSender_name().length() > 0) {
                    this.nameText.setText(email.getSender_name());

                } else {
                    this.nameText.setText(email.getFrom_mail());
                }

                // With no thumbnail, the initials of the from address are drawn over the
                // placeholder circle; with a thumbnail, the picture is loaded and the initials are
                // cleared.
                if (email.getSender_profile_pic_thumbnail() == null || email.getSender_profile_pic_thumbnail().equals("")) {
                    this.defaultText.setText(FeedViewUtils.getInitials(email.getFrom_mail()));
                } else {
                    ImageLoader.loadMedium(email.getSender_profile_pic_thumbnail(), this.profileImage);
                    this.defaultText.setText("");
                }

            } else {
                this.nameText.setText(email.getFrom_mail());
                this.defaultText.setText(FeedViewUtils.getInitials(email.getFrom_mail()));
            }
        }

        public void bind(final MydayEmail email) {
            this.subjectText.setText(email.getSubject());
            // A null snippet is shown as empty, and HTML tags in the snippet are rendered rather
            // than shown as text.
            this.snippetText.setText(Html.fromHtml(email.getSnippet() == null ? "" : email.getSnippet()));
            this.bindSender(email);
            this.setTime(email);
            this.itemView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler returns when the holder no longer maps to an item; otherwise it
                    // reads the email at the current position rather than the one bound earlier.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Intent intent = new Intent(v.getContext(), EmailListActivity.class);
                    intent.putExtra("accountDetailsDto", accountDetails.toString());
                    intent.putExtra("_id",emails.get(getAdapterPosition()).get_id());
                    intent.putExtra("message-id",emails.get(getAdapterPosition()).getMessage_id());
                    // Unread ids are attached only when the list is non-empty, and the cast
                    // requires that list to be an ArrayList.
                    if ((emails.get(getAdapterPosition()).getUnread_message_ids() != null)
                        && (emails.get(getAdapterPosition()).getUnread_message_ids().size() > 0)) {
                        intent.putStringArrayListExtra("unread_message_ids",
                                (ArrayList<String>)emails.get(getAdapterPosition()).getUnread_message_ids());
                    }
                    v.getContext().startActivity(intent);
                    // Runs after startActivity, so the database update happens in the background
                    // while the email screen opens.
                    markAsRead(v.getContext(), emails.get(getAdapterPosition()));
                }
            });
        }
    }
}
