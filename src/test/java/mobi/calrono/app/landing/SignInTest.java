package mobi.calrono.app.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.tabs.TabLayout;


import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.helpers.CacheStore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A new user signs in from the launcher with a mobile number and the code of the SMS, and lands on the landing page. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The app's static caches outlive a Robolectric test; a new install starts with none of these. */
    public static void newInstall() {
        Application app = ApplicationProvider.getApplicationContext();
        CacheStore.remove(app, "currentAccountId");
        CacheStore.remove(app, "latestAppVersionCode");
    }

    /**
     * Signs a new user in from the launcher, as SignInTest's job does, and answers the intent that
     * opens their landing page.
     */
    public static Intent signIn(String mobile) throws Exception {
        CalronoLoginActivity login = verify(mobile);
        Intent toLanding = next(login);
        assertEquals(CalronoLandingFragmentActivity.class.getName(), toLanding.getComponent().getClassName());
        return toLanding;
    }

    /** A new install started from the launcher, on a phone with an Indian SIM: answers the sign-in screen. */
    public static CalronoLoginActivity openSignIn() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        newInstall();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("in");

        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent toLogin = next(start);
        assertEquals(CalronoLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        return Robolectric.buildActivity(CalronoLoginActivity.class, toLogin).setup().get();
    }

    /** Starts the app from the launcher and signs the mobile in with the code of the SMS; answers the sign-in screen. */
    public static CalronoLoginActivity verify(String mobile) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        CalronoLoginActivity login = openSignIn();
        ((EditText) login.findViewById(R.id.mobileNo)).setText(mobile);
        login.findViewById(R.id.submitBtn).performClick();
        await(() -> login.getSupportFragmentManager().findFragmentByTag("otpPage") != null);

        // The stand-in SMS reaches the app through the SMS Retriever's broadcast.
        JSONArray sent = StubServer.store().list("otps", o -> o.optString("mobile").equals(mobile));
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sent.optJSONObject(sent.length() - 1).optString("sms")));
        return login;
    }

    @Test
    public void otpSignInOpensTheLandingPage() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Intent toLanding = signIn("9876543210");
        String accountId = CacheStore.getString(app, "currentAccountId");
        assertNotNull(StubServer.store().find("accounts", accountId));

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        TabLayout tabs = landing.findViewById(R.id.tabLayout);
        assertEquals(5, tabs.getTabCount());
        assertEquals("My Day", tabs.getTabAt(0).getText().toString());
        assertEquals(accountId, landing.getAccountId());

        // The next launch goes straight to the landing page.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(CalronoLandingFragmentActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void theCodePageOutlivesARotation() throws Exception {
        ActivityController<CalronoLoginActivity> login = Robolectric.buildActivity(CalronoLoginActivity.class, openSignIn().getIntent()).setup();
        ((EditText) login.get().findViewById(R.id.mobileNo)).setText("9876500013");
        login.get().findViewById(R.id.submitBtn).performClick();
        await(() -> login.get().getSupportFragmentManager().findFragmentByTag("otpPage") != null);
        login.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.get().getSupportFragmentManager().findFragmentById(R.id.layout) instanceof OtpVerifyFragment);
    }
}
