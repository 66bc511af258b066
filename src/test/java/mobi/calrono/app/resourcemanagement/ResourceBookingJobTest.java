package mobi.calrono.app.resourcemanagement;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.WorkflowAppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A workflow form's booking field opens the booking screen: the member picks a time slot on the
 * calendar page, and the next page lists the resources of the field's type that are free then,
 * leaving out one already booked; the room's hour chosen, the cart hands the booking back, and the
 * form sends the record with it.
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

    @Test
    public void slotChoiceListsTheFreeResources() throws Exception {
        // Retrofit and RxJava's main-thread delivery as on Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
        Store store = StubServer.store();
        String account = "acc1";
        String room = store.insert("resources", StubServer.json("name", "Board room", "type_id", "rooms", "account", account)).getString("_id");
        String taken = store.insert("resources", StubServer.json("name", "Studio", "type_id", "rooms", "account", account)).getString("_id");
        store.insert("resources", StubServer.json("name", "Van", "type_id", "vehicles", "account", account));
        String day = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US).format(new java.util.Date());
        store.insert("resource_bookings", StubServer.json("resource", taken, "from", day + " 00:00:00", "to", day + " 23:59:59"));

        JSONObject field = StubServer.json("_id", "room_field", "type", "booking", "defaultViewType", "calendar",
                "dateRangeSettings", false, "datePickType", StubServer.json("type", "any"),
                "timeSlotAvailability", StubServer.json("type", "custom", "from", "09:00", "to", "11:00"),
                "timeSlotSettings", StubServer.json("duration", 60, "format", "minute"),
                "mappings", new JSONArray().put(StubServer.json("_id", "m1", "type", StubServer.json("node_id", "room", "_id", "rooms"),
                        "summary_fields", StubServer.json("leftTopLbl", StubServer.json("_id", "name", "type", "text")))));
        // WorkflowAppTest's Site visits, with the booking field (Room) in place of the amount, opened from the app grid.
        new WorkflowAppTest().organisation();
        JSONObject visits = new JSONObject(store.find("apps", "app1").toString()).put("_id", "app4");
        visits.getJSONArray("pages").getJSONObject(0).getJSONArray("fields").put(1, field.put("lbl", "Room"));
        store.insert("apps", visits);
        WorkflowAppTest.signIn(WorkflowAppTest.asha);
        Activity form = Robolectric.buildActivity(AppFieldDisplyActivity.class, new Intent(app, AppFieldDisplyActivity.class)
                .putExtra("appId", "app4").putExtra("customApp", true).putExtra("app_name", "Site visits")).setup().get();
        await(() -> form.findViewById(R.id.fab_btn) != null);
        form.findViewById(R.id.fab_btn).performClick();
        await(() -> shows(form.getWindow().getDecorView(), "Room"));
        tap(form.getWindow().getDecorView(), "Room");
        Intent open = shadowOf(form).getNextStartedActivityForResult().intent;
        ResourceManagementActivity booking = Robolectric.buildActivity(ResourceManagementActivity.class, open).setup().get();

        await(() -> booking.findViewById(R.id.time_list) != null);
        RecyclerView slots = booking.findViewById(R.id.time_list);
        await(() -> slots.getChildCount() > 0);
        slots.getChildAt(0).performClick();
        booking.findViewById(R.id.submitButton).performClick();

        View root = booking.findViewById(R.id.container);
        await(() -> shows(root, "Board room"));
        assertFalse(shows(root, "Studio"));
        assertFalse(shows(root, "Van"));

        // The room's free hour taken, Done shows the cart, whose Done hands the booking back to the form.
        RecyclerView hours = booking.findViewById(R.id.time_slot_list);
        await(() -> hours.getChildCount() > 0);
        hours.getChildAt(0).findViewById(R.id.timeTextView).performClick();
        booking.findViewById(R.id.doneButton).performClick();
        await(() -> booking.findViewById(R.id.done_tv) != null);
        booking.findViewById(R.id.done_tv).performClick();
        await(booking::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(booking).getResultCode());
        assertTrue(shadowOf(booking).getResultIntent().getStringExtra("booking_field_data").contains(room));

        // The form sends the visit with its booking.
        shadowOf(form).receiveResult(open, shadowOf(booking).getResultCode(), shadowOf(booking).getResultIntent());
        WorkflowAppTest.views(form.getWindow().getDecorView(), android.widget.EditText.class, new java.util.ArrayList<>()).get(0).setText("Mehta Traders");
        form.<android.widget.TextView>findViewById(R.id.menuItemText).performClick();
        await(() -> store.findBy("reports", "appId", "app4") != null);
        assertTrue(store.findBy("reports", "appId", "app4").toString().contains(room));
    }
}
