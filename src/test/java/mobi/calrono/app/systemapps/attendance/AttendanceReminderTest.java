package mobi.calrono.app.systemapps.attendance;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimerTask;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.sync.SyncManager;
import mobi.calrono.app.systemapps.attendance.notifier.IdleTimerService;
import mobi.calrono.app.systemapps.attendance.notifier.NotifierService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The start reminder, its snooze, the idle-time reminder, and the automatic logout at the shift's cutoff. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceReminderTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * One AlarmManager serves every test; its shadow lists the alarms each test schedules.
     */
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void startReminderShowsAndSnoozeBringsItBackLater() throws Exception {
        String account = AttendanceTestSupport.signIn(app, "Asha", null).getString("account");
        JSONArray workdays = new JSONArray();
        // Every weekday gets the same late shift, 11:57 PM to 11:59 PM, so the schedule does not
        // depend on which day the test runs.
        for (String day : new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"}) {
            workdays.put(StubServer.json("day", day, "from_time", "11:57 PM", "half_time", "11:58 PM", "to_time", "11:59 PM", "session", "full"));
        }
        CacheStore.put(app, "workdayProfiles_" + account, new JSONArray().put(StubServer.json("workdays", workdays)));
        // The login reminder preference is switched on for this account before the sync that
        // schedules it.
        Attnd.putBooleanPref(app, "attendance_login_reminder_preferences_key", true, account);

        // As sign-in does: the account (with its attendance app) is synced before its summary is cached.
        CacheStore.put(app, "accountDetails", new JSONArray());
        // Syncing the account with an attendance app in its payload is what leaves the reminder
        // alarm, which is read right after.
        new SyncManager(app).syncAccount(account, StubServer.json("sync", StubServer.json("dashboards", new JSONArray(), "apps", new JSONArray().put(
                StubServer.json("_id", "attendance", "app_code", "attendance", "appname", "Attendance", "status", "new", "version", "1")))));
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(reminder);
        // The reminder must be set for a future time, not fired at once.
        assertTrue(reminder.triggerAtTime > System.currentTimeMillis());

        // Sending the alarm's PendingIntent and idling the looper delivers it; the service start
        // it causes is then built into a real NotifierService.
        reminder.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotifierService.class.getName(), started.getComponent().getClassName());
        // create and startCommand run the service far enough to post its foreground notification.
        NotifierService service = Robolectric.buildService(NotifierService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Time to start your attendance", shadowOf(shown).getContentText().toString());

        // The clock is read just before the snooze, so the new alarm should fall ten minutes after
        // this value.
        long snoozedAt = System.currentTimeMillis();
        // The notification's first action is the snooze.
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Snoozed for 10 min", ShadowToast.getTextOfLatestToast());
        boolean snoozed = false;
        // Any scheduled alarm within 5 seconds of snoozedAt + 600000 ms counts, which allows for
        // time spent between reading the clock and scheduling.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            snoozed |= Math.abs(alarm.triggerAtTime - (snoozedAt + 10 * 60 * 1000)) < 5000;
        }
        assertTrue(snoozed);
    }

    /**
     * The idle timer repeats every 10 to 60 minutes (from the idle code that sign-in keeps) on a
     * java.util.Timer, which no setting shortens: the test runs the service's TimerTask once, as
     * its Timer would after the first interval, then taps the reminder.
     */
    @Test
    public void idleReminderTellsTheIdleTimeAndItsTapOpensTheAttendanceScreen() throws Exception {
        String account = AttendanceTestSupport.signIn(app, "Asha", null).getString("account");
        Attnd.putIntPref(app, "reminder_time", 1, account); // what sign-in keeps for a 10-minute idle_time_duration
        // The service is created but never started; the test needs it only as the enclosing
        // instance of its timer task.
        IdleTimerService service = Robolectric.buildService(IdleTimerService.class,
                new Intent(app, IdleTimerService.class).putExtra("accountId", account)).create().get();
        // IdleTimerService$1 is the service's first anonymous class. Its first declared
        // constructor takes the service, so newInstance(service) builds the task the Timer would
        // run.
        java.lang.reflect.Constructor<?> task = Class.forName(IdleTimerService.class.getName() + "$1").getDeclaredConstructors()[0];
        task.setAccessible(true);
        ((TimerTask) task.newInstance(service)).run();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The idle reminder is posted under notification id 1234.
        Notification shown = shadowOf(notifications).getNotification(1234);
        // A stored reminder_time of 1 shows as 10 minutes in the text.
        assertEquals("Your attendance has been idle for 10 minutes", shadowOf(shown).getContentText().toString());
        // Sending the content intent acts as the tap; the activity it starts must carry account
        // JSON holding this account's id.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AttendanceMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(account, new JSONObject(opened.getStringExtra("accountDetailsDto")).getString("accountId"));
        // onDestroy is called by hand on the service the test created.
        service.onDestroy();
    }

    @Test
    public void cutoffStopsYesterdaysSessionAndTheServerGetsTheLogout() throws Exception {
        JSONObject me = AttendanceTestSupport.signIn(app, "Ravi", null);
        String account = me.getString("account");
        AttendanceTestSupport.phoneReady(app);
        // Yesterday's weekday name in English gives a workday that has already ended, so its
        // cutoff has passed by now.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String weekday = new SimpleDateFormat("EEEE", Locale.US).format(yesterday.getTime());
        CacheStore.put(app, "workdayProfiles_" + account, new JSONArray().put(StubServer.json(
                "workdays", new JSONArray().put(StubServer.json("day", weekday, "from_time", "09:00 AM", "to_time", "10:00 AM")),
                "cutoff", StubServer.json("type", "duration", "value", "1"))));
        String login = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(yesterday.getTime()) + " 09:15:00.000";
        // The login exists only as a local pending action at 09:15 yesterday, so the session is
        // open on the phone and nothing is on the server yet.
        AppDatabase.getInstance(app).insertPendingAction(StubServer.json("action", "login", "action_time", login,
                "action_sequence", 1, "user", me.getString("_id"), "latitude", 12.97, "longitude", 77.59), account, false);

        // Scheduling and then sending the next alarm at once runs the auto logout without waiting
        // for its trigger time.
        AutoLogoutHelper.scheduleAutoLogout(app, account, me.getString("_id"));
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Store store = StubServer.store();
        String user = me.getString("_id");
        // Waiting on the server's logout record means the alarm's work has run through to a sync.
        await(() -> store.count("attendance_actions", a -> a.optString("user").equals(user) && a.optString("action").equals("logout")) == 1);
        JSONObject logout = store.list("attendance_actions", a -> a.optString("user").equals(user)
                && a.optString("action").equals("logout")).getJSONObject(0);
        assertTrue(logout.getBoolean("is_auto_logout"));
        // The logout is stamped at the cutoff, 10:00 AM plus one hour = 11:00 on yesterday's date,
        // not at the time the test runs.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(yesterday.getTime()) + " 11:00:00.000",
                logout.getString("action_time"));
        assertTrue(Attnd.isLoggedOut(account, app));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The member is told of the automatic logout by notification id 1122.
        assertNotNull(shadowOf(notifications).getNotification(1122));
    }
}
