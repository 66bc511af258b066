package mobi.calrono.app.feedsV2;

import android.app.Application;

import backend.Store;
import backend.StubServer;

import mobi.calrono.app.helpers.CacheStore;

import org.json.JSONArray;
import org.json.JSONObject;

/** A member signed in on the app (the server's users and tokens, the app's cached account). */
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
        CacheStore.put(app, "currentAccountId", account);
        CacheStore.put(app, "accountDetails", new JSONArray().put(StubServer.json("accountId", account, "name", "Acme",
                "userid", member.getString("_id"))));
        CacheStore.put(app, "userDetails_" + account, StubServer.json("mtoken", mtoken, "accountId", account,
                "userid", member.getString("_id"), "firstname", firstname));
        return member;
    }
}
