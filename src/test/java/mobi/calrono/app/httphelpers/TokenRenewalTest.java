/*
 * Signs in with a known mtoken, marks that token's row expired in the store, and runs a
 * SyncRequestTask against the update-cache URL. The cached mtoken is then expected to change and
 * the old token row to disappear. Caching an mtoken with no token row and syncing again must clear
 * currentAccountId.
 */
package mobi.calrono.app.httphelpers;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;
import backend.Store;

import mobi.calrono.app.SignedInMember;
import mobi.calrono.app.gcm.MyGcmListenerService;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.sync.SyncRequestTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A request answered token_expired renews the mtoken and is sent again; token_invalid logs out. */
@RunWith(RobolectricTestRunner.class)
public class TokenRenewalTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Reads mtoken from the cached userDetails_ entry of whichever account is current, so it
     * follows the value a renewal writes back.
     */
    private String mtoken() {
        return CacheStore.getJsonObject(app, "userDetails_" + CacheStore.getString(app, "currentAccountId")).optString("mtoken");
    }

    private void sync() throws Exception {
        JSONObject request = new JSONObject().put("accounts", new JSONArray());
        // A request with id 1 and an empty accounts array, sent both as the task's request object
        // and as its body text.
        new SyncRequestTask(app, 1, request).execute(AppConstants.updateCacheUrl, request.toString());
    }

    @Test
    public void expiredTokenIsRenewedAndInvalidTokenLogsOut() throws Exception {
        Store store = StubServer.store();
        String account = SignedInMember.signIn(app, "Asha", "mtoken", "old-token").getString("account");
        // The token row found by its mtoken is marked expired, which the next sync meets.
        store.update("tokens", store.findBy("tokens", "mtoken", "old-token").getString("_id"), StubServer.json("expired", true));
        MyGcmListenerService.saveGcmToken(app, "device-token");

        sync();
        // Renewal is complete once the cached mtoken differs from old-token.
        await(() -> !mtoken().equals("old-token"));
        String renewed = mtoken();
        assertNotEquals("old-token", renewed);
        // The renewal replaces the row: old-token is no longer in tokens, and the new token's row
        // is not expired.
        assertNull(store.findBy("tokens", "mtoken", "old-token"));
        assertFalse(store.findBy("tokens", "mtoken", renewed).optBoolean("expired"));

        // unknown-token has no row in tokens; the sync that follows must end the session by
        // clearing currentAccountId.
        CacheStore.put(app, "userDetails_" + account, StubServer.json("mtoken", "unknown-token", "accountId", account));
        sync();
        await(() -> CacheStore.getString(app, "currentAccountId") == null);
        assertNull(CacheStore.getString(app, "currentAccountId"));
    }
}
