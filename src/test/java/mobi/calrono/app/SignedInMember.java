package mobi.calrono.app;

import android.content.Context;

import backend.StubServer;

import java.util.Arrays;
import java.util.Map;

import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.httphelpers.AccountLoginTask;

import org.json.JSONArray;
import org.json.JSONObject;

/** A member signed in on the app: the organisation, the member and its token on the stand-in server, the account cached as sign-in caches it. */
public final class SignedInMember {

    private SignedInMember() {
    }

    /** A new organisation, Acme, with the member signed in; gives the member's users record. */
    public static JSONObject signIn(Context app, String firstname, Object... fields) throws Exception {
        return join(app, StubServer.store().insert("accounts", StubServer.json("org_name", "Acme")).getString("_id"), firstname, fields);
    }

    /**
     * The member firstname Rao, an Engineer, joins the account and signs in. fields: more of the member's
     * record, which sign-in answers too (manager, is_manager, account_settings...; "mtoken" names the token).
     */
    public static JSONObject join(Context app, String account, String firstname, Object... fields) throws Exception {
        Object[] record = {"firstname", firstname, "lastname", "Rao", "account", account,
                "email", firstname.toLowerCase() + "@acme.test", "designation", "Engineer"};
        record = Arrays.copyOf(record, record.length + fields.length);
        System.arraycopy(fields, 0, record, record.length - fields.length, fields.length);
        JSONObject member = StubServer.store().insert("users", StubServer.json(record));
        String mtoken = member.optString("mtoken", "token-" + member.getString("_id"));
        StubServer.store().insert("tokens", StubServer.json("mtoken", mtoken, "user", member.getString("_id"), "account", account, "expired", false));
        // As sign-in's AccountLoginTask keeps the account it is answered.
        JSONObject answered = new JSONObject(member.toString()).put("mtoken", mtoken).put("org_name", "Acme")
                .put("designations", new JSONArray().put(StubServer.json("name", member.optString("designation"))));
        Map<String, String> details = AccountLoginTask.buildUserDetails(app, answered);
        AccountLoginTask.saveUserDetails(app, details);
        CacheStore.put(app, "userDetails_" + account, new JSONObject(details));
        CacheStore.put(app, "accountDetails", new JSONArray().put(AccountLoginTask.buildAccountSummary(answered)));
        CacheStore.put(app, "currentAccountId", account);
        return member;
    }
}
