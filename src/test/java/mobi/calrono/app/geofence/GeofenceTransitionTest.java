package mobi.calrono.app.geofence;

import static mobi.calrono.app.systemapps.attendance.AttendanceTestSupport.fix;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.systemapps.attendance.AttendanceTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Leaving the stationary geofence that the tracking service set becomes a visit of the member. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void anExitIsStoredAsAVisit() throws Exception {
        String account = AttendanceTestSupport.signIn(app, "Asha", null).getString("account");
        AttendanceTestSupport.phoneReady(app);
        Geofence stop = new Geofence.Builder().setRequestId("stop-1").setCircularRegion(12.9716, 77.5946, 130)
                .setExpirationDuration(43200000L).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        ArrayList<byte[]> triggering = new ArrayList<>();
        triggering.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) stop));
        // What Location Services sends through the PendingIntent that GeofenceManager registered
        Intent transition = new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra("accountId", account).putExtra("trackingType", "attendance").putExtra("source", "trackingService")
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", triggering)
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix(12.9735, 77.5960));

        Robolectric.buildService(GeofenceTransitionsIntentService.class, transition).create().get().onHandleIntent(transition);

        JSONObject visit = AppDatabase.getInstance(app).getVisitGeoLocations(account).getJSONObject(0);
        assertEquals("stop-1", visit.getString("geo_fence_id"));
        assertEquals("UPDATE", visit.getString("requestType"));
        assertEquals(12.9735, visit.getJSONObject("location").getJSONArray("coordinates").getDouble(1), 1e-6);
    }
}
