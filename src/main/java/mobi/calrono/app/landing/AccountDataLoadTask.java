/*
 * Works out on a background thread which account should be acted on and hands it to a JsonCallback
 * on the main thread. A trip-meter account found by AttendanceTracker takes priority and is
 * returned tagged with "trip_meter" set to true. Otherwise each cached account whose attendance
 * metadata has type "biometric" is collected, and the database picks a blocking attendance account
 * from all cached accounts and that list. The callback receives null when neither step yields an
 * account.
 */
package mobi.calrono.app.landing;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance2.AttendanceTracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountDataLoadTask extends AsyncTask<Context, Void, JSONObject> {
    private JsonCallback callback;

    public AccountDataLoadTask(JsonCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the first Context passed to execute is used, so the caller must pass at least one.
     */
    @Override
    protected JSONObject doInBackground(Context... contexts) {
        // Check first if it is set to trip-meter
        JSONObject tripMeterAccountDetails = AttendanceTracker.findTripMeterAccount(contexts[0]);
        if (tripMeterAccountDetails != null) {
            CalronoHelper.putSafe(tripMeterAccountDetails, "trip_meter", Boolean.TRUE);
            return tripMeterAccountDetails;
        }
        else {
            AppDatabase db = AppDatabase.getInstance(contexts[0]);
            // The account list comes from the "accountDetails" cache entry, and attendance
            // metadata is then looked up once per accountId.
            JSONArray accounts = CacheStore.getJsonArray(contexts[0], "accountDetails");
            ArrayList<String> biometricOnAccounts = new ArrayList<>();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.optJSONObject(i);
                String accountId = account.optString("accountId");
                JSONObject attendanceResult = db.findAppMetaData("attendance", contexts[0], accountId);
                if (attendanceResult != null &&  attendanceResult.optString("attendanceType").equals("biometric")) {
                    biometricOnAccounts.add(accountId);
                }
            }
            JSONObject accountResult = db.findBlockingAttendanceAccount(contexts[0], accounts, biometricOnAccounts);
            if (accountResult != null)
                return accountResult;
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject accountResult) {
        super.onPostExecute(accountResult);

        callback.onResult(accountResult);
    }
}
