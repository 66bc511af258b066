package mobi.calrono.app.systemapps.attendance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;

/**
 * Receives the tap on the idle-time reminder and opens the attendance screen of the current
 * account, where the session can be resumed or stopped.
 */
public class IdleTimerNotfClickListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("NOTF_CLICK_FLAG".equals(intent.getAction())) {
            String accountId = CacheStore.getString(context, "currentAccountId");
            Intent attendanceIntent = new Intent(context, AttendanceMainActivity.class);
            attendanceIntent.putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(context, accountId).toString());
            attendanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(attendanceIntent);
        }
    }
}
