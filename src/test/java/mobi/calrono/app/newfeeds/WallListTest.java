package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.appsv2.NewPostActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The landing page's wall tab lists the organisation's posts from the server. */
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
                "owner", StubServer.json("_id", ravi.getString("_id"), "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 5));

        FeedListFragment wall = WallTest.wallOf(WallTest.openLanding(app, org.account));
        await(() -> shows(wall.getView(), "Quarterly results are out"));
        assertTrue(shows(wall.getView(), "Quarterly results are out"));
        assertTrue(shows(wall.getView(), "Ravi"));
        // The row's header places the poster's name and the post's date apart.
        View name = find(wall.getView(), "Ravi"), date = ((View) name.getParent()).findViewById(R.id.date);
        Rect nameRect = new Rect(), dateRect = new Rect();
        name.getHitRect(nameRect);
        date.getHitRect(dateRect);
        assertTrue(dateRect.width() > 0 && !Rect.intersects(nameRect, dateRect));
    }
}
