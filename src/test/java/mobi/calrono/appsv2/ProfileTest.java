package mobi.calrono.appsv2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import mobi.calrono.app.R;
import mobi.calrono.app.newfeeds.FeedsTestSupport;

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
        await(() -> shows(profile.getWindow().getDecorView(), "Ravi") && follow.getVisibility() == View.VISIBLE);
        assertTrue(shows(profile.getWindow().getDecorView(), "Ravi"));

        follow.performClick();
        await(() -> org.store.count("follows", f -> true) > 0);
        assertEquals(1, org.store.count("follows", f -> f.optString("user").equals(org.me.optString("_id"))
                && f.optString("target").equals(ravi.optString("_id"))));
    }
}
