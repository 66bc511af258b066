/*
 * Restarts IdleTimerService when it receives the restarter broadcast that
 * IdleTimerService.onDestroy sends; any other action is ignored.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IdleServiceStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("attendance_idle_service_restarter_action")) {
            context.startService(new Intent(context, IdleTimerService.class));
        }
    }
}
