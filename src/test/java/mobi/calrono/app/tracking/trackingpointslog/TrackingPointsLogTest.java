/*
 * Records a raw tracking point for a signed-in member and checks that the trip meter's log screen
 * lists it. Both tests sign in and ready the phone through AttendanceTestSupport, open
 * TripMeterV2Main with the account as a JSON extra, and long-press its toolbar to reach
 * RawTrackingPointsActivity. The first test runs one geofence exit with AppConstants.baseUrl and
 * the JVM-wide ProxySelector swapped, and restores both in a finally block before any screen
 * opens. It then polls the count view and list until they show that point. The second test picks a
 * day without points, waits for a zero count and checks that the static map receives an empty JSON
 * array.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance.AttendanceTestSupport;
import mobi.calrono.app.systemapps.tripmeter_v2.TripMeterV2Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * On the sandbox console the app keeps its raw tracking points, and the log that a long press on
 * the trip meter's title opens lists them from the phone's own rows.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingPointsLogTest {

    /**
     * Only the host of this URL matters to the proxy selector below; the geofence call is the only
     * step that sees it as the base URL.
     */
    private static final String SANDBOX = "https://sandconsole.example/";

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void aGeofenceExitKeptOnTheSandboxShowsInTheLog() throws Exception {
        String account = AttendanceTestSupport.signIn(app, "Asha", null).getString("account");
        AttendanceTestSupport.phoneReady(app);

        // Only the geofence transition runs against the sandbox URL, on this thread, and no
        // request leaves the machine: any meant for the sandbox ends on a closed local port.
        String stub = AppConstants.baseUrl;
        // Kept for two reasons: non-sandbox URIs are still routed through it while the override is
        // installed, and the finally block puts it back.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return URI.create(SANDBOX).getHost().equals(uri.getHost())
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)))
                        : system.select(uri);
            }

            // Left empty, so a refused connection through the local proxy is not reported to the
            // saved selector.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Changed only around the geofence call. Restoring it in finally, together with the
        // selector, keeps a thrown exception from leaving later steps or other tests pointed at
        // the sandbox.
        AppConstants.baseUrl = SANDBOX;
        try {
            // The latitude given here is compared exactly against the first listed point at the
            // end of the test.
            AttendanceTestSupport.geofenceExit(app, account, "trackingService", "stop-1", 12.9735, 77.5960);
        } finally {
            AppConstants.baseUrl = stub;
            ProxySelector.setDefault(system);
        }

        Intent open = new Intent(app, TripMeterV2Main.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        TripMeterV2Main tripMeter = Robolectric.buildActivity(TripMeterV2Main.class, open).setup().get();
        // next returns the intent this long press started; its class name is checked before the
        // log screen is built from it.
        tripMeter.findViewById(R.id.tool_bar).performLongClick();
        Intent log = next(tripMeter);
        assertEquals(RawTrackingPointsActivity.class.getName(), log.getComponent().getClassName());
        RawTrackingPointsActivity screen = Robolectric.buildActivity(RawTrackingPointsActivity.class, log).setup().get();
        TextView count = screen.findViewById(R.id.pointCount);
        // The log fills asynchronously, so the count and the list are polled with await rather
        // than read once. "1" means the single geofence point recorded above.
        await(() -> "1".equals(count.getText().toString()));
        await(() -> shows(screen.listFragment.listView, "Geofence Triggered, Exit"));
        // Uses == on doubles, so the stored latitude must come back as exactly the literal passed
        // to geofenceExit.
        assertTrue(screen.points.get(0).getLatitude() == 12.9735);
    }

    @Test
    public void aDayWithoutPointsShowsNoneAndOpensAnEmptyStaticMap() throws Exception {
        // No tracking point is recorded in this test, so any day picked has none.
        String account = AttendanceTestSupport.signIn(app, "Asha", null).getString("account");
        AttendanceTestSupport.phoneReady(app);
        Intent open = new Intent(app, TripMeterV2Main.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        TripMeterV2Main tripMeter = Robolectric.buildActivity(TripMeterV2Main.class, open).setup().get();
        tripMeter.findViewById(R.id.tool_bar).performLongClick();
        RawTrackingPointsActivity screen = Robolectric.buildActivity(RawTrackingPointsActivity.class, next(tripMeter)).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the map is ready and today's points are asked for
        // The date view opens a DatePickerDialog, which is fetched from ShadowDialog as the latest
        // dialog shown.
        screen.dateView.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument of updateDate is zero-based.
        picker.updateDate(2026, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView count = screen.findViewById(R.id.pointCount);
        // Polled because the new day's points arrive after the dialog closes; "0" is the count for
        // a day with no rows.
        await(() -> "0".equals(count.getText().toString()));
        screen.findViewById(R.id.staticMap).performClick();
        // With no points, the static map screen is started with "[]", an empty JSON array, as its
        // "map" extra.
        assertEquals("[]", next(screen).getStringExtra("map"));
    }
}
