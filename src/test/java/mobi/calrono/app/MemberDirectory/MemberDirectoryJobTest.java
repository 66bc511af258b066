package mobi.calrono.app.MemberDirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.function.Supplier;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A signed-in member opens the member directory as the app grid does; its "All members" card
 * opens the list of the organisation's people.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberDirectoryJobTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(30);
        }
        throw new AssertionError("timed out");
    }

    private static View showing(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = showing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void allMembersCardListsThePeople() throws Exception {
        Store store = StubServer.store();
        String account = store.insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        String me = store.insert("users", StubServer.json("firstname", "Asha", "lastname", "Rao", "account", account,
                "designations", new JSONArray().put("Engineer"))).getString("_id");
        store.insert("users", StubServer.json("firstname", "Ravi", "lastname", "Nair", "account", account,
                "designations", new JSONArray().put("Designer")));
        store.insert("tokens", StubServer.json("mtoken", "directory-token", "user", me, "account", account, "expired", false));
        CacheStore.put(app, "currentAccountId", account);
        CacheStore.put(app, "userDetails_" + account, StubServer.json("mtoken", "directory-token", "accountId", account,
                "userid", me, "firstName", "Asha", "lastName", "Rao", "designations", "[]"));

        // Retrofit hands callbacks to the main thread only on Android's VM.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            openDirectory();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private void openDirectory() throws Exception {
        MemberDirectory directory = Robolectric.buildActivity(MemberDirectory.class,
                new Intent(app, MemberDirectory.class).putExtra("app_name", "Members")).setup().get();
        RecyclerView sections = directory.findViewById(R.id.rv_main);
        View allMembers = await(() -> showing(sections, "All members"));
        while (allMembers.getParent() != null && !(allMembers.getParent() instanceof RecyclerView)) {
            allMembers = (View) allMembers.getParent();
        }
        allMembers.performClick();
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals("all", list.getStringExtra("type"));

        MemberListActivity members = Robolectric.buildActivity(MemberListActivity.class, list).setup().get();
        RecyclerView people = members.findViewById(R.id.rv_memberlist);
        await(() -> showing(people, "Ravi Nair") != null && showing(people, "Asha Rao") != null);
        assertTrue(showing(people, "Designer") != null);
    }
}
