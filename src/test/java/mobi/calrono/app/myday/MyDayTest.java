/*
 * Each test seeds StubServer's store, and for tasks and projects the Firestore collections under
 * the account, for a new account and member. It then signs in, builds
 * CalronoLandingFragmentActivity and polls My Day's RecyclerView with await until the expected
 * cards show. Where cards sit below the first screen, each poll scrolls by 40 pixels before
 * checking, so the list keeps moving until the text appears. Taps on cards are checked through the
 * intent next(landing) takes, and some target screens are built from it to act further. wholeText
 * checks that a label fits on one line within its view.
 */
package mobi.calrono.app.myday;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import backend.StubServer;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import mobi.calrono.app.R;
import mobi.calrono.app.email.EmailListActivity;
import mobi.calrono.app.feeds.PollDetailsActivity;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.UpdateUserProfileActivity;
import mobi.calrono.appsv2.UserProfileActivity;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.SignInTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** My Day shows each shortcut, the dashboard's numbers, a channel to follow and the member's own leaves, counts the colleagues on leave today, and its Team updates card lists them; each card shows its whole text and its
 * names, opens what it holds, and takes a wish or a poll vote. */
@RunWith(RobolectricTestRunner.class)
public class MyDayTest {

    @Test
    public void teamUpdatesListTheColleaguesOnLeave() throws Exception {
        // Retrofit hands its callbacks to the main thread, as on a device, only on Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
        // The account for the member record; the records My Day reads are seeded under the account
        // id cached at sign-in.
        String org = StubServer.store().insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        StubServer.store().insert("users", StubServer.json("firstname", "Meera", "mobile", "9876500003", "country_code", "IN", "account", org));
        for (String app : new String[] {"Site visits", "Stock count"}) StubServer.store().insert("apps", StubServer.json("appname", app, "version", "1", "account", org));
        Intent toLanding = SignInTest.signIn("9876500003");
        // The account id sign-in cached; the leaves, dashboard, posts and channel use it so they
        // match what My Day loads.
        String accountId = CacheStore.getString(ApplicationProvider.getApplicationContext(), "currentAccountId");
        // Leave dates are objects holding today's date as dd-MM-yyyy.
        JSONObject today = new JSONObject().put("date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()));
        JSONObject casual = new JSONObject().put("_id", "cl").put("type", "Casual leave");
        // Two colleagues an administrator added (no picture colour), on leave today, and the member's own leave.
        JSONArray followers = new JSONArray();
        // These colleagues carry no picture colour, so the list later shows their initials AR and
        // RD.
        for (String[] name : new String[][]{{"Asha", "Rao"}, {"Ravi", "Das"}}) {
            JSONObject colleague = StubServer.store().insert("users", new JSONObject().put("account", accountId)
                    .put("firstname", name[0]).put("lastname", name[1]));
            // The two colleague ids become the channel's followers, which gives the "2 followers"
            // text.
            followers.put(colleague.optString("_id"));
            StubServer.store().insert("leaves", new JSONObject().put("account", accountId).put("user", colleague.optString("_id")).put("status", "approved")
                    .put("type", casual).put("applied_from", today).put("applied_to", today).put("duration", 1));
        }
        // The member's own leave is pending with a duration of 2, which shows as "2 Days".
        StubServer.store().insert("leaves", new JSONObject().put("account", accountId).put("user", StubServer.store().findBy("users", "mobile", "9876500003").optString("_id"))
                .put("status", "pending").put("type", casual).put("applied_from", today).put("applied_to", today).put("duration", 2));
        StubServer.store().insert("dashboards", StubServer.json("account", accountId, "name", "Sales", "widgets", new JSONArray().put(
                StubServer.json("type", "critical_number", "widgets", new JSONArray().put(StubServer.json("_id", "w1", "name", "Open orders",
                        "sub_name", "today", "data", StubServer.json("value", "3")))))));
        // A text post and a document post for the Posts card.
        JSONObject meera = StubServer.json("_id", StubServer.store().findBy("users", "mobile", "9876500003").optString("_id"), "name", "Meera");
        StubServer.store().insert("posts", StubServer.json("type", "post", "account", accountId, "text", "Lunch at noon", "owner", meera, "createdAt", "01-12-2026 10:00:00"));
        StubServer.store().insert("posts", StubServer.json("type", "post", "account", accountId, "text", "The plan", "owner", meera, "createdAt", "01-12-2026 11:00:00",
                "docs", new JSONArray().put(StubServer.json("filename", "plan.pdf", "filepath", "http://localhost/plan.pdf", "filesize", "2 KB"))));

        // A channel the colleagues follow and the member doesn't: My Day suggests it.
        StubServer.store().insert("channels", StubServer.json("account", accountId, "name", "Field news", "followers", followers));

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        View myDay = landing.findViewById(R.id.main_recyclerview);
        // The on-leave text is the first colleague's full name plus "+1" for the second colleague.
        // The other texts come from the dashboard widget, the two seeded apps and the channel's
        // two followers.
        await(() -> shows(myDay, "Asha Rao +1") && shows(myDay, "2 Days") && shows(myDay, "Open orders")
                && shows(myDay, "Site visits") && shows(myDay, "Stock count") && shows(myDay, "2 followers"));
        // Each post's row holds just its type's views: the text post's row takes well under half the screen.
        await(() -> shows(myDay, "Lunch at noon") && shows(myDay, "plan.pdf"));
        // Climbs from the text view up to the direct child of a RecyclerView, which is the post's
        // row.
        View row = find(myDay, "Lunch at noon");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        // A text-only row must be shorter than half the root view's height.
        assertTrue(row.getHeight() < myDay.getRootView().getHeight() / 2);
        tap(myDay, "On leave today");

        // next(landing) takes the intent the tap on the on-leave card started.
        Intent toList = next(landing);
        assertEquals(MydayOnLeaveDetails.class.getName(), toList.getComponent().getClassName());
        MydayOnLeaveDetails list = Robolectric.buildActivity(MydayOnLeaveDetails.class, toList).setup().get();
        // The list shows today's date in the dd MMM, yyyy pattern.
        String day = new SimpleDateFormat("dd MMM, yyyy", Locale.US).format(new Date());
        View rows = list.getWindow().getDecorView();
        // Initials come from the first letters of first and last names, for example AR for the
        // first colleague.
        await(() -> shows(rows, "Asha Rao") && shows(rows, "Ravi Das") && shows(rows, day) && shows(rows, "AR") && shows(rows, "RD"));
    }

    /**
     * A fixed 360 by 640 dp screen, so the one-line checks run at phone width.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void cardsShowTheirWholeTextWithNamesAndTheQuestion() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        String org = StubServer.store().insert("accounts", StubServer.json("org_name", "Loomworks")).getString("_id");
        // The email matches one of the mail thread's addresses, which puts the thread in the
        // member's mailbox.
        String me = StubServer.store().insert("users", StubServer.json("firstname", "Kiran", "mobile", "9876500031", "country_code", "IN", "account", org,
                "email", "kiran@loom.test", "created_on", "01-01-2020 09:00:00")).optString("_id");
        // today.substring(0, 6) keeps the "dd-MM-" part, so the birthday and joining records below
        // fall on today's day and month in another year.
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        String today = day.format(new Date());
        // A colleague born today, a member who joined this week with designations as sign-up stores them (a list).
        String lata = StubServer.store().insert("users", StubServer.json("firstname", "Lata", "lastname", "Iyer", "account", org, "dob", today.substring(0, 6) + "1990",
                "designations", "Weaver", "created_on", "01-01-2020 09:00:00")).optString("_id");
        // Designations go in as a JSON array here and as a plain string for the colleague above,
        // so the card must display both forms.
        StubServer.store().insert("users", StubServer.json("firstname", "Suresh", "lastname", "Nair", "account", org,
                "designations", new JSONArray().put("Dyer"), "created_on", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new Date())));
        // The location's name and address show joined as "Mill yard, Gate 2".
        StubServer.store().insert("events", StubServer.json("account", org, "name", "Annual safety drill", "start_date", "16-12-2026 10:00:00",
                "location", StubServer.json("name", "Mill yard", "address", "Gate 2")));
        StubServer.store().insert("posts", StubServer.json("type", "poll", "account", org, "question", "Shift change at 6 or 7?", "createdAt", "01-12-2026 10:00:00",
                "owner", StubServer.json("_id", "a", "name", "Asha"),
                "options", new JSONArray().put(StubServer.json("text", "Six")).put(StubServer.json("text", "Seven")), "votes", new JSONObject()));
        // Followers a and b give "2 followers"; the member is not among them, so the card offers
        // Follow.
        StubServer.store().insert("channels", StubServer.json("account", org, "name", "Loom maintenance", "followers", new JSONArray().put("a").put("b")));
        // The other cards: workdays (the punch-in reminder), a record Lata passed on to the member, a task and a project of the
        // member's, an unread mail in the member's mailbox and a colleague who joined on this day in 2019.
        StubServer.store().insert("workdayProfiles", StubServer.json("account", org, "version", 1, "workdays", new JSONArray()));
        // Timestamps for the report node and the mail are formatted in UTC.
        SimpleDateFormat stamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        stamp.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The open leaf n2 is the member's and its parent n1 was done by the colleague, so the
        // card reads "Assigned by" with the colleague's name.
        StubServer.store().insert("reports", StubServer.json("account", org, "appId", "visits", "status", "open", "leafNodes", new JSONArray().put("n2"),
                "user", StubServer.json("_id", lata, "name", "Lata Iyer"), "nodes", StubServer.json(
                        "n1", StubServer.json("_id", "n1", "status", "done", "user", StubServer.json("_id", lata, "name", "Lata Iyer")),
                        "n2", StubServer.json("_id", "n2", "parentId", "n1", "status", "open", "modified_on", stamp.format(new Date()),
                                "user", StubServer.json("_id", me, "name", "Kiran")))));
        // An open, undeleted task assigned to the member and due one day ahead (86,400,000 ms),
        // stored under the account's tasks path.
        FirebaseFirestore.getInstance().collection("huddlesProd/" + org + "/tasks/").add(new java.util.HashMap<>(java.util.Map.of("name", "Oil the looms",
                "assignees", java.util.Arrays.asList(me), "deleted", false, "closed", false, "endDate", new Timestamp(new Date(System.currentTimeMillis() + 86400000L)))));
        // An open project that lists the member among its users, created now.
        FirebaseFirestore.getInstance().collection("huddlesProd/" + org + "/projects/").add(new java.util.HashMap<>(java.util.Map.of("name", "Shed two revamp",
                "users", java.util.Arrays.asList(me), "deleted", false, "status", "opened", "createdDate", new Timestamp(new Date()))));
        // One unread message in the thread gives My Day an unread mail card for the member.
        StubServer.store().insert("mail_threads", StubServer.json("Subject", "Yarn delivery", "thread_id", "yarn", "account_id", org,
                "thread_emails", new JSONArray().put("sales@spinners.test").put("kiran@loom.test"), "unread_message_ids", new JSONArray().put("y1"),
                "thread_messages", new JSONArray().put(StubServer.json("message_id", "y1", "from", "sales@spinners.test", "date", stamp.format(new Date()),
                        "snippet", "Arriving Monday", "sender", StubServer.json("name", "Spinners Ltd"), "unread_message", true))));
        // Joined on today's day and month in 2019, so the card shows this as an anniversary.
        StubServer.store().insert("users", StubServer.json("firstname", "Meena", "lastname", "Das", "account", org, "doj", today.substring(0, 6) + "2019",
                "created_on", "01-01-2020 09:00:00"));
        // Sign-in happens after all the seeding, so the first load of My Day already sees every
        // record.
        Intent toLanding = SignInTest.signIn("9876500031");

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        RecyclerView myDay = landing.findViewById(R.id.main_recyclerview);
        // Texts that must each fit on one line; wholeText returns false until the text is found
        // and fits.
        String[] texts = {"Lata Iyer", "Weaver", "Suresh Nair", "Dyer", "16 Dec 2026 10:00 AM", "Annual safety drill",
                "Mill yard, Gate 2", "Shift change at 6 or 7?", "2 followers", "Loom maintenance", "Follow"};
        for (String text : texts) {
            // Cards further down come into view as the list scrolls.
            await(() -> { myDay.scrollBy(0, 40); return wholeText(myDay, text); });
        }
        // Each of the other cards shows its text, and a tap on its row opens what its holder opens.
        String[][] opens = {{"Start your day", AttendanceMainActivity.class.getName()}, {"Assigned by: Lata Iyer", AppFieldDisplyActivity.class.getName()},
                {"Oil the looms", TaskDetailActivity.class.getName()}, {"Shed two revamp", ProjectsDetailActivity.class.getName()},
                {"Yarn delivery", EmailListActivity.class.getName()}, {"Meena Das", UserProfileActivity.class.getName()}};
        // For each card: scroll until its text shows whole, tap it, then compare the class the
        // started intent targets.
        for (String[] card : opens) {
            await(() -> { myDay.scrollBy(0, 40); return wholeText(myDay, card[0]); });
            tap(myDay, card[0]);
            assertEquals(card[1], next(landing).getComponent().getClassName());
        }
    }

    /**
     * The member's only open task has no endDate, and a project follows it.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aTaskWithNoDueDateLeavesNoBlankCard() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        String org = StubServer.store().insert("accounts", StubServer.json("org_name", "Spinworks")).getString("_id");
        String me = StubServer.store().insert("users", StubServer.json("firstname", "Anil", "mobile", "9876500047", "country_code", "IN", "account", org,
                "created_on", "01-01-2020 09:00:00")).optString("_id");
        // The member's only open task has no due date; a project of the member's comes after it.
        FirebaseFirestore.getInstance().collection("huddlesProd/" + org + "/tasks/").add(new java.util.HashMap<>(java.util.Map.of("name", "Sweep the shed",
                "assignees", java.util.Arrays.asList(me), "deleted", false, "closed", false)));
        FirebaseFirestore.getInstance().collection("huddlesProd/" + org + "/projects/").add(new java.util.HashMap<>(java.util.Map.of("name", "Shed three revamp",
                "users", java.util.Arrays.asList(me), "deleted", false, "status", "opened", "createdDate", new Timestamp(new Date()))));
        Intent toLanding = SignInTest.signIn("9876500047");

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        RecyclerView myDay = landing.findViewById(R.id.main_recyclerview);
        // No screen-tall blank card stands before the project: it shows on the first screen.
        await(() -> shows(myDay, "Shed three revamp"));
        // Every laid-out child must be shorter than the list itself, so no blank row fills the
        // whole screen.
        for (int i = 0; i < myDay.getChildCount(); i++) assertTrue(myDay.getChildAt(i).getHeight() < myDay.getHeight());
    }

    @Test
    public void aWishAndAPollVoteGoFromMyDay() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        String org = StubServer.store().insert("accounts", StubServer.json("org_name", "Dyeworks")).getString("_id");
        JSONObject me = StubServer.store().insert("users", StubServer.json("firstname", "Nisha", "mobile", "9876500032", "country_code", "IN", "account", org,
                "created_on", "01-01-2020 09:00:00"));
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        // Born on today's day and month, which puts this colleague on the birthday card.
        JSONObject born = StubServer.store().insert("users", StubServer.json("firstname", "Gopal", "lastname", "Shah", "account", org,
                "dob", today.substring(0, 6) + "1985", "created_on", "01-01-2020 09:00:00"));
        // created_on is now, so this colleague counts as newly joined.
        JSONObject joined = StubServer.store().insert("users", StubServer.json("firstname", "Rekha", "lastname", "Pai", "account", org,
                "created_on", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new Date())));
        // The poll ends five hours from now (5 × 3,600,000 ms), so its card shows "hours left".
        String poll = StubServer.store().insert("posts", StubServer.json("type", "poll", "account", org, "question", "Lunch on Friday?",
                "owner", StubServer.json("_id", born.optString("_id"), "name", "Gopal Shah"), "createdAt", "01-12-2026 10:00:00", "seq", 1,
                "end_date", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 5 * 3600000L)),
                "options", new JSONArray().put(StubServer.json("text", "Thali")).put(StubServer.json("text", "Biryani")), "votes", new JSONObject())).optString("_id");
        Intent toLanding = SignInTest.signIn("9876500032");
        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        RecyclerView myDay = landing.findViewById(R.id.main_recyclerview);

        // An empty wish sends the card's message, and the row then reads "Wish sent".
        for (JSONObject colleague : new JSONObject[] {born, joined}) {
            String name = colleague.optString("firstname") + " " + colleague.optString("lastname");
            await(() -> { myDay.scrollBy(0, 40); return shows(myDay, name); });
            // The wish row lives in a list nested inside a My Day card. The loop climbs until the
            // parent is a RecyclerView other than myDay, which stops at that nested row.
            View row = find(myDay, name);
            while (!(row.getParent() instanceof RecyclerView) || row.getParent() == myDay) row = (View) row.getParent();
            // The wish text is left empty, so the card's own message goes out.
            row.findViewById(R.id.wish_send_button).performClick();
            // An effectively final copy for the lambda below.
            View sent = row;
            // Waits for exactly one message to this colleague that contains their first name, the
            // row reading "Wish sent", and the send button no longer shown.
            await(() -> StubServer.store().count("messages", m -> m.optString("to").equals(colleague.optString("_id"))
                    && m.optString("text").contains(colleague.optString("firstname"))) == 1 && shows(sent, "Wish sent")
                    && !sent.findViewById(R.id.wish_send_button).isShown());
        }

        // The poll shows its deadline, and opened from My Day it takes a vote.
        await(() -> { myDay.scrollBy(0, 40); return shows(myDay, "Lunch on Friday?") && shows(myDay, "hours left"); });
        tap(myDay, "Lunch on Friday?");
        // The poll's details screen is built from the intent the tap started.
        PollDetailsActivity details = Robolectric.buildActivity(PollDetailsActivity.class, next(landing)).setup().get();
        View screen = details.getWindow().getDecorView();
        await(() -> shows(screen, "Thali"));
        tap(screen, "Thali");
        // The vote must be stored under the member's id. As the only voter, the member shows as
        // "You 100%".
        await(() -> StubServer.store().find("posts", poll).optJSONObject("votes").has(me.optString("_id")) && shows(screen, "You 100%"));
    }

    /**
     * The event's location has a name and no address.
     */
    @Test
    public void anEventPlacedOnlyByNameShowsJustTheName() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        String org = StubServer.store().insert("accounts", StubServer.json("org_name", "Tannery")).getString("_id");
        StubServer.store().insert("users", StubServer.json("firstname", "Vikram", "mobile", "9876500048", "country_code", "IN", "account", org));
        StubServer.store().insert("events", StubServer.json("account", org, "name", "Town hall", "start_date", "16-12-2026 10:00:00",
                "location", StubServer.json("name", "Canteen")));
        Intent toLanding = SignInTest.signIn("9876500048");
        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        RecyclerView myDay = landing.findViewById(R.id.main_recyclerview);
        await(() -> { myDay.scrollBy(0, 40); return shows(myDay, "Canteen"); });
        // Exact equality means the text carries no separator or empty address after the name.
        assertEquals("Canteen", String.valueOf(((TextView) find(myDay, "Canteen")).getText()));
    }

