/*
 * Handles a push by posting a notification with a fixed literal title, short text and body, and a
 * tap intent that opens ResumeActivity; the base PushNotification.send supplies the sender avatar,
 * sound and ids.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.ResumeActivity;

public class ResumeNotifier extends AbstractNotifier {

    public ResumeNotifier(Context context) {
        super(context);
    }

    @Override
    public void handle(long id, Bundle bundle) {
        // An anonymous subclass is enough here because none of the text depends on the payload;
        // send still reads "message" and "_id" from the bundle.
        new PushNotification(id, context, bundle) {

            @Override
            protected String buildTitle() {
                return "Acme!!";
            }

            @Override
            protected SpannableStringBuilder buildText() {
                return new SpannableStringBuilder("Acme!!");
            }

            @Override
            protected SpannableStringBuilder buildBody() {
                return new SpannableStringBuilder("Acme!!");
            }

            @Override
            protected Intent buildIntent() {
                return new Intent(context, ResumeActivity.class);
            }
        }.send();
    }
}
