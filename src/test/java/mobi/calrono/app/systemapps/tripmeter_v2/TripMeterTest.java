/*
 * Robolectric tests of the trip meter: one drives a member's trip from TripMeterV2Main's daily
 * fragment, and the other shows a manager opening a team member's last stored tracking point. The
 * trip test starts a trip, feeds location fixes to the fragment's listeners, and checks the
 * StubServer store for exactly one "tracking.started" and one "tracking.ended" point. In between,
 * it runs TrackingService by hand, broadcasts a detected activity and simulates a location,
 * expecting new offline tracking rows. It then opens the trips tab and a trip's overview. The
 * manager test seeds a user and a tracking point in the store, opens the team screen from the menu
 * and reads the data passed to the next screen.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static mobi.calrono.app.systemapps.attendance.AttendanceTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance.AttendanceTestSupport;
import mobi.calrono.appsv2.TrackingService;
import mobi.calrono.appsv2.TripMeterV2DetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A trip started and stopped on the trip meter reaches the server, goes on after a reboot until stopped, and comes back in the trips tab with its distance in the header. */
@RunWith(RobolectricTestRunner.class)
public class TripMeterTest {

    /**
     * Application context used for broadcasts, preferences, the database and system services.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void startAndStopATripThenOpenItFromTheTrips() throws Exception {
        // The returned JSON carries the account id that the preferences, database queries and
        // store records use.
        JSONObject me = AttendanceTestSupport.signIn(app, "Kiran", "boss");
        String account = me.getString("account");
        AttendanceTestSupport.phoneReady(app);
        AttendanceTestSupport.trackingOn(app, account);
        // The main screen gets the account's details as a JSON string extra built by
        // CalronoHelper.
        Intent open = new Intent(app, TripMeterV2Main.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        TripMeterV2Main screen = Robolectric.buildActivity(TripMeterV2Main.class, open).setup().get();
        // Page 0 of the pager is the daily fragment with the start button and the location
        // listeners.
        DailyActivityFragment today = (DailyActivityFragment) screen.pagerAdapter.getItem(0);
        await(() -> today.startTripButton != null && today.startTripButton.getVisibility() == View.VISIBLE);

        today.startTripButton.performClick();
        // A fix is handed straight to the fragment's listener to complete the start.
        today.locationListener.onLocationChanged(fix(12.9716, 77.5946));
        Store store = StubServer.store();
        // Exactly one "tracking.started" point must reach the store.
        await(() -> store.count("tracking_points", p -> p.optString("event").equals("tracking.started")) == 1);
        // The started trip recorded a service start, and it must be TrackingService.
        Intent tracking = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), tracking.getComponent().getClassName());
        await(() -> today.activityList.getVisibility() == View.VISIBLE);
        // Without a punch-in, the trip's tracking stores the moving member's points.
        Robolectric.buildService(TrackingService.class, tracking).create().startCommand(0, 1);
        // setPackage makes the broadcast explicit to this app, so its receivers get the
        // "automotive" activity.
        app.sendBroadcast(new Intent("handleDetectedActivity").setPackage(app.getPackageName()).putExtra("activity", "automotive"));
        // The detected activity is stored under "new_activity" in the account's tracking_data
        // preferences.
        await(() -> "automotive".equals(app.getSharedPreferences("tracking_data_" + account, Context.MODE_PRIVATE).getString("new_activity", null)));
        // Baseline count of offline tracking rows, so the simulated move below must add at least
        // one.
        int stored = AppDatabase.getInstance(app).getOfflineTrackingData(account).length();
        // Robolectric's LocationManager shadow sends the fix to the service's registered
        // listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(12.9601, 77.6050));
        await(() -> AppDatabase.getInstance(app).getOfflineTrackingData(account).length() > stored);
        assertTrue(AttendanceTestSupport.tracksAfterReboot(app)); // the trip goes on after a restart

        // Stopping the trip only finishes once stopListener gets a final fix.
        today.stopTrip();
        today.stopListener.onLocationChanged(fix(12.9352, 77.6245));
        // Exactly one "tracking.ended" point must reach the store.
        await(() -> store.count("tracking_points", p -> p.optString("event").equals("tracking.ended")) == 1);
        // After the stop, tracking no longer resumes on a restart.
        assertFalse(AttendanceTestSupport.tracksAfterReboot(app));

        // Page 1 is the trips list, refreshed as a pull to refresh would.
        TripListFragment trips = (TripListFragment) screen.pagerAdapter.getItem(1);
        screen.tripMeterViewPager.setCurrentItem(1);
        trips.refresh(); // the pull to refresh
        // More than one item is needed: position 0 is the header with the total, and trips come
        // after it.
        await(() -> trips.getTripRecyclerView() != null && trips.getTripRecyclerView().getAdapter().getItemCount() > 1);
        RecyclerView list = trips.getTripRecyclerView();
        // Measuring and laying out at 1000 by 2000 binds the view holders; without a layout
        // findViewHolderForAdapterPosition gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        TextView total = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.total_distance);
        assertNotEquals("0 m", total.getText().toString()); // the header sums the days' trips
        tap(list, "Trip no 1");
        // The tapped trip starts an intent that must target TripMeterV2DetailActivity.
        Intent detail = next(screen);
        assertEquals(TripMeterV2DetailActivity.class.getName(), detail.getComponent().getClassName());
        TripMeterV2DetailActivity overview = Robolectric.buildActivity(TripMeterV2DetailActivity.class, detail).setup().get();
        // The overview labels the single trip as "trip 1 of 1".
        assertTrue(shows(overview.getWindow().getDecorView(), "trip 1 of 1"));
    }

    @Test
    public void theManagerFindsTheTeamsLastPlaces() throws Exception {
        // The manager signs in with null as the second argument.
        JSONObject manager = AttendanceTestSupport.signIn(app, "Meera", null);
        String account = manager.getString("account");
        Store store = StubServer.store();
        // The member's "manager" field holds the manager's _id, which puts him on the manager's
        // team.
        JSONObject member = store.insert("users", StubServer.json("firstname", "Ravi", "lastname", "Iyer",
                "account", account, "manager", manager.getString("_id")));
        // The point is stamped now in dd-MM-yyyy HH:mm:ss.SSS, and its coordinates use GeoJSON
        // order, longitude 77.5946 before latitude 12.9716.
        store.insert("tracking_points", StubServer.json("account", account, "user", member.getString("_id"),
                "event", "location.changed", "address", "MG Road", "at", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).format(new Date()),
                "location", StubServer.json("coordinates", new JSONArray("[77.5946, 12.9716]"))));
        Intent open = new Intent(app, TripMeterV2Main.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        TripMeterV2Main screen = Robolectric.buildActivity(TripMeterV2Main.class, open).setup().get();

        // The action_done menu item starts the team screen, built from the intent next returns.
        shadowOf(screen).clickMenuItem(R.id.action_done);
        TripMeterManagerActivity team = Robolectric.buildActivity(TripMeterManagerActivity.class, next(screen)).setup().get();
        // The team list must hold exactly the one seeded member.
        await(() -> team.usersAdapter.getItemCount() == 1);
        // Measuring with unspecified specs and laying out at 1000 by 1000 binds the rows so the
        // name can be tapped.
        team.usersRecyclerView.measure(0, 0);
        team.usersRecyclerView.layout(0, 0, 1000, 1000);
        tap(team.usersRecyclerView, "Ravi Iyer");
        // The tapped member's "data" extra is JSON whose "tracking" object carries the seeded
        // address.
        JSONObject shown = new JSONObject(next(team).getStringExtra("data"));
        assertEquals("MG Road", shown.getJSONObject("tracking").getString("address"));
    }
}
