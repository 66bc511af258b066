/*
 * Seeds the stub store with a Sales leaderboard for the signed-in member's account and opens the
 * board grid with a plain intent. It then taps the board and builds the details screen from the
 * intent the grid started. Each entry holds a user id and a value. The screens must rank entries
 * by value, highest first, fill the three leader slots with the top three and show the member's
 * own row in the list header. A second case checks that a board with only two entries still lists
 * both.
 */
package mobi.calrono.app.leaderboard;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.FeedsV2TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The leaderboards rank the organisation's people; a board's details show its top three and the
 * member's own rank below them. Nothing in the app starts LeaderboardActivity; it reads no extras,
 * so it is opened with a plain intent.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void boardsAreRankedAndDetailed() throws Exception {
        Store store = StubServer.store();
        JSONObject me = FeedsV2TestSupport.signIn(app, "Asha");
        // The member's own entry, 40, is below all three colleagues' values of 60, 90 and 75, so
        // her expected rank is 4. Her entry carries no trend.
        JSONArray entries = new JSONArray().put(StubServer.json("user", me.getString("_id"), "value", 40));
        String[] names = {"Ravi", "Meera", "Kiran"};
        int[] values = {60, 90, 75};
        for (int i = 0; i < names.length; i++) {
            // Colleagues are inserted into the same account, and their new ids are what the
            // board's entries point at.
            String id = store.insert("users", StubServer.json("firstname", names[i], "account", me.getString("account"))).getString("_id");
            entries.put(StubServer.json("user", id, "value", values[i], "trend", "up"));
        }
        store.insert("leaderboards", StubServer.json("account", me.getString("account"), "name", "Sales", "subName", "This month", "entries", entries));

        LeaderboardActivity boards = Robolectric.buildActivity(LeaderboardActivity.class, new Intent(app, LeaderboardActivity.class)).setup().get();
        View grid = boards.findViewById(R.id.gridView);
        // Waiting for Meera as well as the board's name makes sure the grid has its entries, not
        // just the board, before the tap.
        await(() -> shows(grid, "Sales") && shows(grid, "Meera"));
        tap(grid, "Sales");
        LeaderboardDetailsActivity details = Robolectric.buildActivity(LeaderboardDetailsActivity.class, next(boards)).setup().get();
        // Ranked by value, 90, 75 and 60 put Meera, Kiran and Ravi in slots one to three.
        await(() -> "Meera".contentEquals(((TextView) details.findViewById(R.id.learder1Name)).getText()));
        assertEquals("Kiran", ((TextView) details.findViewById(R.id.learder2Name)).getText().toString());
        assertEquals("Ravi", ((TextView) details.findViewById(R.id.learder3Name)).getText().toString());
        View self = details.findViewById(R.id.listHeader);
        // The header row for the signed-in member shows the you string in place of Asha's name and
        // ranks her fourth of four.
        assertEquals(app.getString(R.string.you), ((TextView) self.findViewById(R.id.name)).getText().toString());
        assertEquals("#4", ((TextView) self.findViewById(R.id.rank)).getText().toString());
    }

    @Test
    public void aBoardOfTwoListsBoth() throws Exception {
        Store store = StubServer.store();
        JSONObject me = FeedsV2TestSupport.signIn(app, "Asha");
        String ravi = store.insert("users", StubServer.json("firstname", "Ravi", "account", me.getString("account"))).getString("_id");
        // Only two entries, fewer than the three leader slots. The recycler list must still show
        // both, the member's own under her first name.
        store.insert("leaderboards", StubServer.json("account", me.getString("account"), "name", "Sales", "subName", "This month",
                "entries", new JSONArray().put(StubServer.json("user", me.getString("_id"), "value", 40))
                        .put(StubServer.json("user", ravi, "value", 60, "trend", "up"))));

        LeaderboardActivity boards = Robolectric.buildActivity(LeaderboardActivity.class, new Intent(app, LeaderboardActivity.class)).setup().get();
        View grid = boards.findViewById(R.id.gridView);
        await(() -> shows(grid, "Sales"));
        tap(grid, "Sales");
        LeaderboardDetailsActivity details = Robolectric.buildActivity(LeaderboardDetailsActivity.class, next(boards)).setup().get();
        View list = details.findViewById(R.id.recyclerView);
        await(() -> shows(list, "Ravi") && shows(list, "Asha"));
    }
}
