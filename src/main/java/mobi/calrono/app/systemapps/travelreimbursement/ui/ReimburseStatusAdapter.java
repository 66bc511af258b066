/*
 * Turns a JSON array of approval steps into rows of a vertical status timeline for a
 * reimbursement, one row per array entry. Each row shows the date, the person, their designation,
 * a comment and a colored status marker. getView recycles rows through ViewHolder, so each bind
 * resets the margins and alphas that an earlier row may have changed, while the status branches
 * set visibility and colors. The host activity supplies the inflater, the signed-in user's id and
 * the transition run on a picture tap. setItems swaps the array without notifying the list.
 */
package mobi.calrono.app.systemapps.travelreimbursement.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.app.views.CalronoTextView;
import mobi.calrono.appsv2.WorkflowActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReimburseStatusAdapter extends BaseAdapter {
    private Context context;
    private WorkflowActivity host;
    private JSONArray items;
    /**
     * Read once from the host's account details; a step whose _id equals it shows the "you" string
     * instead of a name.
     */
    private String userId = null;
    private ArrayList<Integer> statusColors = new ArrayList<Integer>();

    /**
     * Parses step dates after DateStringConverter.normalize, as day-month-year with 24-hour time
     * in the US locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

    public ReimburseStatusAdapter(WorkflowActivity host, JSONArray items) {
        this.context = host;
        this.host = host;
        this.items = items;
        this.userId = host.accountDetails.optString("userId");

        statusColors.add(R.color.rmb_rejected);
        statusColors.add(R.color.rmb_approved);
        statusColors.add(R.color.rmb_pending);
        statusColors.add(R.color.rmb_draft);
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows.
        return items == null ? 0 : items.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = host.getLayoutInflater().inflate(R.layout.rmb_reimburse_status_adapter, parent, false);

            viewHolder.dateText = convertView.findViewById(R.id.status_date);
            viewHolder.nameText = convertView.findViewById(R.id.commenter_name);
            RelativeLayout nameDesignationBlock = convertView.findViewById(R.id.commenter_block);
            viewHolder.designationText = convertView.findViewById(R.id.commenter_designation);
            viewHolder.commentText = convertView.findViewById(R.id.status_comment);
            LinearLayout mainContent = convertView.findViewById(R.id.main_content);
            viewHolder.lineView = convertView.findViewById(R.id.status_line);
            // The layout's own top margin is saved once per inflated row so the margin can be
            // restored after the row has been bound at position 0.
            viewHolder.lineTopMargin = ((RelativeLayout.LayoutParams) viewHolder.lineView.getLayoutParams()).topMargin;
            viewHolder.statusIcon = convertView.findViewById(R.id.status_img);
            viewHolder.pictureLayout = convertView.findViewById(R.id.commenter_pic);
            viewHolder.statusText = convertView.findViewById(R.id.status_text);
            viewHolder.dividerView = convertView.findViewById(R.id.divider);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // optJSONObject gives null for a missing or non-object entry; such a row skips every
        // status branch and gets null name, designation and comment.
        final JSONObject item = items != null ? items.optJSONObject(position) : null;

        RelativeLayout.LayoutParams lineLayoutParams = (RelativeLayout.LayoutParams) viewHolder.lineView.getLayoutParams();
        // Only the first row's timeline line starts 16dp down; the others get the saved margin
        // back, since the LayoutParams stay with a recycled view.
        if (position == 0) {
            lineLayoutParams.setMargins(lineLayoutParams.leftMargin, CalronoHelper.dpToPx(16, context), lineLayoutParams.rightMargin, lineLayoutParams.bottomMargin);
        } else {
            lineLayoutParams.setMargins(lineLayoutParams.leftMargin, viewHolder.lineTopMargin, lineLayoutParams.rightMargin, lineLayoutParams.bottomMargin);
        }

        String statusDate = "";
        // A missing, empty or unparseable date all end up as empty text; a ParseException is only
        // logged.
        try {
            if (item != null && !item.optString("date").equals("")) {
                statusDate = DateFormatter.formatOrEmpty(dateFormat.parse(DateStringConverter.normalize(item.optString("date"))));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        viewHolder.dateText.setText(statusDate);

        FeedViewUtils.bindProfilePicWithLoader(viewHolder.pictureLayout, item, CalronoHelper.dpToPx(45, context));
        // The tap passes this step's JSON, possibly null, to saveRecordCurrent and then runs the
        // host's bottom-to-center transition.
        viewHolder.pictureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalronoHelper.saveRecordCurrent(host, item);
                TransitionUtil.slideBottomToCenter(host);
            }
        });

        // Reset to full on every bind because the Pending branch below dims these views, and a
        // recycled row would keep that dimming.
        viewHolder.pictureLayout.setAlpha(1f);
        viewHolder.nameText.setAlpha(1f);
        viewHolder.designationText.setAlpha(1f);
        String status = item != null ? item.optString("status", null) : null;
        // Rejected and Approved are shown as themselves. Current, Approving and Rejecting all read
        // as Pending in the pending color. Any other status, or none, changes no visibility, so a
        // reused row keeps what its previous status set.
        if ("Rejected".equals(status)) {
            viewHolder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.rmb_rejected));
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.dateText.setVisibility(View.VISIBLE);
            viewHolder.dividerView.setVisibility(View.VISIBLE);
            viewHolder.commentText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText("Rejected");
            viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.rmb_rejected));

        } else if ("Approved".equals(status)) {
            viewHolder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.rmb_approved));
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.dateText.setVisibility(View.VISIBLE);
            viewHolder.dividerView.setVisibility(View.VISIBLE);
            viewHolder.commentText.setVisibility(View.GONE);
            viewHolder.statusText.setText("Approved");
            viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.rmb_approved));

        } else if ("Current".equals(status) || "Approving".equals(status) || "Rejecting".equals(status)) {
            viewHolder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.rmb_pending));
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.dateText.setVisibility(View.VISIBLE);
            viewHolder.dividerView.setVisibility(View.VISIBLE);
            viewHolder.commentText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText("Pending");
            viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.rmb_pending));

        } else if ("Pending".equals(status)) {
            viewHolder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.rmb_pending_border));
            viewHolder.dateText.setVisibility(View.GONE);
            viewHolder.commentText.setVisibility(View.GONE);
            viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.rmb_pending));
            if (item != null && item.optBoolean("show_status",false)) {
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.statusText.setText("Pending");
            } else {
                viewHolder.pictureLayout.setAlpha(0.5f);
                viewHolder.statusText.setVisibility(View.GONE);
                viewHolder.nameText.setAlpha(0.5f);
                viewHolder.designationText.setAlpha(0.5f);
            }

        } else if ("Canceled".equals(status)) {
            viewHolder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.rmb_pending_border));
            viewHolder.commentText.setVisibility(View.GONE);
            viewHolder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.rmb_rejected));
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.dateText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText("Canceled");
            viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.rmb_rejected));
        }

        String nameString = null, designationString = null, commentString = null;
        if (item != null) {
            // Other people show as first name, a space, then last name; optString turns missing
            // parts into empty strings, so a step with neither shows a single space.
            nameString = userId.equals(item.optString("_id")) ? context.getString(R.string.you_feeds) : item.optString("firstname") + " " + item.optString("lastname");
            // Missing designation or comment default to null, which clears any text left from a
            // recycled row.
            designationString = item.optString("designations", null);
            commentString = item.optString("comment", null);
        }

        viewHolder.nameText.setText(nameString);
        viewHolder.designationText.setText(designationString);

        viewHolder.commentText.setText(commentString);

        return convertView;
    }

    static class ViewHolder {
        TextView dateText, statusText;
        TextView nameText;
        TextView designationText;

        CalronoTextView commentText;
        LinearLayout pictureLayout;
        View dividerView;
        ImageView statusIcon;
        View lineView;
        int lineTopMargin;
    }
}
