/*
 * Robolectric tests that drive the app's custom workflow screens against a local HTTP server whose
 * in-memory `Store` the tests seed before acting and read afterwards to check what was sent.
 * Before each test, `organisation` deletes stored reports of every app id starting with "app" and
 * wipes the device database. It seeds the account, three users and the "Site visits" definition
 * only the first time in a JVM, because the store outlives single tests. A test signs a member in
 * with `signIn`, opens a screen with `openApp` or `Robolectric.buildActivity`, and drives it
 * through the views that `views`, `find` and `tap` locate. Since Robolectric never launches
 * started activities, it builds each one from the captured intent and feeds its result back.
 * `idle` advances the main looper between steps, and `onlyRecord` with `node` then pull the single
 * stored report and its current node.
 */
package mobi.calrono.appsv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Store;
import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.httphelpers.AccountLoginTask;
import mobi.calrono.app.sync.SyncManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app grid's custom apps: AppFieldDisplyActivity opened with an appId, against the stand-in
 * server. "Site visits" has two stages: a visit (customer, amount) that is sent for review to a
 * named member, and a review that closes the record.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowAppTest {

    /**
     * Hold the stored user objects, with the `_id` the store gave them, for the first two seeded
     * members. `organisation` sets them before every test, and `app()` reads `bob`'s id, so
     * `app()` throws a NullPointerException if it is called before `organisation` has run once.
     */
    public static JSONObject asha, bob;

    /**
     * Builds the "Site visits" definition. Page p1 holds Customer, a numeric Amount and a dropdown
     * filled from app2's records by their c_name. Page p2 holds a required Note. Stage s1's one
     * button runs an "all" rule with no conditions, so its assign action always moves the record
     * to s2 for `bob` with no prompt. Stage s2's button closes it. Other tests derive variants by
     * string replacement on this JSON; "app1" occurs only as the `_id`, so replacing it renames
     * just the app.
     */
    static JSONObject app() throws Exception {
        return new JSONObject("{\"_id\":\"app1\",\"appname\":\"Site visits\",\"app_code\":\"workflow\",\"version\":\"1\",\"sub_type\":\"workflow\","
                + "\"linked_page\":\"p1\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_name\",\"type\":\"text\",\"stage_id\":\"s1\"},"
                + "\"leftBottom1Lbl\":{\"_id\":\"f_amt\",\"lbl\":\"Amount\",\"type\":\"text\",\"stage_id\":\"s1\"},\"leftBottom2Lbl\":{\"_id\":\"f_note\",\"lbl\":\"Note\",\"type\":\"text\",\"stage_id\":\"s2\"}},"
                + "\"pages\":[{\"_id\":\"p1\",\"lbl\":\"Visit\",\"fields\":[{\"_id\":\"f_name\",\"lbl\":\"Customer\",\"type\":\"text\"},"
                + "{\"_id\":\"f_amt\",\"lbl\":\"Amount\",\"type\":\"text\",\"sub_type\":\"number\"},"
                + "{\"_id\":\"f_cust\",\"lbl\":\"Customer account\",\"type\":\"dd\",\"source\":\"app\",\"source_id\":\"app2\",\"display_field_id\":\"c_name\","
                + "\"display_fields\":[{\"_id\":\"c_name\",\"lbl\":\"Name\",\"type\":\"text\"}]}]},"
                + "{\"_id\":\"p2\",\"lbl\":\"Review\",\"fields\":[{\"_id\":\"f_note\",\"lbl\":\"Note\",\"type\":\"text\",\"required\":true}]}],"
                + "\"stages\":[{\"_id\":\"s1\",\"lbl\":\"Visit\",\"linked_page\":\"p1\",\"buttons\":[{\"_id\":\"b1\",\"lbl\":\"Send for review\","
                + "\"rules\":[{\"_id\":\"r1\",\"type\":\"all\",\"conditions\":[],\"actions\":[{\"_id\":\"a1\",\"type\":\"assign\",\"mode\":\"auto\",\"stage_id\":\"s2\","
                + "\"to\":[{\"type\":\"user\",\"users\":[\"" + bob.getString("_id") + "\"]}]}]}]}]},"
                + "{\"_id\":\"s2\",\"lbl\":\"Review\",\"linked_page\":\"p2\",\"buttons\":[{\"_id\":\"b2\",\"lbl\":\"Close\","
                + "\"rules\":[{\"_id\":\"r2\",\"type\":\"all\",\"conditions\":[],\"actions\":[{\"_id\":\"a2\",\"type\":\"close\",\"stage_id\":\"s2\"}]}]}]}]}");
    }

    /**
     * Runs before every test and keeps the rule that each test sees no reports of any "app…" id.
     * Seeding happens once per JVM, with the existence of account acc1 as the marker. Apps, users,
     * lists and comments that tests add stay in the store for later tests, which is why several
     * tests insert their app only when `find` returns null.
     */
    @Before
    public void organisation() throws Exception {
        Store store = StubServer.store();
        // The stand-in server lives as long as the test JVM: each test starts from no records.
        JSONArray records = store.list("reports", r -> r.optString("appId").startsWith("app"));
        // `optString` yields "" for a report without an appId, so such reports are kept. Those of
        // app2, app33v and app42, which tests insert as dropdown or customer sources, match the
        // prefix and are removed too.
        for (int i = 0; i < records.length(); i++) store.delete("reports", records.getJSONObject(i).getString("_id"));
        // So does the device, as after a sign-out: the app's local store is kept for the whole JVM, and records that earlier tests left there are listed too.
        mobi.calrono.app.database.AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).clearAllTables();
        // The account already exists, so the users are too: the fields are re-read by mobile so
        // that they point at the stored objects and their ids, not at objects left from another
        // test instance.
        if (store.find("accounts", "acc1") != null) {
            asha = store.findBy("users", "mobile", "9000000001");
            bob = store.findBy("users", "mobile", "9000000002");
            return;
        }
        // The fields below hold whatever `insert` returns; later code reads `getString("_id")`
        // from them, so that result must carry the id the store assigned.
        store.insert("accounts", new JSONObject().put("_id", "acc1").put("org_name", "Acme"));
        asha = store.insert("users", new JSONObject().put("firstname", "Asha").put("lastname", "Rao").put("mobile", "9000000001")
                .put("country_code", "IN").put("account", "acc1"));
        bob = store.insert("users", new JSONObject().put("firstname", "Bob").put("lastname", "Kale").put("mobile", "9000000002")
                .put("country_code", "IN").put("account", "acc1"));
        // The third member is not kept in a field; the tests that need her look her up by mobile
        // 9000000003 each time.
        store.insert("users", new JSONObject().put("firstname", "Carol").put("lastname", "Dsouza").put("mobile", "9000000003")
                .put("country_code", "IN").put("account", "acc1"));
        // Inserted after `bob` exists, because `app()` embeds his id as the auto-assignee of
        // action a1.
        store.insert("apps", app().put("account", "acc1"));
    }

    /**
     * Sends a JSON POST to the local server, whose base URL comes from the system property
     * calrono.baseUrl, and parses the reply as one JSON object. With a token the request carries a
     * Basic Authorization header; without one, as for login and OTP checks, it goes
     * unauthenticated. An HTTP error status makes `getInputStream` throw, so a refused call fails
     * the test at that point and not at a later assertion.
     */
    public static JSONObject post(String path, JSONObject body, String token) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("calrono.baseUrl") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The whole token is Base64-encoded as the credential, with no "user:password" pair; the
        // server must read it that way.
        if (token != null) c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(token.getBytes()));
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The reply must be a JSON object; an array or empty body throws JSONException here.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** Signs the member in with an OTP; the device keeps the accounts as AccountLoginTask does. Returns the mtoken. */
    public static String signIn(JSONObject member) throws Exception {
        // Signs the member in as the device would. It POSTs the phone to calrono/login/, reads the
        // OTP the server then stored, and POSTs it to verify-otp-and-sync/ to get the member's
        // accounts. It then writes the user details, cache entries and synced data of account acc1
        // that the app's screens read. A test must call this before opening any app screen, and
        // calling it again for another member replaces these entries, which is how tests switch
        // from `asha` to `bob`.
        Context context = ApplicationProvider.getApplicationContext();
        // `put` changes this object in place, so the verify call later sends the same mobile and
        // country code with the otp added.
        JSONObject phone = new JSONObject().put("mobile", member.getString("mobile")).put("country_code", "IN");
        post("calrono/login/", phone, null);
        JSONArray otps = StubServer.store().list("otps");
        // The last entry of the store's otps list is taken as the one this login produced. With no
        // OTP stored the index is -1 and `getJSONObject` throws.
        JSONArray accounts = post("verify-otp-and-sync/", phone.put("otp", otps.getJSONObject(otps.length() - 1).getString("otp")), null)
                .getJSONArray("result");
        JSONArray summaries = new JSONArray();
        // Only the first account of the reply is used; every seeded member belongs to acc1 alone,
        // which is also why the keys below name acc1 directly.
        JSONObject account = accounts.getJSONObject(0);
        Map<String, String> details = AccountLoginTask.buildUserDetails(context, account);
        AccountLoginTask.saveUserDetails(context, details);
        CacheStore.put(context, "userDetails_acc1", new JSONObject(details));
        CacheStore.put(context, "currentAccountId", "acc1");
        // The account's apps and data are synced from the verify reply before the account summary
        // is cached below.
        new SyncManager(context).syncAccount("acc1", account);
        // `put` returns the same array, so the cache receives a one-element array holding this
        // account's summary.
        CacheStore.put(context, "accountDetails", summaries.put(AccountLoginTask.buildAccountSummary(account)));
        return account.getString("mtoken");
    }

    /** What the app grid does for a custom app. */
    static Activity openApp() throws Exception {
        // Every test that uses this overload works on the seeded "Site visits" app, app1.
        return openApp("app1");
    }

    /**
     * Opens AppFieldDisplyActivity as the app grid would for a custom app. The title extra is
     * always "Site visits" whatever appId is passed; tests that need none, or another one, build
     * the intent themselves. `setup()` runs create, start and resume, and the following `idle(30)`
     * lets the record list load from the server.
     */
    static Activity openApp(String appId) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Intent intent = new Intent(context, AppFieldDisplyActivity.class).putExtra("appId", appId).putExtra("customApp", true)
                .putExtra("app_name", "Site visits");
        Activity activity = Robolectric.buildActivity(AppFieldDisplyActivity.class, intent).setup().get();
        idle(30);
        return activity;
    }

    /**
     * Each round advances the main looper's clock by 100 ms, running the tasks that fall due, then
     * sleeps 100 ms of real time so background threads that call the local server can progress.
     * For example, `idle(30)` gives about three seconds of both, the budget the tests give to
     * loading a list or sending a record.
     */
    public static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Collects, depth first and in child order, every visible view of the given type under `view`,
     * into `out`, which it also returns. A view that is INVISIBLE or GONE stops the walk, so
     * nothing beneath it is listed even if visible itself. Tests rely on this order when they take
     * `get(0)` as the first field of the form on screen. An invisible root gives back `out`
     * unchanged.
     */
    public static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        // EditText and Button extend TextView, so typed values and button labels appear in the
        // text as well, one per line. Example: a form showing "Customer" and an input holding
        // "Mehta Traders" yields "Customer\nMehta Traders\n".
        for (TextView text : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) out.append(text.getText()).append('\n');
        return out.toString();
    }

    static JSONObject onlyRecord() throws Exception {
        // Defaults to app1, the app that every test using this overload has just worked with.
        return onlyRecord("app1");
    }

    static JSONObject onlyRecord(String appId) throws Exception {
        // The assertion message is the whole list as JSON, so a failure with zero or two records
        // shows what was stored. Exactly one is expected because `organisation` cleared every
        // "app…" report before the test.
        JSONArray reports = StubServer.store().list("reports", r -> r.optString("appId").equals(appId));
        assertEquals(reports.toString(), 1, reports.length());
        return reports.getJSONObject(0);
    }

    /**
     * A report stores its nodes in an object keyed by node id, and `leafNodes` names the current
     * ones; this returns the first leaf. After "Send for review" the leaf is the s2 review node,
     * whose `parentId` leads to the filled s1 visit. In an app whose only action closes the first
     * stage, the leaf is the filled node itself. An empty `leafNodes` throws JSONException.
     */
    static JSONObject node(JSONObject record) throws Exception {
        return record.getJSONObject("nodes").getJSONObject(record.getJSONArray("leafNodes").getString(0));
    }

    @Test
    public void theAppListsItsRecords() throws Exception {
        signIn(asha);
        // A report made directly in the store: created by `asha`, with one open node n1 at stage
        // s1 that is held by `bob`, and n1 as its only leaf.
        StubServer.store().insert("reports", new JSONObject().put("appId", "app1").put("account", "acc1").put("sequence", 1)
                .put("user", new JSONObject().put("_id", asha.getString("_id")).put("name", "Asha Rao")).put("modified_on", "01-01-2026 10:00:00")
                .put("nodes", new JSONObject().put("n1", new JSONObject().put("_id", "n1").put("stageId", "s1").put("f_name", "Mehta Traders")
                        .put("f_amt", "1200").put("status", "open").put("modified_on", "01-01-2026 10:00:00").put("user", new JSONObject().put("_id", bob.getString("_id")))))
                .put("leafNodes", new JSONArray().put("n1")));
        String shown = screen(openApp());
        assertTrue(shown, shown.contains("Mehta Traders"));
        // The row's picture shows the creator's initials.
        assertTrue(shown, shown.contains("AR"));
    }

    @Test
    public void aVisitIsFilledInAndSentForReview() throws Exception {
        signIn(asha);
        Activity activity = openApp();
        // The floating button opens an empty form for the app's first stage, with page p1's
        // fields.
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        // In page order the first two visible inputs are Customer and Amount; the Customer account
        // dropdown is expected to yield no EditText, or the indexes below would shift.
        List<EditText> inputs = views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        inputs.get(0).setText("Mehta Traders");
        inputs.get(1).setText("1200");
        TextView send = activity.findViewById(R.id.menuItemText);
        // The bottom action shows the label of stage s1's button, b1.
        assertEquals("Send for review", send.getText().toString());
        send.performClick();
        idle(30);
        // The one stored record must now sit at s2, held by `bob` as action a1 names, while its s1
        // parent node keeps the typed values, the amount as the string "1200".
        JSONObject record = onlyRecord();
        JSONObject review = node(record);
        assertEquals("s2", review.getString("stageId"));
        assertEquals(bob.getString("_id"), review.getJSONObject("user").getString("_id"));
        JSONObject visit = record.getJSONObject("nodes").getJSONObject(review.getString("parentId"));
        assertEquals("Mehta Traders", visit.getString("f_name"));
        assertEquals("1200", visit.getString("f_amt"));
        // Back on the list, the sent record's customer is shown.
        assertTrue(screen(activity), screen(activity).contains("Mehta Traders"));
    }

    @Test
    public void theAssigneeReviewsAndClosesTheVisit() throws Exception {
        // The record is created through the API, not the form: one node at s2 whose stageActions
        // run assign action a1, the same action that stage s1's button would run. temp_id and
        // temporary_report_id are ids chosen by the client for the new node and record.
        String ashaToken = signIn(asha);
        post("calrono/manage-app-data/", new JSONObject().put("appId", "app1").put("temporary_report_id", "t1").put("nodes", new JSONArray().put(
                new JSONObject().put("temp_id", "n1").put("stageId", "s2").put("f_name", "Kuttanad Mills").put("f_amt", "1200")
                        .put("user", new JSONObject().put("_id", asha.getString("_id")))
                        .put("stageActions", new JSONArray().put(new JSONObject().put("action", "assign").put("actionId", "a1").put("currentStageId", "s2"))))),
                ashaToken);
        // Switches the device to `bob`, the member that a1 assigns, so the list shows the record
        // as his to act on.
        signIn(bob);
        Activity activity = openApp();
        openRow(activity, "Kuttanad Mills");
        idle(20);
        // The opened record shows stage s2's page p2 with its Note field.
        assertTrue(screen(activity), screen(activity).contains("Note"));
        TextView close = activity.findViewById(R.id.menuItemText);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        idle(10);
        // f_note is required, so the first Close is refused with this message and the record stays
        // open; the later assertion on a single closed record also shows no second record was
        // made.
        assertTrue(screen(activity), screen(activity).contains("This field is required"));
        views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Paid in full");
        close.performClick();
        idle(30);
        JSONObject record = onlyRecord();
        // Closing sets the record's status, and the note is stored on its leaf node.
        assertEquals("closed", record.getString("status"));
        assertEquals("Paid in full", node(record).getString("f_note"));
        // The closed record opens on its trail.
        Activity again = openApp();
        openRow(again, "Kuttanad Mills");
        idle(20);
        assertTrue(screen(again), screen(again).contains("Site visits trail"));
    }

    @Test
    public void aCustomerIsPickedFromTheServersDropdown() throws Exception {
        signIn(asha);
        // The Customer account dropdown lists records of app2 by c_name, so this one report makes
        // it offer exactly one option, whose value is the report's `_id`.
        JSONObject customer = StubServer.store().insert("reports", new JSONObject().put("appId", "app2").put("account", "acc1").put("c_name", "Mehta Traders"));
        Activity activity = openApp();
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        // The label's TextView is climbed up to its row, the direct child of the form's
        // RecyclerView; `findFirst().get()` throws if no visible label reads "Customer account".
        View row = views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>()).stream()
                .filter(t -> t.getText().toString().equals("Customer account")).findFirst().get();
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        row.performClick();
        idle(10);
        // Robolectric records the started activity without running it; the test builds
        // DropdownActivity from that intent and later hands its result to the form under the same
        // intent.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity dropdown = Robolectric.buildActivity(DropdownActivity.class, pick).setup().get();
        idle(20);
        android.widget.ListView options = dropdown.findViewById(R.id.list);
        assertEquals(1, options.getAdapter().getCount());
        // The adapter has one item, so the ListView's first child is that option; choosing it is
        // expected to finish the dropdown with its result set.
        options.getChildAt(0).performClick();
        idle(10);
        assertTrue(dropdown.isFinishing());
        shadowOf(activity).receiveResult(pick, shadowOf(dropdown).getResultCode(), shadowOf(dropdown).getResultIntent());
        idle(10);
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(30);
        JSONObject record = onlyRecord();
        JSONObject visit = record.getJSONObject("nodes").getJSONObject(node(record).getString("parentId"));
        // The dropdown stores the chosen report's `_id`, not its display name, in f_cust on the
        // visit node.
        assertEquals(customer.getString("_id"), visit.getString("f_cust"));
    }

    @Test
    public void aVisitSentForReviewToAPickedMemberCarriesTheComment() throws Exception {
        // The same app, with the review's assignee picked by hand and a comment.
        StubServer.store().insert("apps", new JSONObject(app().toString().replace("app1", "app3")
                .replace("\"mode\":\"auto\"", "\"mode\":\"manual\",\"comment\":{\"enabled\":true}")).put("account", "acc1"));
        signIn(asha);
        Activity activity = openApp("app3");
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Joshi Stores");
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(20);
        // With a manual assign, sending shows a "Select user" prompt before anything reaches the
        // server.
        tap(activity.getWindow().getDecorView(), "Select user");
        idle(10);
        activity.findViewById(R.id.prof).performClick();
        idle(20);
        android.widget.ListView members = activity.findViewById(R.id.listView1);
        int row = -1;
        // The member list is read from the adapter's items so `bob`'s position is found by id, not
        // by name; if he were absent `row` would stay -1.
        JSONArray items = ((mobi.calrono.app.AssignListAdapter) members.getAdapter()).items;
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString("_id").equals(bob.getString("_id"))) row = i;
        // `getChildAt(row)` uses the adapter position as a child index, which matches only while
        // the list shows its first item at the top; the test assumes few members.
        members.performItemClick(members.getChildAt(row), row, 0);
        // With the member chosen, the menu item with id menu_item_filter is clicked, before the
        // comment box is filled and the fragment is popped back to the assign prompt.
        shadowOf(activity).clickMenuItem(R.id.menu_item_filter);
        idle(10);
        activity.<EditText>findViewById(R.id.comment).setText("Please check the amount");
        ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().popBackStack();
        idle(10);
        // "Done" confirms the assignment; only then is the record sent, so the store check below
        // must come after this idle.
        tap(activity.getWindow().getDecorView(), "Done");
        idle(30);
        JSONObject record = onlyRecord("app3");
        // The leaf node is held by the picked member, and the comment text is somewhere in the
        // stored record; its exact key is not checked, only the whole record's JSON text.
        assertEquals(bob.getString("_id"), node(record).getJSONObject("user").getString("_id"));
        assertTrue(record.toString(), record.toString().contains("Please check the amount"));
        // Asha, who no longer holds it, opens the record on its trail: Bob's card says who assigned it, on one screen.
        Activity trail = openApp("app3");
        // `asha` no longer holds the record, so its row opens on the record's trail rather than on
        // a form.
        trail.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.recyclerview).getChildAt(0).performClick();
        idle(20);
        View card = find(trail.getWindow().getDecorView(), "Bob Kale");
        while (!(card.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) card = (View) card.getParent();
        // The card is the trail row containing "Bob Kale"; it must show the assigner's name and
        // the comment, and be shorter than the window, so one screen shows it whole.
        assertTrue(screen(trail), shows(card, "Asha Rao") && shows(card, "Please check the amount") && card.getHeight() < trail.getWindow().getDecorView().getHeight());
    }

    /** Taps the record's row once the list shows it. */
    static void openRow(Activity activity, String customer) throws Exception {
        // Waits until the list shows the customer, since records load in the background; then
        // climbs from the matched text to the row that is the list's direct child, the view whose
        // click opens the record.
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recyclerview);
        mobi.calrono.app.JobTestSupport.await(() -> find(list, customer) != null);
        View row = find(list, customer);
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
    }

    static void record(String customer) throws Exception {
        // Inserts an open app1 report straight into the store, created by and held by `asha`, with
        // its one node at s1. Every call uses sequence 1 and node id n1, so several such records
        // differ only in store id and customer.
        StubServer.store().insert("reports", new JSONObject().put("appId", "app1").put("account", "acc1").put("sequence", 1)
                .put("user", new JSONObject().put("_id", asha.getString("_id")).put("name", "Asha Rao")).put("modified_on", "01-01-2026 10:00:00")
                .put("nodes", new JSONObject().put("n1", new JSONObject().put("_id", "n1").put("stageId", "s1").put("f_name", customer)
                        .put("status", "open").put("modified_on", "01-01-2026 10:00:00").put("user", new JSONObject().put("_id", asha.getString("_id")))))
                .put("leafNodes", new JSONArray().put("n1")));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp")
    public void recordsAreSearchedOnTheServer() throws Exception {
        signIn(asha);
        record("Mehta Traders");
        record("Joshi Stores");
        Activity activity = openApp();
        // Each row is as tall as its record (its stacked fields take about 370 px here): both are on screen.
        assertTrue(screen(activity), screen(activity).contains("Mehta Traders") && screen(activity).contains("Joshi Stores"));
        // The search menu starts ReportSearchActivity with a plain start, so it is taken with
        // `getNextStartedActivity` and not the for-result variant.
        shadowOf(activity).clickMenuItem(R.id.menu_item_search);
        idle(5);
        Activity search = Robolectric.buildActivity(mobi.calrono.app.ReportSearchActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // A lower-case part of the name must find "Joshi Stores", and "Mehta Traders" must drop
        // out.
        search.<EditText>findViewById(R.id.search).setText("josh");
        idle(20);
        String shown = screen(search);
        assertTrue(shown, shown.contains("Joshi Stores"));
        assertTrue(shown, !shown.contains("Mehta Traders"));
    }

    @Test
    public void theOfflineSearchsQrButtonScansIntoTheSearch() throws Exception {
        // The flag is on only while signing in and reset in `finally` even if sign-in fails, so
        // later tests in the JVM see it off. The search screen built afterwards must therefore
        // read the value that the sign-in sync stored on the device, not ask the server again.
        StubServer.store().update("apps", "app1", new JSONObject().put("qr_search", true));
        try {
            signIn(asha);
        } finally {
            StubServer.store().update("apps", "app1", new JSONObject().put("qr_search", false));
        }
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), mobi.calrono.app.OfflineReportSearchActivity.class).putExtra("appId", "app1");
        Activity search = Robolectric.buildActivity(mobi.calrono.app.OfflineReportSearchActivity.class, intent).setup().get();
        // The QR button is awaited, as it may appear only after the search screen has read the
        // app's settings.
        mobi.calrono.app.JobTestSupport.await(() -> search.findViewById(R.id.qrScanner).getVisibility() == View.VISIBLE);
        search.findViewById(R.id.qrScanner).performClick();
        // The scanner is only started, never run; the test hands back RESULT_OK with a "qrCode"
        // extra, as a finished scan would.
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(QRCodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(search).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qrCode", "Joshi Stores"));
        // The scanned text lands in the search box.
        assertEquals("Joshi Stores", search.<EditText>findViewById(R.id.search).getText().toString());
    }

    @Test
    public void theRecordsDetailsListItsMembersAndAddOne() throws Exception {
        String ashaToken = signIn(asha);
        // Creates, as `asha`, a record at s2 that action a1 hands to `bob`, so both appear as
        // members on its details screen.
        post("calrono/manage-app-data/", new JSONObject().put("appId", "app1").put("temporary_report_id", "t2").put("nodes", new JSONArray().put(
                new JSONObject().put("temp_id", "n1").put("stageId", "s2").put("f_name", "Joshi Stores").put("user", new JSONObject().put("_id", asha.getString("_id")))
                        .put("stageActions", new JSONArray().put(new JSONObject().put("action", "assign").put("actionId", "a1").put("currentStageId", "s2"))))),
                ashaToken);
        signIn(bob);
        Activity activity = openApp();
        Activity details = openFirstRecordsDetails(activity);
        assertTrue(screen(details), screen(details).contains("Asha Rao") && screen(details).contains("Bob Kale"));
        details.findViewById(R.id.addMemberSection).performClick();
        Intent invite = shadowOf(details).getNextStartedActivityForResult().intent;
        JSONObject carol = StubServer.store().findBy("users", "mobile", "9000000003");
        // Result code 1 equals Activity.RESULT_FIRST_USER; the data extra is a JSON array holding
        // the third member's full stored object.
        shadowOf(details).receiveResult(invite, 1, new Intent().putExtra("data", new JSONArray().put(carol).toString()));
        idle(20);
        // The server's members list starts with the invited member; the two first members are not
        // expected in it.
        assertEquals(carol.getString("_id"), onlyRecord().getJSONArray("members").getString(0));
    }

    /** Opens the first record of the app's list, then its details screen from the toolbar. */
    private Activity openFirstRecordsDetails(Activity activity) throws Exception {
        // The list's first child is its first visible row; with one record it is that record.
        activity.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.recyclerview).getChildAt(0).performClick();
        idle(20);
        // A click on the toolbar starts ReportInfoActivity with a plain start, which is built from
        // the captured intent.
        activity.findViewById(R.id.tool_bar).performClick();
        Activity details = Robolectric.buildActivity(mobi.calrono.app.ReportInfoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle(20);
        return details;
    }

    @Test
    public void aMemberThatTheServerDidNotAddIsNotListed() throws Exception {
        signIn(asha);
        // `onlyRecord()` below finds this record by app1, so the test needs it to be the single
        // app1 report.
        record("hA1 Traders");
        Activity activity = openApp();
        Activity details = openFirstRecordsDetails(activity);
        // The record is deleted elsewhere meanwhile, so the server adds no one.
        StubServer.store().delete("reports", onlyRecord().getString("_id"));
        details.findViewById(R.id.addMemberSection).performClick();
        Intent invite = shadowOf(details).getNextStartedActivityForResult().intent;
        JSONObject carol = StubServer.store().findBy("users", "mobile", "9000000003");
        // This time the picker result carries only `_id` and name; the name is what the screen
        // would show if the app listed the member without the server's answer.
        shadowOf(details).receiveResult(invite, 1, new Intent().putExtra("data",
                new JSONArray().put(new JSONObject().put("_id", carol.getString("_id")).put("name", "Carol Dsouza")).toString()));
        idle(20);
        // The member the server did not add must not appear on the details screen.
        assertTrue(screen(details), !screen(details).contains("Carol Dsouza"));
    }

    @Test
    public void aRecordTakesTwoCommentsAndShowsThem() throws Exception {
        signIn(asha);
        record("Nair Agencies");
        Activity activity = openApp();
        openRow(activity, "Nair Agencies");
        // the tapped record's page comes once it is loaded, and the menu's comment needs it
        mobi.calrono.app.JobTestSupport.await(() -> {
            shadowOf(activity).clickMenuItem(R.id.menu_item_comment);
            return shadowOf(activity).peekNextStartedActivityForResult() != null;
        });
        Intent toComments = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity comments = Robolectric.buildActivity(mobi.calrono.app.feeds.FeedCommentsActivity.class, toComments).setup().get();
        // Both comments are sent from the same screen, one after the other, without waiting in
        // between.
        for (String text : new String[]{"Called the buyer", "Visit on Monday"}) {
            comments.<EditText>findViewById(R.id.commentText).setText(text);
            comments.findViewById(R.id.sendButton).performClick();
        }
        // The count covers every stored workflow comment in the store, not only this record's, and
        // `organisation` does not clear them.
        mobi.calrono.app.JobTestSupport.await(() -> StubServer.store().count("workflow_comments", c -> true) == 2);
        // A second FeedCommentsActivity is built from the same intent, so the comments shown come
        // from what was stored, not from the screen that sent them.
        Activity reopened = Robolectric.buildActivity(mobi.calrono.app.feeds.FeedCommentsActivity.class, toComments).setup().get();
        mobi.calrono.app.JobTestSupport.await(() -> screen(reopened).contains("Called the buyer") && screen(reopened).contains("Visit on Monday"));
    }

    @Test
    public void aVisitIsSentWithTwoDocumentsAndAPhoto() throws Exception {
        // app5 is added once per JVM; its reports are still cleared before each test.
        if (StubServer.store().find("apps", "app5") == null) {
            // The replaced text is the opening of f_amt's field object, so a media field f_files
            // is spliced in just before Amount and Customer stays the first input. The app6, app81
            // and app82 variants splice in a field the same way.
            StubServer.store().insert("apps", new JSONObject(app().put("account", "acc1").toString().replace("app1", "app5").replace("{\"_id\":\"f_amt\",\"lbl\":\"Amount\",\"type\":\"text\",\"sub_type\"",
                    "{\"_id\":\"f_files\",\"lbl\":\"Files\",\"type\":\"media\"},{\"_id\":\"f_amt\",\"lbl\":\"Amount\",\"type\":\"text\",\"sub_type\"")));
        }
        signIn(asha);
        Context context = ApplicationProvider.getApplicationContext();
        // The image loader's and the file provider's content providers are registered by hand, as
        // Robolectric does not start them on its own; the provider is found by its authority in
        // the manifest.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "mobi.calrono.app.com.squareup.picasso");
        Robolectric.buildContentProvider(androidx.core.content.FileProvider.class).create(context.getPackageManager().resolveContentProvider("mobi.calrono.app.fileprovider", 0));
        Activity activity = Robolectric.buildActivity(AppFieldDisplyActivity.class, new Intent(context, AppFieldDisplyActivity.class)
                .putExtra("appId", "app5").putExtra("customApp", true).putExtra("app_name", "Site visits")).setup().get();
        idle(30);
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        mobi.calrono.app.JobTestSupport.tap(activity.getWindow().getDecorView(), "Files");
        idle(10);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        MediaFieldActivity media = Robolectric.buildActivity(MediaFieldActivity.class, pick).setup().get();
        // Each file gets real content: the photo is an encoded 40 by 30 JPEG so it can be decoded,
        // while the two documents hold their own name's bytes, enough to be non-empty.
        for (String name : new String[] {"plan.pdf", "notes.txt", "site.jpg"}) {
            java.io.File file = new java.io.File(context.getCacheDir(), name);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                if (name.endsWith(".jpg")) android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
                else out.write(name.getBytes());
            }
            media.findViewById(R.id.addMedia).performClick();
            // Each Add starts a picker; the test answers it with a content URI for the cached
            // file, as a file chooser would.
            shadowOf(media).receiveResult(shadowOf(media).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(androidx.core.content.FileProvider.getUriForFile(context, "mobi.calrono.app.fileprovider", file)));
        }
        idle(5);
        // Only the two document names are checked on the media screen.
        assertTrue(screen(media), screen(media).contains("plan.pdf") && screen(media).contains("notes.txt"));
        // Done on the media screen sets its result, which is handed to the form under the intent
        // that opened it.
        shadowOf(media).clickMenuItem(R.id.menu_item_done);
        shadowOf(activity).receiveResult(pick, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());
        idle(10);
        views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Mehta Traders");
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(30);
        // `findBy` here takes a report of app5 without asserting that it is the only one.
        JSONObject record = StubServer.store().findBy("reports", "appId", "app5");
        // The files belong to the s1 visit, the parent of the s2 leaf that auto-assign created.
        JSONArray files = record.getJSONObject("nodes").getJSONObject(node(record).getString("parentId")).getJSONArray("f_files");
        assertEquals(3, files.length());
        for (int i = 0; i < files.length(); i++) {
            // Each stored entry carries a URL that must be fetchable from the server and give back
            // a non-empty body, which shows the upload reached it.
            assertTrue(new java.net.URL(files.getJSONObject(i).getString("filepath")).openStream().readAllBytes().length > 0);
        }
    }

    @Test
    public void aManualAssignIsListedByItsPrompt() throws Exception {
        // "\"auto\"" occurs only as a1's mode, so app4 is app1 with a manual assign. The intent
        // below carries no app_name extra.
        StubServer.store().insert("apps", new JSONObject(app().toString().replace("app1", "app4").replace("\"auto\"", "\"manual\"")).put("account", "acc1"));
        signIn(asha);
        Activity activity = Robolectric.buildActivity(AppFieldDisplyActivity.class, new Intent(ApplicationProvider.getApplicationContext(),
                AppFieldDisplyActivity.class).putExtra("appId", "app4").putExtra("customApp", true)).setup().get();
        idle(30);
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        activity.findViewById(R.id.menuItemText).performClick();
        idle(20);
        // Sending with a manual assign shows the member prompt instead of sending.
        assertTrue(screen(activity), screen(activity).contains("Select user"));
    }

    @Test
    public void aStageWithoutButtonsOpensItsForm() throws Exception {
        // A log book: its one stage keeps entries and sends them nowhere, so it has no buttons.
        StubServer.store().insert("apps", new JSONObject("{\"_id\":\"app71\",\"appname\":\"Log book\",\"app_code\":\"workflow\",\"version\":\"1\",\"sub_type\":\"workflow\",\"account\":\"acc1\","
                + "\"linked_page\":\"lb1\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_entry\",\"type\":\"text\",\"stage_id\":\"ls1\"},"
                + "\"leftBottom1Lbl\":{\"_id\":\"f_entry\",\"lbl\":\"Entry\",\"type\":\"text\",\"stage_id\":\"ls1\"},\"leftBottom2Lbl\":{\"_id\":\"f_entry\",\"lbl\":\"Entry\",\"type\":\"text\",\"stage_id\":\"ls1\"}},"
                + "\"pages\":[{\"_id\":\"lb1\",\"lbl\":\"Entry\",\"fields\":[{\"_id\":\"f_entry\",\"lbl\":\"Log entry\",\"type\":\"text\"}]}],"
                + "\"stages\":[{\"_id\":\"ls1\",\"lbl\":\"Logged\",\"linked_page\":\"lb1\"}]}"));
        signIn(asha);
        Activity activity = openApp("app71");
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        // The floating button still opens the stage's form, showing its one field label.
        assertTrue(screen(activity), screen(activity).contains("Log entry"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void aTapOnTheFourthOfFiveStarsRatesFour() throws Exception {
        // A rating field goes in before Amount, with labels for values 3 and 4; the star count is
        // left to the bar's own setting.
        StubServer.store().insert("apps", new JSONObject(app().toString().replace("app1", "app6").replace("{\"_id\":\"f_amt\",\"lbl\":\"Amount\",\"type\":\"text\",\"sub_type\"",
                "{\"_id\":\"f_rate\",\"lbl\":\"Housekeeping\",\"type\":\"rating\",\"settings\":[{\"value\":3,\"lbl\":\"Good\"},{\"value\":4,\"lbl\":\"Very good\"}]},"
                        + "{\"_id\":\"f_amt\",\"lbl\":\"Amount\",\"type\":\"text\",\"sub_type\"")).put("account", "acc1"));
        signIn(asha);
        Activity activity = openApp("app6");
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        android.widget.RatingBar stars = views(activity.getWindow().getDecorView(), android.widget.RatingBar.class, new ArrayList<>()).get(0);
        // A star is as wide as the bar's five stars need, over five; the tap falls inside the 4th.
        int height = stars.getHeight();
        stars.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Unspecified measure specs give the bar the width its stars need. 3.7 of 5 is 0.74 of it:
        // for a measured width of 200 px the x lies 148 px past the left padding, inside 120 to
        // 160 px, the span of the fourth of five equal stars.
        float x = stars.getPaddingLeft() + stars.getMeasuredWidth() * 3.7f / 5;
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // A DOWN then an UP at the same point make one tap; times and meta state are zero.
            stars.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, height / 2f, 0));
        }
        idle(5);
        views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Mehta Traders");
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(30);
        JSONObject record = onlyRecord("app6");
        JSONObject visit = record.getJSONObject("nodes").getJSONObject(node(record).getString("parentId"));
        // The rating is stored as an object whose "data" must equal 4 exactly.
        assertEquals(4, visit.getJSONObject("f_rate").getDouble("data"), 0);
    }

    @Test
    public void aPhoneNumberOfTheFieldsLengthIsSent() throws Exception {
        // The phone field's min and max are the number's length: ten digits.
        StubServer.store().insert("apps", new JSONObject(app().toString().replace("app1", "app81").replace("{\"_id\":\"f_amt\",\"lbl\":\"Amount\",\"type\":\"text\",\"sub_type\"",
                "{\"_id\":\"f_phone\",\"lbl\":\"Phone\",\"type\":\"text\",\"phone\":true,\"min\":10,\"max\":10},"
                        + "{\"_id\":\"f_amt\",\"lbl\":\"Amount\",\"type\":\"text\",\"sub_type\"")).put("account", "acc1"));
        signIn(asha);
        Activity activity = openApp("app81");
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        List<EditText> inputs = views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        inputs.get(0).setText("Mehta Traders");
        // Ten digits, meeting both min and max of 10.
        inputs.get(1).setText("9846011223");
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(30);
        JSONObject record = onlyRecord("app81");
        JSONObject visit = record.getJSONObject("nodes").getJSONObject(node(record).getString("parentId"));
        assertEquals("9846011223", visit.getString("f_phone"));
    }

    @Test
    public void aVisitWithItsOptionalRatingLeftEmptyIsSent() throws Exception {
        // `required` is false for the rating, and the test never touches it, so sending must not
        // be blocked by it.
        StubServer.store().insert("apps", new JSONObject(app().toString().replace("app1", "app82").replace("{\"_id\":\"f_amt\",\"lbl\":\"Amount\",\"type\":\"text\",\"sub_type\"",
                "{\"_id\":\"f_rate\",\"lbl\":\"Housekeeping\",\"type\":\"rating\",\"required\":false},"
                        + "{\"_id\":\"f_amt\",\"lbl\":\"Amount\",\"type\":\"text\",\"sub_type\"")).put("account", "acc1"));
        signIn(asha);
        Activity activity = openApp("app82");
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Mehta Traders");
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(30);
        JSONObject record = onlyRecord("app82");
        JSONObject visit = record.getJSONObject("nodes").getJSONObject(node(record).getString("parentId"));
        // The sent visit keeps the customer even though the rating was left empty.
        assertEquals("Mehta Traders", visit.getString("f_name"));
    }

    /** Picks the place on the Places search that the map has just started, and hands the pick back to the map. */
    static void searchPlace(Activity map, String place) throws Exception {
        // The map has just started the Places search for a result; the test builds that screen
        // from the intent, types the place into its first input and taps "Choose", then hands the
        // screen's result back to the map.
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        Activity places = Robolectric.buildActivity(com.google.android.libraries.places.widget.AutocompleteActivity.class, search).setup().get();
        views(places.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(place);
        tap(places.getWindow().getDecorView(), "Choose");
        shadowOf(map).receiveResult(search, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
    }

    /** Taps the map's Apply and hands what it returns to the form that started it with the given intent. */
    static void applyPick(Activity form, Intent pick, Activity map) {
        ((androidx.appcompat.widget.Toolbar) map.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_done).getActionView().performClick();
        shadowOf(form).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    /** A location field opens the map; the place searched there, "Mill yard, Gate 2", is stored with the record. */
    @Test
    public void aSurveysSiteIsPickedOnTheMap() throws Exception {
        if (StubServer.store().find("apps", "app48") == null) {
            // A close-only app with a text Site and a location Where, inserted once per JVM.
            StubServer.store().insert("apps", new JSONObject("{\"_id\":\"app48\",\"appname\":\"Site surveys\",\"app_code\":\"workflow\",\"version\":\"1\",\"sub_type\":\"workflow\",\"account\":\"acc1\","
                    + "\"linked_page\":\"u1\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_site\",\"type\":\"text\",\"stage_id\":\"v1\"}},"
                    + "\"pages\":[{\"_id\":\"u1\",\"lbl\":\"Survey\",\"fields\":[{\"_id\":\"f_site\",\"lbl\":\"Site\",\"type\":\"text\"},"
                    + "{\"_id\":\"f_where\",\"lbl\":\"Where\",\"type\":\"location\"}]}],"
                    + "\"stages\":[{\"_id\":\"v1\",\"lbl\":\"Survey\",\"linked_page\":\"u1\",\"buttons\":[{\"_id\":\"vb1\",\"lbl\":\"Submit\","
                    + "\"rules\":[{\"_id\":\"vr1\",\"type\":\"all\",\"conditions\":[],\"actions\":[{\"_id\":\"va1\",\"type\":\"close\",\"stage_id\":\"v1\"}]}]}]}]}"));
        }
        signIn(asha);
        // Both location permissions are granted before the form opens, so the map may ask for the
        // device's position.
        shadowOf((android.app.Application) ApplicationProvider.getApplicationContext())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = openApp("app48");
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Loom shed");
        // A tap on the Where row starts the map screen for a result.
        Intent pick = pickerOf(activity, "Where");
        Activity map = Robolectric.buildActivity(mobi.calrono.app.feeds.FeedMapActivity.class, pick).setup().get();
        idle(5);
        // Tapping the search box starts the Places search that `searchPlace` answers.
        map.findViewById(R.id.searchTextView).performClick();
        searchPlace(map, "Mill yard, Gate 2");
        applyPick(activity, pick, map);
        idle(10);
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(30);
        // With a close-only stage there is no review node, so the leaf is the filled survey node
        // itself.
        JSONObject survey = node(onlyRecord("app48"));
        assertEquals("Loom shed", survey.getString("f_site"));
        // The searched place's name is stored as the location's address.
        assertEquals("Mill yard, Gate 2", survey.getJSONObject("f_where").getString("address"));
    }

    /** The device's geocoder, which Robolectric leaves without addresses: Mill yard's gate north of 18.6° (a search by name finds it there), Mill Road south of it. */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class PuneGeocoder {
        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int most) {
            // Latitude above 18.6 picks the yard's address parts. Example: 18.59, the device fix
            // used below, gives "4", Mill Road, Wakad and 411057; 18.63 gives "2", Gate Road,
            // Pimpri and 411018.
            boolean yard = latitude > 18.6;
            android.location.Address address = new android.location.Address(java.util.Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setSubThoroughfare(yard ? "2" : "4");
            address.setThoroughfare(yard ? "Gate Road" : "Mill Road");
            address.setSubLocality(yard ? "Pimpri" : "Wakad");
            address.setLocality("Pune");
            address.setAdminArea("Maharashtra");
            address.setCountryName("India");
            address.setPostalCode(yard ? "411018" : "411057");
            // Exactly one address is returned whatever `most` asks for.
            return java.util.Collections.singletonList(address);
        }

        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocationName(String name, int most) {
            // Every name search resolves to 18.63, 73.8, north of 18.6, so any searched place gets
            // the yard's address.
            return getFromLocation(18.63, 73.8, most);
        }
    }

    /**
     * A required address field: a city typed and erased leaves it empty, so Send is refused. Its map: the device's fix picks the
     * store's address, which Apply brings to the form; opened again on that address, its search picks Mill yard's gate, which Apply
     * brings back and the record is sent with.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = PuneGeocoder.class)
    public void aStoresAddressIsPickedOnTheMap() throws Exception {
        // A close-only app whose required address field is entered by hand, with "checkIn" on.
        StubServer.store().insert("apps", new JSONObject("{\"_id\":\"app61\",\"appname\":\"Store visits\",\"app_code\":\"workflow\",\"version\":\"1\",\"sub_type\":\"workflow\",\"account\":\"acc1\","
                + "\"linked_page\":\"w1\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_store\",\"type\":\"text\",\"stage_id\":\"x1\"}},"
                + "\"pages\":[{\"_id\":\"w1\",\"lbl\":\"Visit\",\"fields\":[{\"_id\":\"f_store\",\"lbl\":\"Store\",\"type\":\"text\"},"
                + "{\"_id\":\"f_addr\",\"lbl\":\"Address\",\"type\":\"location\",\"locationType\":\"manualEntry\",\"checkIn\":true,\"required\":true}]}],"
                + "\"stages\":[{\"_id\":\"x1\",\"lbl\":\"Visit\",\"linked_page\":\"w1\",\"buttons\":[{\"_id\":\"xb1\",\"lbl\":\"Submit\","
                + "\"rules\":[{\"_id\":\"xr1\",\"type\":\"all\",\"conditions\":[],\"actions\":[{\"_id\":\"xa1\",\"type\":\"close\",\"stage_id\":\"x1\"}]}]}]}]}"));
        signIn(asha);
        shadowOf((android.app.Application) ApplicationProvider.getApplicationContext())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = openApp("app61");
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Wakad store");
        EditText city = activity.findViewById(R.id.city);
        // Typing a letter then erasing it leaves the city empty again; its clear button must then
        // be GONE.
        city.setText("K");
        city.setText("");
        assertEquals(View.GONE, ((View) city.getParent()).findViewById(R.id.clearButton).getVisibility());
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(30);
        assertTrue(screen(activity), screen(activity).contains("This field is required"));
        // The required address is empty, so Send shows the error and nothing reaches the server.
        assertEquals(0, StubServer.store().list("reports", r -> r.optString("appId").equals("app61")).length());
        activity.findViewById(R.id.mapIcon).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity map = Robolectric.buildActivity(MapActivity.class, pick).setup().get();
        // A network fix at latitude 18.59 falls south of 18.6, so the geocoder answers with the
        // Mill Road address.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(18.59);
        fix.setLongitude(73.76);
        shadowOf((android.location.LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The map's label joins the number, street, locality, state, country and postal code; the
        // sub-locality is not part of it.
        mobi.calrono.app.JobTestSupport.await(() -> shows(map.findViewById(R.id.loc), "4, Mill Road, Pune, Maharashtra, India, 411057"));
        applyPick(activity, pick, map);
        // After Apply the form shows the street with its sub-locality, Wakad.
        mobi.calrono.app.JobTestSupport.await(() -> shows(activity.getWindow().getDecorView(), "Mill Road, Wakad"));

        activity.findViewById(R.id.mapIcon).performClick();
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity second = Robolectric.buildActivity(MapActivity.class, again).setup().get();
        // The second map opens on the address the form now holds, not on a new fix.
        mobi.calrono.app.JobTestSupport.await(() -> shows(second.findViewById(R.id.loc), "4, Mill Road"));
        second.findViewById(R.id.loc).performClick();
        searchPlace(second, "Mill yard, Gate 2");
        // The test waits until the view with id patch is GONE before applying, as the picked place
        // must be settled on the map first.
        mobi.calrono.app.JobTestSupport.await(() -> second.findViewById(R.id.patch).getVisibility() == View.GONE);
        applyPick(activity, again, second);
        idle(10);
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(30);
        JSONObject visit = node(onlyRecord("app61"));
        assertEquals("Wakad store", visit.getString("f_store"));
        JSONObject address = visit.getJSONObject("f_addr");
        // The stored parts match the yard branch for latitude 18.63: street "2, Gate Road,
        // Pimpri", city Pune, state Maharashtra, postal code 411018, country India.
        assertEquals("2, Gate Road, Pimpri / Pune / Maharashtra / 411018 / India", address.getString("street") + " / " + address.getString("city") + " / "
                + address.getString("state") + " / " + address.getString("postal_code") + " / " + address.getString("country"));
    }

    /** With location denied the map stays empty; a place searched there, which the device's geocoder knows nothing of, is what Apply returns. */
    @Test
    public void aPlaceIsPickedOnTheMapWithLocationDenied() throws Exception {
        signIn(asha);
        // The map is opened on its own with no permissions granted and no geocoder shadow, and
        // with no starting place in the intent.
        Activity map = Robolectric.buildActivity(MapActivity.class, new Intent(ApplicationProvider.getApplicationContext(), MapActivity.class)).setup().get();
        map.findViewById(R.id.loc).performClick();
        searchPlace(map, "Mill yard, Gate 2");
        mobi.calrono.app.JobTestSupport.await(() -> map.findViewById(R.id.patch).getVisibility() == View.GONE);
        idle(10);
        ((androidx.appcompat.widget.Toolbar) map.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_done).getActionView().performClick();
        // Apply's result carries a "data" extra, a JSON string whose name is the searched place.
        assertEquals("Mill yard, Gate 2", new JSONObject(shadowOf(map).getResultIntent().getStringExtra("data")).getString("name"));
    }

    /**
     * Inserts an open report of the given app with one node at s1 held by the creator. The date is
     * both created_on and the node's modified_on, in the form "dd-MM-yyyy HH:mm:ss", and the
     * creator's shown name is first name, space, last name.
     */
    static void record(String appId, JSONObject creator, String customer, String createdOn) throws Exception {
        StubServer.store().insert("reports", new JSONObject().put("appId", appId).put("account", "acc1").put("sequence", 1).put("created_on", createdOn)
                .put("user", new JSONObject().put("_id", creator.getString("_id")).put("name", creator.getString("firstname") + " " + creator.getString("lastname")))
                .put("nodes", new JSONObject().put("n1", new JSONObject().put("_id", "n1").put("stageId", "s1").put("f_name", customer)
                        .put("status", "open").put("modified_on", createdOn).put("user", new JSONObject().put("_id", creator.getString("_id")))))
                .put("leafNodes", new JSONArray().put("n1")));
    }

    /**
     * Lets the steps taken on the filter screen throw checked exceptions from a lambda.
     */
    interface Pick {
        void on(Activity filters) throws Exception;
    }

    /** Opens the list's filters, lets pick choose there, and applies them to the list. */
    static void filter(Activity list, Pick pick) throws Exception {
        // The filter menu starts the filter screen for a result; the test builds it, lets `pick`
        // act, clicks Apply and gives the result back to the list, then idles while the list
        // reloads.
        shadowOf(list).clickMenuItem(R.id.menu_item_filter);
        Intent toFilters = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity filters = Robolectric.buildActivity(mobi.calrono.appsv2.filter.AppReportFilterActvity.class, toFilters).setup().get();
        pick.on(filters);
        shadowOf(filters).clickMenuItem(R.id.apply);
        shadowOf(list).receiveResult(toFilters, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        idle(20);
    }

    @Test
    public void recordsAreFilteredByTheirCreatorAndDay() throws Exception {
        // The extra member and the app with its two filters are inserted together, so app21's
        // presence marks both.
        if (StubServer.store().find("apps", "app21") == null) {
            StubServer.store().insert("users", new JSONObject().put("firstname", "Kiran").put("lastname", "Patil").put("mobile", "9000000006")
                    .put("country_code", "IN").put("account", "acc1"));
            StubServer.store().insert("apps", new JSONObject(app().toString().replace("app1", "app21")).put("account", "acc1").put("filters", new JSONArray(
                    "[{\"_id\":\"flt_by\",\"lbl\":\"Created by\",\"type\":\"user\"},{\"_id\":\"flt_on\",\"lbl\":\"Created on\",\"type\":\"date\","
                            + "\"options\":[{\"_id\":\"today\",\"lbl\":\"Today\"},{\"_id\":\"this_week\",\"lbl\":\"This week\"},{\"_id\":\"this_month\",\"lbl\":\"This month\"}]}]")));
        }
        JSONObject kiran = StubServer.store().findBy("users", "mobile", "9000000006");
        // "Now" is formatted in the device's default time zone, the form the "Today" filter is
        // expected to compare against.
        String now = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
        // Two records by the extra member, one created now and one on a fixed past day, and one by
        // `asha` created now: each filter below must remove a different one.
        record("app21", kiran, "Hadapsar depot", now);
        record("app21", kiran, "Kothrud yard", "01-01-2026 10:00:00");
        record("app21", asha, "Baner site", now);
        signIn(asha);
        Activity activity = openApp("app21");
        filter(activity, filters -> {
            tap(filters.getWindow().getDecorView(), "Created by");
            Intent toUsers = shadowOf(filters).getNextStartedActivityForResult().intent;
            Activity users = Robolectric.buildActivity(mobi.calrono.app.UserSearchActivity.class, toUsers).setup().get();
            android.view.MenuItem search = users.<androidx.appcompat.widget.Toolbar>findViewById(R.id.tool_bar).getMenu().findItem(R.id.action_search);
            // The search view is expanded and its text set to "Kiran"; the list is awaited until
            // it shows that member and no longer `asha`.
            search.expandActionView();
            search.getActionView().<EditText>findViewById(R.id.search_src_text).setText("Kiran");
            mobi.calrono.app.JobTestSupport.await(() -> screen(users).contains("Kiran Patil") && !screen(users).contains("Asha Rao"));
            android.widget.ListView people = users.findViewById(R.id.usersList);
            // With the list narrowed to one member, its first child is the member to pick.
            people.performItemClick(people.getChildAt(0), 0, 0);
            shadowOf(users).clickMenuItem(R.id.action_done);
            shadowOf(filters).receiveResult(toUsers, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        });
        String shown = screen(activity);
        // The creator filter keeps both records of the extra member and drops `asha`'s.
        assertTrue(shown, shown.contains("Hadapsar depot") && shown.contains("Kothrud yard") && !shown.contains("Baner site"));
        // The second call adds "Today" while the creator filter is still applied, so the past-day
        // record goes and `asha`'s same-day record stays out.
        filter(activity, filters -> tap(filters.getWindow().getDecorView(), "Today"));
        shown = screen(activity);
        assertTrue(shown, shown.contains("Hadapsar depot") && !shown.contains("Kothrud yard") && !shown.contains("Baner site"));
    }

    @Test
    public void theRecordsDetailsShowItsNameNumberAndDayAboveItsMembers() throws Exception {
        if (StubServer.store().find("apps", "app22") == null) {
            StubServer.store().insert("apps", new JSONObject(app().toString().replace("app1", "app22")).put("account", "acc1"));
        }
        String ashaToken = signIn(asha);
        // A record at s1 with no stage actions, created through the API so the server assigns its
        // number and creation time.
        post("calrono/manage-app-data/", new JSONObject().put("appId", "app22").put("temporary_report_id", "t7").put("nodes", new JSONArray().put(
                new JSONObject().put("temp_id", "n1").put("stageId", "s1").put("f_name", "Wakad store").put("user", new JSONObject().put("_id", asha.getString("_id"))))),
                ashaToken);
        Activity activity = openApp("app22");
        activity.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.recyclerview).getChildAt(0).performClick();
        idle(20);
        activity.findViewById(R.id.tool_bar).performClick();
        Activity details = Robolectric.buildActivity(mobi.calrono.app.ReportInfoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        mobi.calrono.app.JobTestSupport.await(() -> screen(details).contains("Asha Rao"));
        JSONObject record = onlyRecord("app22");
        // The expected day is the record's created_on, parsed with the same pattern and formatted
        // as the app's DateFormatter shows dates.
        String day = mobi.calrono.app.dates.DateFormatter.formatOrEmpty(new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss", java.util.Locale.US).parse(record.getString("created_on")));
        List<String> lines = java.util.Arrays.asList(screen(details).split("\n"));
        // Each line's first position is taken; a record without a repId looks up "no number",
        // finds nothing and gets -1, which fails the order check. Example: "Wakad store" at 2, the
        // number at 3, the day at 4, the member at 6 passes.
        int name = lines.indexOf("Wakad store"), number = lines.indexOf(record.optString("repId", "no number")), date = lines.indexOf(day), member = lines.indexOf("Asha Rao");
        assertTrue(lines.toString(), name >= 0 && name < number && number < date && date < member);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp")
    public void aRecordWithChoicesAndARatingOpensAgain() throws Exception {
        // A plant inspection: the app sends its choices as option ids, and the record comes back with the options.
        StubServer.store().insert("apps", new JSONObject("{\"_id\":\"app31\",\"appname\":\"Plant inspection\",\"app_code\":\"workflow\",\"version\":\"1\",\"sub_type\":\"workflow\",\"account\":\"acc1\","
                + "\"linked_page\":\"q1\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_title\",\"type\":\"text\",\"stage_id\":\"t1\"},"
                + "\"leftBottom1Lbl\":{\"_id\":\"f_shift\",\"lbl\":\"Shift\",\"type\":\"dd\",\"stage_id\":\"t1\"},\"leftBottom2Lbl\":{\"_id\":\"f_area\",\"lbl\":\"Areas\",\"type\":\"multiSelect\",\"stage_id\":\"t1\"}},"
                + "\"pages\":[{\"_id\":\"q1\",\"lbl\":\"Inspection\",\"fields\":[{\"_id\":\"f_title\",\"lbl\":\"Title\",\"type\":\"text\"},"
                + "{\"_id\":\"f_shift\",\"lbl\":\"Shift\",\"type\":\"dd\",\"options\":[{\"_id\":\"sh1\",\"name\":\"Day\"},{\"_id\":\"sh2\",\"name\":\"Night\"}]},"
                + "{\"_id\":\"f_area\",\"lbl\":\"Areas\",\"type\":\"multiSelect\",\"options\":[{\"_id\":\"ck1\",\"name\":\"Assembly\"},{\"_id\":\"ck2\",\"name\":\"Paint shop\"},{\"_id\":\"ck3\",\"name\":\"Stores\"}]},"
                + "{\"_id\":\"f_rate\",\"lbl\":\"Housekeeping\",\"type\":\"rating\",\"stage_id\":\"t1\",\"commentEnabled\":true}]}],"
                + "\"stages\":[{\"_id\":\"t1\",\"lbl\":\"Inspection\",\"linked_page\":\"q1\",\"buttons\":[{\"_id\":\"tb1\",\"lbl\":\"Submit\","
                + "\"rules\":[{\"_id\":\"tr1\",\"type\":\"all\",\"conditions\":[],\"actions\":[{\"_id\":\"ta1\",\"type\":\"close\",\"stage_id\":\"t1\"}]}]}]}]}"));
        String token = signIn(asha);
        // The record is sent as the app would send it: the shift as the id sh2, areas as [ck1,
        // ck3], the rating as data "4" with a comment, and a close action on stage t1.
        post("calrono/manage-app-data/", new JSONObject().put("appId", "app31").put("temporary_report_id", "t6").put("nodes", new JSONArray().put(
                new JSONObject().put("temp_id", "n1").put("stageId", "t1").put("f_title", "Line 2 audit").put("f_shift", "sh2").put("f_area", new JSONArray().put("ck1").put("ck3"))
                        .put("f_rate", new JSONObject().put("data", "4").put("comment", "Aisles clear")).put("user", new JSONObject().put("_id", asha.getString("_id")))
                        .put("stageActions", new JSONArray().put(new JSONObject().put("action", "close").put("actionId", "ta1").put("currentStageId", "t1"))))),
                token);
        // A crash is kept for the test to report (the app's own handler ends the JVM).
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array, because the lambda can only capture effectively final locals but
        // must record the exception.
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            Activity activity = openApp("app31");
            // No uncaught exception may have been recorded while the list loaded the record.
            assertEquals(null, crash[0]);
            // The list row shows option names, not ids: sh2 as Night and ck1 as Assembly.
            assertTrue(screen(activity), screen(activity).contains("Night") && screen(activity).contains("Assembly"));
            activity.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.recyclerview).getChildAt(0).performClick();
            idle(20);
            // The closed record opens on its trail; its stage shows the stored choices and the rating.
            tap(activity.getWindow().getDecorView(), "Inspection");
            Activity stage = Robolectric.buildActivity(AppFieldDisplyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            idle(20);
            assertEquals(null, crash[0]);
            String shown = screen(stage);
            // The stage shows both chosen areas, ck1 and ck3, the shift and the rating's comment.
            assertTrue(shown, shown.contains("Night") && shown.contains("Assembly") && shown.contains("Stores") && shown.contains("Aisles clear"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp")
    public void aDeliveryNoteWithSubPagesIsSent() throws Exception {
        // A delivery note: its own title, a composite "Ship to" page and a repeating "Items" page.
        StubServer.store().insert("apps", new JSONObject("{\"_id\":\"app32\",\"appname\":\"Delivery notes\",\"app_code\":\"workflow\",\"version\":\"1\",\"sub_type\":\"workflow\",\"account\":\"acc1\","
                + "\"linked_page\":\"d1\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_dn\",\"type\":\"text\",\"stage_id\":\"e1\"},"
                + "\"leftBottom1Lbl\":{\"_id\":\"f_dn\",\"lbl\":\"Note\",\"type\":\"text\",\"stage_id\":\"e1\"},\"leftBottom2Lbl\":{\"_id\":\"f_dn\",\"lbl\":\"Note\",\"type\":\"text\",\"stage_id\":\"e1\"}},"
                + "\"pages\":[{\"_id\":\"d1\",\"lbl\":\"Delivery\",\"fields\":[{\"_id\":\"f_dn\",\"lbl\":\"Delivery note\",\"type\":\"text\",\"required\":true},"
                + "{\"_id\":\"f_ship\",\"lbl\":\"Ship to\",\"type\":\"composite\",\"linked_page\":\"d2\"},"
                + "{\"_id\":\"f_items\",\"lbl\":\"Items\",\"type\":\"repeating\",\"linked_page\":\"d3\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_item\",\"type\":\"text\"},"
                + "\"leftBottom1Lbl\":{\"_id\":\"f_qty\",\"lbl\":\"Quantity\",\"type\":\"text\"},\"leftBottom2Lbl\":{\"_id\":\"f_qty\",\"lbl\":\"Quantity\",\"type\":\"text\"}}}]},"
                + "{\"_id\":\"d2\",\"lbl\":\"Ship to\",\"fields\":[{\"_id\":\"f_site\",\"lbl\":\"Site\",\"type\":\"text\"},{\"_id\":\"f_contact\",\"lbl\":\"Contact person\",\"type\":\"text\"}]},"
                + "{\"_id\":\"d3\",\"lbl\":\"Item\",\"fields\":[{\"_id\":\"f_item\",\"lbl\":\"Item name\",\"type\":\"text\"},{\"_id\":\"f_qty\",\"lbl\":\"Quantity\",\"type\":\"text\",\"sub_type\":\"number\"}]}],"
                + "\"stages\":[{\"_id\":\"e1\",\"lbl\":\"Delivery\",\"linked_page\":\"d1\",\"buttons\":[{\"_id\":\"eb1\",\"lbl\":\"Send\","
                + "\"rules\":[{\"_id\":\"er1\",\"type\":\"all\",\"conditions\":[],\"actions\":[{\"_id\":\"ea1\",\"type\":\"close\",\"stage_id\":\"e1\"}]}]}]}]}"));
        signIn(asha);
        Activity activity = openApp("app32");
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("DN-1042");
        // Tapping Ship to shows page d2 in the same activity, so the visible inputs are then d2's
        // Site and Contact person.
        tap(activity.getWindow().getDecorView(), "Ship to");
        idle(20);
        List<EditText> ship = views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        ship.get(0).setText("Pune plant");
        ship.get(1).setText("R. Patil");
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        idle(20);
        // Done returns to the main page, whose first input must still hold the note number typed
        // before.
        assertEquals(screen(activity), "DN-1042", views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).getText().toString());
        View items = find(activity.getWindow().getDecorView(), "Items");
        while (!(items.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) items = (View) items.getParent();
        // The Items row's add button opens an empty item page.
        items.findViewById(R.id.addBtn).performClick();
        idle(20);
        // The item page shows its fields above its Done / Add another buttons.
        List<EditText> item = views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        assertTrue(screen(activity), item.size() == 2 && item.get(0).getHeight() > 0);
        item.get(0).setText("Steel rods");
        item.get(1).setText("40");
        // "Done" is searched only within the bottom menu, so the tap cannot hit another view with
        // that text.
        tap(activity.findViewById(R.id.bottomMenu), "Done");
        idle(20);
        assertEquals(screen(activity), "DN-1042", views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).getText().toString());
        // The item's row is drawn under "Items".
        View itemsRow = find(activity.getWindow().getDecorView(), "Items");
        while (!(itemsRow.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) itemsRow = (View) itemsRow.getParent();
        // The Items row's own RecyclerView then holds one child, the added item.
        assertEquals(1, itemsRow.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.rv).getChildCount());
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(30);
        JSONObject note = node(onlyRecord("app32"));
        assertEquals("DN-1042", note.getString("f_dn"));
        // The composite is stored as an object keyed by its page's field ids, and the repeating
        // page as an array of such objects; the quantity stays the string "40".
        assertEquals("Pune plant", note.getJSONObject("f_ship").getString("f_site"));
        assertEquals("40", note.getJSONArray("f_items").getJSONObject(0).getString("f_qty"));
    }

    /** Taps the form row that shows the label; returns the picker it opens. */
    static Intent pickerOf(Activity activity, String label) throws Exception {
        // `find` must locate a visible label and the row click must start an activity for a
        // result, or this throws.
        View row = find(activity.getWindow().getDecorView(), label);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        row.performClick();
        idle(10);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp")
    public void aPurchaseRequestPicksAVendorAnInspectorAndADepartment() throws Exception {
        // The department options come from a list l_dept synced to the device at sign-in, which is
        // why it is stored before `signIn`.
        StubServer.store().insert("lists", new JSONObject().put("account", "acc1").put("sourceId", "l_dept").put("version", "1")
                .put("options", new JSONArray().put(new JSONObject().put("_id", "d1").put("name", "Maintenance")).put(new JSONObject().put("_id", "d2").put("name", "Production"))));
        // Three dropdown sources: records of another app (app33v by v_name), the organisation's
        // users (shown by name and mobile), and the l_dept list.
        StubServer.store().insert("apps", new JSONObject("{\"_id\":\"app33\",\"appname\":\"Purchase requests\",\"app_code\":\"workflow\",\"version\":\"1\",\"sub_type\":\"workflow\",\"account\":\"acc1\","
                + "\"linked_page\":\"g1\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_pr\",\"type\":\"text\",\"stage_id\":\"h1\"},"
                + "\"leftBottom1Lbl\":{\"_id\":\"f_pr\",\"lbl\":\"Request\",\"type\":\"text\",\"stage_id\":\"h1\"},\"leftBottom2Lbl\":{\"_id\":\"f_pr\",\"lbl\":\"Request\",\"type\":\"text\",\"stage_id\":\"h1\"}},"
                + "\"pages\":[{\"_id\":\"g1\",\"lbl\":\"Request\",\"fields\":[{\"_id\":\"f_pr\",\"lbl\":\"Request\",\"type\":\"text\"},"
                + "{\"_id\":\"f_vendor\",\"lbl\":\"Vendor\",\"type\":\"dd\",\"source\":\"app\",\"source_id\":\"app33v\",\"display_field_id\":\"v_name\","
                + "\"display_fields\":[{\"_id\":\"v_name\",\"lbl\":\"Name\",\"type\":\"text\"}]},"
                + "{\"_id\":\"f_inspector\",\"lbl\":\"Inspector\",\"type\":\"dd\",\"source\":\"system\",\"source_id\":\"users\","
                + "\"display_fields\":[{\"_id\":\"name\",\"lbl\":\"Name\",\"type\":\"text\"}],\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"name\",\"type\":\"text\"},"
                + "\"leftMiddleLbl\":{\"_id\":\"mobile\",\"type\":\"text\"},\"name\":{\"_id\":\"name\",\"type\":\"text\"}}},"
                + "{\"_id\":\"f_dept\",\"lbl\":\"Department\",\"type\":\"dd\",\"source\":\"list\",\"source_id\":\"l_dept\"}]}],"
                + "\"stages\":[{\"_id\":\"h1\",\"lbl\":\"Request\",\"linked_page\":\"g1\",\"buttons\":[{\"_id\":\"hb1\",\"lbl\":\"Raise\","
                + "\"rules\":[{\"_id\":\"hr1\",\"type\":\"all\",\"conditions\":[],\"actions\":[{\"_id\":\"ha1\",\"type\":\"close\",\"stage_id\":\"h1\"}]}]}]}]}"));
        // The one vendor record; its appId starts with "app", so `organisation` removes it before
        // the next test.
        JSONObject vendor = StubServer.store().insert("reports", new JSONObject().put("appId", "app33v").put("account", "acc1").put("v_name", "Shah Steel"));
        signIn(asha);
        Activity activity = openApp("app33");
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("PR-7");
        // The vendor, a record of another app: its card shows on the form.
        Intent pick = pickerOf(activity, "Vendor");
        Activity vendors = Robolectric.buildActivity(DropdownActivity.class, pick).setup().get();
        idle(20);
        vendors.<android.widget.ListView>findViewById(R.id.list).getChildAt(0).performClick();
        idle(10);
        shadowOf(activity).receiveResult(pick, shadowOf(vendors).getResultCode(), shadowOf(vendors).getResultIntent());
        idle(10);
        View vendorRow = find(activity.getWindow().getDecorView(), "Vendor");
        while (!(vendorRow.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) vendorRow = (View) vendorRow.getParent();
        // The chosen vendor appears as one card in the Vendor row's rv_dropdown.
        assertEquals(1, vendorRow.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.rv_dropdown).getChildCount());
        // The inspector, one of the organisation's members, listed with name and mobile.
        pick = pickerOf(activity, "Inspector");
        Activity members = Robolectric.buildActivity(mobi.calrono.appsv2.dropdown.ui.ApiDropdownList.class, pick).setup().get();
        idle(20);
        // Each member row shows the summary's leftTopLbl name and leftMiddleLbl mobile.
        assertTrue(screen(members), screen(members).contains("Bob Kale") && screen(members).contains("9000000002"));
        View bobRow = find(members.getWindow().getDecorView(), "Bob Kale");
        while (!(bobRow.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) bobRow = (View) bobRow.getParent();
        bobRow.performClick();
        // If the row click did not finish the screen, Done is pressed so the screen sets its
        // result.
        if (!members.isFinishing()) shadowOf(members).clickMenuItem(R.id.menu_item_done);
        shadowOf(activity).receiveResult(pick, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        idle(10);
        assertTrue(screen(activity), screen(activity).contains("Bob Kale"));
        // The department, from the synced list.
        pick = pickerOf(activity, "Department");
        Activity departments = Robolectric.buildActivity(DropdownActivity.class, pick).setup().get();
        idle(10);
        android.widget.ListView options = departments.findViewById(R.id.list);
        // Both options of l_dept are offered.
        assertEquals(2, options.getAdapter().getCount());
        tap(departments.getWindow().getDecorView(), "Production");
        idle(10);
        shadowOf(activity).receiveResult(pick, shadowOf(departments).getResultCode(), shadowOf(departments).getResultIntent());
        idle(10);
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(30);
        JSONObject request = node(onlyRecord("app33"));
        // Each dropdown stores an id: the vendor record's `_id`, the member's `_id` and the list
        // option's id d2.
        assertEquals(vendor.getString("_id"), request.getString("f_vendor"));
        assertEquals(bob.getString("_id"), request.getString("f_inspector"));
        assertEquals("d2", request.getString("f_dept"));
    }

    /** Runs the offline syncs that the app started, as Android runs a started service. */
    static void runOfflineSync() {
        for (Intent started; (started = shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(mobi.calrono.app.sync.OfflineAppReportsSyncService.class.getName())) {
                Robolectric.buildService(mobi.calrono.app.sync.OfflineAppReportsSyncService.class, started).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void aNewCustomerIsStoredListedAndFound() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        if (StubServer.store().find("apps", "app41") == null) {
            // A customers-and-contacts app whose customers (app42) and contacts (app43) are inner
            // apps. Its offline_fields make app42's records searchable on the device by c_name.
            StubServer.store().insert("apps", new JSONObject("{\"_id\":\"app41\",\"appname\":\"Customers\",\"app_code\":\"customersContacts\",\"version\":\"1\",\"account\":\"acc1\","
                    + "\"customers\":{\"_id\":\"app42\",\"appname\":\"Customers\",\"app_code\":\"customers\",\"version\":\"1\",\"linked_page\":\"c1\","
                    + "\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"c_name\",\"type\":\"text\"}},\"pages\":[{\"_id\":\"c1\",\"lbl\":\"Customers\",\"fields\":["
                    + "{\"_id\":\"c_name\",\"lbl\":\"Name\",\"type\":\"text\",\"required\":true},{\"_id\":\"c_phone\",\"lbl\":\"Phone\",\"type\":\"text\",\"required\":true},"
                    + "{\"_id\":\"c_city\",\"lbl\":\"City\",\"type\":\"text\"}]}]},"
                    + "\"contacts\":{\"_id\":\"app43\",\"appname\":\"Contacts\",\"app_code\":\"contacts\",\"version\":\"1\",\"linked_page\":\"k1\","
                    + "\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"p_name\",\"type\":\"text\"}},\"pages\":[{\"_id\":\"k1\",\"lbl\":\"Contacts\",\"fields\":[{\"_id\":\"p_name\",\"lbl\":\"Name\",\"type\":\"text\"}]}]},"
                    + "\"offline_fields\":[{\"_id\":\"app42\",\"lbl\":\"Customers\",\"type\":\"app\","
                    + "\"search_fields\":[\"c_name\"],\"field_mappings\":{\"c_name\":{\"_id\":\"c_name\",\"type\":\"text\"}}},{\"_id\":\"app43\",\"lbl\":\"Contacts\",\"type\":\"app\"}]}"));
        }
        // One existing customer, so the list has a row to find and the local table later counts
        // two.
        StubServer.store().insert("reports", new JSONObject().put("appId", "app42").put("account", "acc1").put("sequence", 1).put("c_name", "Mehta Traders")
                .put("created_on", "01-12-2026 10:00:00").put("user", new JSONObject().put("_id", asha.getString("_id")).put("name", "Asha Rao")));
        signIn(asha);
        // Runs the offline syncs that sign-in started.
        runOfflineSync();
        Activity activity = Robolectric.buildActivity(AppFieldDisplyActivity.class, new Intent(context, AppFieldDisplyActivity.class)
                .putExtra("appId", "app41").putExtra("app_name", "Customers")).setup().get();
        View root = activity.getWindow().getDecorView();
        mobi.calrono.app.JobTestSupport.await(() -> shows(root, "Mehta Traders"));
        View add = find(root, "Mehta Traders");
        while (add.findViewById(R.id.fab_btn) == null) add = (View) add.getParent();
        add.findViewById(R.id.fab_btn).performClick();
        idle(20);
        List<EditText> inputs = views(root, EditText.class, new ArrayList<>());
        inputs.get(0).setText("Ashtamudi Cashews");
        inputs.get(1).setText("9846011223");
        inputs.get(2).setText("Kollam");
        // Name and phone are required; all three are filled before Done.
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        // The new customer must reach the server once, with its city.
        mobi.calrono.app.JobTestSupport.await(() -> StubServer.store().count("reports", r -> r.optString("c_name").equals("Ashtamudi Cashews")) == 1);
        assertEquals("Kollam", StubServer.store().findBy("reports", "c_name", "Ashtamudi Cashews").getString("c_city"));
        mobi.calrono.app.JobTestSupport.await(() -> shows(root, "Ashtamudi Cashews") && shows(root, "Mehta Traders"));
        // The server's sync push starts the offline sync, which keeps the new customer for search.
        new mobi.calrono.app.gcm.notification.OfflineSyncHandler(context).handle(0, new android.os.Bundle());
        // The push handler only starts the service; `runOfflineSync` runs it.
        runOfflineSync();
        mobi.calrono.app.JobTestSupport.await(() -> {
            try (android.database.Cursor rows = mobi.calrono.app.database.AppDatabase.getInstance(context).getReadableDatabase()
                    .rawQuery("select count(*) from offlineDD_acc1_app42", null)) {
                // The local table for acc1's app42 must hold both customers, the existing one and
                // the new one.
                return rows.moveToFirst() && rows.getInt(0) == 2;
            }
        });
        idle(20);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((mobi.calrono.appsv2.WorkflowActivity) activity).searchInput.setText("ashta");
        idle(30);
        assertTrue(screen(activity), shows(root, "Ashtamudi Cashews") && !shows(root, "Mehta Traders"));
    }

    /** A purchase request: its number, a repeating "Items" page and an inspector picked from the members. */
    static void purchaseRequests() throws Exception {
        // Inserted once per JVM, as the store keeps apps across tests.
        if (StubServer.store().find("apps", "app44") != null) return;
        StubServer.store().insert("apps", new JSONObject("{\"_id\":\"app44\",\"appname\":\"Purchase requests\",\"app_code\":\"workflow\",\"version\":\"1\",\"sub_type\":\"workflow\",\"account\":\"acc1\","
                + "\"linked_page\":\"m1\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_pr\",\"type\":\"text\",\"stage_id\":\"n1\"},"
                + "\"leftBottom1Lbl\":{\"_id\":\"f_pr\",\"lbl\":\"Request\",\"type\":\"text\",\"stage_id\":\"n1\"},\"leftBottom2Lbl\":{\"_id\":\"f_pr\",\"lbl\":\"Request\",\"type\":\"text\",\"stage_id\":\"n1\"}},"
                + "\"pages\":[{\"_id\":\"m1\",\"lbl\":\"Request\",\"fields\":[{\"_id\":\"f_pr\",\"lbl\":\"Request\",\"type\":\"text\"},"
                + "{\"_id\":\"f_items\",\"lbl\":\"Items\",\"type\":\"repeating\",\"linked_page\":\"m2\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_item\",\"type\":\"text\"},"
                + "\"leftBottom1Lbl\":{\"_id\":\"f_qty\",\"lbl\":\"Quantity\",\"type\":\"text\"},\"leftBottom2Lbl\":{\"_id\":\"f_qty\",\"lbl\":\"Quantity\",\"type\":\"text\"}}},"
                + "{\"_id\":\"f_inspector\",\"lbl\":\"Inspector\",\"type\":\"dd\",\"source\":\"system\",\"source_id\":\"users\","
                + "\"display_fields\":[{\"_id\":\"name\",\"lbl\":\"Name\",\"type\":\"text\"}],\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"name\",\"type\":\"text\"},"
                + "\"leftMiddleLbl\":{\"_id\":\"mobile\",\"type\":\"text\"},\"name\":{\"_id\":\"name\",\"type\":\"text\"}}}]},"
                + "{\"_id\":\"m2\",\"lbl\":\"Item\",\"fields\":[{\"_id\":\"f_item\",\"lbl\":\"Item name\",\"type\":\"text\"},{\"_id\":\"f_qty\",\"lbl\":\"Quantity\",\"type\":\"text\",\"sub_type\":\"number\"}]}],"
                + "\"stages\":[{\"_id\":\"n1\",\"lbl\":\"Request\",\"linked_page\":\"m1\",\"buttons\":[{\"_id\":\"nb1\",\"lbl\":\"Send\","
                + "\"rules\":[{\"_id\":\"nr1\",\"type\":\"all\",\"conditions\":[],\"actions\":[{\"_id\":\"na1\",\"type\":\"close\",\"stage_id\":\"n1\"}]}]}]}]}"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp")
    public void aDeletedItemIsNotSent() throws Exception {
        purchaseRequests();
        signIn(asha);
        Activity activity = openApp("app44");
        View root = activity.getWindow().getDecorView();
        activity.findViewById(R.id.fab_btn).performClick();
        idle(20);
        views(root, EditText.class, new ArrayList<>()).get(0).setText("PR-12");
        View items = find(root, "Items");
        while (!(items.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) items = (View) items.getParent();
        items.findViewById(R.id.addBtn).performClick();
        idle(20);
        // The first item ends with "Add another", which leaves the item page open for the second;
        // the second ends with "Done".
        for (String[] item : new String[][] {{"Bearings 6204", "4", "Add another"}, {"V-belt B42", "2", "Done"}}) {
            List<EditText> fields = views(root, EditText.class, new ArrayList<>());
            fields.get(0).setText(item[0]);
            fields.get(1).setText(item[1]);
            tap(activity.findViewById(R.id.bottomMenu), item[2]);
            idle(20);
        }
        // The first row, "Bearings 6204", opens on its item page and is deleted there.
        items = find(root, "Items");
        while (!(items.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) items = (View) items.getParent();
        // The Items row's first child is the first item added, "Bearings 6204"; tapping it opens
        // it on its item page.
        items.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.rv).getChildAt(0).performClick();
        idle(20);
        tap(activity.findViewById(R.id.bottomMenu), "Delete");
        idle(20);
        activity.<TextView>findViewById(R.id.menuItemText).performClick();
        idle(30);
        JSONArray sent = node(onlyRecord("app44")).getJSONArray("f_items");
        // Only the item left on the form is sent; the stored array must have one entry.
        assertEquals(sent.toString(), 1, sent.length());
        assertEquals("V-belt B42", sent.getJSONObject(0).getString("f_item"));
    }

    @Test
    public void addMembersAddsAPickedMember() throws Exception {
        if (StubServer.store().find("apps", "app45") == null) {
            // Besides the id, the app's name is replaced too.
            StubServer.store().insert("apps", new JSONObject(app().toString().replace("app1", "app45").replace("Site visits", "Site inspections")).put("account", "acc1"));
        }
        String token = signIn(asha);
        post("calrono/manage-app-data/", new JSONObject().put("appId", "app45").put("temporary_report_id", "t45").put("nodes", new JSONArray().put(
                new JSONObject().put("temp_id", "n1").put("stageId", "s1").put("f_name", "Vyttila yard").put("user", new JSONObject().put("_id", asha.getString("_id"))))),
                token);
        Activity activity = openApp("app45");
        activity.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.recyclerview).getChildAt(0).performClick();
        // The toolbar is clicked on each poll until a start is recorded, since the record's page
        // loads in the background; `peek` leaves the intent queued for `getNextStartedActivity`
        // below.
        mobi.calrono.app.JobTestSupport.await(() -> {
            activity.findViewById(R.id.tool_bar).performClick();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Activity details = Robolectric.buildActivity(mobi.calrono.app.ReportInfoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        mobi.calrono.app.JobTestSupport.await(() -> screen(details).contains("Asha Rao"));
        details.findViewById(R.id.addMemberSection).performClick();
        Intent invite = shadowOf(details).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(mobi.calrono.app.feeds.InviteSelectionActivity.class, invite).setup().get();
        mobi.calrono.app.JobTestSupport.await(() -> screen(picker).contains("Carol Dsouza") && screen(picker).contains("Bob Kale"));
        android.widget.ListView people = picker.findViewById(R.id.listView1);
        View carol = find(people, "Carol Dsouza");
        while (carol.getParent() != people) carol = (View) carol.getParent();
        // The member's row is the list's direct child; its child index plus the first visible
        // position gives its adapter position.
        people.performItemClick(carol, people.indexOfChild(carol) + people.getFirstVisiblePosition(), 0);
        // Done is the menuItemText inside the done item's action view.
        picker.<androidx.appcompat.widget.Toolbar>findViewById(R.id.tool_bar).getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText).performClick();
        shadowOf(details).receiveResult(invite, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String carolId = StubServer.store().findBy("users", "mobile", "9000000003").getString("_id");
        // Waits until both the details screen shows the new member and the stored app45 report
        // mentions her id.
        mobi.calrono.app.JobTestSupport.await(() -> screen(details).contains("Carol Dsouza") && StubServer.store().list("reports", r -> r.optString("appId").equals("app45")).toString().contains(carolId));
        assertEquals(carolId, onlyRecord("app45").getJSONArray("members").getString(0));
    }
}
