/*
 * Fallback handler that wraps the push id, the context and the bundle in an email notification and
 * sends it.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.os.Bundle;

public class DefaultNotifier extends AbstractNotifier {
    public DefaultNotifier(Context context) {
        super(context);
    }

    @Override
    public void handle(long id, Bundle bundle) {
        new EmailNotification(id, context, bundle).send();
    }
}
