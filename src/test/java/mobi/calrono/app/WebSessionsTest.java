/*
 * Drives the More screen's web-login flow against the stub server. The landing screen opens the
 * sessions screen. A code scraped from the web sign-in page is handed to the QR fragment in place
 * of a camera scan. The stored web_sessions rows are counted as browsers sign in and out. Each
 * browserCode call fetches a fresh page, so each call gives a new code and a new browser session.
 * The calrono.baseUrl system property must hold the stub server's base URL.
 */
package mobi.calrono.app;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.StubServer;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.SignInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** From More, Web login signs a browser in by the code of its sign-in page, lists it, and logs every browser out. */
@RunWith(RobolectricTestRunner.class)
public class WebSessionsTest {

    /** What a browser on the web console's sign-in page is shown: the code to scan. */
    private static String browserCode() throws Exception {
        // Sends a Chrome-on-Windows User-Agent; the first test expects the resulting session's
        // os_name to read "Chrome on Windows".
        HttpURLConnection page = (HttpURLConnection) new URL(System.getProperty("calrono.baseUrl") + "web/login/").openConnection();
        page.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0) Chrome/120.0");
        try (InputStream in = page.getInputStream()) {
            // Takes the first ": " followed by twelve word characters in the page body. The result
            // of find is not checked, so a page with no such match makes group throw
            // IllegalStateException.
            Matcher code = Pattern.compile(": (\\w{12})").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            code.find();
            return code.group(1);
        }
    }

    @Test
    public void scannedCodeSignsTheBrowserInAndLogoutAllEndsIt() throws Exception {
        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class,
                SignInTest.signIn("9876500001")).setup().get();
        landing.findViewById(R.id.webSessionsSection).performClick();
        Intent toSessions = next(landing);
        WebLoginSessionsActivity web = Robolectric.buildActivity(WebLoginSessionsActivity.class, toSessions).setup().get();

        // The camera stands in: the scanner hands on the code that it reads.
        web.qrFragment.loginWithQrCode(browserCode());
        // Signing in completes asynchronously, so the session list is polled until the one new
        // session arrives.
        await(() -> web.sessions.size() == 1);
        assertEquals("Chrome on Windows", web.sessions.get(0).optString("os_name"));
        // The always-true predicate counts every stored web session row.
        assertEquals(1, StubServer.store().count("web_sessions", s -> true));

        // Logout-all asks for confirmation first; pressing the positive button of the latest
        // dialog confirms it, and the store is then polled until it is empty.
        web.findViewById(R.id.logoutAll).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> StubServer.store().count("web_sessions", s -> true) == 0);
    }

    @Test
    public void twoSessionsEndedOneAfterTheOtherAreBothGone() throws Exception {
        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class,
                SignInTest.signIn("9876500001")).setup().get();
        landing.findViewById(R.id.webSessionsSection).performClick();
        WebLoginSessionsActivity web = Robolectric.buildActivity(WebLoginSessionsActivity.class, next(landing)).setup().get();
        web.qrFragment.loginWithQrCode(browserCode());
        await(() -> web.sessions.size() == 1);
        // A second page fetch yields a second code, so a second session is added instead of the
        // first being reused.
        web.qrFragment.loginWithQrCode(browserCode());
        await(() -> web.sessions.size() == 2);
        android.widget.ListView rows = web.findViewById(R.id.listOfLoggedAccounts);
        // ListView creates its row views only on layout; without measuring and laying out a 1080
        // by 1920 frame, getChildAt would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);

        // Both rows' logouts are confirmed before either answer comes back.
        for (int row = 0; row < 2; row++) {
            // Each pass confirms its row's dialog at once, so the second logout is sent while the
            // first may still be pending; the await below checks that both ended.
            rows.getChildAt(row).findViewById(R.id.logoutFromWeb).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        await(() -> web.sessions.isEmpty());
        assertEquals(0, StubServer.store().count("web_sessions", s -> true));
    }
}
