/*
 * Starts OfflineAppReportsSyncService in response to a sync push unless it is already running. The
 * id and bundle are ignored, and no notification is shown.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.sync.OfflineAppReportsSyncService;

/**
 * Start Sync service
 */
public class OfflineSyncHandler extends AbstractNotifier {
    public OfflineSyncHandler(Context ctx) {
        super(ctx);
    }

    @Override
    public void handle(long id, Bundle bundle) {
        if(!CalronoHelper.isServiceRunning(context, OfflineAppReportsSyncService.class)) {
            Intent serviceIntent = new Intent(context, OfflineAppReportsSyncService.class );
            // From API 26 on, Android restricts starting services from the background, so
            // startForegroundService is used. That call obliges the service to call
            // startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
