package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.appsv2.NewPostActivity;
import mobi.calrono.appsv2.TagSearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The landing page's wall tab lists the organisation's posts from the server; a post's tag opens the tag search. */
@RunWith(RobolectricTestRunner.class)
public class WallListTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void wallListsTheOrganisationsPosts() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        JSONObject ravi = org.member("Ravi");
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Quarterly results are out",
                "owner", StubServer.json("_id", ravi.getString("_id"), "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 5,
                "pins", new JSONArray().put("q4")));
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Town hall at four",
                "owner", StubServer.json("_id", ravi.getString("_id"), "name", "Ravi"), "createdAt", "01-12-2026 11:00:00", "seq", 6,
                "pins", new JSONArray().put("q4")));

        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        await(() -> shows(wall.getView(), "Quarterly results are out") && shows(wall.getView(), "Town hall at four"));
        assertTrue(shows(wall.getView(), "Ravi"));
        tap(wall.getView(), "q4");
        Intent search = next(landing);
        assertEquals(TagSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("q4", search.getStringExtra("tag"));
    }
}
