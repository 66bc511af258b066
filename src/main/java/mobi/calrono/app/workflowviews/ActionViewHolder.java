/*
 * Binds one workflow action into a timeline row. A "linkApp" action shows a quote or invoice
 * label, an invoice icon and the invoice's date, and a tap opens the invoice images full screen.
 * Every other action shows its raw action name, and a tap opens a comment dialog. findViews must
 * run before bind, because bind writes into the views it looks up.
 */
package mobi.calrono.app.workflowviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.appsv2.AppFormActivity;

import org.json.JSONObject;

public class ActionViewHolder extends WorkflowViewHolder {
    View rootView;
    View lineView;
    View dividerView;
    TextView actionText;
    TextView dateText;
    ImageView iconView;
    RelativeLayout holderLayout;
    /**
     * Day-month-year with 24-hour time; Locale.US keeps parsing independent of the device locale.
     */
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    JSONObject workflowAction;
    AppFormActivity activity2;

    public ActionViewHolder(AppFormActivity act, View itemView) {
        super(act, itemView);
        this.rootView = itemView;
        this.activity2 = act;
    }

    /**
     * The row's line and divider visibility come from the item's own "lastStage" and
     * "disableDivider" flags, not from the lastStage parameter; both branches set visibility
     * because recycled rows keep old values.
     */
    @Override
    public void bind(final JSONObject item, int index, boolean lastStage) {
        // Kept so the comment dialog, opened later from a click, reads the item bound most
        // recently to this recycled holder.
        this.workflowAction = item;

        if (item.optBoolean("lastStage")) {
            lineView.setVisibility(View.INVISIBLE);
        } else {
            lineView.setVisibility(View.VISIBLE);
        }

        if (item.optBoolean("disableDivider")) {
            dividerView.setVisibility(View.INVISIBLE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
        }

        if (item.optString("action").equals("linkApp")) {
            // Only an invoice with "performa" true reads "Quote sent"; a missing invoice or a
            // false flag reads "Invoice sent".
            actionText.setText( item.optJSONObject("invoice") != null && item.optJSONObject("invoice").optBoolean("performa") ? "Quote sent" : "Invoice sent");
            iconView   .setImageResource(R.drawable.invoice);

            try {
                // A missing invoice or an unparsable "at" lands in the catch, which blanks the
                // date so no stale text from a previous row remains.
                dateText.setText( DateFormatter.formatOrEmpty( dateFormat2.parse( item.optJSONObject("invoice").optString("at") ) ) );
            } catch (Exception e) {
                e.printStackTrace();
                dateText.setText("");
            }

            holderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap does nothing unless the invoice carries an "images" array, which is
                    // passed to the viewer as a JSON string.
                    if (item.optJSONObject("invoice") != null && item.optJSONObject("invoice").optJSONArray("images") != null) {
                        Intent intent = new Intent(activity, FullScreenImageDisply.class);
                        intent.putExtra("images", item.optJSONObject("invoice").optJSONArray("images").toString());
                        activity.startActivity(intent);
                    }
                }
            });
        } else {
            iconView.setImageResource(R.drawable.submit);
            // E.g. action "submit" with comment "ok" shows "submit with comment"; an empty comment
            // shows just "submit".
            actionText.setText( item.optString("action") + (  item.optString("comment").equals("") ? "" : " with comment" ) );

            holderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCommentDialog();
                }
            });
        }
    }

    /**
     * Whitespace-only or missing comments return at once, so tapping rows without a comment does
     * nothing. The shown person is "to" for an assign action and "by" otherwise.
     */
    public void showCommentDialog() {
        if (workflowAction.optString("comment").trim().equals("")) {
            return;
        }

        JSONObject person = null;

        if (workflowAction.optString("action").equals("assign")) {
            person = workflowAction.optJSONObject("to");
        } else {
            person = workflowAction.optJSONObject("by");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_wf_comment, null, false);
        builder.setView(view);

        TextView comment = (TextView) view.findViewById(R.id.comment);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView desig = (TextView) view.findViewById(R.id.desig);
        TextView stageName= (TextView) view.findViewById(R.id.stageName);
        TextView date = (TextView) view.findViewById(R.id.date);
        ImageView titleIcon = (ImageView) view.findViewById(R.id.titleIcon);

        comment.setText( workflowAction.optString("comment") );
        stageName.setText( workflowAction.optString("stageName") );

        // Without a person, the name, designation and picture keep whatever the inflated layout
        // holds.
        if (person != null) {
            FeedViewUtils.bindProfilePicOnly(view.findViewById(R.id.profileSection), person);
            desig.setText(person.optString("designations"));
            name.setText(person.optString("name"));
        }

        // A parse failure leaves the dialog's date at its layout default.
        try {
            date.setText( DateFormatter.formatOrEmpty( dateFormat2.parse( workflowAction.optString("at") ) ) );
        } catch (Exception e) {
            e.printStackTrace();
        }

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The title icon acts as the dialog's close button.
        titleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Looks up the views that bind and the dialog fill; it must be called once before the first
     * bind.
     */
    @Override
    public void findViews(Context context) {
        actionText  = rootView.findViewById(R.id.text);
        dateText    = rootView.findViewById(R.id.date);
        holderLayout= rootView.findViewById(R.id.holder);
        iconView    = rootView.findViewById(R.id.icon);
        lineView    = rootView.findViewById(R.id.line);
        dividerView = rootView.findViewById(R.id.divider);
    }
}
