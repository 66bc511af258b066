/*
 * Runs the leave screens against the stub store in a tall window. Before each test, signIn seeds
 * an account where the signed-in Asha manages Ben. It adds a leave profile with Casual (quota 12)
 * and Comp off, a holiday ten days out and a Monday-to-Friday workday profile, and caches those
 * profiles. Tests open the landing screen and move on by tapping shown text. They build each
 * started activity from its intent, hand its result back by hand, then check the stub store or the
 * text on screen. pause() runs the main looper one second ahead after most steps so posted work
 * settles.
 */
package mobi.calrono.app.leavemanagement;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;
import backend.Store;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.roomorama.caldroid.CaldroidFragment;

import mobi.calrono.app.R;
import mobi.calrono.app.SignedInMember;
import mobi.calrono.app.gcm.MyGcmListenerService;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Fragment.ApplyLeaveFragment;
import mobi.calrono.app.leavemanagement.Fragment.HolidaysPreviewFragment;
import mobi.calrono.app.leavemanagement.Fragment.ManagerInboxFragment;
import mobi.calrono.app.feeds.FeedViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The leave jobs, from the landing screen that the app list opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class LeaveJobsTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final Store store = StubServer.store();
    /**
     * Set by signIn before each test: the account id, Asha's user id, Ben's user id and the casual
     * leave type's id.
     */
    private String account, me, member, casual;

    /**
     * Collects the text of each visible TextView under view, depth first, one per line. A view
     * that is not visible hides its whole subtree, and null gives an empty string.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Taps the shown text the way a user does: the nearest view around it that answers a tap. */
    static void tap(View root, String text) throws InterruptedException {
        // find returns the first match in depth-first order, so a label shown twice is tapped at
        // its first occurrence.
        View view = find(root, text);
        assertNotNull(text + " is not shown", view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Lets the click's posted work and animations run before the caller goes on.
        pause();
    }

    /**
     * Depth-first search for the first visible TextView whose text equals text exactly. Invisible
     * or gone views and their children are skipped, and null means the text is not shown.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void pause() {
        // On the paused main looper, idleFor moves the clock one second ahead and runs every task
        // due by then, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Today plus fromToday days as dd-MM-yyyy, the date form the leave records here use; day(-1)
     * is yesterday. Locale.US keeps the digits ASCII.
     */
    static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(day.getTime());
    }

    /** What sign-in and the first sync leave: the account, the user with a token, and the leave profiles. */
    @Before
    public void signIn() throws Exception {
        // The profiles span the whole previous year to the end of the next one. Every day offset
        // the tests use, up to 31 days, therefore stays inside them, even around New Year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String yearStart = "01-01-" + (year - 1) + " 00:00:00", yearEnd = "31-12-" + (year + 1) + " 23:59:59";
        JSONObject asha = SignedInMember.signIn(app, "Asha", "is_manager", true);
        account = asha.getString("account");
        me = asha.getString("_id");
        // Ben reports to Asha through his manager field, the link that the team and inbox tests
        // depend on.
        member = store.insert("users", StubServer.json("firstname", "Ben", "lastname", "Kim", "account", account, "manager", me)).getString("_id");
        // Ben gets his own token record in the same account.
        store.insert("tokens", StubServer.json("mtoken", "ben-" + account, "user", member, "account", account));
        JSONObject leaveProfile = store.insert("leaveProfiles", StubServer.json("account", account, "version", 1,
                "from", yearStart, "to", yearEnd, "leaves", new JSONArray()
                        .put(StubServer.json("_id", "casual", "type", "Casual", "sub_type", "", "quota", 12))
                        .put(StubServer.json("_id", "comp", "type", "Comp off", "sub_type", "compensatory", "quota", 0))));
        // The type id matches the Casual entry in the leave profile above; leave() and the apply
        // checks use it.
        casual = "casual";
        // One full-day public holiday ten days out, first to second session, not optional. The
        // apply test's working day, 14 or more days out, stays clear of it.
        JSONObject holidayProfile = store.insert("holidayProfiles", StubServer.json("account", account, "version", 1,
                "holidays", new JSONArray().put(StubServer.json("_id", "h1", "name", "Founders Day", "from_date", day(10),
                        "from_session", "first", "to_date", day(10), "to_session", "second", "type", new JSONArray()
                        .put(StubServer.json("_id", "public", "name", "Public", "is_optional_holiday", false))))));
        JSONArray workdays = new JSONArray();
        for (String d : new String[]{"monday", "tuesday", "wednesday", "thursday", "friday"}) workdays.put(StubServer.json("day", d, "session", "full"));
        JSONObject workdayProfile = store.insert("workdayProfiles", StubServer.json("account", account, "version", 1, "workdays", workdays));
        MyGcmListenerService.saveGcmToken(app, "device-token");
        // Cache keys carry the account id. A test that needs other data, such as the empty holiday
        // list at the end, overwrites the same key before opening the screen.
        CacheStore.put(app, "leaves_date_range_" + account, StubServer.json("from", yearStart, "to", yearEnd));
        CacheStore.put(app, "leaveProfiles_" + account, new JSONArray().put(leaveProfile));
        CacheStore.put(app, "holidayProfiles_" + account, new JSONArray().put(holidayProfile));
        CacheStore.put(app, "workdayProfiles_" + account, new JSONArray().put(workdayProfile));
    }

    /**
     * Returns only once Casual is shown on the landing screen, so the balances are on screen
     * before a test goes on.
     */
    private LeaveLandingActivity openLanding() throws InterruptedException {
        LeaveLandingActivity landing = Robolectric.buildActivity(LeaveLandingActivity.class,
                new Intent(app, LeaveLandingActivity.class)).setup().get();
        await(() -> find(landing.getWindow().getDecorView(), "Casual") != null);
        return landing;
    }

    /**
     * Inserts a full-day casual leave from fromToday to toToday. Duration counts both ends, so 20
     * to 21 gives 2.
     */
    private JSONObject leave(String user, String status, int fromToday, int toToday) {
        return store.insert("leaves", StubServer.json("account", account, "user", user, "type", StubServer.json("_id", casual, "type", "Casual"),
                "applied_from", StubServer.json("date", day(fromToday), "half", "full"), "applied_to", StubServer.json("date", day(toToday), "half", "full"),
                "duration", toToday - fromToday + 1, "leave_reason", "Trip", "status", status, "version", 1,
                "applied_on", day(-1) + " 10:00:00"));
    }

    /**
     * The intent of the next activity started for result. Robolectric removes it from its queue,
     * and if none was started this throws NullPointerException.
     */
    private Intent nextForResult(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * setup() takes the activity through create, start and resume. The pause then lets the work
     * they posted finish.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        pause();
        return activity;
    }

    private static Fragment shown(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A working day (Wednesday) two to three weeks from today. */
    private static Calendar workingDay() {
        // Starts fourteen days out and steps forward to a Wednesday, which gives 14 to 20 days:
        // past the holiday and on a workday. If today is a Wednesday, it lands exactly 14 days
        // ahead.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 14);
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) day.add(Calendar.DATE, 1);
        // Clears the time of day so only the date counts.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    @Test
    public void landingShowsBalancesHolidaysAndWhoIsOnLeave() throws Exception {
        // Ben is on approved leave today and tomorrow. Asha has none, so her Casual balance stays
        // at the full 12.
        leave(member, "approved", 0, 1);
        LeaveLandingActivity landing = openLanding();
        String shown = texts(landing.getWindow().getDecorView());
        assertTrue(shown.contains("12.0 / 12.0"));
        assertTrue(shown.contains("Founders Day"));
        assertTrue(shown.contains("Ben Kim"));
    }

    @Test
    public void applyForLeaveWithTypeDateAndSession() throws Exception {
        LeaveLandingActivity landing = openLanding();
        landing.findViewById(R.id.fab_apply_leave).performClick();
        pause();
        // The floating button starts the form for result, so its result has to go back to the
        // landing screen by hand later.
        Intent applyIntent = nextForResult(landing);
        ApplyLeaveActivity apply = open(ApplyLeaveActivity.class, applyIntent);
        await(() -> shown(apply, "applyLeave") != null);
        // The form is taken by its tag once shown. The type picker's answer is then fed straight
        // into it, with result code 1 and the type as JSON.
        ApplyLeaveFragment form = (ApplyLeaveFragment) shown(apply, "applyLeave");
        // The type as the balance list hands it back.
        form.onActivityResult(ApplyLeaveActivity.LEAVE_TYPE_REQUEST, 1, new Intent().putExtra("selected_leave_type",
                StubServer.json("_id", casual, "type", "Casual", "sub_type", "", "balance", 12).toString()));
        // The From calendar opened and left with back at once, before the form's exit slide ends: the form comes back in its place.
        form.getView().findViewById(R.id.dateFromRL).performClick();
        // Only 50 ms pass, so the calendar has appeared but the form's exit slide is still running
        // when back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(shown(apply, "caldroidFrag") != null);
        apply.onBackPressed();
        pause();
        assertTrue(form.isVisible());
        form.getView().findViewById(R.id.dateFromRL).performClick();
        pause();
        // The chosen Wednesday goes to the calendar's listener, as a tap on its cell would.
        Calendar day = workingDay();
        ((CaldroidFragment) shown(apply, "caldroidFrag")).getCaldroidListener().onSelectDate(day.getTime(), null);
        pause();
        // Picking a full day in the session sheet sets the leave to one day.
        shown(apply, "sessionFrag").getView().findViewById(R.id.txt_fullDay).performClick();
        pause();
        // The days beside their label.
        TextView days = form.getView().findViewById(R.id.txt_duration);
        // A width above zero shows that the duration was laid out, and its text starting with 1 is
        // the single day.
        assertTrue("\"" + days.getText() + "\" " + days.getWidth() + " px wide", days.getWidth() > 0 && days.getText().toString().startsWith("1"));
        ((TextView) form.getView().findViewById(R.id.note)).setText("Family trip");
        form.getView().findViewById(R.id.btn_Submit).performClick();
        pause();
        // Submitting finishes the form with RESULT_OK. Passing its result to the landing screen is
        // what sends the request to the stub server.
        assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
        shadowOf(landing).receiveResult(applyIntent, Activity.RESULT_OK, shadowOf(apply).getResultIntent());

        // Waits until exactly one of Asha's own leaves is in the store; Ben has none here.
        await(() -> store.list("leaves", l -> l.optString("user").equals(me)).length() == 1);
        JSONObject applied = store.list("leaves", l -> l.optString("user").equals(me)).getJSONObject(0);
        assertEquals("pending", applied.getString("status"));
        assertEquals(casual, applied.getJSONObject("type").getString("_id"));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(day.getTime()), applied.getJSONObject("applied_from").getString("date"));
        // One Wednesday taken as a full day gives a duration of 1.0.
        assertEquals(1.0, applied.getDouble("duration"), 0);
        assertEquals("Family trip", applied.getString("leave_reason"));
        // Applied under the leave profile that the landing page read from the cache.
        assertEquals(store.list("leaveProfiles", p -> p.optString("account").equals(account)).getJSONObject(0).getString("_id"),
                applied.getJSONArray("leaveProfiles").getJSONObject(0).getString("_id"));
    }

    @Test
    public void leaveDatesLoadedWhileTheFormIsInTheBackgroundShowTheFormOnReturn() throws Exception {
        // AsyncTasks started during setup are captured instead of run, so their loads can be
        // finished only after the activity is stopped.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<ApplyLeaveActivity> apply = Robolectric.buildActivity(ApplyLeaveActivity.class,
                new Intent(app, ApplyLeaveActivity.class)).setup();
        // Pausing, saving state and stopping puts the form in the background, as when a user
        // leaves the app.
        apply.pause().saveInstanceState(new Bundle()).stop();
        // Clears the override so that the captured loads, and any task they start, run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        loads.forEach(Runnable::run);
        pause();
        // Back in the foreground, the form fragment must be shown with the dates that loaded while
        // the activity was stopped.
        apply.restart().resume();
        await(() -> shown(apply.get(), "applyLeave") != null);
    }

    @Test
    public void applyForCompOffForAWorkedDayOff() throws Exception {
        Calendar day = Calendar.getInstance();
        // The do-while steps back at least one day, so this is the latest Sunday before today. On
        // a Sunday it gives the one seven days ago.
        do day.add(Calendar.DATE, -1); while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        String sunday = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(day.getTime());
        // A punch in at 09:00 and a punch out at 17:30 on that Sunday make it a worked day off to
        // claim.
        store.insert("attendance_actions", StubServer.json("account", account, "user", me, "action_time", sunday + " 09:00:00"));
        store.insert("attendance_actions", StubServer.json("account", account, "user", me, "action_time", sunday + " 17:30:00"));
        LeaveLandingActivity landing = openLanding();
        landing.findViewById(R.id.fab_comp_off).performClick();
        pause();
        Intent compOffIntent = nextForResult(landing);
        ApplyCompOffActivity compOff = open(ApplyCompOffActivity.class, compOffIntent);
        // Opens the list of claimable dates for result.
        compOff.findViewById(R.id.dateSelectSection).performClick();
        Intent datesIntent = nextForResult(compOff);
        CompOffDates dates = open(CompOffDates.class, datesIntent);
        ViewGroup list = dates.findViewById(R.id.compOffDatesList);
        await(() -> list.getChildCount() > 0);
        assertNotNull(find(list, sunday));
        // Selects the first listed date. The find above has already checked that the Sunday is
        // listed.
        list.getChildAt(0).performClick();
        pause();
        // The Done item uses its own action view, so that view is clicked rather than the menu
        // item.
        shadowOf(dates).getOptionsMenu().findItem(R.id.action_done).getActionView().performClick();
        shadowOf(compOff).receiveResult(datesIntent, shadowOf(dates).getResultCode(), shadowOf(dates).getResultIntent());
        ((TextView) compOff.findViewById(R.id.note)).setText("Worked the launch");
        // The leave_filter item's action view submits the comp-off request.
        shadowOf(compOff).getOptionsMenu().findItem(R.id.leave_filter).getActionView().performClick();
        pause();
        shadowOf(landing).receiveResult(compOffIntent, Activity.RESULT_OK, shadowOf(compOff).getResultIntent());

        await(() -> store.list("leaves", l -> l.optString("user").equals(me)).length() == 1);
        JSONObject request = store.list("leaves", l -> l.optString("user").equals(me)).getJSONObject(0);
        // The request must be flagged compensatory, with the Comp off type and the claimed Sunday
        // as its date.
        assertEquals(1, request.getInt("compensatory"));
        assertEquals("comp", request.getJSONObject("type").getString("_id"));
        assertEquals(sunday, request.getJSONArray("compensatory_dates").getJSONObject(0).getString("date"));
        assertEquals("pending", request.getString("status"));
    }

    @Test
    public void aDatePickedBesideAListedOneIsAddedToTheList() throws Exception {
        // A date a week ago is already listed, and custom dates are allowed for this type.
        CompOffDates dates = open(CompOffDates.class, new Intent(app, CompOffDates.class)
                .putExtra("leave_type", StubServer.json("_id", "comp", "custom_date_allowed", true).toString())
                .putExtra("selectedDate", new JSONArray().put(StubServer.json("date", day(-7))).toString()));
        android.widget.ListView list = dates.findViewById(R.id.compOffDatesList);
        // The picker answers with the day after the listed date.
        dates.findViewById(R.id.select_dates_sec).performClick();
        shadowOf(dates).receiveResult(nextForResult(dates), Activity.RESULT_OK,
                new Intent().putExtra("dates", new JSONArray().put(StubServer.json("date", day(-6))).toString()));
        // Until the list is told of the new row, the adapter must not count it: a scroll would crash.
        Thread.sleep(500);
        // Thread.sleep waits in real time without running the main looper, so anything posted
        // there has not run yet. The list's count and its adapter's count must already agree.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // After idling, both the old and the new date are in the list.
        pause();
        assertNotNull(find(list, day(-7)));
        assertNotNull(find(list, day(-6)));
    }

    @Test
    public void withdrawAnApprovedLeaveFromMyRequests() throws Exception {
        // Asha's own approved leave, 20 to 21 days out, which the My Request list shows.
        String id = leave(me, "approved", 20, 21).getString("_id");
        LeaveLandingActivity landing = openLanding();
        tap(landing.getWindow().getDecorView(), "My Request");
        await(() -> find(landing.findViewById(R.id.fragment_preview), "Casual") != null);
        tap(landing.findViewById(R.id.fragment_preview), "Casual");
        await(() -> shown(landing, "leave_preview") != null && shown(landing, "leave_preview").getView() != null);
        shown(landing, "leave_preview").getView().findViewById(R.id.btn_cancel).performClick();
        pause();
        // The confirmation dialog is read from a static field on FeedViewUtils, and Done confirms
        // the withdrawal.
        FeedViewUtils.currentDialog.findViewById(R.id.btDone).performClick();
        // Withdrawing an approved leave marks it approved-canceled in the store.
        await(() -> store.find("leaves", id).optString("status").equals("approved-canceled"));
        assertEquals("approved-canceled", store.find("leaves", id).optString("status"));
    }

    @Test
    public void managerApprovesFromTheInbox() throws Exception {
        String id = leave(member, "pending", 5, 5).getString("_id");
        LeaveLandingActivity landing = openLanding();
        tap(landing.getWindow().getDecorView(), "Team's Request");
        // Waits until the team inbox fragment fills the preview area and its adapter holds Ben's
        // pending request.
        await(() -> landing.getSupportFragmentManager().findFragmentById(R.id.fragment_preview) instanceof ManagerInboxFragment
                && ((ManagerInboxFragment) landing.getSupportFragmentManager().findFragmentById(R.id.fragment_preview)).adapter.data.length() > 0);
        tap(landing.findViewById(R.id.fragment_preview), "Ben Kim");
        Intent actionIntent = nextForResult(landing);
        // Ben's pending leave opens the action screen for result. Approving must also record Asha
        // as action_by.
        ManagerLeaveAction action = open(ManagerLeaveAction.class, actionIntent);
        action.findViewById(R.id.approve_btn).performClick();
        shadowOf(landing).receiveResult(actionIntent, Activity.RESULT_OK, shadowOf(action).getResultIntent());
        await(() -> store.find("leaves", id).optString("status").equals("approved"));
        assertEquals("approved", store.find("leaves", id).optString("status"));
        assertEquals(me, store.find("leaves", id).optString("action_by"));
    }

    @Test
    public void managerApprovesACompOff() throws Exception {
        // A pending comp-off from Ben for a full day three days ago. It has compensatory dates but
        // no applied_from or applied_to.
        String id = store.insert("leaves", StubServer.json("account", account, "user", member, "type", StubServer.json("_id", "comp", "type", "Comp off"),
                "compensatory", 1, "compensatory_dates", new JSONArray().put(StubServer.json("date", day(-3), "session", "full")),
                "duration", 1, "status", "pending", "version", 1, "applied_on", day(-1) + " 10:00:00")).getString("_id");
        LeaveLandingActivity landing = openLanding();
        tap(landing.getWindow().getDecorView(), "Team's Request");
        await(() -> find(landing.findViewById(R.id.fragment_preview), "Ben Kim") != null);
        tap(landing.findViewById(R.id.fragment_preview), "Ben Kim");
        Intent compOffIntent = nextForResult(landing);
        // A comp-off request opens the comp-off form rather than the leave action screen, and the
        // manager approves it there.
        ApplyCompOffActivity compOff = open(ApplyCompOffActivity.class, compOffIntent);
        compOff.findViewById(R.id.approve_btn).performClick();
        shadowOf(landing).receiveResult(compOffIntent, Activity.RESULT_OK, shadowOf(compOff).getResultIntent());
        await(() -> store.find("leaves", id).optString("status").equals("approved"));
        assertEquals("approved", store.find("leaves", id).optString("status"));
    }

    @Test
    public void teamMemberDetailsShowTheirBalances() throws Exception {
        // Ben's approved leave covers two days of his quota of twelve, so his details must show
        // 10.0.
        leave(member, "approved", 30, 31);
        LeaveLandingActivity landing = openLanding();
        tap(landing.getWindow().getDecorView(), "My Team");
        await(() -> find(landing.findViewById(R.id.fragment_preview), "Ben Kim") != null);
        tap(landing.findViewById(R.id.fragment_preview), "Ben Kim");
        // Team details are started without a result, so the plain next started intent is read.
        Intent detailIntent = shadowOf(landing).getNextStartedActivity();
        assertEquals("individual_details", detailIntent.getStringExtra("screen"));
        LeaveFragmentPreviewActivity details = open(LeaveFragmentPreviewActivity.class, detailIntent);
        // Two approved days are taken from the twelve.
        View shown = details.getWindow().getDecorView();
        await(() -> find(shown, "10.0") != null);
        assertNotNull(find(shown, "10.0"));
    }

    @Test
    public void myTeamRefusedByTheServerStopsItsSpinner() throws Exception {
        LeaveLandingActivity landing = openLanding();
        // The token is marked expired only after the landing screen has loaded, so the server
        // refuses the team list request that the tap sends.
        store.update("tokens", store.findBy("tokens", "user", me).getString("_id"), StubServer.json("expired", true));
        tap(landing.getWindow().getDecorView(), "My Team");
        SwipeRefreshLayout spinner = landing.findViewById(R.id.swipeRefresh_team);
        // The spinner must stop even though the request fails.
        await(() -> !spinner.isRefreshing());
    }

    @Test
    public void aLeaveRequestNamesTheCachedHolidayAndWorkdayProfiles() throws Exception {
        LeaveLandingActivity landing = openLanding();
        // readActivityIntent builds the request from a form result without the UI. Its data must
        // name the cached holiday and workday profiles by their ids.
        JSONObject request = landing.readActivityIntent(new Intent().putExtra("data", StubServer.json("type", StubServer.json("_id", casual, "type", "Casual"),
                "leave_reason", "Trip", "duration", 1, "applied_from", StubServer.json("date", day(20), "half", "full"),
                "applied_to", StubServer.json("date", day(20), "half", "full")).toString())).getJSONObject("data");
        assertEquals(CacheStore.getJsonArray(app, "holidayProfiles_" + account).getJSONObject(0).getString("_id"),
                request.getJSONArray("holidayProfiles").getJSONObject(0).optString("_id"));
        assertEquals(CacheStore.getJsonArray(app, "workdayProfiles_" + account).getJSONObject(0).getString("_id"),
                request.getJSONArray("workdayProfiles").getJSONObject(0).optString("_id"));
    }

    @Test
    public void allHolidaysWithoutACachedHolidayProfileShowNoData() throws Exception {
        // No cached holiday profile: an empty list under the account's key.
        CacheStore.put(app, "holidayProfiles_" + account, new JSONArray());
        LeaveLandingActivity landing = openLanding();
        // View all opens the holidays fragment in the preview area, which must then show its
        // no-data layout.
        landing.findViewById(R.id.txt_view_all_holidays).performClick();
        pause();
        Fragment holidays = landing.getSupportFragmentManager().findFragmentById(R.id.fragment_preview);
        assertTrue(holidays instanceof HolidaysPreviewFragment);
        assertEquals(View.VISIBLE, holidays.getView().findViewById(R.id.no_data_layout).getVisibility());
    }
}
