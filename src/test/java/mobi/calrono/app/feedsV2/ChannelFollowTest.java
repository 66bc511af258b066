/*
 * Seeds a channel that Ravi administers and follows, then signs Asha into the same account. The
 * test opens the channel from the Explore tab and toggles the follow button twice. After each
 * toggle it checks the stored followers array and then the button label. At the end the stored
 * followers must be back to Ravi alone.
 */
package mobi.calrono.app.feedsV2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A channel's profile page, opened from the channel list's Explore tab: following it and then unfollowing it are stored. */
@RunWith(RobolectricTestRunner.class)
public class ChannelFollowTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void followAndUnfollowAChannel() throws Exception {
        Store store = StubServer.store();
        JSONObject ravi = FeedsV2TestSupport.signIn(app, "Ravi");
        // Ravi is the channel's admin and only follower.
        String news = store.insert("channels", StubServer.json("name", "News", "account", ravi.getString("account"),
                "admins", new JSONArray().put(ravi.getString("_id")), "followers", new JSONArray().put(ravi.getString("_id")))).getString("_id");
        // Asha joins Ravi's account; following must add her _id.
        String me = FeedsV2TestSupport.join(app, ravi.getString("account"), "Asha").getString("_id");

        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        // The Explore fragment's view may not exist yet, so the wait covers both the view existing
        // and the row showing.
        await(() -> list.suggestedFragment.getView() != null && shows(list.suggestedFragment.getView(), "News"));
        RecyclerView rows = list.suggestedFragment.getView().findViewById(R.id.list);
        rows.getChildAt(0).performClick();
        // next(list) is the intent that the row click started.
        ChannelDetailsActivity channel = Robolectric.buildActivity(ChannelDetailsActivity.class, next(list)).setup().get();
        await(() -> "News".contentEquals(channel.nameView.getText()));
        // Before following, the button shows the follow label.
        assertEquals(app.getString(R.string.follow), channel.followButton.getText().toString());

        channel.followButton.performClick();
        // The stored followers are polled first, then the button label, because each updates
        // asynchronously.
        await(() -> store.find("channels", news).optJSONArray("followers").toString().contains(me));
        await(() -> app.getString(R.string.following).contentEquals(channel.followButton.getText()));

        channel.followButton.performClick();
        await(() -> !store.find("channels", news).optJSONArray("followers").toString().contains(me));
        await(() -> app.getString(R.string.follow).contentEquals(channel.followButton.getText()));
        // After unfollowing, the list holds exactly Ravi's id: only Asha was removed, and nothing
        // was duplicated.
        assertEquals(new JSONArray().put(ravi.getString("_id")).toString(), store.find("channels", news).getJSONArray("followers").toString());
    }
}
