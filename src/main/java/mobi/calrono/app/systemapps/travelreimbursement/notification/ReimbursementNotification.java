/*
 * Turns a reimbursement push payload into notification text and a tap target. The constructor
 * keeps the payload and its "action" value; getMessage, buildMessage and getBody all end in
 * buildMessage2, which picks one sentence per action and sets the actor and claim names in bold.
 * getIntent builds the intent for the claim screen, writing app_code and _id into the shared
 * payload first, and sends a claims sync broadcast on each call.
 */
package mobi.calrono.app.systemapps.travelreimbursement.notification;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.PushNotyType;
import mobi.calrono.app.R;
import mobi.calrono.app.gcm.notification.NotificationContent;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;

import org.json.JSONObject;

public class ReimbursementNotification extends NotificationContent {

    /**
     * The payload's "action" value, or null when the key is absent; buildMessage2 handles null the
     * same way as any unknown action.
     */
    private String action = null;

    public ReimbursementNotification(Context context, JSONObject data, boolean push) {
        // The type tag comes from the REIMBURSEMENT push type; data must not be null, since
        // optString is called on it straight away.
        super(context, PushNotyType.REIMBURSEMENT.toString(), data, push);
        this.action = data.optString("action", null);
    }

    @Override
    public String getTitle() {
        // A fixed literal rather than a string resource, so it is the same in every locale.
        return "reimbursement";
    }

    private SpannableStringBuilder buildMessage2() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The actor name comes from the nested "by" object and stays empty when that object is
        // missing; the claim name is read from the top-level "name".
        JSONObject by = data.optJSONObject("by");
        String byTitle = "";
        String reportName = "";
        if (by != null) byTitle = by.optString("name");
        reportName = data.optString("name");
        // A switch on a null String throws NullPointerException, so null becomes "" and falls to
        // default. Example: action "approved", by.name "A", name "Trip 1" gives bold "A", the has
        // string, the bold approved string, your_reimbursement_claim, then bold "Trip 1", joined
        // by single spaces.
        switch (action == null ? "" : action) {
            case "applied":
                CalronoHelper.appendBold(sb, byTitle);
                sb.append(" ");
                sb.append(context.getString(R.string.has_submitted_a_reimbursement_claim));
                sb.append(" ");
                CalronoHelper.appendBold(sb, reportName);
                sb.append(" ");
                sb.append(context.getString(R.string.for_approval));
                break;
            case "approved-closed":
                CalronoHelper.appendBold(sb, byTitle);
                sb.append(" ");
                sb.append(context.getString(R.string.has));
                sb.append(" ");
                CalronoHelper.appendBold(sb, context.getString(R.string.approved_and_closed));
                sb.append(" ");
                sb.append(context.getString(R.string.your_reimbursement_claim));
                sb.append(" ");
                CalronoHelper.appendBold(sb, reportName);
                break;
            case "approved":
                CalronoHelper.appendBold(sb, byTitle);
                sb.append(" ");
                sb.append(context.getString(R.string.has));
                sb.append(" ");
                CalronoHelper.appendBold(sb, context.getString(R.string.approved));
                sb.append(" ");
                sb.append(context.getString(R.string.your_reimbursement_claim));
                sb.append(" ");
                CalronoHelper.appendBold(sb, reportName);
                break;
            case "canceled":
                CalronoHelper.appendBold(sb, byTitle);
                sb.append(" ");
                sb.append(context.getString(R.string.has));
                sb.append(" ");
                CalronoHelper.appendBold(sb, context.getString(R.string.canceled));
                sb.append(" ");
                sb.append(context.getString(R.string.the_reimbursement_claim));
                sb.append(" ");
                CalronoHelper.appendBold(sb, reportName);
                break;
            // The rejected action is worded with the rejected_and_closed string.
            case "rejected":
                CalronoHelper.appendBold(sb, byTitle);
                sb.append(" ");
                sb.append(context.getString(R.string.has));
                sb.append(" ");
                CalronoHelper.appendBold(sb, context.getString(R.string.rejected_and_closed));
                sb.append(" ");
                sb.append(context.getString(R.string.your_reimbursement_claim));
                sb.append(" ");
                CalronoHelper.appendBold(sb, reportName);
                break;
            // Any other or missing action gives only the generic other_action text, with no names.
            default:
                sb.append(context.getString(R.string.other_action));
                break;
        }

        return sb;
    }

    @Override
    public SpannableStringBuilder getMessage() {
        return buildMessage();
    }

    @Override
    public SpannableStringBuilder getBody() {
        return buildMessage2();
    }

    @Override
    public SpannableStringBuilder buildMessage() {
        // Delegates to getBody, so getMessage, buildMessage and getBody each return a freshly
        // built copy of the same sentence; getBody must not call back into buildMessage or the
        // calls would loop.
        return getBody();
    }

    @Override
    public Intent getIntent() {
        // Account details for the opened screen are rebuilt from the payload's accountId.
        JSONObject accountDetailsJson = CalronoHelper.buildAccountJson(context, data.optString("accountId"));
        Intent intent = new Intent(context, AppFieldDisplyActivity.class);
        intent.putExtra("accountDetailsDto", accountDetailsJson.toString());
        intent.putExtra("notification", true);
        // These keys are written into the payload itself before it is serialized, so the screen
        // receives app_code "reimbursements" and an _id copied from report_id, and later readers
        // of data see them too.
        CalronoHelper.putSafe(data, "app_code", "reimbursements");
        CalronoHelper.putSafe(data, "_id", data.optString("report_id"));
        intent.putExtra("notification_data", data.toString());
        // NEW_TASK lets the intent start an activity from a non-activity context; CLEAR_TOP closes
        // any activities above an existing instance of the screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A separate broadcast asks the claims lists to resync; managers get their own action,
        // chosen by the payload's isManager flag, which defaults to false.
        Intent intent1 = new Intent();
        if (data.optBoolean("isManager"))
            intent1.setAction("broadcast_claims_mgr_notif_sync");
        else
            intent1.setAction("broadcast_claims_notif_sync");

        context.sendBroadcast(intent1);
        return intent;
    }
}
