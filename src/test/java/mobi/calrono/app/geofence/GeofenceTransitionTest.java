/*
 * Uses AttendanceTestSupport to sign in, ready the phone and deliver geofence exits, then reads
 * AppDatabase for the stored visit and check-in rows. The second test also saves check-in metadata
 * for two apps, a workday profile for yesterday and a pending login action. It then fires the next
 * scheduled alarm to run the automatic logout. Finally it checks which rows reach StubServer's
 * store and that the local visit and check-in queues are emptied.
 */
package mobi.calrono.app.geofence;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.systemapps.attendance.AttendanceTestSupport;
import mobi.calrono.app.systemapps.attendance.AutoLogoutHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Geofence exits become the member's check-ins and visits, which reach the server when the day ends. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void anExitIsStoredAsAVisit() throws Exception {
        String account = AttendanceTestSupport.signIn(app, "Asha", null).getString("account");
        AttendanceTestSupport.phoneReady(app);

        // A trackingService exit at stop-1 is stored as a visit; the two numbers are passed as
        // latitude then longitude.
        AttendanceTestSupport.geofenceExit(app, account, "trackingService", "stop-1", 12.9735, 77.5960);

        JSONObject visit = AppDatabase.getInstance(app).getVisitGeoLocations(account).getJSONObject(0);
        assertEquals("stop-1", visit.getString("geo_fence_id"));
        assertEquals("UPDATE", visit.getString("requestType"));
        // The coordinates array is stored longitude first, as in GeoJSON, so index 1 holds the
        // latitude 12.9735.
        assertEquals(12.9735, visit.getJSONObject("location").getJSONArray("coordinates").getDouble(1), 1e-6);
    }

    /**
     * While attendance tracks the member, leaving the check-in geofence stores a check-in and
     * leaving a stop stores a visit; the automatic logout at the cutoff sends both, with the stop
     * of attendance, to the server.
     */
    @Test
    public void checkInsAndVisitsReachTheServerAtTheAutomaticLogout() throws Exception {
        JSONObject me = AttendanceTestSupport.signIn(app, "Ravi", null);
        String account = me.getString("account");
        AttendanceTestSupport.phoneReady(app);
        // Both trip_meter and attendance get metadata with checkin_enabled true, saved under the
        // member's account.
        for (String app_code : new String[]{"trip_meter", "attendance"}) {
            HashMap<String, String> meta = new HashMap<>();
            meta.put("_id", app_code);
            meta.put("metaData", StubServer.json("app_code", app_code, "checkin_enabled", true).toString());
            AppDatabase.getInstance(app).saveAppMetaData(meta, account);
        }
        // Yesterday's weekday name, formatted in US English, is used as the only workday, so the
        // 09:00 AM to 10:00 AM window lies before the time the test runs.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        CacheStore.put(app, "workdayProfiles_" + account, new JSONArray().put(StubServer.json(
                "workdays", new JSONArray().put(StubServer.json("day", new SimpleDateFormat("EEEE", Locale.US).format(yesterday.getTime()),
                        "from_time", "09:00 AM", "to_time", "10:00 AM")),
                "cutoff", StubServer.json("type", "duration", "value", "1"), "tracking", StubServer.json("enabled", true))));
        // A login action at 09:15 yesterday, inside that window, leaves the member logged in for
        // the automatic logout to end.
        AppDatabase.getInstance(app).insertPendingAction(StubServer.json("action", "login", "action_sequence", 1, "user", me.getString("_id"),
                "action_time", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(yesterday.getTime()) + " 09:15:00.000",
                "latitude", 12.97, "longitude", 77.59), account, false);

        // The checkIn kind stores a check-in, while the next line's trackingService kind stores a
        // visit.
        AttendanceTestSupport.geofenceExit(app, account, "checkIn", "checkin-1", 12.9720, 77.5950);
        AttendanceTestSupport.geofenceExit(app, account, "trackingService", "stop-1", 12.9735, 77.5960);
        AutoLogoutHelper.scheduleAllAutoLogouts(app); // as the sync after sign-in does
        // Sending the next scheduled alarm's PendingIntent runs what the alarm would run at the
        // cutoff.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();

        Store store = StubServer.store();
        String user = me.getString("_id");
        // Two check-ins are expected, the geofence exit and the automatic stop of attendance, plus
        // one visit for the stop.
        await(() -> store.count("visits", v -> v.optString("user").equals(user)) == 1
                && store.count("checkins", c -> c.optString("user").equals(user)) == 2);
        assertEquals("stop-1", store.list("visits", v -> v.optString("user").equals(user)).getJSONObject(0).getString("geo_fence_id"));
        // The geofence check-in is picked out by sub_type geofenceExit and latitude 12.9720 at
        // coordinate index 1.
        assertEquals(1, store.count("checkins", c -> c.optString("sub_type").equals("geofenceExit")
                && c.optJSONObject("location").optJSONArray("coordinates").optDouble(1) == 12.9720));
        // The automatic logout's check-in has type stopAtt and is_auto true.
        assertEquals(1, store.count("checkins", c -> c.optString("type").equals("stopAtt") && c.optBoolean("is_auto")));
        // Once uploaded, both local queues, the visits and the unsynced check-ins, must be empty.
        await(() -> AppDatabase.getInstance(app).getVisitGeoLocations(account).length() == 0
                && AppDatabase.getInstance(app).getUnsyncedCheckins(account).length() == 0);
    }
}
