/*
 * Shows a notification whose tap target comes from the push payload. An anonymous PushNotification
 * reads the parsed message JSON for its title, text and url. Body and text are both the "text"
 * field with the same fallback, and a missing or empty url opens ResumeActivity instead of a
 * browser view.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.ResumeActivity;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

/**
 * Directly open URL in system browser.
 * Message JSON contains title, text and url.
 * url is prefixed with http:// when it has no http:// or https:// prefix
 */
public class UrlHandler extends AbstractNotifier {
    public UrlHandler(Context ctx) {
        super(ctx);
    }

    @Override
    public void handle(long id, Bundle bundle) {
        // This object is parsed once and captured by the anonymous subclass, whose four builders
        // all read it.
        final JSONObject payload = CalronoHelper.parseJson(bundle.getString("message"));
        new PushNotification(id, context, bundle) {
            @Override
            protected SpannableStringBuilder buildBody() {
                String title = payload.optString("text", "notification!");
                return new SpannableStringBuilder(title);
            }

            @Override
            protected Intent buildIntent() {
                String url = payload.optString("url");
                if (!url.isEmpty() && !url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }

                // optString returns "" for a missing "url", so that case lands here too.
                if (url.isEmpty()) {
                    return new Intent(context, ResumeActivity.class);
                } else {
                    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
            }

            @Override
            protected SpannableStringBuilder buildText() {
                String title = payload.optString("text", "notification!");
                return new SpannableStringBuilder(title);
            }

            @Override
            protected String buildTitle() {
                // "calrono!" is shown when the payload has no "title".
                return payload.optString("title", "calrono!");
            }
        }.send();
    }
}
