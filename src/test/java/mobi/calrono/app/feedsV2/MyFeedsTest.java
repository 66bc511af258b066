/*
 * Seeds one post for the organisation through FeedsTestSupport, then opens MyFeedsActivity with
 * the account's details as an extra. It checks that the holder shows the post's text and its
 * owner's name.
 */
package mobi.calrono.app.feedsV2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.newfeeds.FeedsTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The member's own feed screen (the "more" page's social entry opens it) lists the organisation's posts from the server. */
@RunWith(RobolectricTestRunner.class)
public class MyFeedsTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        // Runs after every test to reset FeedsTestSupport's state, so a signed-in organisation
        // does not carry over to the next test.
        FeedsTestSupport.reset();
    }

    @Test
    public void myFeedListsThePosts() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        JSONObject ravi = org.member("Ravi");
        // The owner carries Ravi's _id and name, and that name is what the second check looks for.
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Quarterly results are out",
                "owner", StubServer.json("_id", ravi.getString("_id"), "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 5,
                "likes", new JSONArray()));
        // accountDetailsDto carries the account JSON that CalronoHelper builds, as a string.
        Intent intent = new Intent(app, MyFeedsActivity.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, org.account).toString());
        MyFeedsActivity feeds = Robolectric.buildActivity(MyFeedsActivity.class, intent).setup().get();
        View holder = feeds.findViewById(R.id.holder);
        // The post text is awaited first, so once it shows, the owner name can be asserted at
        // once.
        await(() -> shows(holder, "Quarterly results are out"));
        assertTrue(shows(holder, "Ravi"));
    }
}