    /**
     * A 1200 dp tall screen, so more of My Day fits on screen without scrolling.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void theProfileCardShowsTheCompletionSavedFromIt() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        String org = StubServer.store().insert("accounts", StubServer.json("org_name", "Ropeworks")).getString("_id");
        StubServer.store().insert("users", StubServer.json("firstname", "Farah", "mobile", "9876500049", "country_code", "IN", "account", org));
        Intent toLanding = SignInTest.signIn("9876500049");
        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        RecyclerView myDay = landing.findViewById(R.id.main_recyclerview);
        // 22% is the completion shown for a member seeded with only a first name, mobile and
        // account.
        await(() -> shows(myDay, "22%"));

        // The member adds a last name in the editor the card opens.
        tap(myDay, "22%");
        UpdateUserProfileActivity editor = Robolectric.buildActivity(UpdateUserProfileActivity.class, next(landing)).setup().get();
        RecyclerView fields = editor.findViewById(R.id.rv_update_profile);
        await(() -> shows(fields, "Farah"));
        // Finds the field by its Last name hint and types the value. Tapping the toolbar's done
        // item afterwards saves it.
        for (int i = 0; i < fields.getChildCount(); i++) {
            TextInputLayout label = fields.getChildAt(i).findViewById(R.id.txt_lbl);
            if (label != null && "Last name".equals(String.valueOf(label.getHint()))) ((EditText) fields.getChildAt(i).findViewById(R.id.et_val)).setText("Khan");
        }
        ((Toolbar) editor.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_done).getActionView()
                .findViewById(R.id.menuItemText).performClick();
        // After the save, the card on My Day rises to 33% with the last name added.
        await(() -> shows(myDay, "33%"));
    }

    /** The text shows on one line, as wide as it needs. */
    private static boolean wholeText(View root, String text) {
        // find may return something that is not a TextView, or nothing at all; both give false, so
        // await keeps scrolling.
        View view = find(root, text);
        if (!(view instanceof android.widget.TextView)) return false;
        android.widget.TextView shown = (android.widget.TextView) view;
        // The text's measured width at the view's paint must fit inside the view's width minus its
        // total left and right padding. For example, a 200 px text in a 220 px view with 10 px of
        // padding on each side just fits.
        return shown.getPaint().measureText(String.valueOf(shown.getText())) <= shown.getWidth() - shown.getTotalPaddingLeft() - shown.getTotalPaddingRight();
    }

