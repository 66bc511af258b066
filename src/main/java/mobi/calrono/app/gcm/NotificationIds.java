/*
 * Keeps a fixed base id for each notification type and decides the Android notification id for a
 * push bundle. Only message pushes get a fixed id, so each new message notification replaces the
 * previous one; every other type gets a time-based id, so each one is shown on its own.
 */
package mobi.calrono.app.gcm;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

public class NotificationIds {
    /**
     * Base ids spaced 10000 apart, one per type; getNotificationId reads only the message entry.
     */
    public static HashMap<String, Integer> typeIds = new HashMap<>();

    static {
        typeIds.put("attendance",         10000);
        typeIds.put("reimbursement",      20000);
        typeIds.put("message",            30000);
        typeIds.put("app_update",         40000);
        typeIds.put("feed",               50000);
        typeIds.put("leave",              60000);
        typeIds.put("logout",             70000);
        typeIds.put("task",               80000);
        typeIds.put("report",             90000);
        typeIds.put("info",               100000);
    }

    public static int getNotificationId(Context context, Bundle bundle){
        int id;
        switch (bundle.getString("type")) {
            case "message":
                id = NotificationIds.typeIds.get("message");
                return id;
            default:
                // The cast keeps the low 32 bits of the millisecond clock, so ids can be negative
                // but pushes arriving in different milliseconds get different ids.
                id = (int) System.currentTimeMillis();
        }

        return id;
    }
}
