package mobi.calrono.app.newfeeds;

import android.content.Context;
import android.content.Intent;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.DefaultTaskExecutor;
import androidx.core.content.FileProvider;

import backend.StubServer;

import com.squareup.picasso.PicassoProvider;
import backend.Store;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import mobi.calrono.app.SignedInMember;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.appsv2.UserProfileActivity;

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
        me = SignedInMember.signIn(app, "Asha",
                "account_settings", StubServer.json("files_upload_count_limit", 5, "files_upload_size_limit", 5120));
        account = me.getString("account");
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
        // FileProvider keeps the folders of the first test that used it, and each test has its own data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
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
