package mobi.calrono.app.landing;

import static mobi.calrono.app.JobTestSupport.next;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A shared link (calrono://share) opens the screen of the item that it points to. */
@RunWith(RobolectricTestRunner.class)
public class ApplinkTest {

    @Test
    public void aSharedLeaveLinkOpensTheLeaveScreen() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        SignInTest.signIn("9876500007");
        String accountId = CacheStore.getString(app, "currentAccountId");
        // Sign-in caches the member's details under userDetails_ plus the account id; its userid
        // ties the notification to this member.
        String userId = CacheStore.getJsonObject(app, "userDetails_" + accountId).optString("userid");
        JSONObject shared = StubServer.store().insert("notifications", StubServer.json("user", userId, "type", "leave",
                "share_id", "share-7", "read", false, "message", StubServer.json("accountId", accountId,
                        "action", "approved", "by", StubServer.json("name", "Asha Rao"))));

        // The id parameter is the item type, leave, in Base64 without line breaks.
        String id = Base64.encodeToString("leave".getBytes(), Base64.NO_WRAP);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("calrono://share?id=" + id + "&share_id=share-7"));
        // Resolving through the package manager checks the manifest's intent filter, not just the
        // activity's own code.
        assertEquals(ApplinkActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ApplinkActivity applink = Robolectric.buildActivity(ApplinkActivity.class, link).setup().get();

        Intent opened = next(applink);
        assertEquals(LeaveLandingActivity.class.getName(), opened.getComponent().getClassName());
        // The notification_data extra is JSON whose notification_id is the _id of the record
        // stored under share-7.
        assertEquals(shared.getString("_id"), new JSONObject(opened.getStringExtra("notification_data")).getString("notification_id"));
    }

    @Test
    public void aLinkWhoseIdIsNotBase64StillOpensItsItem() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        SignInTest.signIn("9876500012");
        String accountId = CacheStore.getString(app, "currentAccountId");
        String userId = CacheStore.getJsonObject(app, "userDetails_" + accountId).optString("userid");
        StubServer.store().insert("notifications", StubServer.json("user", userId, "type", "leave",
                "share_id", "share-8", "read", false, "message", StubServer.json("accountId", accountId,
                        "action", "approved", "by", StubServer.json("name", "Asha Rao"))));

        // Here id is 8, which is no Base64 of a type, yet the record stored under share-8 is a
        // leave notification and the leave screen still opens.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("calrono://share?id=8&share_id=share-8"));
        ApplinkActivity applink = Robolectric.buildActivity(ApplinkActivity.class, link).setup().get();
        assertEquals(LeaveLandingActivity.class.getName(), next(applink).getComponent().getClassName());
    }
}
