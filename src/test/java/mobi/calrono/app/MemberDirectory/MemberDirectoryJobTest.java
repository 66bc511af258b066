package mobi.calrono.app.MemberDirectory;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.SignedInMember;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A signed-in member opens the member directory as the app grid does; its "All members" card
 * opens the list of the organisation's people.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, so that Retrofit picks its platform after the VM name below is set.
@Config(instrumentedPackages = "retrofit2")
public class MemberDirectoryJobTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void allMembersCardListsThePeople() throws Exception {
        Store store = StubServer.store();
        String account = SignedInMember.signIn(app, "Asha", "designations", new JSONArray().put("Engineer")).getString("account");
        store.insert("users", StubServer.json("firstname", "Ravi", "lastname", "Nair", "account", account,
                "designations", new JSONArray().put("Designer")));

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
        await(() -> shows(sections, "All members"));
        tap(sections, "All members");
        Intent list = next(directory);
        assertEquals("all", list.getStringExtra("type"));

        MemberListActivity members = Robolectric.buildActivity(MemberListActivity.class, list).setup().get();
        RecyclerView people = members.findViewById(R.id.rv_memberlist);
        await(() -> shows(people, "Ravi Nair") && shows(people, "Asha Rao"));
        assertTrue(shows(people, "Designer"));
    }
}
