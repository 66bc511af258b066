/*
 * Shows report entries held as JSON objects, one card per entry, and passes taps on to the landing
 * fragment. Each holder finds its views and sets its fonts once when created. Binding then fills
 * in the labels, profile picture, status, formatted modified date and a read or unread background.
 * A tap calls the fragment's editReport and a long press calls onReportMenuClick, both with the
 * holder's current adapter position. Status colours, fonts and the date formatter are set up once
 * in the adapter constructor and shared by all holders.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONObject;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {
    class ReportViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout reportHolder;
        private TextView statusText;
        private TextView leftTopLabel;
        private TextView leftBottom1Label;
        private TextView leftBottom2Label;
        private TextView leftBottom1Value;
        private TextView leftBottom2Value;
        private TextView rightValue;
        private View profilePicSection;
        private ImageView statusImage;

        public ReportViewHolder(View item) {
            super(item);
            findViews();
            // Fonts come from the adapter's FontProvider, which the constructor sets before any
            // holder can be created.
            applyFonts();
        }

        private void applyFonts() {
            leftTopLabel.setTypeface(fontProvider.getMediumFont());
            leftBottom1Label.setTypeface(fontProvider.getRegularFont());
            leftBottom1Value.setTypeface(fontProvider.getRegularFont());
            leftBottom2Label.setTypeface(fontProvider.getRegularFont());
            leftBottom2Value.setTypeface(fontProvider.getRegularFont());
            rightValue.setTypeface(fontProvider.getRegularFont());
            statusText.setTypeface(fontProvider.getRegularFont());
        }

        private void findViews() {
            this.reportHolder = itemView.findViewById(R.id.report_holder);
            this.leftTopLabel = itemView.findViewById(R.id.leftTopLbl);
            this.leftBottom1Label = itemView.findViewById(R.id.leftBottom1LblVal);
            this.leftBottom1Value = itemView.findViewById(R.id.leftBottom1Val);
            this.leftBottom2Label = itemView.findViewById(R.id.leftBottom2LblVal);
            this.leftBottom2Value = itemView.findViewById(R.id.leftBottom2Val);
            this.rightValue = itemView.findViewById(R.id.rightVal);
            this.statusText = itemView.findViewById(R.id.statusText);
            this.profilePicSection = itemView.findViewById(R.id.profilePicSection);
            this.statusImage = itemView.findViewById(R.id.statusImg);


            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The position is read at click time rather than stored in bind, so it stays
                    // correct after items move.
                    int adapterPosition = getAdapterPosition();
                    listener.onReportMenuClick(v, adapterPosition);
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also fire.
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = getAdapterPosition();
                    listener.editReport(v, adapterPosition);
                }
            });

        }

        public void bind(final JSONObject item) {
            leftTopLabel.setText(item.optString("leftTopLbl"));
            leftBottom1Label.setText(item.optString("leftBottom1Lbl"));
            leftBottom2Label.setText(item.optString("leftBottom2Lbl"));
            leftBottom1Value.setText(item.optString("leftBottom1Val"));
            leftBottom2Value.setText(item.optString("leftBottom2Val"));

            FeedViewUtils.bindProfilePicOnly(profilePicSection, item.optJSONObject("image"));

            bindStatus(item, statusImage, statusText);
            // Cleared first so a recycled row never keeps the previous report's date.
            rightValue.setText("");
            try {
                // An empty modified_on leaves rightValue blank, as does a parse failure.
                if (!item.optString("modified_on").equals("")) {
                    rightValue.setText(DateFormatter.formatOrEmpty(dateFormat.parse(DateStringConverter.convert(item.optString("modified_on")))));
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            boolean isRead = item.optBoolean("is_read");
            // Read and unread reports differ only in background drawable; a missing is_read counts
            // as unread.
            if (isRead) {
                reportHolder.setBackgroundResource(R.drawable.report_click_effect);
            } else {
                reportHolder.setBackgroundResource(R.drawable.unread_report_click);
            }


        }

    }

    Context context;
    ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Colours are looked up once in loadColors rather than on every bind.
     */
    int approvedColor, pendingColor, workflowPendingColor, blueColor;
    AppLandingFragment listener;
    FontProvider fontProvider;
    /**
     * Shared by every holder; DateStringConverter's output must match this pattern, or the parse
     * in bind throws and the date stays blank.
     */
    SimpleDateFormat dateFormat;

    ReportAdapter(Context context, AppLandingFragment listener) {
        this.context = context;
        this.listener = listener;
        fontProvider = FontProvider.getInstance(context);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        loadColors();
    }

    private void loadColors() {
        approvedColor = context.getResources().getColor(R.color.approved);
        pendingColor = context.getResources().getColor(R.color.pending);
        workflowPendingColor = context.getResources().getColor(R.color.workflow_pending);
        blueColor = context.getResources().getColor(R.color.calrono_blue);
    }

    private void bindStatus(final JSONObject report, ImageView statusImage, TextView statusText) {

        // Checks run in a fixed order: a custom status object comes first, then status "closed",
        // then saved drafts, then pending, then open. For example,
        // {"status":"closed","has_saved_reports":true} shows as closed.
        JSONObject statusObject = report.optJSONObject("custom_status");
        if (statusObject != null) {
            statusText.setText(statusObject.optString("name"));
            statusImage.setImageResource(R.drawable.circle_vector);
            statusImage.setColorFilter(blueColor);
        } else if (report.optString("status").equals("closed")) {
            statusImage.setImageResource(R.drawable.workflow_close_vector);
            statusImage.setColorFilter(workflowPendingColor);
            statusText.setText(R.string.report_closed);
        } else {

            // Draft, pending and open reports all use the circle icon and differ only in colour
            // and label.
            if (report.optBoolean("has_saved_reports")) {
                statusImage.setImageResource(R.drawable.circle_vector);
                statusImage.setColorFilter(workflowPendingColor);
                statusText.setText(R.string.report_status_draft);
            } else {
                statusImage.setImageResource(R.drawable.circle_vector);
                if (report.optBoolean("is_pending_report")) {
                    statusImage.setColorFilter(pendingColor);
                    statusText.setText(R.string.report_status_pending);
                } else {
                    statusImage.setColorFilter(approvedColor);
                    statusText.setText(R.string.report_status_open);
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        // items starts as an empty list, so the count is 0 until entries are added to it.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(ReportViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_item_activity, parent, false);
        return new ReportViewHolder(view);
    }
}
