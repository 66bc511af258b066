/*
 * Handles a push bundle by building a record notification from its id, the context and the bundle,
 * then sending it.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.os.Bundle;

public class ActivityNotifier extends AbstractNotifier {
    public ActivityNotifier(Context context) {
        super(context);
    }

    @Override
    public void handle(long id, Bundle bundle) {
        new RecordNotification(id, context, bundle).send();
    }
}
