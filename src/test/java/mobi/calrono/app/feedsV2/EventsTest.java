package mobi.calrono.app.feedsV2;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;

import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** From the event list: a colleague's upcoming event shows; on its page the member answers going and checks in. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void eventIsListedAnsweredAndCheckedIn() throws Exception {
        Store store = StubServer.store();
        JSONObject ravi = FeedsV2TestSupport.signIn(app, "Ravi");
        SimpleDateFormat stamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        long day = 24 * 3600_000L;
        JSONObject event = store.insert("events", StubServer.json("name", "Offsite", "description", "Team day",
                "account", ravi.getString("account"), "owner", StubServer.json("_id", ravi.getString("_id"), "firstname", "Ravi"),
                "start_date", stamp.format(new Date(System.currentTimeMillis() + day)),
                "end_date", stamp.format(new Date(System.currentTimeMillis() + 2 * day)),
                "checkin_enabled", true, "checkin_open", 10 * 24 * 60, "attendance_enabled", false,
                "answers", new JSONObject(), "checkins", new JSONArray()));
        JSONObject me = FeedsV2TestSupport.join(app, ravi.getString("account"), "Asha");
        String id = event.getString("_id"), myId = me.getString("_id");

        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        EventsListFragment upcoming = (EventsListFragment) list.getSupportFragmentManager().getFragments().get(0);
        await(() -> upcoming.adapter != null && upcoming.adapter.getItemCount() > 0);
        assertEquals(1, upcoming.adapter.getItemCount());

        Intent open = new Intent(app, EventDetailsActivity.class).putExtra("_id", event.getString("_id")).putExtra("source", "event");
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, open).setup().get();
        await(() -> "Offsite".contentEquals(details.nameView.getText()));
        details.statusView.performClick();
        Menu answers = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(answers.findItem(R.id.going));
        await(() -> "going".equals(store.find("events", id).optJSONObject("answers").optString(myId)));
        await(() -> details.checkinButton.isShown());
        details.checkinButton.performClick();
        await(() -> store.find("events", id).optJSONArray("checkins").length() > 0);
        assertEquals(me.getString("_id"), store.find("events", event.getString("_id")).getJSONArray("checkins").getString(0));
        await(() -> app.getString(R.string.checked_in).contentEquals(details.statusView.getText()));
        assertTrue(app.getString(R.string.checked_in).contentEquals(details.statusView.getText()));
    }
}
