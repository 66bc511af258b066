package mobi.calrono.appsv2.claims;

import static mobi.calrono.appsv2.WorkflowAppTest.idle;
import static mobi.calrono.appsv2.WorkflowAppTest.post;
import static mobi.calrono.appsv2.WorkflowAppTest.screen;
import static mobi.calrono.appsv2.WorkflowAppTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;

import backend.Store;
import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.WorkflowAppTest;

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

    static JSONObject asha, bob;

    @Before
    public void organisation() throws Exception {
        new WorkflowAppTest().organisation();
        Store store = StubServer.store();
        asha = store.update("users", WorkflowAppTest.asha.getString("_id"), new JSONObject().put("manager", WorkflowAppTest.bob.getString("_id")));
        bob = store.update("users", WorkflowAppTest.bob.getString("_id"), new JSONObject().put("is_manager", true));
        JSONArray claims = store.list("reimbursement_reports", r -> true);
        for (int i = 0; i < claims.length(); i++) store.delete("reimbursement_reports", claims.getJSONObject(i).getString("_id"));
        if (store.find("apps", "claims1") == null) {
            store.insert("apps", new JSONObject("{\"_id\":\"claims1\",\"appname\":\"Claims\",\"app_code\":\"reimbursements\",\"version\":\"1\","
                    + "\"metadata_version\":2,\"linked_page\":\"p1\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_purpose\",\"type\":\"text\",\"stage_id\":\"s1\"}},"
                    + "\"pages\":[{\"_id\":\"p1\",\"lbl\":\"Claim\",\"fields\":[{\"_id\":\"f_purpose\",\"lbl\":\"Purpose\",\"type\":\"text\"}]}]}")
                    .put("account", "acc1"));
        }
    }

    static Activity openClaims() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Intent intent = new Intent(context, AppFieldDisplyActivity.class).putExtra("appId", "claims1").putExtra("app_name", "Claims");
        Activity activity = Robolectric.buildActivity(AppFieldDisplyActivity.class, intent).setup().get();
        idle(30);
        return activity;
    }

    static void fileClaim(String token, String purpose) throws Exception {
        post("reimbursement/user/reports/", new JSONObject().put("appId", "claims1")
                .put("payLoad", new JSONObject().put("temp_id", "t-" + purpose).put("f_purpose", purpose)), token);
    }

    @Test
    public void myClaimsListsTheClaimsIFiled() throws Exception {
        fileClaim(signIn(asha), "Client visit Pune");
        String shown = screen(openClaims());
        assertTrue(shown, shown.contains("Client visit Pune") && shown.contains("Pending"));
    }

    /** Opens the first claim of the manager's inbox. */
    static Activity openInboxClaim() throws Exception {
        Activity activity = openClaims();
        assertTrue(screen(activity), screen(activity).contains("Client visit Pune"));
        WorkflowAppTest.views(activity.getWindow().getDecorView(), RecyclerView.class, new ArrayList<>()).stream()
                .filter(list -> list.getId() == R.id.rv_my_claims_list && list.getChildCount() > 0).findFirst().get().getChildAt(0).performClick();
        idle(20);
        return activity;
    }

    @Test
    public void theManagerApprovesAClaimFromTheInbox() throws Exception {
        fileClaim(signIn(asha), "Client visit Pune");
        signIn(bob);
        openInboxClaim().findViewById(R.id.approve_btn).performClick();
        idle(20);
        JSONObject claim = StubServer.store().findBy("reimbursement_reports", "f_purpose", "Client visit Pune");
        assertEquals("Approved", claim.getString("status"));
        assertEquals(bob.getString("_id"), claim.getJSONArray("approval_hierarchy").getJSONObject(0).getString("_id"));
    }

    @Test
    public void aRejectionNeedsAReasonThatReachesTheServer() throws Exception {
        fileClaim(signIn(asha), "Client visit Pune");
        signIn(bob);
        AppCompatActivity activity = (AppCompatActivity) openInboxClaim();
        activity.findViewById(R.id.reject_btn).performClick();
        idle(5);
        RejectReasonDialog dialog = (RejectReasonDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RejectReasonDialog).findFirst().get();
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(dialog.isAdded());
        dialog.getDialog().<EditText>findViewById(R.id.et_comment).setText("No bills attached");
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
        idle(20);
        JSONObject claim = StubServer.store().findBy("reimbursement_reports", "f_purpose", "Client visit Pune");
        assertEquals("Rejected", claim.getString("status"));
        assertEquals("No bills attached", claim.getJSONArray("approval_hierarchy").getJSONObject(0).getString("comment"));
    }
}
