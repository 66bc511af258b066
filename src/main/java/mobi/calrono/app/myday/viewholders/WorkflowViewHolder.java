/*
 * Renders one "My Day" workflow card: the app name, a pending-action count, the name's initials
 * and up to five entry rows built from the model's JSON result array. The constructor finds five
 * copies of one row layout and keeps each row's child views in fields numbered 1 to 5. bind hides
 * every row, then hands each array entry and its index to bindItem. bindItem works out the
 * assigner label, the day text and the due-date state once, fills the row chosen by the index, and
 * attaches a click that opens a detail screen with a payload built from the entry. bindSummary
 * then fills that row's two summary lines.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MydayWorkflowModel;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.AppFieldDisplyActivity;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps direct references to five repeated rows and their children so binding does not call
 * findViewById again. A field ending in N always belongs to the row container workflowItemN, and
 * index N-1 in the result array fills it.
 */
public class WorkflowViewHolder extends BaseViewHolder {
    /**
     * Row containers. hideItems sets them to GONE, and bindItem makes visible only the rows that
     * receive an entry.
     */
    private View workflowItem1;
    private View workflowItem2;
    private View workflowItem3;
    private View workflowItem4;
    private View workflowItem5;

    /**
     * Holds "Today", or the day of month plus a month name of at most three letters, taken from
     * the entry's "at" value.
     */
    TextView dayText1;
    TextView dayText2;
    TextView dayText3;
    TextView dayText4;
    TextView dayText5;

    /**
     * Holds either the due date or the word "overdue". bindItem also checks that exact word to
     * choose the color.
     */
    TextView timeText1;
    TextView timeText2;
    TextView timeText3;
    TextView timeText4;
    TextView timeText5;

    /**
     * Tinted with the same color as the matching time text, red when overdue and orange otherwise.
     */
    ImageView timerIcon1;
    ImageView timerIcon2;
    ImageView timerIcon3;
    ImageView timerIcon4;
    ImageView timerIcon5;

    /**
     * Hidden or shown together with the matching divider, depending on whether the entry has a
     * usable due date.
     */
    LinearLayout bottomRow1;
    LinearLayout bottomRow2;
    LinearLayout bottomRow3;
    LinearLayout bottomRow4;
    LinearLayout bottomRow5;

    View bottomDivider1;
    View bottomDivider2;
    View bottomDivider3;
    View bottomDivider4;
    View bottomDivider5;

    /**
     * Shows the assigner's thumbnail, or a default user icon when there is none.
     */
    ImageView avatarImage1;
    ImageView avatarImage2;
    ImageView avatarImage3;
    ImageView avatarImage4;
    ImageView avatarImage5;

    /**
     * Receives the styled "Assigned by: " label with the name in bold.
     */
    TextView nameText1;
    TextView nameText2;
    TextView nameText3;
    TextView nameText4;
    TextView nameText5;

    /**
     * Pairs for each row: the first and second "v" strings from the entry's summary_values array.
     */
    TextView summaryFirst1;
    TextView summarySecond1;
    TextView summaryFirst2;
    TextView summarySecond2;
    TextView summaryFirst3;
    TextView summarySecond3;
    TextView summaryFirst4;
    TextView summarySecond4;
    TextView summaryFirst5;
    TextView summarySecond5;

    /**
     * Card-level views that occur once in the layout. They are looked up on itemView, not inside a
     * row.
     */
    TextView pendingActionsText;
    TextView appNameText;

    TextView headerText;

