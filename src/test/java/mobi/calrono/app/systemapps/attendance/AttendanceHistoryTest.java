/*
 * Seeds attendance punches and a leave into the stub store, opens the attendance screen for the
 * signed-in manager, and follows its menu into the history screens. It reads values from list rows
 * that it lays out by hand. Robolectric does not launch started activities, so each step takes the
 * next started intent and builds the target activity from it. openMonth, list and punch serve both
 * tests: list looks up the at-work tab's list afresh on each call, and openMonth lays that list
 * out so findViewByPosition returns rows.
 */
package mobi.calrono.app.systemapps.attendance;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance.history.AttendanceHistoryActivity;
import mobi.calrono.app.systemapps.attendance.history.daybreakup.DayBreakup;
import mobi.calrono.app.systemapps.attendance.history.sessionbreakup.SessionBreakup;
import mobi.calrono.app.systemapps.attendance.history.userbreakup.UserBreakup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The history a manager opens from the attendance screen: the own month with its day and session
 * breakups, and the team's day with a member's month.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceHistoryTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void ownMonthSessionsAndTheTeamsDay() throws Exception {
        // Signs in Meera, who manages the two members created below.
        JSONObject manager = AttendanceTestSupport.signIn(app, "Meera", null);
        String account = manager.getString("account");
        Store store = StubServer.store();
        JSONObject member = store.insert("users", StubServer.json("firstname", "Ravi", "lastname", "Iyer",
                "account", account, "manager", manager.getString("_id")));
        // Today's date in dd-MM-yyyy, the same format the punch times and the leave dates use.
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Calendar.getInstance().getTime());
        // Login at 00:05 and logout at 00:50 give 45 minutes, which the day row shows as "45m".
        punch(store, manager, 1, "login", today + " 00:05:00.000");
        punch(store, manager, 2, "logout", today + " 00:50:00.000");
        // Ravi punches in and does not punch out.
        punch(store, member, 1, "login", today + " 00:10:00.000");
        // Lalita is away for the first half of today.
        JSONObject away = store.insert("users", StubServer.json("firstname", "Lalita", "lastname", "Menon",
                "account", account, "manager", manager.getString("_id")));
        // An approved leave whose start and end are both today's first half, which the on-leave
        // row shows as "Earned" and "First Half".
        store.insert("leaves", StubServer.json("account", account, "user", away.getString("_id"), "status", "approved",
                "type", StubServer.json("_id", "earned", "type", "Earned"),
                "applied_from", StubServer.json("date", today, "half", "first"), "applied_to", StubServer.json("date", today, "half", "first")));

        Intent open = new Intent(app, AttendanceMainActivity.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        AttendanceMainActivity screen = Robolectric.buildActivity(AttendanceMainActivity.class, open).setup().get();

        DayBreakup month = openMonth(screen);
        RecyclerView days = list(month);
        // Position 0 is the month's only day, the one with punches.
        View day = days.getLayoutManager().findViewByPosition(0);
        assertEquals("45m", ((android.widget.TextView) day.findViewById(R.id.right_label)).getText().toString());

        day.performClick();
        SessionBreakup sessions = Robolectric.buildActivity(SessionBreakup.class, shadowOf(month).getNextStartedActivity()).setup().get();
        ListView rows = sessions.findViewById(R.id.history_list);
        // The day's sessions list two rows, as many as the manager's punches.
        assertEquals(2, rows.getAdapter().getCount());

        // The inbox menu item opens the team's view of the day.
        shadowOf(screen).clickMenuItem(R.id.action_inbox);
        UserBreakup team = Robolectric.buildActivity(UserBreakup.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Only Ravi is at work; Lalita is listed under on-leave instead.
        await(() -> list(team) != null && list(team).getAdapter().getItemCount() == 1);
        RecyclerView atWork = list(team);
        // measure(0, 0) passes UNSPECIFIED specs, and layout then gives the list a 1000 by 1000
        // box, so the layout manager creates the row views that findViewByPosition returns.
        atWork.measure(0, 0);
        atWork.layout(0, 0, 1000, 1000);
        View ravi = atWork.getLayoutManager().findViewByPosition(0);
        assertEquals("Ravi Iyer", ((android.widget.TextView) ravi.findViewById(R.id.first_label)).getText().toString());
        RecyclerView onLeave = team.onLeaveFragment.getView().findViewById(R.id.history_list);
        await(() -> onLeave.getAdapter().getItemCount() == 1);
        onLeave.measure(0, 0);
        onLeave.layout(0, 0, 1000, 1000);
        View lalita = onLeave.getLayoutManager().findViewByPosition(0);
        assertEquals("Earned", ((android.widget.TextView) lalita.findViewById(R.id.second_label)).getText().toString());
        assertEquals("First Half", ((android.widget.TextView) lalita.findViewById(R.id.leave_type)).getText().toString());
        // Clicking Ravi's row must open his month, with his user JSON passed in the "author"
        // extra.
        ravi.performClick();
        Intent memberMonth = shadowOf(team).getNextStartedActivity();
        assertEquals(DayBreakup.class.getName(), memberMonth.getComponent().getClassName());
        assertEquals(member.getString("_id"), new JSONObject(memberMonth.getStringExtra("author")).getString("_id"));
    }

    @Test
    public void sessionWithoutALocationOpens() throws Exception {
        JSONObject me = AttendanceTestSupport.signIn(app, "Meera", null);
        Store store = StubServer.store();
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Calendar.getInstance().getTime());
        punch(store, me, 1, "login", today + " 00:05:00.000");
        punch(store, me, 2, "logout", today + " 00:50:00.000");
        // The login punch is given a JSON-null location; the session list must still build both
        // rows.
        store.update("attendance_actions", store.findBy("attendance_actions", "action", "login").getString("_id"),
                StubServer.json("location", JSONObject.NULL));

        Intent open = new Intent(app, AttendanceMainActivity.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, me.getString("account")).toString());
        AttendanceMainActivity screen = Robolectric.buildActivity(AttendanceMainActivity.class, open).setup().get();
        DayBreakup month = openMonth(screen);
        RecyclerView days = list(month);
        days.getLayoutManager().findViewByPosition(0).performClick();
        SessionBreakup sessions = Robolectric.buildActivity(SessionBreakup.class, shadowOf(month).getNextStartedActivity()).setup().get();
        assertEquals(2, ((ListView) sessions.findViewById(R.id.history_list)).getAdapter().getCount());
    }

    /** The history's month, opened from the attendance screen's menu, with its one day laid out. */
    private static DayBreakup openMonth(AttendanceMainActivity screen) throws Exception {
        // Opens the history from the menu and waits until the at-work list exists and holds one
        // day. It then lays the list out so its rows exist.
        shadowOf(screen).clickMenuItem(R.id.action_history);
        DayBreakup month = Robolectric.buildActivity(DayBreakup.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        await(() -> list(month) != null && list(month).getAdapter().getItemCount() == 1);
        list(month).measure(0, 0);
        list(month).layout(0, 0, 1000, 1000);
        return month;
    }

    /** The "at work" tab's list as it stands (the pager may build the tab's view again). */
    private static RecyclerView list(AttendanceHistoryActivity screen) {
        // Returns null while the tab's fragment has no view, so await predicates can call this
        // before the pager has built the tab.
        View tab = screen.atWorkFragment.getView();
        return tab == null ? null : tab.findViewById(R.id.history_list);
    }

    /**
     * Stores one punch for the user, with the given sequence, action and time. Every punch gets
     * the same fixed coordinates and display location.
     */
    private static void punch(Store store, JSONObject user, int sequence, String action, String time) throws Exception {
        store.insert("attendance_actions", StubServer.json("account", user.getString("account"), "user", user.getString("_id"),
                "action_sequence", sequence, "action", action, "action_time", time, "latitude", 12.97, "longitude", 77.59,
                "display_location", "MG Road"));
    }
}
