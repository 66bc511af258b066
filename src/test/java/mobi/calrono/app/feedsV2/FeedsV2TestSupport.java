package mobi.calrono.app.feedsV2;

import android.app.Application;

import mobi.calrono.app.SignedInMember;

import org.json.JSONObject;

/** A member signed in on the app (the server's users and tokens, the account cached as sign-in caches it). */
public final class FeedsV2TestSupport {

    private FeedsV2TestSupport() {
    }

    public static JSONObject signIn(Application app, String firstname) throws Exception {
        return SignedInMember.signIn(app, firstname);
    }

    public static JSONObject join(Application app, String account, String firstname) throws Exception {
        return SignedInMember.join(app, account, firstname);
    }
}
