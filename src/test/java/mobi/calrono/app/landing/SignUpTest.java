/*
 * Drives self-service sign-up through the sign-in screen: its sign-up link starts the web help
 * screen, and the URL that screen loads is the sign-up page. The test posts the form to that page
 * itself, takes the first console.log string out of the answer and hands it to the web view's
 * chrome client as the page script would. When that screen finishes, its result goes back to the
 * sign-in activity. That activity must then start the landing screen with the new organisation's
 * account cached as current.
 */
package mobi.calrono.app.landing;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.helpcenter.HelpCenterActivity;
import mobi.calrono.app.helpers.CacheStore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Self-service sign-up: the sign-up page's answer signs the new organisation's first member in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /** What the sign-up page answers once its form is sent: the page that the web view shows. */
    private static String sendForm(String url, String form) throws Exception {
        // Setting doOutput and writing the body sends a POST with a url-encoded form.
        // getInputStream throws an IOException for an error status, so a refused form fails the
        // test here.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestMethod("POST");
        page.setDoOutput(true);
        page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = page.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aSignedUpOrganisationsFirstMemberLands() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        CalronoLoginActivity login = SignInTest.openSignIn();
        // The link is clicked only once it is shown, as a user could.
        await(() -> login.findViewById(R.id.signup).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.signup).performClick();
        Intent toSignup = next(login);
        HelpCenterActivity signup = Robolectric.buildActivity(HelpCenterActivity.class, toSignup).setup().get();
        WebView web = signup.findViewById(R.id.helpcenter_webview);
        String url = shadowOf(web).getLastLoadedUrl();

        // The web view stands in: the user sends the page's form and its script logs to the console.
        String answer = sendForm(url, "org_name=Initech&firstname=Peter&lastname=Gibbons&email=peter%40initech.example"
                + "&country_code=IN&mobile=9876500011");
        // Captures the first double-quoted literal passed to console.log; the lazy .*? stops at
        // the first quote that is followed by ");".
        Matcher logged = Pattern.compile("console\\.log\\((\".*?\")\\);").matcher(answer);
        // If the answer holds no such call, group(1) below throws IllegalStateException.
        logged.find();
        // Wrapping the literal in brackets lets the JSON parser undo its escapes, so "a\"b"
        // becomes a"b.
        String message = new JSONArray("[" + logged.group(1) + "]").getString(0);
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, url, 1, ConsoleMessage.MessageLevel.LOG));
        await(signup::isFinishing);

        // Robolectric does not route activity results on its own. Handing the sign-up screen's
        // result to the sign-in activity is what lets it go on to the landing screen.
        shadowOf(login).receiveResult(toSignup, Activity.RESULT_OK, shadowOf(signup).getResultIntent());
        assertEquals(CalronoLandingFragmentActivity.class.getName(), next(login).getComponent().getClassName());
        String accountId = CacheStore.getString(app, "currentAccountId");
        assertEquals("Initech", StubServer.store().find("accounts", accountId).getString("org_name"));
    }
}
