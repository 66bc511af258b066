/*
 * Walks from a signed-in landing page through the More tab into Settings and checks that Sync info
 * opens. It then reorders the My Day list with a simulated long-press drag and reads the saved
 * order back from the stub store. dragUp feeds raw MotionEvents to the list and advances the main
 * looper's clock between them, since long-press detection and drag steps depend on time passing.
 * The settings activity is still driven after Sync info is built, because Robolectric leaves the
 * activities it builds in their own states.
 */
package mobi.calrono.app.settings;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.SignInTest;
import mobi.calrono.app.sync.info.SyncInfoActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings, from More: Sync info opens, and a dragged My Day order is saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Long-presses the row and drags it one row up, as a finger does. */
    private static void dragUp(RecyclerView list, View row) {
        // One downTime is shared by every event, so the list sees them as a single gesture.
        long down = SystemClock.uptimeMillis();
        // The row's centre in the list's coordinates, since getTop is measured from the row's
        // parent, the list.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idles past the long-press timeout (plus 200 ms) so the long press fires and starts the
        // drag before any move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // Six moves of a quarter row each take the finger 1.5 rows up; for a 100 px row, y falls
        // by 25, 50, up to 150 px. The small steps let the drag follow, instead of the item
        // jumping.
        for (int step = 1; step <= 6; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y - row.getHeight() * 0.25f * step, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Released at the last move's position, 1.5 rows above the start.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - row.getHeight() * 1.5f, 0));
        // Lets half a second of posted work run, so the drop settles before Done is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void syncInfoOpensAndTheDraggedMyDayOrderIsSaved() throws Exception {
        Store store = StubServer.store();
        // The account, a member whose mobile number the sign-in below uses, and a quote, so the
        // landing page shows "Quote of the day".
        String account = store.insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        String me = store.insert("users", StubServer.json("firstname", "Asha", "mobile", "9876500009", "country_code", "IN",
                "account", account)).getString("_id");
        store.insert("quotes", StubServer.json("account", account, "text", "Well begun is half done"));

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class,
                SignInTest.signIn("9876500009")).setup().get();
        // The quote card appearing marks the landing page as loaded.
        await(() -> shows(landing.getWindow().getDecorView(), "Quote of the day"));
        ((TabLayout) landing.findViewById(R.id.tabLayout)).getTabAt(4).select();
        tap(landing.getWindow().getDecorView(), "Settings");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(landing)).setup().get();
        assertNull(settings.getSupportActionBar());

        tap(settings.getWindow().getDecorView(), "Sync info");
        Intent toSyncInfo = next(settings);
        assertEquals(SyncInfoActivity.class.getName(), toSyncInfo.getComponent().getClassName());
        SyncInfoActivity syncInfo = Robolectric.buildActivity(SyncInfoActivity.class, toSyncInfo).setup().get();
        await(() -> shows(syncInfo.getWindow().getDecorView(), "App version"));

        tap(settings.getWindow().getDecorView(), "My Day order");
        // The My Day list loads separately, so the test waits until it has laid out exactly two
        // rows.
        await(() -> settings.findViewById(R.id.list) != null && ((RecyclerView) settings.findViewById(R.id.list)).getChildCount() == 2);
        RecyclerView list = settings.findViewById(R.id.list);
        // Drags the second row above the first.
        dragUp(list, list.getChildAt(1));
        tap(settings.getWindow().getDecorView(), "Done");

        // The saved order must put "Quote of the day" first, so before the drag the list showed
        // "Complete your profile" first.
        await(() -> store.findBy("myday_orders", "user", me) != null);
        JSONArray saved = store.findBy("myday_orders", "user", me).getJSONArray("result");
        assertEquals("Quote of the day", saved.getJSONObject(0).getString("name"));
        assertEquals("Complete your profile", saved.getJSONObject(1).getString("name"));
    }
}