    /**
     * Row children are found inside each row container, not on itemView. All five rows use the
     * same child ids (day, time, timer and so on), and a lookup on itemView would return the first
     * row's child every time.
     */
    public WorkflowViewHolder(View itemView) {
        super(itemView);

        this.pendingActionsText = itemView.findViewById(R.id.pendingAction);
        this.workflowItem1 = itemView.findViewById(R.id.workflow_Item1);
        this.workflowItem2 = itemView.findViewById(R.id.workflow_Item2);
        this.workflowItem3 = itemView.findViewById(R.id.workflow_Item3);
        this.workflowItem4 = itemView.findViewById(R.id.workflow_Item4);
        this.workflowItem5 = itemView.findViewById(R.id.workflow_Item5);

        // Each lookup is scoped to its row, so dayText3 is the "day" view inside workflow_Item3.
        this.dayText1 = this.workflowItem1.findViewById(R.id.day);
        this.dayText2 = this.workflowItem2.findViewById(R.id.day);
        this.dayText3 = this.workflowItem3.findViewById(R.id.day);
        this.dayText4 = this.workflowItem4.findViewById(R.id.day);
        this.dayText5 = this.workflowItem5.findViewById(R.id.day);

        this.timeText1 = this.workflowItem1.findViewById(R.id.time);
        this.timeText2 = this.workflowItem2.findViewById(R.id.time);
        this.timeText3 = this.workflowItem3.findViewById(R.id.time);
        this.timeText4 = this.workflowItem4.findViewById(R.id.time);
        this.timeText5 = this.workflowItem5.findViewById(R.id.time);

        this.timerIcon1 = this.workflowItem1.findViewById(R.id.timer);
        this.timerIcon2 = this.workflowItem2.findViewById(R.id.timer);
        this.timerIcon3 = this.workflowItem3.findViewById(R.id.timer);
        this.timerIcon4 = this.workflowItem4.findViewById(R.id.timer);
        this.timerIcon5 = this.workflowItem5.findViewById(R.id.timer);

        this.bottomRow1 = this.workflowItem1.findViewById(R.id.bottom_row);
        this.bottomRow2 = this.workflowItem2.findViewById(R.id.bottom_row);
        this.bottomRow3 = this.workflowItem3.findViewById(R.id.bottom_row);
        this.bottomRow4 = this.workflowItem4.findViewById(R.id.bottom_row);
        this.bottomRow5 = this.workflowItem5.findViewById(R.id.bottom_row);

        this.bottomDivider1 = this.workflowItem1.findViewById(R.id.view8);
        this.bottomDivider2 = this.workflowItem2.findViewById(R.id.view8);
        this.bottomDivider3 = this.workflowItem3.findViewById(R.id.view8);
        this.bottomDivider4 = this.workflowItem4.findViewById(R.id.view8);
        this.bottomDivider5 = this.workflowItem5.findViewById(R.id.view8);

        this.avatarImage1 = this.workflowItem1.findViewById(R.id.image);
        this.avatarImage2 = this.workflowItem2.findViewById(R.id.image);
        this.avatarImage3 = this.workflowItem3.findViewById(R.id.image);
        this.avatarImage4 = this.workflowItem4.findViewById(R.id.image);
        this.avatarImage5 = this.workflowItem5.findViewById(R.id.image);

        this.nameText1 = this.workflowItem1.findViewById(R.id.name);
        this.nameText2 = this.workflowItem2.findViewById(R.id.name);
        this.nameText3 = this.workflowItem3.findViewById(R.id.name);
        this.nameText4 = this.workflowItem4.findViewById(R.id.name);
        this.nameText5 = this.workflowItem5.findViewById(R.id.name);

        this.summaryFirst1 = this.workflowItem1.findViewById(R.id.field1);
        this.summarySecond1 = this.workflowItem1.findViewById(R.id.field2);
        this.summaryFirst2 = this.workflowItem2.findViewById(R.id.field1);
        this.summarySecond2 = this.workflowItem2.findViewById(R.id.field2);
        this.summaryFirst3 = this.workflowItem3.findViewById(R.id.field1);
        this.summarySecond3 = this.workflowItem3.findViewById(R.id.field2);
        this.summaryFirst4 = this.workflowItem4.findViewById(R.id.field1);
        this.summarySecond4 = this.workflowItem4.findViewById(R.id.field2);
        this.summaryFirst5 = this.workflowItem5.findViewById(R.id.field1);
        this.summarySecond5 = this.workflowItem5.findViewById(R.id.field2);

        // These views sit outside the five rows, so the lookup runs on the whole card.
        this.appNameText = itemView.findViewById(R.id.appName);

        this.headerText = itemView.findViewById(R.id.header_icon);
    }

    /**
     * Called at the start of bind. A recycled holder that last showed five entries must not keep
     * stale rows visible when the new result has fewer entries.
     */
    private void hideItems() {
        this.workflowItem1.setVisibility(View.GONE);
        this.workflowItem2.setVisibility(View.GONE);
        this.workflowItem3.setVisibility(View.GONE);
        this.workflowItem4.setVisibility(View.GONE);
        this.workflowItem5.setVisibility(View.GONE);
    }

