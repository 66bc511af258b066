/*
 * Builds RemoteMessages from a Bundle and passes them straight to
 * MyGcmListenerService.onMessageReceived. It then checks the effects: started services and
 * activities, the cached currentAccountId, the stored notification count, and the text of posted
 * notifications. A device token and currentAccountId are cached before the service is set up. The
 * sender key from resources is the one whose pushes are acted on, and a push with another from
 * value is expected to be dropped.
 */
package mobi.calrono.app.gcm;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;

import mobi.calrono.app.R;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.sync.OfflineAppReportsSyncService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pushes from the trusted sender reach the handler of their type, and are kept as notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Packs from, type and the message's JSON text into a Bundle and wraps it as a RemoteMessage.
     */
    private RemoteMessage push(String from, String type, JSONObject message) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("type", type);
        bundle.putString("message", message.toString());
        return new RemoteMessage(bundle);
    }

    @Test
    public void eachTypeGoesToItsHandler() throws Exception {
        // The saved device token and currentAccountId A1 are set before the service starts, and A1
        // is also the accountId inside every message.
        MyGcmListenerService.saveGcmToken(app, "device-token");
        CacheStore.put(app, "currentAccountId", "A1");
        MyGcmListenerService service = Robolectric.setupService(MyGcmListenerService.class);
        // The production sender key from resources is the from value on every push except the
        // intruder's.
        String sender = app.getString(R.string.calrono_fcm_calrono_sender_key_prod);
        JSONObject message = new JSONObject().put("accountId", "A1").put("message", "sync now");

        // Another sender's push is dropped.
        service.onMessageReceived(push("intruder", "offline_sync", message));
        // No service started, so the intruder's push had no visible effect.
        assertNull(shadowOf(app).getNextStartedService());

        // offline_sync starts the sync service.
        service.onMessageReceived(push(sender, "offline_sync", message));
        // offline_sync must start exactly OfflineAppReportsSyncService, checked by the component's
        // class name.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(OfflineAppReportsSyncService.class.getName(), started.getComponent().getClassName());

        // logout ends the session and opens the start screen.
        service.onMessageReceived(push(sender, "logout", message));
        // The logout push clears currentAccountId, and the next started activity must be
        // StartActivity.
        await(() -> CacheStore.getString(app, "currentAccountId") == null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertNull(CacheStore.getString(app, "currentAccountId"));

        // Both pushes were kept, and each counts as unread for the account.
        assertEquals(2, AppDatabase.getInstance(app).getNotificationCount("A1"));
    }

    /**
     * Joins the EXTRA_TEXT of every notification posted so far, one per line, for substring checks
     * and as the failure message.
     */
    private String shownTexts() {
        StringBuilder texts = new StringBuilder();
        for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.append(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return texts.toString();
    }

    @Test
    public void feedPushesShowTheirText() throws Exception {
        MyGcmListenerService.saveGcmToken(app, "device-token");
        // hC1 is both the cached current account and the accountId in each feed message.
        CacheStore.put(app, "currentAccountId", "hC1");
        MyGcmListenerService service = Robolectric.setupService(MyGcmListenerService.class);
        String sender = app.getString(R.string.calrono_fcm_calrono_sender_key_prod);

        // A channel's new follower is named.
        service.onMessageReceived(push(sender, "feed", new JSONObject().put("accountId", "hC1").put("action", "followed_channel")
                .put("by", new JSONObject().put("name", "Hana Cole")).put("channel_name", "Garden")));
        // The shown text is built from by.name and channel_name: Hana Cole and Garden give "Hana
        // Cole is following Garden channel".
        assertTrue(shownTexts(), shownTexts().contains("Hana Cole is following Garden channel"));

        // An event updated without a list of changes is still shown.
        service.onMessageReceived(push(sender, "feed", new JSONObject().put("accountId", "hC1").put("action", "event_updated")
                .put("event_name", "Gala")));
        // An event_updated push with only event_name and no list of changes must still post a
        // notification containing "has been updated".
        assertTrue(shownTexts(), shownTexts().contains("has been updated"));
    }
}
