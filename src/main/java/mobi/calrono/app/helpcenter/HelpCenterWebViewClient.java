package mobi.calrono.app.helpcenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Locale;

public class HelpCenterWebViewClient extends WebViewClient {

    private final ProgressBar progressBar;

    private Activity activity = null;

    public HelpCenterWebViewClient(Activity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Phone, SMS, MMS and mail schemes, and every URL whose host is not the site domain, open in an
     * external app. A URL whose host is the site domain or one of its subdomains stays in the WebView.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url.startsWith("tel:") || url.startsWith("sms:") ||
                url.startsWith("smsto:") || url.startsWith("mailto:") || url.startsWith("mms:") || url.startsWith
                ("mmsto:")) {
            return openOutside(url);
        } else if (isSiteHost(Uri.parse(url).getHost())) {
            return false;
        } else {
            return openOutside(url);
        }


    }

    /**
     * On newer APIs this overload is the one called. Its default implementation passes the URL
     * string to the overload above, so the routing rules still apply.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }

    /** Hands the URL to an external app and keeps it out of the WebView. */
    private boolean openOutside(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // startActivity throws ActivityNotFoundException when no app handles the scheme.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app installed for this link; stay on the current page.
        }
        return true;
    }

    private static boolean isSiteHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals("vendor-mobile.example") || h.endsWith(".vendor-mobile.example");
    }
}
