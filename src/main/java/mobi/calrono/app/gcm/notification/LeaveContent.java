/*
 * Interprets a leave push payload. The constructor caches the action and the actor's name from the
 * "by" object. buildMessage composes "<name> has <verb> ..." text, with bold parts, from the
 * action and the compensatory and withdrawal flags. getIntent picks one of three leave screens and
 * attaches the account details and the raw payload.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.util.Log;

import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.ApplyCompOffActivity;
import mobi.calrono.app.leavemanagement.ManagerLeaveAction;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

/**
 * data for leave notification payload
 */

public class LeaveContent extends NotificationContent {
    Context context;
    /**
     * This is the copy of "action" that buildMessage switches on; getIntent rereads it from data
     * instead.
     */
    String action;
    String actorName;


    public LeaveContent(Context ctx, JSONObject data, boolean sendUserNotification) {
        super(ctx, "leave", data, sendUserNotification);
        this.context = ctx;
        this.action = data.optString("action");
        // The payload must contain a "by" object, because optJSONObject returns null when it is
        // absent.
        this.actorName = data.optJSONObject("by").optString("name");
        this.data = data;
    }

    @Override
    public SpannableStringBuilder getBody() {
        return buildMessage();
    }

    @Override
    public Intent getIntent() {
        Intent intent;
        JSONObject accountDetailsDto = CalronoHelper.buildAccountJson(context, data.optString("accountId"));
        // Cancellations, withdrawal requests, new applications, and compensatory approvals or
        // rejections go to the two action screens, and everything else goes to
        // LeaveLandingActivity. For example, "approved" without compensatory lands on
        // LeaveLandingActivity.
        if (data.optString("action").equals("cancelled")||
                data.optString("action").equals("canceled")||
                data.optString("action").equals("approved-canceled")||
                data.optString("action").equals("applied")||
                (data.optString("action").equals("rejected") && data.optBoolean("compensatory"))||
                (data.optString("action").equals("approved") && data.optBoolean("compensatory"))) {
            // The approved and rejected cases enter only when compensatory is true, so they always
            // reach ApplyCompOffActivity.
            if(data.optBoolean("compensatory")){
                intent = new Intent(context, ApplyCompOffActivity.class);
            }else{
                intent = new Intent(context, ManagerLeaveAction.class);
            }
        } else {
            intent = new Intent(context, LeaveLandingActivity.class);
        }
        // These extras are added whichever screen was chosen.
        intent.putExtra("accountDetailsDto", accountDetailsDto.toString());
        intent.putExtra("notification", true);
        intent.putExtra("notification_data", data.toString());
        return intent;
    }

    @Override
    public SpannableStringBuilder buildMessage() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        CalronoHelper.appendBold(sb, actorName);
        sb.append(" has ");
        // For example, action "approved" with withdrawal false and compensatory true gives "<name>
        // has approved your leave balance request", with the name and "approved" in bold.
        switch (action){
            case "applied":
                CalronoHelper.appendBold(sb, action);
                if(data.optBoolean("compensatory")){
                    sb.append(" for leave balance");
                }else{
                    sb.append(" for leave");
                }
                break;
            case "canceled":
                // The payload spelling "canceled" is shown as "cancelled".
                CalronoHelper.appendBold(sb,"cancelled");
                sb.append(" the requested leave");
                break;
            case "approved":
                Log.d("calrono",data.toString());
                // When withdrawal is true, an "approved" action is shown as "rejected withdrawal
                // request of approved leave".
                if (data.optBoolean("withdrawal")) {
                    CalronoHelper.appendBold(sb,"rejected");
                    sb.append(" withdrawal request of approved leave");
                } else {
                    CalronoHelper.appendBold(sb,"approved");
                    if(data.optBoolean("compensatory")){
                        sb.append(" your leave balance request");
                    }else{
                        sb.append(" your leave request");
                    }
                }
                break;
            // This text is the counterpart of the withdrawal case above, with the verb "approved".
            case "cancel-approved":
                CalronoHelper.appendBold(sb,"approved");
                sb.append(" withdrawal request of approved leave");
                break;
            case "rejected":
                CalronoHelper.appendBold(sb,"rejected");
                if(data.optBoolean("compensatory")){
                    sb.append(" your leave balance request");
                }else{
                    sb.append(" your leave request");
                }
                break;
            case "approved-canceled":
                sb.append(" requested for ");
                CalronoHelper.appendBold(sb,"withdrawal");
                sb.append(" of approved leave ");
                break;
            // Any other action, such as "pending" or "cancelled", leaves only the bold name
            // followed by " has ".
            default:break;
        }
        return sb;
    }


    @Override
    public String getTitle() {
        return "leave";
    }

}
