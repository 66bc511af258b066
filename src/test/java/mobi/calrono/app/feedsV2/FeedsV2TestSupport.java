package mobi.calrono.app.feedsV2;

import android.app.Application;

import backend.Store;
import backend.StubServer;

import java.util.Map;

import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.httphelpers.AccountLoginTask;

import org.json.JSONArray;
import org.json.JSONObject;

/** A member signed in on the app (the server's users and tokens, the account cached as sign-in caches it). */
public final class FeedsV2TestSupport {

    private FeedsV2TestSupport() {
    }

    public static JSONObject signIn(Application app, String firstname) throws Exception {
        Store store = StubServer.store();
        String account = store.insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        return join(app, account, firstname);
    }

    public static JSONObject join(Application app, String account, String firstname) throws Exception {
        Store store = StubServer.store();
        JSONObject member = store.insert("users", StubServer.json("firstname", firstname, "lastname", "Rao",
                "account", account, "designation", "Engineer"));
        String mtoken = "token-" + member.getString("_id");
        store.insert("tokens", StubServer.json("mtoken", mtoken, "user", member.getString("_id"), "account", account, "expired", false));
        // As sign-in's AccountLoginTask keeps the account it is answered.
        JSONObject answered = new JSONObject(member.toString()).put("mtoken", mtoken).put("org_name", "Acme")
                .put("designations", new JSONArray().put(StubServer.json("name", "Engineer")));
        Map<String, String> details = AccountLoginTask.buildUserDetails(app, answered);
        AccountLoginTask.saveUserDetails(app, details);
        CacheStore.put(app, "userDetails_" + account, new JSONObject(details));
        CacheStore.put(app, "accountDetails", new JSONArray().put(AccountLoginTask.buildAccountSummary(answered)));
        CacheStore.put(app, "currentAccountId", account);
        return member;
    }
}
