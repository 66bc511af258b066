/*
 * Builds notification text and the tap intent for report events, and for tasks through
 * TaskNotification. The constructor caches the payload's action and the "by" user's name, and
 * fills a verb table keyed by both base and past-tense action names. buildMessage returns the
 * payload's alert_text verbatim when it is present. Otherwise it writes an action-specific
 * sentence with bold names and summary values, then adds the due date for actions whose sentence
 * does not already state one. Tapping opens AppFieldDisplyActivity with account details and the
 * raw payload.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CommonHelper;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.appsv2.AppFieldDisplyActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportNotification extends NotificationContent {

    /**
     * Action string from the payload; it selects the sentence template and decides whether a due
     * date is appended.
     */
    protected String action;
    /**
     * Author name, or an empty string when the payload has no "by" object, so templates that use
     * byName work without an author.
     */
    protected String byName;
    /**
     * Maps actions to the verb written after "has". Only the assigned template reads it, and
     * actions missing from the map give null.
     */
    HashMap<String, String> actionVerbs;

    public ReportNotification(Context context, JSONObject data, boolean isResumable) {
        // The type is always "task" for this class and its subclass.
        super(context, "task", data, isResumable);

        actionVerbs = new HashMap<>();

        actionVerbs.put("assign", "assigned");
        actionVerbs.put("reply", "replied you");
        actionVerbs.put("close", "closed");
        actionVerbs.put("update", "updated");

        actionVerbs.put("assigned", "assigned");
        actionVerbs.put("replied", "replied you");
        actionVerbs.put("closed", "closed");
        actionVerbs.put("updated", "updated");

        action = data.optString("action");
        byName = (data.optJSONObject("by") == null) ? "" : data.optJSONObject("by").optString("name");
        this.data = data;
    }

    private void appendDueDate(SpannableStringBuilder sb) {
        // Reads the payload's "due_date". Nothing is appended when CommonHelper.isEmpty reports it
        // empty, and a value that fails to parse appends the bold label followed by empty date
        // text.
        String dueDate = data.optString("due_date");
        if (!CommonHelper.isEmpty(dueDate)) {
            sb.append(" with ");
            CommonHelper.appendBold(sb, "due date ");
            sb.append(formatDueDate(dueDate));
        }
    }

    private void appendDueDateForAction(SpannableStringBuilder sb, String action) {
        // The due-date actions already state a date in their own sentence, so the extra clause is
        // skipped for them; every other action, including unmatched ones, gets it.
        switch (action) {
            case "dueDateSet":
            case "dueDateExtended":
            case "dueDateReminder":
            case "dueDateReduced":
                break;
            default:
                appendDueDate(sb);
        }
    }

    private void appendSummaryValues(SpannableStringBuilder sb, JSONObject data) {
        JSONArray summaryValues = (data.optJSONArray("summary_values") != null) ?
                data.optJSONArray("summary_values") :
                data.optJSONArray("summary_values");

        // Joins each summary entry's "v" with " | " and no trailing separator, so values A and B
        // give "A | B ". With no array or an empty one, the report's "repId" is shown instead;
        // either way the text is bold and followed by a space.
        if (summaryValues != null && summaryValues.length() > 0) {
            String valueString = "";
            int size = summaryValues.length();

            for (int i = 0; i < size; i++) {
                valueString += (i == (size  - 1)) ? summaryValues.optJSONObject(i).optString("v") : summaryValues.optJSONObject(i).optString("v") + " | ";
            }

            CommonHelper.appendBold(sb, valueString + " ");
        } else {
            CommonHelper.appendBold(sb, data.optString("repId") + " ");
        }
    }

    private boolean isCurrentUser(JSONObject to) {
        // A missing recipient counts as the current user, so the text reads "<verb> you".
        if (to == null) {
            return true;
        }

        // Compares the recipient's _id with the userid in the cached details of the active
        // account.
        String userId = CacheStore.getString(context, "currentAccountId");
        JSONObject accountDetails = CacheStore.getJsonObject(context, "userDetails_" + userId);
        return accountDetails.optString("userid").equals(to.optString("_id"));
    }

    /**
     * Reads "dd-MM-yyyy HH:mm:ss" and writes weekday, day-month-year and 12-hour time with AM/PM.
     * Any failure returns "".
     */
    private String formatDueDate(String dueDate) {
        try {
            SimpleDateFormat fromFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            Date parsedDate = fromFormat.parse(dueDate);
            return new SimpleDateFormat("EEE, dd-MMM-yyyy, hh:mm a", Locale.US).format(parsedDate);
        } catch (Exception e) {
            return "";
        }
    }

    private String formatUtcDueDate(String dueDate) {
        try {
            // DateUtils2 first rewrites the value into the dd-MM-yyyy HH:mm:ss pattern, which is
            // then parsed and formatted without the weekday; a failure in either step yields an
            // empty string.
            dueDate = DateUtils2.parseAndFormat(dueDate, "dd-MM-yyyy HH:mm:ss");
            SimpleDateFormat fromFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            Date parsedDate = fromFormat.parse(dueDate);
            return new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.US).format(parsedDate);
        } catch (Exception e) {
            return "";
        }
    }


    @Override
    public String getTitle() {
        // The title is the payload's app name as is.
        return data.optString("app_name");
    }

    @Override
    public SpannableStringBuilder getBody() {
        return buildMessage();
    }

    @Override
    public Intent getIntent() {
        JSONObject accountDetails = CommonHelper.buildAccountJson(context, data.optString("accountId"));

        Intent resumeIntent = new Intent(context, AppFieldDisplyActivity.class);
        resumeIntent.putExtra("accountDetailsDto", accountDetails.toString());
        resumeIntent.putExtra("notification", true);
        resumeIntent.putExtra("notification_data", data.toString());
        // NEW_TASK allows the start from a non-activity context, and CLEAR_TOP removes activities
        // above an existing instance of the target.
        resumeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
        return resumeIntent;
    }

    @Override
    public SpannableStringBuilder buildMessage() {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        // A non-empty alert_text overrides every template and also skips the due-date clause.
        if (!data.optString("alert_text").equals("")) {
            sb.append(data.optString("alert_text"));
            return sb;
        } else {
            // Looked up once for the action; the result is null for actions missing from the
            // table.
            String verb = actionVerbs.get(action);

            switch (action) {
                case "mentioned_in_comment":
                    CommonHelper.appendBold(sb, byName);
                    sb.append(" has mentioned you in a comment of report ");
                    appendSummaryValues(sb, data);
                    sb.append(" in ");
                    sb.append(data.optString("app_name"));
                    break;

                case "assigned":
                    CommonHelper.appendBold(sb, byName);
                    sb.append(" has ");
                    // The recipient key is "to"; when it is absent, the sentence addresses the
                    // current user.
                    JSONObject to = data.optJSONObject("To".toLowerCase());
                    // With verb "assigned" and a recipient named N who is not the current user,
                    // the bold text is "assigned N"; for the current user it is "assigned you".
                    CommonHelper.appendBold(sb, isCurrentUser(to) ? verb + " you" : verb + " " + to.optString("name"));
                    sb.append(" report ");
                    appendSummaryValues(sb, data);
                    sb.append(" for stage ");
                    sb.append(data.optString("stageName"));
                    sb.append(" in ");
                    sb.append(data.optString("app_name"));
                    break;

                case "dueDateSet":
                    // These due-date templates read "by" directly rather than byName, so they need
                    // a "by" object in the payload.
                    sb.append(data.optJSONObject("by").optString("name"));
                    sb.append(" has set the due date of ");
                    sb.append(data.optString("app_name"));
                    sb.append(" Report ");
                    appendSummaryValues(sb, data);
                    sb.append(" ");
                    // newDueDate is appended as received, without formatting.
                    sb.append(data.optString("newDueDate"));
                    break;

                case "dueDateReminder":
                    sb.append("Report ");
                    appendSummaryValues(sb, data);
                    sb.append(" is due by ");
                    // The reminder reads the alternate due-date key and formats it without the
                    // weekday; a value that fails to format leaves the date empty.
                    sb.append(formatUtcDueDate(data.optString(AppConstants.dueDateAlternateKey)));
                    sb.append(" for stage ");
                    sb.append(data.optString("stageName"));
                    sb.append(" in ");
                    sb.append(data.optString("app_name"));
                    break;

                case "dueDateExtended":
                    sb.append(data.optJSONObject("by").optString("name"));
                    sb.append(" has extended the due date of ");
                    sb.append(data.optString("app_name"));
                    sb.append(" Report ");
                    appendSummaryValues(sb, data);
                    sb.append(" ");
                    sb.append(data.optString("newDueDate"));
                    break;

                case "dueDateReduced":
                    sb.append(data.optJSONObject("by").optString("name"));
                    sb.append(" has reduced the due date of ");
                    sb.append(data.optString("app_name"));
                    sb.append(" Report ");
                    appendSummaryValues(sb, data);
                    sb.append(" ");
                    sb.append(data.optString("newDueDate"));
                    break;

                case "commented":
                    CommonHelper.appendBold(sb, byName);
                    sb.append(" has commented on ");
                    sb.append("report ");
                    appendSummaryValues(sb, data);
                    sb.append(" in ");
                    sb.append(data.optString("app_name"));
                    break;

                case "closed":
                    sb.append("Report ");
                    appendSummaryValues(sb, data);
                    sb.append(" of ");
                    sb.append(data.optString("app_name"));
                    sb.append(" has been closed ");
                    // The closer's name is added only when a "by" object exists.
                    if (data.optJSONObject("by") != null) {
                        sb.append(" by ");
                        sb.append(data.optJSONObject("by").optString("name"));
                    }
            }

            // Actions without a template, such as "update", produce only the due-date clause, or
            // empty text when there is no due date.
            appendDueDateForAction(sb, action);
            return sb;
        }
    }
}
