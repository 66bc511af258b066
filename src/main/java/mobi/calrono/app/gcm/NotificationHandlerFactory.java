/*
 * Chooses the notification handler for a push message type string and returns a new handler
 * instance on each call. Several types share a handler class: report and workflow use
 * FlaggedHandler with false, task uses it with true, and contacts and customers both use
 * ActivityNotifier. Any type not listed, including the "other" that MyGcmListenerService uses in
 * place of null, goes to ResumeNotifier. The type must not be null, because a switch on a null
 * String throws NullPointerException.
 */
package mobi.calrono.app.gcm;

import android.content.Context;

import mobi.calrono.app.gcm.notification.ActivitiesHandler;
import mobi.calrono.app.gcm.notification.ActivityNotifier;
import mobi.calrono.app.gcm.notification.DefaultNotifier;
import mobi.calrono.app.gcm.notification.FlaggedHandler;
import mobi.calrono.app.gcm.notification.ResumeNotifier;
import mobi.calrono.app.gcm.notification.HuddlesHandler;
import mobi.calrono.app.gcm.notification.LeaveActionHandler;
import mobi.calrono.app.gcm.notification.LogoutHandler;
import mobi.calrono.app.gcm.notification.NotificationHandler;
import mobi.calrono.app.gcm.notification.OfflineSyncHandler;
import mobi.calrono.app.gcm.notification.TextNotifier;
import mobi.calrono.app.gcm.notification.UrlHandler;
import mobi.calrono.app.misdashboard.notification.DashboardPushHandler;
import mobi.calrono.app.systemapps.messaging.notifications.NewMessageNotifier;
import mobi.calrono.app.systemapps.travelreimbursement.notification.ReimbursementNotifier;
import mobi.calrono.app.systemapps.attendance.history.AttendanceHistoryNotifier;

class NotificationHandlerFactory {
    static NotificationHandler createHandler(String type, Context context) {
        switch (type) {
            case "huddles":
                return new HuddlesHandler(context);
            case "report":
            case "workflow":
                // The boolean is the only difference between report or workflow (false) and task
                // (true).
                return new FlaggedHandler(context, false);
            case "info":
                return new UrlHandler(context);
            case "task":
                return new FlaggedHandler(context, true);
            case "feed":
                return new ActivitiesHandler(context);
            case "logout":
                return new LogoutHandler(context);
            case "app_update":
                return new TextNotifier(context);
            case "email":
                return new DefaultNotifier(context);
            case "contacts":
            case "customers":
                return new ActivityNotifier(context);
            case "leave":
                return new LeaveActionHandler(context);
            case "dashboard":
                return new DashboardPushHandler(context);
            case "message":
                return new NewMessageNotifier(context);
            case "reimbursement":
                return new ReimbursementNotifier(context);
            case "attendance":
                return new AttendanceHistoryNotifier(context);
            case "offline_sync":
                return new OfflineSyncHandler(context);
            // The fallback for unknown types, so a new server-side type still gets a handler
            // instead of an exception.
            default:
                return new ResumeNotifier(context);
        }
    }
}
