/*
 * Shows a WebView that loads either the signup page, when the launch intent has a signup extra, or
 * the Android help articles. In signup mode it watches the page's console messages. A JSON message
 * holding signup_id, mobile and country_code ends the activity three seconds later with RESULT_OK,
 * and the raw message is returned in the SelfServiceLoginParams extra. Cache and cookies are
 * cleared before the page loads, and Back steps through the WebView history before leaving.
 */
package mobi.calrono.app.helpcenter;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class HelpCenterActivity extends AppCompatActivity {

    private WebView webView;

    /**
     * Built from AppConstants.baseUrl, so it follows the calrono.baseUrl system property.
     */
    public final String signupUrl = AppConstants.baseUrl + "signup/";

    private void finishWithLoginParams(String result) {
        Intent intent = new Intent();
        intent.putExtra("SelfServiceLoginParams", result);
        setResult(RESULT_OK, intent);
        webView.stopLoading();
        finish();
    }

    private WebChromeClient createConsoleChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
                handleSignupMessage(message);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // The default implementation forwards to the three-argument overload above, which
                // is how console messages reach handleSignupMessage.
                return super.onConsoleMessage(consoleMessage);

            }
        };
    }

    private void finishLater(String message) {
        finishWithLoginParams(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int statusBarColor = androidx.core.content.ContextCompat.getColor(this, R.color.pure_white);
        setContentView(R.layout.activity_helpcenter);
        applyStatusBarColor(statusBarColor);
        webView = findViewById(R.id.helpcenter_webview);

        ProgressBar progressBar = findViewById(R.id.progress_bar);
        // The bar stays visible until HelpCenterWebViewClient.onPageFinished hides it.
        progressBar.setVisibility(View.VISIBLE);


        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);


        HelpCenterWebViewClient webViewClient = new HelpCenterWebViewClient(this, progressBar);
        webView.setWebViewClient(webViewClient);
        // Cache and cookies are cleared so each visit starts without data kept from an earlier
        // session.
        webView.clearCache(true);

        // clear cookies
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();


        // The console-watching chrome client is attached only in signup mode, so help pages never
        // end the activity.
        if (getIntent().hasExtra("signup")) {
            webView.setWebChromeClient(createConsoleChromeClient());
            webView.loadUrl(signupUrl);
        } else {
            webView.loadUrl("https://help.vendor-mobile.example/article-categories/android/");
        }


    }


    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back moves through the page history while there is any; after that the default handling
        // closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /*
      Expects a JSON console message with signup_id, mobile and country_code
     */

    public void handleSignupMessage(String message) {
        // A null or empty message, or one that parses to null or to an empty object, is skipped.
        if (message != null && !message.equals("")) {
            JSONObject messageObj = CalronoHelper.parseJson(message);
            if (messageObj != null && messageObj.length() > 0) {
                if (messageObj.has("signup_id") && messageObj.has("mobile") && messageObj.has("country_code")) {
                    // The Handler is created on the UI thread, where console callbacks arrive, and
                    // finishes after 3000 ms. The full message string is returned, not the parsed
                    // object.
                    new Handler().postDelayed(() -> finishLater(message), 3000);
                }
            }

        }

    }


    /**
     * Sets the status bar color on API 21 and up and dark status-bar icons on API 23 and up. Any
     * failure is only printed.
     */
    public void applyStatusBarColor(int color) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView()
                        .setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
