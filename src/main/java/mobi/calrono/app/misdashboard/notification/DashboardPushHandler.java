/*
 * Handles a dashboard push by starting a DashboardUpdateTask with the bundle's message string and
 * then sending a DashboardNotification built from the same bundle and timestamp.
 */
package mobi.calrono.app.misdashboard.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import mobi.calrono.app.gcm.notification.AbstractNotifier;
import mobi.calrono.app.misdashboard.DashboardUpdateTask;

public class DashboardPushHandler extends AbstractNotifier {

    public DashboardPushHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(long timestamp, Bundle bundle) {
        String message = bundle.getString("message");
        // The shared thread pool lets this task run alongside other AsyncTasks instead of queuing
        // serially.
        new DashboardUpdateTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
        DashboardNotification notification = new DashboardNotification(timestamp, context, bundle);
        notification.send();
    }
}