    /**
     * Builds a listener that holds on to the entry. On click it parses the entry's JSON text, adds
     * routing keys, and starts AppFieldDisplyActivity with the result as a string extra.
     */
    private View.OnClickListener createOpenClickListener(View container, JSONObject source) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keys added below go onto the object that parseJson returns for the entry's
                // text.
                JSONObject notificationData = CalronoHelper
                                                      .parseJson(source.toString());
                // The detail screen receives the entry's report_id under "_id". org.json's
                // optString gives an empty string when report_id is absent.
                CalronoHelper.putSafe(notificationData,
                                             "_id",
                                             notificationData.optString("report_id"));

                Intent targetIntent = new Intent(container.getContext(),
                                                        AppFieldDisplyActivity.class);
                // Marks the launch as coming from a notification-style payload. This flag goes
                // beside the JSON extra added below.
                targetIntent.putExtra("notification", true);
                // The current account id is read when the click happens, not when the row is
                // bound.
                CalronoHelper.putSafe(notificationData,
                                             "accountId",
                                             FeedViewUtils.getCurrentAccountId(v.getContext()));
                CalronoHelper.putSafe(notificationData, "app_code", "workflow");
                targetIntent.putExtra("notification_data", notificationData.toString());
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's context is
                // not an Activity. FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
                // instance of the target in its task.
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                container.getContext().startActivity(targetIntent);
            }
        };
    }

    /**
     * Uses the thumbnail only when the "by" object exists and its profile_pic_thumbnail is
     * non-empty. Otherwise it sets the default icon. Setting the icon matters because a recycled
     * ImageView would otherwise keep the previous entry's avatar.
     */
    private void loadAvatar(JSONObject by, ImageView target) {
        if (by != null && !by.optString("profile_pic_thumbnail").equals("")) {
            ImageLoader.loadMedium(by.optString("profile_pic_thumbnail"), target);
        } else {
            target.setImageResource(R.drawable.icon_user);
        }
    }

    /**
     * index picks the row, and source is one element of the result array. Every value is computed
     * before the switch, so the five cases differ only in which fields they write. Indexes above 4
     * compute the values but bind no row.
     */
    private void bindItem(int index, JSONObject source) {
        String assignee = source.optJSONObject("by").optString("name");
        SpannableStringBuilder sb = new SpannableStringBuilder(
                "Assigned by: " + assignee);

        // 13 is the length of the "Assigned by: " prefix; only the name is bold
        final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
        // The bold span covers only the name. With a four-letter name the text is 17 characters
        // long and the span runs from 13 to 17. EXCLUSIVE_INCLUSIVE means text inserted later at
        // the end would also be bold, while text inserted before the name would not.
        sb.setSpan(bss, 13, 13 + assignee.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Both "at" and "due_date" use this same pattern: two-digit day, two-digit month,
        // four-digit year, then 24-hour time. Both are read in UTC, so they compare correctly with
        // the UTC "now" below.
        final String at = source.optString("at");
        DateTimeFormatter formatter = DateTimeFormat
                                                      .forPattern("dd-MM-yyyy HH:mm:ss")
                                                      .withZoneUTC();
        DateTime date = null;
        DateTime duedate = null;
        // Any parse failure, including an empty or badly formed string, is printed and leaves date
        // null. The check below then treats it like a missing value.
        try {
            date = formatter.parseDateTime(source.optString("at"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        String dayText = "";
        String timeText = "";

        // dayText stays empty unless "at" is present and parsed. For a non-today date, day 7 with
        // month text "September" becomes "7 Sep". Math.min keeps substring in range for month
        // names shorter than three characters in the default locale.
        if (!at.isEmpty() && date != null) {

            if (DateUtils.isToday(date)) {
                dayText = "Today";
            } else {
                String monthText = date.monthOfYear().getAsText();
                dayText = date.getDayOfMonth() + " " + monthText
                                                               .substring(0, Math.min(3, monthText.length()));
            }
        }

        // The due date is handled only when the entry has a non-empty due_date. A due time earlier
        // than the current UTC instant gives "overdue". A later one gives the day, the first three
        // letters of the month and the full year, for example "12 Mar" plus the year.
        if (!source.optString("due_date").isEmpty()) {

            try {
                duedate = formatter.parseDateTime(source.optString("due_date"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If parsing failed, timeText stays empty and the row's due-date area is hidden in the
            // switch below.
            if (duedate != null) {
                if (duedate.isBefore(DateTime.now(DateTimeZone.UTC))) {
                    timeText = "overdue";
                } else {
                    timeText = duedate.getDayOfMonth()
                               + " " + duedate.monthOfYear().getAsText().substring(0, 3) + " " + duedate.getYear();
                }
            }

        }

        // Cases 0 to 4 map to rows 1 to 5. Each case sets both visibility states and both colors
        // explicitly, because a recycled row keeps whatever a previous bind left on it.
        switch (index) {
        case 0:
            // With no due text, the divider and the bottom row go away together, so no empty timer
            // line is shown.
            if (timeText.isEmpty()) {
                this.bottomDivider1.setVisibility(View.GONE);
                this.bottomRow1.setVisibility(View.GONE);
            } else {
                this.bottomDivider1.setVisibility(View.VISIBLE);
                this.bottomRow1.setVisibility(View.VISIBLE);
                this.timeText1.setText(timeText);
                // "overdue" here must match the literal set above. Red is applied to the text and
                // the timer icon together, and every other due text gets orange.
                if (timeText.equals("overdue")) {
                    this.timeText1.setTextColor(itemView.getResources()
                                                        .getColor(R.color.colorRed));
                    ImageViewCompat.setImageTintList(this.timerIcon1,
                                                            ColorStateList
                                                                    .valueOf(ContextCompat.getColor(
                                                                            itemView
                                                                                    .getContext(),
                                                                            R.color.colorRed)));
                } else {
                    this.timeText1.setTextColor(itemView.getResources()
                                                        .getColor(R.color.inventory_orange));
                    ImageViewCompat.setImageTintList(this.timerIcon1,
                                                            ColorStateList
                                                                    .valueOf(ContextCompat.getColor(
                                                                            itemView
                                                                                    .getContext(),
                                                                            R.color.inventory_orange)));
                }
            }
            // dayText may be empty. Setting it anyway clears a day that an earlier bind left in
            // this recycled row.
            this.dayText1.setText(dayText);
            this.workflowItem1.setVisibility(View.VISIBLE);
            this.nameText1.setText(sb);
            // The listener is replaced on every bind, so a tap opens the entry most recently bound
            // to this row.
            this.workflowItem1.setOnClickListener(createOpenClickListener(this.workflowItem1,
                                                                                 source));
            loadAvatar(source.optJSONObject("by"), this.avatarImage1);
            break;
        // Same steps as case 0, writing the second row's views.
        case 1:
            if (timeText.isEmpty()) {
                this.bottomDivider2.setVisibility(View.GONE);
                this.bottomRow2.setVisibility(View.GONE);
            } else {
                this.bottomDivider2.setVisibility(View.VISIBLE);
                this.bottomRow2.setVisibility(View.VISIBLE);
                this.timeText2.setText(timeText);
                if (timeText.equals("overdue")) {
                    this.timeText2.setTextColor(itemView.getResources()
                                                        .getColor(R.color.colorRed));
                    ImageViewCompat.setImageTintList(this.timerIcon2,
                                                            ColorStateList
                                                                    .valueOf(ContextCompat.getColor(
                                                                            itemView
                                                                                    .getContext(),
                                                                            R.color.colorRed)));
                } else {
                    this.timeText2.setTextColor(itemView.getResources()
                                                        .getColor(R.color.inventory_orange));
                    ImageViewCompat.setImageTintList(this.timerIcon2,
                                                            ColorStateList
                                                                    .valueOf(ContextCompat.getColor(
                                                                            itemView
                                                                                    .getContext(),
                                                                            R.color.inventory_orange)));
                }
            }

            // Shows the second row after its due-date area and colors are set. Then it sets the
            // label, click target and avatar.
            this.dayText2.setText(dayText);
            this.workflowItem2.setVisibility(View.VISIBLE);
            this.nameText2.setText(sb);
            this.workflowItem2.setOnClickListener(createOpenClickListener(this.workflowItem2,
                                                                                 source));
            loadAvatar(source.optJSONObject("by"), this.avatarImage2);
            break;
        // Same steps as case 0, for the third row.
        case 2:
            if (timeText.isEmpty()) {
                this.bottomDivider3.setVisibility(View.GONE);
                this.bottomRow3.setVisibility(View.GONE);
            } else {
                this.bottomDivider3.setVisibility(View.VISIBLE);
                this.bottomRow3.setVisibility(View.VISIBLE);
                this.timeText3.setText(timeText);
                if (timeText.equals("overdue")) {
                    this.timeText3.setTextColor(itemView.getResources()
                                                        .getColor(R.color.colorRed));
                    ImageViewCompat.setImageTintList(this.timerIcon3,
                                                            ColorStateList
                                                                    .valueOf(ContextCompat.getColor(
                                                                            itemView
                                                                                    .getContext(),
                                                                            R.color.colorRed)));
                } else {
                    this.timeText3.setTextColor(itemView.getResources()
                                                        .getColor(R.color.inventory_orange));
                    ImageViewCompat.setImageTintList(this.timerIcon3,
                                                            ColorStateList
                                                                    .valueOf(ContextCompat.getColor(
                                                                            itemView
                                                                                    .getContext(),
                                                                            R.color.inventory_orange)));
                }
            }
            this.dayText3.setText(dayText);
            this.workflowItem3.setVisibility(View.VISIBLE);
            this.nameText3.setText(sb);
            this.workflowItem3.setOnClickListener(createOpenClickListener(this.workflowItem3,
                                                                                 source));
            loadAvatar(source.optJSONObject("by"), this.avatarImage3);
            break;
        // Same steps as case 0, for the fourth row.
        case 3:
            if (timeText.isEmpty()) {
                this.bottomDivider4.setVisibility(View.GONE);
                this.bottomRow4.setVisibility(View.GONE);
            } else {
                this.bottomDivider4.setVisibility(View.VISIBLE);
                this.bottomRow4.setVisibility(View.VISIBLE);
                this.timeText4.setText(timeText);
                if (timeText.equals("overdue")) {
                    this.timeText4.setTextColor(itemView.getResources()
                                                        .getColor(R.color.colorRed));
                    ImageViewCompat.setImageTintList(this.timerIcon4,
                                                            ColorStateList
                                                                    .valueOf(ContextCompat.getColor(
                                                                            itemView
                                                                                    .getContext(),
                                                                            R.color.colorRed)));
                } else {
                    this.timeText4.setTextColor(itemView.getResources()
                                                        .getColor(R.color.inventory_orange));
                    ImageViewCompat.setImageTintList(this.timerIcon4,
                                                            ColorStateList
                                                                    .valueOf(ContextCompat.getColor(
                                                                            itemView
                                                                                    .getContext(),
                                                                            R.color.inventory_orange)));
                }
            }
            this.dayText4.setText(dayText);
            this.workflowItem4.setVisibility(View.VISIBLE);
            this.nameText4.setText(sb);
            this.workflowItem4.setOnClickListener(createOpenClickListener(this.workflowItem4,
                                                                                 source));
            loadAvatar(source.optJSONObject("by"), this.avatarImage4);
            break;
        // Same steps as case 0, for the fifth and last row. The card has no sixth row.
        case 4:
            if (timeText.isEmpty()) {
                this.bottomDivider5.setVisibility(View.GONE);
                this.bottomRow5.setVisibility(View.GONE);
            } else {
                this.bottomDivider5.setVisibility(View.VISIBLE);
                this.bottomRow5.setVisibility(View.VISIBLE);
                this.timeText5.setText(timeText);
                if (timeText.equals("overdue")) {
                    this.timeText5.setTextColor(itemView.getResources()
                                                        .getColor(R.color.colorRed));
                    ImageViewCompat.setImageTintList(this.timerIcon5,
                                                            ColorStateList
                                                                    .valueOf(ContextCompat.getColor(
                                                                            itemView
                                                                                    .getContext(),
                                                                            R.color.colorRed)));
                } else {
                    this.timeText5.setTextColor(itemView.getResources()
                                                        .getColor(R.color.inventory_orange));
                    ImageViewCompat.setImageTintList(this.timerIcon5,
                                                            ColorStateList
                                                                    .valueOf(ContextCompat.getColor(
                                                                            itemView
                                                                                    .getContext(),
                                                                            R.color.inventory_orange)));
                }
            }
            this.dayText5.setText(dayText);
            this.workflowItem5.setVisibility(View.VISIBLE);
            this.nameText5.setText(sb);
            this.workflowItem5.setOnClickListener(createOpenClickListener(this.workflowItem5,
                                                                                 source));
            loadAvatar(source.optJSONObject("by"), this.avatarImage5);
            break;
        // Result entries from the sixth on reach this branch and change nothing on screen.
        default:
            break;
        }

        // Runs for every index, after the row's other views are set. bindSummary applies the same
        // 0 to 4 mapping and ignores other indexes.
        this.bindSummary(index, source);
    }

    /**
     * Clears both lines first so a recycled row does not keep old text. A null or empty array
     * leaves both blank. One element fills only the first line, and two or more fill both from
     * elements 0 and 1. With three elements, reminder is 2 and the third is ignored.
     */
    private void bindSummary1(JSONArray summary) {
        summaryFirst1.setText("");
        summarySecond1.setText("");
        if (summary != null && summary.length() > 0) {
            // reminder is zero only for a one-element array. Any larger array takes the two-line
            // branch.
            int reminder = summary.length() - 1;
            if (reminder != 0) {
                summaryFirst1.setText(summary.optJSONObject(0).optString("v"));
                summarySecond1.setText(summary.optJSONObject(1).optString("v"));
            } else {
                summaryFirst1.setText(summary.optJSONObject(0).optString("v"));
            }

        }
    }

    /**
     * Same rule as bindSummary1, for the second row's two summary lines.
     */
    private void bindSummary2(JSONArray summary) {
        summaryFirst2.setText("");
        summarySecond2.setText("");

        if (summary != null && summary.length() > 0) {
            int reminder = summary.length() - 1;
            if (reminder != 0) {
                summaryFirst2.setText(summary.optJSONObject(0).optString("v"));
                summarySecond2.setText(summary.optJSONObject(1).optString("v"));
            } else {
                summaryFirst2.setText(summary.optJSONObject(0).optString("v"));
            }

        }

    }

    /**
     * Same rule as bindSummary1, for the third row.
     */
    private void bindSummary3(JSONArray summary) {

        summaryFirst3.setText("");
        summarySecond3.setText("");

        if (summary != null && summary.length() > 0) {
            int reminder = summary.length() - 1;
            if (reminder != 0) {
                summaryFirst3.setText(summary.optJSONObject(0).optString("v"));
                summarySecond3.setText(summary.optJSONObject(1).optString("v"));
            } else {
                summaryFirst3.setText(summary.optJSONObject(0).optString("v"));
            }
        }
    }

    /**
     * Same rule as bindSummary1, for the fourth row.
     */
    private void bindSummary4(JSONArray summary) {

        summaryFirst4.setText("");
        summarySecond4.setText("");

        if (summary != null && summary.length() > 0) {
            int reminder = summary.length() - 1;
            if (reminder != 0) {
                summaryFirst4.setText(summary.optJSONObject(0).optString("v"));
                summarySecond4.setText(summary.optJSONObject(1).optString("v"));
            } else {
                summaryFirst4.setText(summary.optJSONObject(0).optString("v"));
            }
        }

    }

    /**
     * Same rule as bindSummary1, for the fifth row.
     */
    private void bindSummary5(JSONArray summary) {

        summaryFirst5.setText("");
        summarySecond5.setText("");

        if (summary != null && summary.length() > 0) {
            int reminder = summary.length() - 1;
            if (reminder != 0) {
                summaryFirst5.setText(summary.optJSONObject(0).optString("v"));
                summarySecond5.setText(summary.optJSONObject(1).optString("v"));
            } else {
                summaryFirst5.setText(summary.optJSONObject(0).optString("v"));
            }
        }
    }

    /**
     * org.json's optJSONArray gives null when summary_values is absent or not an array. The row
     * helpers then leave both lines blank.
     */
    private void bindSummary(int index, JSONObject source) {
        JSONArray summaryValues = source.optJSONArray("summary_values");
        switch (index) {
        case 0:
            bindSummary1(summaryValues);
            break;
        case 1:
            bindSummary2(summaryValues);
            break;
        case 2:
            bindSummary3(summaryValues);
            break;
        case 3:
            bindSummary4(summaryValues);
            break;
        case 4:
            bindSummary5(summaryValues);
            break;
        default:
            break;
        }
    }

    /**
     * The model must be a MydayWorkflowModel, or the cast throws ClassCastException. Order
     * matters: the card texts are set, every row is hidden, and then each result entry reveals and
     * fills its own row.
     */
    @Override
    public void bind(MyDayBaseModel model) {
        MydayWorkflowModel workflow = (MydayWorkflowModel) model;
        this.appNameText.setText(model.name);
        // The count is formatted as a decimal integer, so a pendingCount of 3 shows "3 pending
        // actions".
        this.pendingActionsText.setText(String.format("%d pending actions",
                    workflow.pendingCount));
        // Rows are hidden before the loop, so only indexes present in this result end up visible.
        hideItems();

        JSONArray result = workflow.result;

        // A null result leaves all five rows hidden. Only the card-level texts are shown.
        if (result != null) {
            for (int i = 0; i < result.length(); i++) {
                bindItem(i, result.optJSONObject(i));
            }
        }

        // The header shows initials derived from the same name that appears in appNameText.
        this.headerText.setText(FeedViewUtils.getInitials(model.name));
    }
}
