package mobi.calrono.app.landing;

import static mobi.calrono.app.JobTestSupport.next;
import static org.junit.Assert.assertEquals;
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
import mobi.calrono.app.ResumeActivity;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.gcm.MyGcmListenerService;
import mobi.calrono.app.helpers.CacheStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Tapping a push notification of the signed-in user brings the app back to its landing page. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {

    @Test
    public void tappingANotificationOpensTheLandingPage() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        SignInTest.signIn("9876500006");
        MyGcmListenerService service = Robolectric.setupService(MyGcmListenerService.class);
        service.onNewToken("device-token-6");

        Bundle push = new Bundle();
        push.putString("from", app.getString(R.string.calrono_fcm_calrono_sender_key_prod));
        push.putString("type", "other");
        push.putString("message", new JSONObject().put("accountId", CacheStore.getString(app, "currentAccountId")).toString());
        service.onMessageReceived(new RemoteMessage(push));

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        ResumeActivity resume = Robolectric.buildActivity(ResumeActivity.class, tapped).setup().get();
        assertTrue(resume.isFinishing());
        Intent toStart = next(resume);
        assertEquals(StartActivity.class.getName(), toStart.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, toStart).setup().get();
        assertEquals(CalronoLandingFragmentActivity.class.getName(), next(start).getComponent().getClassName());
    }
}
