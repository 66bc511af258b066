/*
 * Maps a type string to the NotificationContent subclass that interprets a JSON payload of that
 * type. Contacts and customers share one class, as do report and workflow. An unknown type returns
 * null, so callers must check the result.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;

import mobi.calrono.app.misdashboard.notification.DashboardMessage;
import mobi.calrono.app.systemapps.travelreimbursement.notification.ReimbursementNotification;

import org.json.JSONObject;

public class NotificationFactory {

    public static NotificationContent create(Context ctx, JSONObject in, String type) {
        // A switch on a String throws NullPointerException when type is null, unlike the null
        // returned for unknown types.
        switch (type) {
            case "contacts":
            case "customers":
                // Every content that takes a flag gets false here. Email and huddles contents take
                // no flag.
                return new RecordNotificationContent(ctx, in, false);
            case "task":
                return new TaskNotification(ctx, in, false);
            case "report":
            case "workflow":
                return new ReportNotification(ctx, in, false);
            case "leave":
                return new LeaveContent(ctx, in, false);
            case "email":
                return new EmailNotificationContent(ctx, in);
            case "feed":
                return new FeedNotification(ctx, in, false);
            case "reimbursement":
                return new ReimbursementNotification(ctx, in, false);
            case "app_update":
                return new AppUpdateNotification(ctx, in, false);
            case "huddles":
                return new HuddlesContent(ctx, in);
            case "dashboard":
                return new DashboardMessage(ctx,in,false);
            default:
                return null;

        }
    }
}
