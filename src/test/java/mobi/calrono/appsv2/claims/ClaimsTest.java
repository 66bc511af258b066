/*
 * Exercises the claims app through its real screens against a stub server. The @Before step reuses
 * the WorkflowAppTest organisation and makes the employee report to a manager. It also empties the
 * claim store and inserts the claims app definition when it is absent. Claims are filed either
 * straight through the server API with fileClaim or through the new-claim form. Results are
 * checked by reading the stored report back by purpose with claim, or by waiting for shown text in
 * the window. Views are found by their visible words, and every check polls with await because
 * screens load their data asynchronously.
 */
package mobi.calrono.appsv2.claims;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static mobi.calrono.appsv2.WorkflowAppTest.post;
import static mobi.calrono.appsv2.WorkflowAppTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.roomorama.caldroid.CaldroidFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import backend.Store;
import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.WorkflowAppTest;
import mobi.calrono.appsv2.filter.AppReportFilterActvity;
import mobi.calrono.appsv2.filter.FilterCustomDateActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The claims app (app_code "reimbursements"), opened from the app grid like any other app: Asha
 * files claims that wait for her manager Bob, who sees them in his inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class ClaimsTest {

    /**
     * The two users as re-read after the updates in organisation, so they carry the manager link
     * and the manager flag; static so the static helpers can read them.
     */
    static JSONObject asha, bob;

    @Before
    public void organisation() throws Exception {
        // Reuses WorkflowAppTest's users and server set-up before adding what claims need.
        new WorkflowAppTest().organisation();
        Store store = StubServer.store();
        // The returned record, now holding the manager link, is what the tests sign in with.
        asha = store.update("users", WorkflowAppTest.asha.getString("_id"), new JSONObject().put("manager", WorkflowAppTest.bob.getString("_id")));
        // Makes the second user an approver with a designation, which the filer's approver list
        // shows.
        bob = store.update("users", WorkflowAppTest.bob.getString("_id"), new JSONObject().put("is_manager", true)
                .put("designations", new JSONArray().put("Area manager")));
        // Deletes every stored claim before each test; the predicate r -> true matches all of
        // them.
        JSONArray claims = store.list("reimbursement_reports", r -> true);
        for (int i = 0; i < claims.length(); i++) store.delete("reimbursement_reports", claims.getJSONObject(i).getString("_id"));
        // The app definition is inserted only when no claims1 record exists, so repeated @Before
        // runs add no duplicate.
        if (store.find("apps", "claims1") == null) {
            // Page p1 holds Purpose and an Expenses field whose linked page p_types offers Food
            // and Travel. Food opens p_food, whose Amount is marked sum_field. Travel is linked to
            // tracked trips on p_trip with per_km 8. created_at is the app's one date filter.
            store.insert("apps", new JSONObject("{\"_id\":\"claims1\",\"appname\":\"Claims\",\"app_code\":\"reimbursements\",\"version\":\"1\","
                    + "\"metadata_version\":2,\"linked_page\":\"p1\",\"filters\":[{\"_id\":\"created_at\",\"lbl\":\"Filed on\",\"type\":\"date\"}],\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_purpose\",\"type\":\"text\",\"stage_id\":\"s1\"}},"
                    + "\"pages\":[{\"_id\":\"p1\",\"lbl\":\"Claim\",\"fields\":[{\"_id\":\"f_purpose\",\"lbl\":\"Purpose\",\"type\":\"text\"},"
                    + "{\"_id\":\"f_expenses\",\"lbl\":\"Expenses\",\"type\":\"travelReimbursement\",\"appid\":\"claims1\",\"linked_page\":\"p_types\"}]},"
                    + "{\"_id\":\"p_types\",\"lbl\":\"Expense types\",\"fields\":[{\"_id\":\"t_food\",\"lbl\":\"Food\",\"type\":\"composite\",\"sub_type\":\"food\",\"linked_page\":\"p_food\"},"
                    + "{\"_id\":\"t_trip\",\"lbl\":\"Travel\",\"type\":\"composite\",\"sub_type\":\"trip\",\"link_to_trip\":true,\"linked_page\":\"p_trip\"}]},"
                    + "{\"_id\":\"p_trip\",\"lbl\":\"Trips\",\"name\":\"Trips\",\"per_km\":8,\"fields\":[]},"
                    + "{\"_id\":\"p_food\",\"lbl\":\"Food\",\"fields\":[{\"_id\":\"e_amount\",\"lbl\":\"Amount\",\"type\":\"text\",\"sub_type\":\"number\",\"sum_field\":true}]}]}")
                    .put("account", "acc1"));
        }
    }

    /** The claims app as the app grid opens it. */
    static AppCompatActivity openClaims() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Built with the same extras the app grid passes: the app id and its display name.
        Intent intent = new Intent(context, AppFieldDisplyActivity.class).putExtra("appId", "claims1").putExtra("app_name", "Claims");
        AppCompatActivity activity = Robolectric.buildActivity(AppFieldDisplyActivity.class, intent).setup().get();
        // The claims list view appearing marks the screen's layout as loaded.
        await(() -> activity.findViewById(R.id.rv_my_claims_list) != null);
        return activity;
    }

    static View root(Activity activity) {
        // The decor view, so text searches cover the whole window, toolbar included.
        return activity.getWindow().getDecorView();
    }

    static void fileClaim(String token, String purpose) throws Exception {
        // Files through the server API with the given session token; temp_id derives from the
        // purpose, so "Client visit Pune" gives "t-Client visit Pune".
        post("reimbursement/user/reports/", new JSONObject().put("appId", "claims1")
                .put("payLoad", new JSONObject().put("temp_id", "t-" + purpose).put("f_purpose", purpose)), token);
    }

    static JSONObject claim(String purpose) {
        // Found by purpose, which each test keeps distinct. An empty object stands for a missing
        // claim, so awaits can call optString before the claim is stored.
        JSONObject claim = StubServer.store().findBy("reimbursement_reports", "f_purpose", purpose);
        return claim == null ? new JSONObject() : claim;
    }

    @Test
    public void myClaimsListsTheClaimsIFiled() throws Exception {
        fileClaim(signIn(asha), "Client visit Pune");
        Activity activity = openClaims();
        // A newly filed claim shows as Pending in the filer's own list.
        await(() -> shows(root(activity), "Client visit Pune") && shows(root(activity), "Pending"));
    }

    @Test
    public void aClaimWithNoStatusIsListed() throws Exception {
        fileClaim(signIn(asha), "Client visit Thane");
        JSONObject stored = claim("Client visit Thane");
        stored.remove("status");
        // Deleting and re-inserting the record leaves the stored copy without a status field; the
        // list must still show it.
        StubServer.store().delete("reimbursement_reports", stored.getString("_id"));
        StubServer.store().insert("reimbursement_reports", stored);
        Activity activity = openClaims();
        await(() -> shows(root(activity), "Client visit Thane"));
    }

    /**
     * Opens the claim of the manager's inbox. The inbox first shows the claims stored by an earlier
     * test of this JVM (decided ones among them), so each test's claim has a purpose of its own.
     */
    static AppCompatActivity openInboxClaim(String purpose) throws Exception {
        AppCompatActivity activity = openClaims();
        // The list arrives asynchronously, so the purpose is waited for before it is tapped.
        await(() -> shows(root(activity), purpose));
        tap(root(activity), purpose);
        // The approve button appearing marks the claim's detail screen.
        await(() -> activity.findViewById(R.id.approve_btn) != null);
        return activity;
    }

    @Test
    public void theManagerApprovesAClaimFromTheInbox() throws Exception {
        fileClaim(signIn(asha), "Client visit Pune");
        signIn(bob);
        AppCompatActivity activity = openInboxClaim("Client visit Pune");
        // The claim's fields stay in sight above the two worded buttons.
        await(() -> shows(root(activity), "Purpose") && shows(root(activity), "Approve") && shows(root(activity), "Reject"));
        activity.findViewById(R.id.approve_btn).performClick();
        await(() -> claim("Client visit Pune").optString("status").equals("Approved"));
        JSONObject claim = claim("Client visit Pune");
        // The first approval_hierarchy entry records the approver who acted.
        assertEquals(bob.getString("_id"), claim.getJSONArray("approval_hierarchy").getJSONObject(0).getString("_id"));
    }

    @Test
    public void aRejectionNeedsAReasonThatReachesTheServer() throws Exception {
        fileClaim(signIn(asha), "Client visit Nashik");
        signIn(bob);
        AppCompatActivity activity = openInboxClaim("Client visit Nashik");
        activity.findViewById(R.id.reject_btn).performClick();
        await(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RejectReasonDialog));
        RejectReasonDialog dialog = (RejectReasonDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RejectReasonDialog).findFirst().get();
        // Confirming while the comment is still empty must leave the dialog open, which the
        // isAdded check below shows.
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(dialog.isAdded());
        dialog.getDialog().<EditText>findViewById(R.id.et_comment).setText("No bills attached");
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
        await(() -> claim("Client visit Nashik").optString("status").equals("Rejected"));
        JSONObject claim = claim("Client visit Nashik");
        // The typed reason is stored as the comment of the first approval entry.
        assertEquals("No bills attached", claim.getJSONArray("approval_hierarchy").getJSONObject(0).getString("comment"));
    }

    /** The input beside the shown label. */
    static EditText field(Activity activity, String label) {
        // Walks up from the label's view one parent at a time, searching each ancestor's whole
        // subtree for an EditText. The nearest ancestor holding one decides the result, so a label
        // whose parent holds two inputs gets the first in child order. An EditText must exist
        // somewhere above the label.
        View view = find(root(activity), label);
        EditText input = null;
        while (input == null) input = input(view = (View) view.getParent());
        return input;
    }

    static EditText input(View view) {
        // Depth-first in child order; a leaf that is not an EditText yields null.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText input = input(((ViewGroup) view).getChildAt(i));
            if (input != null) return input;
        }
        return null;
    }

    /** A new claim's form from My claims, its expenses' add button tapped. */
    static AppCompatActivity addExpense(String purpose) throws Exception {
        AppCompatActivity activity = openClaims();
        // The floating button opens a new claim form whose expenses field starts at "Cards: 0".
        activity.findViewById(R.id.fab_new_expense).performClick();
        await(() -> shows(root(activity), "Cards: 0"));
        field(activity, "Purpose").setText(purpose);
        ((View) find(root(activity), "Cards: 0").getParent()).findViewById(R.id.fab_btn).performClick();
        // Food shows once the expense types page p_types has opened.
        await(() -> shows(root(activity), "Food"));
        return activity;
    }

    @Test
    public void anExpenseIsAddedToAClaimFiledThroughItsForm() throws Exception {
        signIn(asha);
        AppCompatActivity activity = addExpense("Client visit Nashik");
        tap(root(activity), "Food");
        await(() -> shows(root(activity), "Amount"));
        field(activity, "Amount").setText("450");
        // Done saves the expense as a card on the claim form, taking the count to 1.
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        await(() -> shows(root(activity), "Cards: 1"));
        ((View) find(root(activity), "Cards: 1").getParent()).findViewById(R.id.fab_btn).performClick();
        await(() -> activity.findViewById(R.id.rv_add_expense) != null && shows(activity.findViewById(R.id.rv_add_expense), "Food"));
        tap(activity.findViewById(R.id.rv_add_expense), "Food");
        await(() -> shows(root(activity), "Amount"));
        field(activity, "Amount").setText("300");
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        // The form's total is the sum of the sum_field amounts: 450 + 300 = 750.
        await(() -> shows(root(activity), "Cards: 2") && shows(root(activity), "750"));
        // Submit sends the claim, after which the stored record holds f_expenses and total_amount.
        shadowOf(activity).clickMenuItem(R.id.menu_submit);
        await(() -> claim("Client visit Nashik").has("f_expenses"));
        assertEquals("450", claim("Client visit Nashik").getJSONArray("f_expenses").getJSONObject(0).getString("e_amount"));
        assertEquals(750, claim("Client visit Nashik").getDouble("total_amount"), 0);
        // After submitting, the screen shows the new claim by its purpose.
        await(() -> shows(root(activity), "Client visit Nashik"));
    }

    @Test
    public void myClaimShowsWhereItStandsWithItsApprovers() throws Exception {
        fileClaim(signIn(asha), "Client visit Pune");
        // The manager rejects through the API rather than the screens, so this test covers only
        // the filer's view.
        post("reimbursement/manager/action/", new JSONObject().put("reportId", claim("Client visit Pune").getString("_id"))
                .put("status", "Rejected").put("comment", "No bills attached"), signIn(bob));
        signIn(asha);
        Activity activity = openClaims();
        await(() -> shows(root(activity), "Rejected"));
        tap(root(activity), "Client visit Pune");
        // The detail shows the approver's name and the rejection comment.
        await(() -> shows(root(activity), "Bob Kale") && shows(root(activity), "No bills attached"));
        // Each approver's designation as one line of words, none printed as "null".
        assertEquals("Area manager", ((TextView) find(root(activity), "Area manager")).getText().toString());
        assertFalse(shows(root(activity), "null"));
    }

    @Test
    public void myClaimsFilterTakesACustomDateRange() throws Exception {
        signIn(asha);
        AppCompatActivity activity = openClaims();
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // next returns the intent the claims screen started, which is used here to build the
        // filter screen by hand.
        Activity filters = Robolectric.buildActivity(AppReportFilterActvity.class, next(activity)).setup().get();
        await(() -> shows(root(filters), "Custom date"));
        tap(root(filters), "Custom date");
        AppCompatActivity dates = Robolectric.buildActivity(FilterCustomDateActivity.class, next(filters)).setup().get();
        CaldroidFragment calendar = (CaldroidFragment) dates.getSupportFragmentManager().findFragmentById(R.id.calHolder);
        await(() -> calendar.getView() != null && shows(root(dates), "Apply"));
        // The first selection sets the start of the range and the second its end; the calendar's
        // listener is called directly instead of tapping cells.
        calendar.getCaldroidListener().onSelectDate(new GregorianCalendar(2026, Calendar.DECEMBER, 1).getTime(), null);
        calendar.getCaldroidListener().onSelectDate(new GregorianCalendar(2026, Calendar.DECEMBER, 10).getTime(), null);
        tap(root(dates), "Apply");
        // The range comes back as a JSON array of one from/to object, each date written
        // day-month-year.
        assertEquals("[{\"from\":\"01-12-2026\",\"to\":\"10-12-2026\"}]", shadowOf(dates).getResultIntent().getStringExtra("selectedList"));
    }

    static void point(String event, String at, double lng, double lat, String address) throws Exception {
        // One tracking point of the trip type for the employee; coordinates go in GeoJSON order,
        // longitude first.
        StubServer.store().insert("tracking_points", new JSONObject().put("user", asha.getString("_id")).put("account", "acc1").put("event", event)
                .put("trackingType", "trip").put("at", at).put("address", address)
                .put("location", new JSONObject().put("type", "Point").put("coordinates", new org.json.JSONArray().put(lng).put(lat))));
    }

    @Test
    public void aTrackedTripIsReimbursedThroughAClaim() throws Exception {
        signIn(asha);
        point("tracking.started", "15-12-2026 09:00:00.000", 73.84, 18.52, "FC Road, Pune");
        point("tracking.ended", "15-12-2026 09:40:00.000", 73.74, 18.59, "Hinjewadi, Pune");
        // The started point's _id is what the claim records as the trip's id.
        String tripId = StubServer.store().findBy("tracking_points", "address", "FC Road, Pune").getString("_id");
        AppCompatActivity activity = addExpense("Site survey");
        // Travel is the type with link_to_trip, so it lists tracked trips by their start address.
        tap(root(activity), "Travel");
        await(() -> shows(root(activity), "FC Road, Pune"));
        tap(root(activity), "FC Road, Pune");
        tap(root(activity), "Done");
        await(() -> shows(root(activity), "Cards: 1"));
        shadowOf(activity).clickMenuItem(R.id.menu_submit);
        await(() -> claim("Site survey").has("f_expenses"));
        JSONObject trips = claim("Site survey").getJSONArray("f_expenses").getJSONObject(0);
        assertEquals(tripId, trips.getJSONArray("trips").getJSONObject(0).getString("_id"));
        // Only a positive total is required here, not a particular figure.
        assertTrue(trips.toString(), trips.getDouble("total_amount") > 0);
    }
}
