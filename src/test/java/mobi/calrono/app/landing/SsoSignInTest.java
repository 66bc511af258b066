/*
 * Checks single sign-on: with the switch on and a work mail entered, submitting must start a VIEW
 * intent at the identity provider's page. The test requests that page from the stub server and
 * turns the redirect's Location into a browsable VIEW intent. It checks that the manifest routes
 * this intent to the sign-in activity. It then starts a fresh sign-in activity with it and expects
 * the landing screen and a cached account whose user has that mail.
 */
package mobi.calrono.app.landing;

import static mobi.calrono.app.JobTestSupport.next;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import java.net.HttpURLConnection;
import java.net.URL;

import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SSO: the work mail goes to the identity provider's page, whose deep link back signs the user in. */
@RunWith(RobolectricTestRunner.class)
public class SsoSignInTest {

    @Test
    public void theDeepLinkBackFromTheIdentityProviderOpensTheLandingPage() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        CalronoLoginActivity login = SignInTest.openSignIn();
        ((CompoundButton) login.findViewById(R.id.switchBtn)).setChecked(true);
        ((EditText) login.findViewById(R.id.email)).setText("asha@globex.example");
        login.findViewById(R.id.submitBtn).performClick();
        Intent toBrowser = next(login);
        assertEquals(Intent.ACTION_VIEW, toBrowser.getAction());

        // The browser: the identity provider signs the mail in and redirects to the app's link.
        HttpURLConnection provider = (HttpURLConnection) new URL(toBrowser.getDataString()).openConnection();
        // Without this the connection could follow the redirect. The test needs the redirect's own
        // Location header, which getHeaderField reads once it has sent the request.
        provider.setInstanceFollowRedirects(false);
        // The browsable category is what a browser adds when it opens a link, so the intent
        // matches how the app would be reached.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(provider.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager proves that the manifest's filter accepts the
        // link, not just that the activity can read it.
        assertEquals(CalronoLoginActivity.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);

        CalronoLoginActivity returned = Robolectric.buildActivity(CalronoLoginActivity.class, back).setup().get();
        // The fresh instance has only the link to go on, so reaching the landing screen shows the
        // link alone signs the user in.
        assertEquals(CalronoLandingFragmentActivity.class.getName(), next(returned).getComponent().getClassName());
        String accountId = CacheStore.getString(app, "currentAccountId");
        assertEquals("asha@globex.example", StubServer.store().findBy("users", "account", accountId).getString("email"));
    }
}
