/*
 * Handles the auto-logout broadcast by reading the account and user ids from its extras, then, on
 * AsyncTask's thread pool, loading that account's attendance actions from AppDatabase and passing
 * them to AutoLogoutHelper.checkAutoLogout. Any other action is ignored.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.systemapps.attendance.AutoLogoutHelper;

import org.json.JSONArray;

public class AutoLogoutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if ("action_auto_logout".equals(intent.getAction())) {
            final String accountId = intent.getStringExtra("accountId");
            final String userId = intent.getStringExtra("userId");
            // The database read and the auto-logout check run off the main thread, where onReceive
            // is called; either id is null if the sender left that extra out.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    JSONArray attendanceActions = AppDatabase.getInstance(context).getAttendanceActions(accountId);
                    AutoLogoutHelper.checkAutoLogout(context, attendanceActions, accountId, userId);
                    return null;
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
