/*
 * Follows one tracked point from the attendance tracking service to the stub server, and checks
 * that restarting after a reboot depends on the punched-in state. The test signs in, readies the
 * phone, turns tracking on, stores a pending login action and saves the tracking state. It then
 * starts TrackingService with an attendance start event and runs the started service itself. A
 * detected-activity broadcast, then a simulated location, leaves one offline point, and a
 * connectivity broadcast sends it to the server. Finally it checks that tracking would restart
 * after a reboot only until a later logout action is stored.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.systemapps.attendance.AttendanceTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.systemapps.attendance.AttendanceTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** While attendance runs, the tracking service stores the moving member's points and the reconnect sync sends them; a reboot restarts it until punch-out. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void aPointOnTheMoveIsStoredAndSynced() throws Exception {
        JSONObject me = AttendanceTestSupport.signIn(app, "Asha", null);
        String account = me.getString("account");
        AttendanceTestSupport.phoneReady(app);
        AttendanceTestSupport.trackingOn(app, account);
        // A login action stamped with the current time, formatted dd-MM-yyyy HH:mm:ss.SSS in
        // Locale.US, marks the day as punched in for the reboot checks below.
        AppDatabase.getInstance(app).insertPendingAction(StubServer.json("action", "login", "action_sequence", 1, "user", me.getString("_id"),
                "action_time", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).format(new Date()), "latitude", 12.97, "longitude", 77.59), account, false);
        TrackingHelper.saveTrackingState(account, app, true, "", "attendance");

        TrackingHelper.startTrackingService(app, StubServer.json("accountId", account, "trackingType", "attendance", "event", "tracking.started"), "attendance");
        // The service that startTrackingService asked for is taken from the shadow application and
        // run through create and startCommand.
        Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The broadcast is limited to the app's own package and names the activity "automotive";
        // the wait below is on that value reaching the tracking_data_<account> preferences.
        app.sendBroadcast(new Intent("handleDetectedActivity").setPackage(app.getPackageName()).putExtra("activity", "automotive"));
        await(() -> "automotive".equals(app.getSharedPreferences("tracking_data_" + account, Context.MODE_PRIVATE).getString("new_activity", null)));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The location is sent only after the activity is stored, so the saved point carries
        // "automotive".
        shadowOf(locationManager).simulateLocation(fix(12.9716, 77.5946));
        // Exactly one offline row is expected from the single simulated location.
        await(() -> AppDatabase.getInstance(app).getOfflineTrackingData(account).length() == 1);

        Store store = StubServer.store();
        // The connectivity broadcast starts the sync that sends the stored point; the store is
        // then polled for one point belonging to this user.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> store.count("tracking_points", p -> p.optString("user").equals(me.optString("_id"))) == 1);
        JSONObject point = store.list("tracking_points", p -> p.optString("user").equals(me.optString("_id"))).getJSONObject(0);
        assertEquals("automotive", point.getString("activity"));
        // GeoJSON coordinates are ordered longitude then latitude, so index 1 is the latitude,
        // compared to within 1e-6.
        assertEquals(12.9716, point.getJSONObject("location").getJSONArray("coordinates").getDouble(1), 1e-6);

        // A restart of the phone restarts the punched-in day's tracking, and not once the day is punched out.
        assertTrue(AttendanceTestSupport.tracksAfterReboot(app));
        // A logout with sequence 2 follows the login with sequence 1 and ends the punched-in day,
        // so tracking no longer restarts after a reboot.
        AppDatabase.getInstance(app).insertPendingAction(StubServer.json("action", "logout", "action_sequence", 2, "user", me.getString("_id"),
                "action_time", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).format(new Date()), "latitude", 12.97, "longitude", 77.59), account, false);
        assertFalse(AttendanceTestSupport.tracksAfterReboot(app));
    }
}
