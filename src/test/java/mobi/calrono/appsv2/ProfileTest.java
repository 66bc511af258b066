/*
 * Opens another member's profile page from stub-server data and checks following and the Photos
 * tab. FeedsTestSupport builds the organisation, adds a member named Ravi and opens
 * UserProfileActivity for him. The first test waits for his name and the follow button, taps
 * follow, and checks that the store holds exactly one follows row from the signed-in member to
 * Ravi. The second test seeds one of Ravi's posts with two images, opens the Photos tab through
 * its TabView, and waits until the image list has two items. @After resets FeedsTestSupport after
 * every test.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;
import com.google.android.material.tabs.TabLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.newfeeds.FeedsTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member's profile page shows them from the server, and following them is stored. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void viewAndFollowAMember() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        JSONObject ravi = org.member("Ravi");
        UserProfileActivity profile = org.openProfile(app, ravi.getString("_id"));
        View follow = profile.findViewById(R.id.followButton);
        // The follow button is polled until it is VISIBLE, since it is shown only after the page
        // has loaded.
        await(() -> shows(profile.getWindow().getDecorView(), "Ravi") && follow.getVisibility() == View.VISIBLE);
        assertTrue(shows(profile.getWindow().getDecorView(), "Ravi"));

        follow.performClick();
        // Any follows row ends the wait; the next assertion narrows it to exactly one row with
        // user set to the signed-in member and target set to Ravi.
        await(() -> org.store.count("follows", f -> true) > 0);
        assertEquals(1, org.store.count("follows", f -> f.optString("user").equals(org.me.optString("_id"))
                && f.optString("target").equals(ravi.optString("_id"))));
    }

    @Test
    public void aMembersPhotosTabListsThePhotosOfTheirPosts() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        JSONObject ravi = org.member("Ravi");
        // Image URL built from the calrono.baseUrl system property plus media/none/. The post
        // lists it twice, so the Photos tab is expected to show two items.
        String photo = System.getProperty("calrono.baseUrl") + "media/none/";
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Our new office",
                "owner", StubServer.json("_id", ravi.getString("_id"), "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 1,
                "images", new JSONArray().put(photo).put(photo)));
        UserProfileActivity profile = org.openProfile(app, ravi.getString("_id"));
        View screen = profile.getWindow().getDecorView();
        await(() -> shows(screen, "Photos"));
        // A tab answers a tap through its own view (TabView.performClick), not a click listener.
        View tab = find(screen, "Photos");
        while (!(tab instanceof TabLayout.TabView)) tab = (View) tab.getParent();
        tab.performClick();
        // The image list may not exist until the tab's page is built, so null is checked before
        // its adapter is read.
        await(() -> screen.findViewById(R.id.imageList) != null && ((RecyclerView) screen.findViewById(R.id.imageList)).getAdapter().getItemCount() == 2);
    }
}