    /** The refresh spinner's animation ends (and the refresh starts) when it is drawn, as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPullOnMyDayShowsWhatWasAddedSince() throws Exception {
        // Real draw traversals let drawing run the spinner's animation. The flag is reset in
        // finally so later tests do not inherit it.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            System.setProperty("java.vm.name", "Dalvik");
            String org = StubServer.store().insert("accounts", StubServer.json("org_name", "Loom works")).getString("_id");
            StubServer.store().insert("users", StubServer.json("firstname", "Kiran", "mobile", "9876500046", "country_code", "IN", "account", org));
            Intent toLanding = SignInTest.signIn("9876500046");
            // The account id sign-in cached; the posts go under it so My Day loads them.
            String accountId = CacheStore.getString(ApplicationProvider.getApplicationContext(), "currentAccountId");
            JSONObject kiran = StubServer.json("_id", StubServer.store().findBy("users", "mobile", "9876500046").optString("_id"), "name", "Kiran");
            StubServer.store().insert("posts", StubServer.json("type", "post", "account", accountId, "text", "Looms oiled", "owner", kiran, "createdAt", "02-12-2026 09:00:00"));

            CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
            View myDay = landing.findViewById(R.id.main_recyclerview);
            SwipeRefreshLayout refresh = landing.findViewById(R.id.swipeContainer);
            // Waits for the first load to finish, so the pull starts a new refresh instead of
            // landing during the first load.
            await(() -> shows(myDay, "Looms oiled") && !refresh.isRefreshing());
            // This post is added after the first load, so it can only appear through the pull.
            StubServer.store().insert("posts", StubServer.json("type", "post", "account", accountId, "text", "Dye vat cleaned", "owner", kiran, "createdAt", "02-12-2026 10:00:00"));

            // The member pulls the list down from its top.
            int[] at = new int[2];
            // The list's position in window coordinates, because touch events go to the decor
            // view.
            myDay.getLocationInWindow(at);
            // The touch starts at the list's horizontal centre, 20 px below its top edge.
            float x = at[0] + myDay.getWidth() / 2f, y = at[1] + 20;
            View window = landing.getWindow().getDecorView();
            // All events of the gesture share this down time, so they read as one gesture.
            long down = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            // Ten moves 16 ms apart, each 60 px lower than the start, for a 600 px drag.
            for (int step = 1; step <= 10; step++) {
                window.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x, y + step * 60, 0));
            }
            // The gesture ends 200 ms after it began, at the last move's height of 600 px below
            // the start.
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y + 600, 0));
            // The post added after the first load must show once the refresh completes.
            await(() -> shows(myDay, "Dye vat cleaned"));
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }
}
