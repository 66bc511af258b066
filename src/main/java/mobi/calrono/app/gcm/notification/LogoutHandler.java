/*
 * Reacts to a logout push by sending an anonymous PushNotification. Its title, body and text are
 * all the same "logged out" string resource. Building its intent logs the user out and returns the
 * event intent.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

/**
 * Logout from the session
 */
public class LogoutHandler extends AbstractNotifier {
    public LogoutHandler(Context ctx) {
        super(ctx);
    }

    @Override
    public void handle(long id, Bundle bundle) {
        new PushNotification(id, context, bundle) {
            @Override
            protected SpannableStringBuilder buildBody() {
                return new SpannableStringBuilder(context.getString(R.string.you_have_been_logged_out));
            }

            @Override
            protected Intent buildIntent() {
                // The logout is a side effect of building the intent; handle performs no logout of
                // its own.
                CalronoHelper.logout(context);
                return CalronoHelper.createEventIntent(context);
            }

            @Override
            protected SpannableStringBuilder buildText() {
                return new SpannableStringBuilder(context.getString(R.string.you_have_been_logged_out));
            }

            @Override
            protected String buildTitle() {
                return context.getString(R.string.you_have_been_logged_out);
            }
        }.send();
    }

}
