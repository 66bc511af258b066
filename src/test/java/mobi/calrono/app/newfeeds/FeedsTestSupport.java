package mobi.calrono.app.newfeeds;

import android.content.Context;
import android.content.Intent;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.DefaultTaskExecutor;

import backend.StubServer;

import com.squareup.picasso.PicassoProvider;
import backend.Store;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.httphelpers.AccountLoginTask;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.appsv2.UserProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What sign-in leaves behind for a member of one organisation, and starting and ending clean. */
public final class FeedsTestSupport {

    public final Store store = StubServer.store();
    public final String account;
    public final JSONObject me;

    /** A new organisation with a signed-in member, Asha, cached as sign-in caches her. */
    public FeedsTestSupport(Context app) throws Exception {
        reset();
        account = store.insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        me = store.insert("users", StubServer.json("firstname", "Asha", "lastname", "Rao", "account", account,
                "email", "asha@acme.test", "designation", "Engineer"));
        String mtoken = "token-" + me.getString("_id");
        store.insert("tokens", StubServer.json("mtoken", mtoken, "user", me.getString("_id"), "account", account));
        // As sign-in's AccountLoginTask keeps the account it is answered.
        JSONObject answered = new JSONObject(me.toString()).put("mtoken", mtoken).put("org_name", "Acme")
                .put("designations", new JSONArray().put(StubServer.json("name", "Engineer")))
                .put("account_settings", StubServer.json("files_upload_count_limit", 5, "files_upload_size_limit", 5120));
        Map<String, String> details = AccountLoginTask.buildUserDetails(app, answered);
        AccountLoginTask.saveUserDetails(app, details);
        CacheStore.put(app, "userDetails_" + account, new JSONObject(details));
        CacheStore.put(app, "accountDetails", new JSONArray().put(AccountLoginTask.buildAccountSummary(answered)));
        CacheStore.put(app, "currentAccountId", account);
        // Android creates the manifest's providers at start; Robolectric leaves it to the test (Picasso's context).
        Robolectric.setupContentProvider(PicassoProvider.class, "mobi.calrono.app.com.squareup.picasso");
    }

    /** The app keeps its cache and databases in statics, which outlive a test's application: start and end clean. */
    public static void reset() throws Exception {
        Method clearAll = CacheStore.class.getDeclaredMethod("clearAll");
        clearAll.setAccessible(true);
        clearAll.invoke(null);
        for (Class<?> type : new Class<?>[]{CalronoDBTools.class, AppDatabase.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Room's and LiveData's disk threads are static too; an earlier test's screens may still hold them.
        ArchTaskExecutor.getInstance().setDelegate(new DefaultTaskExecutor());
    }

    public JSONObject member(String firstname) {
        return store.insert("users", StubServer.json("firstname", firstname, "account", account));
    }

    /** A member's profile page, opened with the account it belongs to, as the app opens it. */
    public UserProfileActivity openProfile(Context app, String userId) {
        Intent intent = new Intent(app, UserProfileActivity.class);
        intent.putExtra("_id", userId);
        intent.putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }
}
