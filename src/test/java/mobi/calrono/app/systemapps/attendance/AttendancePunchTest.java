package mobi.calrono.app.systemapps.attendance;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.systemapps.attendance.AttendanceTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.JobTestSupport;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Punching in and out on the attendance screen, at a nearby office, reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class AttendancePunchTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void swipesInAndOutAtTheNearbyOffice() throws Exception {
        JSONObject me = AttendanceTestSupport.signIn(app, "Asha", null);
        String account = me.getString("account");
        AttendanceTestSupport.phoneReady(app);
        // Coordinates are longitude first, as in GeoJSON, so this office sits at latitude 12.9716,
        // longitude 77.5946; the fix calls below pass latitude first.
        JSONObject office = StubServer.json("_id", "hq", "name", "Head office", "distance", 200,
                "location", StubServer.json("address", "MG Road", "coordinates", new JSONArray("[77.5946, 12.9716]")));
        // The same office object goes into the local geofence table under the account and into the
        // cached workday profile below, so both sources name one office.
        AppDatabase.getInstance(app).insertGeofence(office, account);
        // Swiping is allowed at the office only.
        CacheStore.put(app, "workdayProfiles_" + account, new JSONArray().put(StubServer.json("swipe_at_office_locations_only", true,
                "office_locations", new JSONArray().put(office))));

        Intent intent = new Intent(app, AttendanceMainActivity.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        // setup() takes the activity through create, start and resume, so its loading begins here
        // but finishes on later main-looper turns.
        AttendanceMainActivity screen = Robolectric.buildActivity(AttendanceMainActivity.class, intent).setup().get();
        // lastActionTime is private, so it is read by reflection; it is how the test tells that
        // the screen has loaded the member's last action.
        Field updatesFrom = AttendanceMainActivity.class.getDeclaredField("lastActionTime");
        updatesFrom.setAccessible(true);
        // Location fixes are fed only once the screen holds exactly one office and has set its
        // last action time; an earlier fix could be judged before the office is known.
        await(() -> {
            try {
                return screen.officeLocations.length() == 1 && updatesFrom.get(screen) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Far from the office the swipe is held, and the screen says so.
        screen.locationListener.onLocationChanged(fix(13.05, 77.70));
        // The far fix at 13.05, 77.70 lies roughly 14 km from the office point, so the screen must
        // refuse the swipe and show this message.
        await(() -> JobTestSupport.shows(screen.getWindow().getDecorView(), "Swipe to start is not available here"));
        // This fix differs from the office point by 0.0001 degree each way, about 15 m. The next
        // assertion reads the office name without waiting, so the screen must set it by the time
        // the listener returns.
        screen.locationListener.onLocationChanged(fix(12.9717, 77.5947));
        assertEquals("Head office", screen.locationTextView.getText().toString());

        Store store = StubServer.store();
        // The start button is dragged leftwards (direction -1) from inside its visible text; the
        // stop button later goes the other way.
        swipe(screen.findViewById(R.id.start_btn), screen.findViewById(R.id.start_btn_text).getWidth(), -1);
        // Server records are filtered by this member's user id, and exactly one login must arrive
        // before its fields are read.
        await(() -> store.count("attendance_actions", a -> a.optString("user").equals(me.optString("_id"))) == 1);
        JSONObject login = store.list("attendance_actions", a -> a.optString("user").equals(me.optString("_id"))).getJSONObject(0);
        assertEquals("login", login.getString("action"));
        assertEquals("Head office", login.getJSONObject("office").getString("name"));
        // The login carries the near fix's latitude, not the office's 12.9716, within a tolerance
        // of one millionth of a degree.
        assertEquals(12.9717, login.getDouble("latitude"), 1e-6);
        // A successful start switches the screen to its stop page, where the stop button lives.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stop_page).getVisibility());

        // Direction 1 drags the stop button rightwards from half its text width in from the left
        // edge.
        swipe(screen.findViewById(R.id.stop_btn), screen.findViewById(R.id.stop_btn_text).getWidth(), 1);
        await(() -> store.count("attendance_actions", a -> a.optString("user").equals(me.optString("_id"))
                && a.optString("action").equals("logout")) == 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.start_page).getVisibility());
        // The pending queue empties only once the server has taken the queued actions; the
        // assertion repeats the awaited condition after it holds.
        await(() -> AppDatabase.getInstance(app).getPendingAttendanceActions(account).length() == 0);
        assertEquals(0, AppDatabase.getInstance(app).getPendingAttendanceActions(account).length());
        // Local state agrees with the server: after the logout, the account counts as logged out.
        assertTrue(Attnd.isLoggedOut(account, app));
    }

    /**
     * A session paused elsewhere (the server's last session ends in a pause) goes on when the
     * member opens the punch screen: the screen pulls the session, shows the member at work, and
     * the resume that follows the pause reaches the server on the next sync.
     */
    @Test
    public void aPausedSessionResumesWhenTheScreenOpens() throws Exception {
        JSONObject me = AttendanceTestSupport.signIn(app, "Ravi", null);
        String account = me.getString("account");
        AttendanceTestSupport.phoneReady(app);
        // The first cached account gets attendance_history_present set, and the cached summary is
        // written back before the screen opens.
        JSONArray accounts = CacheStore.getJsonArray(app, "accountDetails");
        accounts.getJSONObject(0).put("attendance_history_present", true);
        CacheStore.put(app, "accountDetails", accounts);
        Store store = StubServer.store();
        // Action times use day-month-year with milliseconds; Locale.US keeps the digits ASCII
        // whatever the device locale.
        SimpleDateFormat at = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);
        long now = System.currentTimeMillis();
        // Two server actions exist for this member: a login an hour ago (sequence 1) and a pause
        // half an hour ago (sequence 2), so the last session ends paused.
        store.insert("attendance_actions", StubServer.json("account", account, "user", me.getString("_id"), "action", "login",
                "action_sequence", 1, "action_time", at.format(new Date(now - 3600_000)), "latitude", 12.97, "longitude", 77.59));
        store.insert("attendance_actions", StubServer.json("account", account, "user", me.getString("_id"), "action", "pause",
                "action_sequence", 2, "action_time", at.format(new Date(now - 1800_000)), "latitude", 12.97, "longitude", 77.59));

        Intent intent = new Intent(app, AttendanceMainActivity.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        AttendanceMainActivity screen = Robolectric.buildActivity(AttendanceMainActivity.class, intent).setup().get();
        // The stop page showing means the screen has pulled the paused session and treats the
        // member as at work.
        await(() -> screen.findViewById(R.id.stop_page).getVisibility() == View.VISIBLE);
        JSONArray pending = AppDatabase.getInstance(app).getPendingAttendanceActions(account);
        assertEquals(1, pending.length());
        assertEquals("resume", pending.getJSONObject(0).getString("action"));
        // The queued resume follows the pause, so its sequence is 2 + 1 = 3; at this point it
        // exists only locally.
        assertEquals(3, pending.getJSONObject(0).getInt("action_sequence"));

        // The connectivity broadcast is what starts the sync of queued actions; without it the
        // resume would stay pending.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> store.count("attendance_actions", a -> a.optString("user").equals(me.optString("_id"))
                && a.optString("action").equals("resume") && a.optInt("action_sequence") == 3) == 1);
        await(() -> AppDatabase.getInstance(app).getPendingAttendanceActions(account).length() == 0);
        // After a resume, the account still counts as logged in.
        assertFalse(Attnd.isLoggedOut(account, app));
    }

    /**
     * Drags the swipe button from its visible text across the screen, as a finger does: left for
     * the start button, right for the stop button; the slide then runs its animation.
     */
    private void swipe(View button, int textWidth, int direction) {
        // The drag spans the whole display width, so the finger ends past the far edge whatever
        // the button's own size.
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // Start swipes begin half the text width in from the right edge, and stop swipes half the
        // text width in from the left. With a 320-pixel screen and 100-pixel text, a start swipe
        // goes from 270 to 270 - 320 = -50.
        float from = direction < 0 ? width - textWidth / 2f : textWidth / 2f;
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 10, 0));
        // Both moves land on the same end point 50 ms apart, and no ACTION_UP follows, so the
        // gesture ends with the finger still down.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, from + direction * width, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, from + direction * width, 10, 0));
        // Idling the main looper for 400 ms of virtual time lets the slide animation finish and
        // its callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
