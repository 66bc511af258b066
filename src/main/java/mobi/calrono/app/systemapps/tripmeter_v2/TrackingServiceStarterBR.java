/*
 * Whenever it receives a broadcast, starts location tracking for the first cached account that has
 * saved tracking settings and is allowed to track. Accounts come from the cached "accountDetails"
 * list, and a missing list does nothing.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.appsv2.TrackingHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingServiceStarterBR extends BroadcastReceiver {
    private void startTrackingService(Context context, SharedPreferences trackingPrefs) {
        // Tracking details are read back from that account's preferences, and "Boot receiver" is
        // passed as the starting source.
        TrackingHelper.startTrackingService(context, TrackingHelper.readTrackingDetails(trackingPrefs), "Boot receiver");
    }

    private void startTrackingFromAccounts(Context context) {
        JSONArray accounts = CacheStore.getJsonArray(context, "accountDetails");
        if (accounts != null) {
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.optJSONObject(i);
                String accountId = account.optString("accountId");
                SharedPreferences trackingPrefs = TrackingHelper.getTrackingPrefs(accountId, context);
                // An empty preferences file and a refusal from canStartTracking both skip the
                // account; the break means at most one account's tracking starts per broadcast.
                if (trackingPrefs != null && trackingPrefs.getAll().size() > 0 && TrackingHelper.canStartTracking(accountId, context)) {
                    startTrackingService(context, trackingPrefs);
                    break;
                }
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("calrono", "TrackingServiceStarterBR onReceive hit");
        startTrackingFromAccounts(context);
    }
}
