package mobi.calrono.app.resourcemanagement;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.function.Supplier;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/*
 * Waits here (not compiled): choosing the slot pops the calendar page, and caldroid 3.0.1's
 * CaldroidFragment.onDetach sets Fragment.mChildFragmentManager to null by reflection, which
 * fragment 1.2.5's performDetach then dereferences (NullPointerException). Green once that
 * library clash is settled.
 */
/**
 * A workflow form's booking field opens the booking screen: the member picks a time slot on the
 * calendar page, and the next page lists the resources of the field's type that are free then,
 * leaving out one already booked.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, so that Retrofit picks its platform after the VM name below is set.
@Config(instrumentedPackages = "retrofit2")
public class ResourceBookingJobTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final String vm = System.getProperty("java.vm.name");

    @After
    public void restoreVm() {
        System.setProperty("java.vm.name", vm);
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(30);
        }
        throw new AssertionError("timed out");
    }

    private static View showing(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = showing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void slotChoiceListsTheFreeResources() throws Exception {
        // Retrofit and RxJava's main-thread delivery as on Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
        Store store = StubServer.store();
        String account = store.insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        String me = store.insert("users", StubServer.json("firstname", "Asha", "account", account)).getString("_id");
        store.insert("tokens", StubServer.json("mtoken", "booking-token", "user", me, "account", account, "expired", false));
        CacheStore.put(app, "currentAccountId", account);
        CacheStore.put(app, "userDetails_" + account, StubServer.json("mtoken", "booking-token", "accountId", account,
                "userid", me, "firstName", "Asha", "designations", "[]"));
        store.insert("resources", StubServer.json("name", "Board room", "type_id", "rooms", "account", account));
        String taken = store.insert("resources", StubServer.json("name", "Studio", "type_id", "rooms", "account", account)).getString("_id");
        store.insert("resources", StubServer.json("name", "Van", "type_id", "vehicles", "account", account));
        String day = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US).format(new java.util.Date());
        store.insert("resource_bookings", StubServer.json("resource", taken, "from", day + " 00:00:00", "to", day + " 23:59:59"));

        JSONObject field = StubServer.json("_id", "room_field", "type", "booking", "defaultViewType", "calendar",
                "dateRangeSettings", false, "datePickType", StubServer.json("type", "any"),
                "timeSlotAvailability", StubServer.json("type", "custom", "from", "09:00", "to", "11:00"),
                "timeSlotSettings", StubServer.json("duration", 60, "format", "minute"),
                "mappings", new JSONArray().put(StubServer.json("_id", "m1", "type", StubServer.json("node_id", "room", "_id", "rooms"))));
        Intent open = new Intent(app, ResourceManagementActivity.class).putExtra("field", field.toString())
                .putExtra("workingCopy", "{}").putExtra("node", "[]").putExtra("convertedNode", "[]")
                .putExtra("is_cart_screen", false);
        ResourceManagementActivity booking = Robolectric.buildActivity(ResourceManagementActivity.class, open).setup().get();

        RecyclerView slots = await(() -> booking.findViewById(R.id.time_list));
        await(() -> slots.getChildCount() > 0);
        slots.getChildAt(0).performClick();
        booking.findViewById(R.id.submitButton).performClick();

        View root = booking.findViewById(R.id.container);
        await(() -> showing(root, "Board room"));
        assertNull(showing(root, "Studio"));
        assertNull(showing(root, "Van"));
        assertNotNull(booking.findViewById(R.id.doneButton));
    }
}
